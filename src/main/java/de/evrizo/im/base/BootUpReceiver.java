/*
 * Handles an incoming broadcast, mainly boot completion. It ignores the call while an exit is
 * under way, then records the autostart setting in a static flag that ExitApplicationProcessor
 * reads later, and exits when no accounts or only the beep account are configured. Only for
 * ACTION_BOOT_COMPLETED does it then either create the app and start auto-connect on a separate
 * thread, or cancel reconnects and exit.
 */
package de.evrizo.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

public class BootUpReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every broadcast; false in a process that has not received one yet.
     */
    private static boolean shouldStart;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            Logger.w("Strange - received BootUpReceiver.onReceive() callback, but exitProgram in true. " +
                    "So, ignoring this call and don't starting IM+");
            return;
        }

        // An unset setting counts as autostart on.
        shouldStart = SettingsManager.getBooleanProperty("autostart", true);

        Logger.d("Boot completed. Need auto start: " + shouldStart);

        TransportManager transport = IMplusApp.getTransport();

        if (transport != null) {
            int configuredSize = transport.getDescriptors().size();
            Logger.d("Boot onReceive, configured tr's size: " + configuredSize
                    + ", isBeep: " + transport.isBeepAccountExist());

            // These account checks run for any action, before the boot filter below, so a non-boot
            // broadcast can also end the app.
            if (configuredSize == 0) {
                ExitApplicationProcessor.getInstance().exit("no-configured-accounts");
                return;
            }
            if (configuredSize == 1 && transport.isBeepAccountExist() ) {
                ExitApplicationProcessor.getInstance().exit("no-configured-accounts-beep-exist");
                return;
            }
        }

        // A null intent or action is treated as a non-boot broadcast and ignored.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null || !action.equals(Intent.ACTION_BOOT_COMPLETED)) //do something only on boot
        {
            return;
        }
        if (shouldStart) {
            Logger.d("Auto starting IM+, create app instance..");

            try {
                IMplusApp.getInstance(); // creates the app instance if needed

                Informer.setIconInStatusBar();

                // Defaults to 60000; a value that is not a number throws here and is logged by the
                // catch below.
                final int pushTime = Integer.parseInt(SettingsManager.getStringProperty("push_bg_timer", String.valueOf(60000)));

                // Reads as (push active and timer nonzero) or push inactive, so reconnects are
                // cancelled only when push is active with a timer of 0.
                if (SettingsManager.isPushActive() && pushTime != 0 || !SettingsManager.isPushActive()) {
                    Logger.d("Starting auto-connect from Boot");

                    // A separate thread keeps onReceive from blocking on the connection start.
                    new Thread(new Runnable() {
                        public void run() {
                            IMplusApp.getTransport().startAutoConnect(true);
                        }
                    }, "boot-success-start-delay-autoconnect").start();
                } else {
                    Logger.d("Cancel reconnect from Boot");
                    IMplusApp.cancelTaskReconnect("BootUpReceiver->onreceive");
                }
            } catch (Throwable t) {
                Logger.e("Can't start IM+", t);
            }
        } else {
            try {
                // With autostart off, reconnect timers are cancelled before the exit, so nothing
                // reconnects after boot.
                IMplusApp.cancelTaskReconnect("BootUpReceiver->onreceive");
                ExitApplicationProcessor.getInstance().exit("BootUpReceiver->onReceive");
            } catch (Throwable t) {
                Logger.e("Error while canceling reconnect delay timer in BootUpReceiver", t);
            }
        }
    }

    /**
     * @return boolean should be started or not
     */
    public static boolean getShouldStart() {
        return shouldStart;
    }



}
