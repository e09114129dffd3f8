/*
 * Keeps the device awake and the Wi-Fi radio on for as long as this service exists, and offers
 * static helpers that warn about the system Wi-Fi sleep policy. onCreate creates a partial wake
 * lock and a Wi-Fi lock, then the private startService acquires both and starts or continues the
 * FlurryManager session; onDestroy calls shutdownService, which releases the locks and ends that
 * session. The static part reads the policy, decides through two static fields whether to warn,
 * and builds a dialog that opens system Wi-Fi settings, while its checkbox writes the setting that
 * suppresses the warning.
 */
package de.evrizo.im.base;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;

public class LockService extends Service {

    /**
     * Partial wake lock, so the CPU keeps running with the screen off. It is created in onCreate,
     * acquired in startService and released in shutdownService, and is null until onCreate has
     * run.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Created beside mWakeLock and acquired and released together with it, inside the same try
     * blocks.
     */
    private WifiManager.WifiLock wflock;

    /**
     * Last policy value read by showWifiSleepPolicyDialog; static, so it outlives service
     * instances. It starts at 101 and doubles as the getInt fallback, so when no policy is stored
     * the value from the previous read is kept.
     */
    private static int wifiSleepPolicy = 101;

    /**
     * Once true, showWifiSleepPolicyDialog does nothing for the rest of the process; it is set
     * when the dialog is shown or when the alert is switched off in settings.
     */
    private static boolean notShowAgain = false;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("+ LockService.onBind(); ignoring this call");
        // Binding yields no binder, so the locks are held only while the service runs as a started
        // service.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("+ LockService.onCreate();");

        super.onCreate();

