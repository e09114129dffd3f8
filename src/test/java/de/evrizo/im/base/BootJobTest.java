package de.evrizo.im.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.util.managers.SettingsManager;

/** Boot auto-start (jobs 2 and 21): BootUpReceiver connects the configured accounts or ends the app. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAppAtGate() throws Exception {
        IMplusApp.cancelTaskReconnect("test"); // only the boot broadcast may connect
    }

    @After
    public void stop() throws Exception {
        SettingsManager.setBooleanProperty("autostart", true);
    }

    private static void boot() {
        new BootUpReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootConnectsAccountsAndShowsRunningIcon() throws Exception {
        GateTestSupport.addAccount('J', "carol", "pw");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        GateTestSupport.await("carol online", () -> IMplusApp.getTransport().isConnected('J', "carol"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification running = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(4376);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(ExitApplicationProcessor.getInstance().isExitState());
    }

    @Test
    public void bootEndsAppWhenNothingToStart() throws Exception {
        boot(); // no accounts
        assertTrue(ExitApplicationProcessor.getInstance().isExitState());
        GateTestSupport.newProcess();

        GateTestSupport.addAccount('B', "+100", "pw");
        boot(); // only Beep, which runs without the gate session
        assertTrue(ExitApplicationProcessor.getInstance().isExitState());
        GateTestSupport.newProcess();

        GateTestSupport.addAccount('J', "carol", "pw");
        SettingsManager.setBooleanProperty("autostart", false);
        boot();
        assertTrue(ExitApplicationProcessor.getInstance().isExitState());
    }
}
