package de.evrizo.im.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.util.managers.SettingsManager;

/** Boot auto-start (jobs 2 and 21): BootUpReceiver connects the configured accounts or ends the app. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {

    private final StandInGate gate = new StandInGate();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAppAtGate() throws Exception {
        GateTestSupport.startGate(gate);
        IMplusApp.cancelTaskReconnect("test"); // only the boot broadcast may connect
    }

    @After
    public void stop() throws Exception {
        GateTestSupport.stopGate(gate);
        GateTestSupport.deleteAllAccounts();
        SettingsManager.setBooleanProperty("autostart", true);
        endProcess();
    }

    /**
     * Robolectric ends each test with IMplusApp.onTerminate, which a device never calls: with the exit
     * state set, its exit does nothing, and no exit of this test is left queued for the next one.
     */
    public static void endProcess() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("exit_app".equals(t.getName())) {
                t.join(5000);
            }
        }
        IMplusApp.mHandler.removeCallbacksAndMessages(null);
        Field state = ExitApplicationProcessor.class.getDeclaredField("exitState");
        state.setAccessible(true);
        state.set(ExitApplicationProcessor.getInstance(), true);
    }

    private static void addAccount(String tr, String login) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", tr);
        params.put("login", login);
        params.put("password", "pw");
        params.put("autoconn", "true");
        IMplusApp.getTransport().addNewTransport(params);
    }

    private static void boot() {
        new BootUpReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootConnectsAccountsAndShowsRunningIcon() throws Exception {
        addAccount("J", "carol");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        GateTestSupport.await("carol online", () -> IMplusApp.getTransport().isConnected('J', "carol"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification running = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(4376);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(ExitApplicationProcessor.getInstance().isExitState());
    }

    @Test
    public void bootEndsAppWhenNothingToStart() throws Exception {
        GateTestSupport.deleteAllAccounts(); // whatever earlier tests stored
        boot(); // no accounts
        assertTrue(ExitApplicationProcessor.getInstance().isExitState());
        GateTestSupport.newProcess();

        addAccount("B", "+100");
        boot(); // only Beep, which runs without the gate session
        assertTrue(ExitApplicationProcessor.getInstance().isExitState());
        GateTestSupport.newProcess();

        addAccount("J", "carol");
        SettingsManager.setBooleanProperty("autostart", false);
        boot();
        assertTrue(ExitApplicationProcessor.getInstance().isExitState());
    }
}