        // aquiring locks
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "IMPLUS");
        wflock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock("implus-wifi-lock");

        // further actions
        startService();
    }

    @Override
    public void onDestroy() {
        Logger.d("+ LockService.onDestroy();");

        super.onDestroy();

        // releasing locks and ending the flurry session
        shutdownService();

        // stopping the service itself
        stopSelf();
    }

    /**
     * This method starting LockService internal locks
     */
    private void startService() {
        // starting or continuing flurry session (in other words - inform flurry that app is still alive)
        FlurryManager.startOrContinueFlurrySession(this, false);

        Logger.i("starting LockService...");

        try {
            // Both acquires share one try: if the wake lock throws, the Wi-Fi lock acquire is
            // skipped, and the error is only logged, so the service keeps running.
            mWakeLock.acquire();
            wflock.acquire();
        } catch (Throwable th) {
            Logger.e("Error when try to acquire() lock services");
        }

        Logger.i("service started, locks aquired");

    }

    /**
     * Shows a warning about the system Wi-Fi sleep policy to the user, if it is necessary
     */
    public static void showWifiSleepPolicyDialog(final Activity context) {
        // A null activity, or a warning already shown or disabled in this process, returns at once
        // without reading any setting.
        if (context != null && !notShowAgain) {
            boolean shouldShowWifiSleepPolicyAlert = SettingsManager.isShowWifiSleepPolicyAlert();
            if (shouldShowWifiSleepPolicyAlert) {
                wifiSleepPolicy = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                        wifiSleepPolicy);
                Logger.d("system wifi sleep policy: " + wifiSleepPolicy);
                // The Honeycomb branch accepts both NEVER and 101; the other branch accepts only
                // NEVER. For example, a stored NEVER_WHILE_PLUGGED shows the dialog on either
                // branch, while a missing setting on the first call yields 101 and shows it only
                // on the non-Honeycomb branch.
                if (IMplusApp.isRunningHoneycomb() ? wifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER
                        && wifiSleepPolicy != 101
                        : wifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
                    // The flag is set before show(), so the dialog is offered at most once per
                    // process, whatever the user picks.
                    notShowAgain = true;
                    createWifiPolicyDialog(context).show();
                }
            } else {
                // With the alert disabled, later calls skip the settings lookup; enabling it again
                // takes effect only in a new process.
                notShowAgain = true;
            }
        }
    }

    /**
     * Creates Intent that opens Wi-Fi sleep policy system Activity
     */
    public static Intent getWifiSleepPolicyOpenIntent() {
        Intent intent = null;

        // tablet before Ice Cream Sandwich
        if (IMplusApp.isTabletUI() && !IMplusApp.isRunningIceCreamSandwich()) {
            // simply open all Wi-Fi settings activity
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Creates alert dialog window
     */
    public static SafeDialog createWifiPolicyDialog(final Activity context) {
        // Reads the policy again into a local that hides the static field, so the text follows the
        // current system value rather than the one cached by showWifiSleepPolicyDialog.
        final int wifiSleepPolicy = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                101);

        // For a value outside the four switch cases the description is null, and string
        // concatenation renders it as the word null before " - ".
        String alertText = getWifiSleepPolicyText(context.getResources(), wifiSleepPolicy) + " - "
                + (IMplusApp.isRunningIceCreamSandwich() ? context.getResources().getString(R.string.wifi_sleep_policy_alert_confirm_v14)
                        : context.getResources().getString(R.string.wifi_sleep_policy_alert_confirm));

        LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(context).inflate(
                de.evrizo.implusfull.R.layout.ver4_dialog_with_2buttons_checkbox, null);

        final SafeDialog dialog = new SafeDialog(context, ThemeUtils.getDialogStyle(), "wifi-policy-dialog");
        // Must precede setContentView at the end, because Android accepts window features only
        // before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView phrase = (TextView) dialogLayout.findViewById(de.evrizo.implusfull.R.id.alerttext);
        phrase.setText(alertText);

        TextView title = (TextView) dialogLayout.findViewById(de.evrizo.implusfull.R.id.titleofdialog);
        title.setText(IMplusApp.isRunningIceCreamSandwich() ? R.string.wifi_sleep_policy_alert_title_v14
                : R.string.wifi_sleep_policy_alert_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        CheckBox checkbox = ((CheckBox) dialogLayout.findViewById(de.evrizo.implusfull.R.id.checkboxdontshow));
        LinearLayout buttonsLayout = ((LinearLayout) dialogLayout
                .findViewById(de.evrizo.implusfull.R.id.dialogWith2ButtonsCheckBox_ButtonsLayout));
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);

        Button btnOk = ((Button) dialogLayout.findViewById(de.evrizo.implusfull.R.id.button1));
        btnOk.setText(IMplusApp.isRunningIceCreamSandwich() ? R.string.wifi_sleep_policy_button_title_v14
                : R.string.wifi_sleep_policy_button_title);
        // A failure to open settings, such as no activity for the intent, is only logged; the
        // dialog is cancelled in both cases.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    context.startActivity(getWifiSleepPolicyOpenIntent());
                } catch (Exception e) {
                    Logger.e("Exception when Wi-Fi sleep policy system preference opened");
                }
                UIUtils.safeDialogCancel(dialog);
            }
        });
        Button btnCancel = ((Button) dialogLayout.findViewById(de.evrizo.implusfull.R.id.button3));
        btnCancel.setText(R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIUtils.safeDialogCancel(dialog);
            }
        });

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every change, not when the dialog closes, and inverted: ticking the
                // box stores false under showwifisleeppolicyalert, unticking stores true.
                SettingsManager.setBooleanProperty("showwifisleeppolicyalert", !isChecked);
            }
        });

        dialog.setContentView(dialogLayout);

        return dialog;
    }

    /**
     * Returns a readable description of the given Wi-Fi sleep policy, or null for unknown values
     */
    public static String getWifiSleepPolicyText(Resources r, int index) {
        // Returns null for any index the switch does not list. Each case picks a string by
        // platform version, so one constant can read differently, e.g. WIFI_SLEEP_POLICY_DEFAULT
        // gives wifi_sleep_policy_never on Ice Cream Sandwich and later and
        // wifi_sleep_policy_screen_off below it.
        String result = null;

        Logger.d("current wifi sleep policy: " + index);

        switch (index) {
        case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
            result = IMplusApp.isRunningIceCreamSandwich() ? r.getString(R.string.wifi_sleep_policy_never) : r
                    .getString(R.string.wifi_sleep_policy_screen_off);
            break;
        case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
            result = IMplusApp.isRunningIceCreamSandwich() ? r.getString(R.string.wifi_sleep_policy_only_when_plugged_v_14) : r
                    .getString(R.string.wifi_sleep_policy_never_when_plugged);
            break;
        case Settings.System.WIFI_SLEEP_POLICY_NEVER:
            result = IMplusApp.isRunningIceCreamSandwich() ? r.getString(R.string.wifi_sleep_policy_always_v14) : r
                    .getString(R.string.wifi_sleep_policy_never);
            break;
        // 101, the fallback both readers pass to getInt, gets three readings: the always string on
        // Ice Cream Sandwich and later, never on Honeycomb, screen-off below that.
        case 101:
            result = IMplusApp.isRunningIceCreamSandwich() ? r.getString(R.string.wifi_sleep_policy_always_v14)
                    : IMplusApp.isRunningHoneycomb() ? r.getString(R.string.wifi_sleep_policy_never) : r
                            .getString(R.string.wifi_sleep_policy_screen_off);
            break;
        }

        return result;
    }

    private void shutdownService() {
        Logger.i("stopping LockService...");

        // release all aquired locks
        try {
            // One try for both: if the wake lock release throws, for instance because the earlier
            // acquire failed, the Wi-Fi lock stays held. The session below is ended either way.
            mWakeLock.release();
            wflock.release();
        } catch (Throwable th) {
            Logger.e("Error when try to release() lock services");
        }

        Logger.i("locks released, service stopped");

        // stopping flurry session
        FlurryManager.endFlurrySession(this);
    }

}
