package de.evrizo.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.GateTestSupport.Peer;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.TransportConfActivity;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;

/** Job 20: what arrives while no chat is open is announced in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    @After
    public void stop() throws Exception {
        SettingsManager.setBooleanProperty("use_master_password", false);
        SettingsManager.setBooleanProperty("notifications_sleep_mode_key", false);
        SettingsManager.setBooleanProperty("showinstatusbar", true);
    }

    private Notification common() {
        return shadowOf(nm).getNotification(4384);
    }

    @Test
    public void incomingMessageShowsNewMessagesNotification() throws Exception {
        GateTestSupport.connectAccount('J', "bob", "pw");
        new Peer(process.port, 'J', "alice").msg("bob", null, "hi bob");
        GateTestSupport.await("new-messages notification", () -> common() != null);

        Intent open = shadowOf(common().contentIntent).getSavedIntent();
        assertEquals("chat", open.getStringExtra("open_tab"));
        assertNotNull(DialogManager.getDialogByKey(open.getStringExtra("DIALOG_ID")));
        Intent cleared = shadowOf(common().deleteIntent).getSavedIntent();
        assertEquals(ClearNotificationsReceiver.class.getName(), cleared.getComponent().getClassName());

        // the user swipes it away: the app forgets it
        common().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Informer.displayedNotifications.containsKey(4384));
    }

    @Test
    public void severalChatsShareOneNotificationWithMarkAllRead() throws Exception {
        GateTestSupport.connectAccount('J', "bob", "pw");
        new Peer(process.port, 'J', "alice").msg("bob", null, "one");
        new Peer(process.port, 'J', "carol").msg("bob", null, "two");
        GateTestSupport.await("two chats in one notification", () -> common() != null && common().actions != null);

        assertTrue(String.valueOf(common().tickerText), String.valueOf(common().tickerText).contains(app.getString(de.evrizo.R.string.unread_chats)));
        assertEquals(app.getString(de.evrizo.R.string.mark_all_as_read_action), common().actions[0].title.toString());
        assertEquals(app.getString(de.evrizo.R.string.open_last_chat_action), common().actions[1].title.toString());

        Robolectric.buildActivity(PhoneMainActivity.class, shadowOf(common().actions[0].actionIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DialogManager.hasDialogWithUnreadMessages());
        assertNull(common());
    }

    @Test
    public void wrongPasswordNoticeStaysUntilTheAccountConnects() throws Exception {
        new Peer(process.port, 'J', "alice").close(); // alice's password at the gate is "pw"
        GateTestSupport.addAccount('J', "alice", "wrong");
        IMplusApp.getTransport().startConnecting('J', "alice");
        GateTestSupport.await("notice of the refused password", () -> fixAccountNotices() == 1);

        GateTestSupport.connectAccount('J', "alice", "pw");
        GateTestSupport.await("notice gone", () -> fixAccountNotices() == 0);
    }

    /** Notices that open the account's settings. */
    private long fixAccountNotices() {
        return shadowOf(nm).getAllNotifications().stream().filter(n -> n.contentIntent != null
                && TransportConfActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())).count();
    }

    @Test
    public void masterPasswordHidesSenderAndText() throws Exception {
        GateTestSupport.connectAccount('J', "bob", "pw");
        SettingsManager.setBooleanProperty("use_master_password", true); // locked: no password entered yet
        new Peer(process.port, 'J', "alice").msg("bob", null, "secret plan");
        GateTestSupport.await("new-messages notification", () -> common() != null);

        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String shown = n.tickerText + " " + n.extras.get(Notification.EXTRA_TITLE) + " " + n.extras.get(Notification.EXTRA_TEXT);
            assertFalse(shown, shown.contains("secret") || shown.contains("alice"));
        }
    }

    @Test
    public void sleepModeSilencesOnlyInsideItsWindow() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertFalse(Informer.isNotificationsSlept());

        SettingsManager.setBooleanProperty("notifications_sleep_mode_key", true);
        setWindow((hour + 23) % 24, (hour + 1) % 24); // an hour either side of now (may span midnight)
        assertTrue(Informer.isNotificationsSlept());
        assertTrue(ExtendedInformer.isNotificationsSlept());

        setWindow((hour + 1) % 24, (hour + 2) % 24); // later today or tonight
        assertFalse(Informer.isNotificationsSlept());
        assertFalse(ExtendedInformer.isNotificationsSlept());

        SettingsManager.setLongProperty("sleeptimeout", System.currentTimeMillis() + 3600000); // "sleep for 1 hour"
        assertTrue(Informer.isNotificationsSlept());
        assertTrue(ExtendedInformer.isNotificationsSlept());
        SettingsManager.setLongProperty("sleeptimeout", 0);
    }

    private static void setWindow(int startHour, int endHour) {
        SettingsManager.setIntProperty("sleepstarthours", startHour);
        SettingsManager.setIntProperty("sleepstartminutes", 0);
        SettingsManager.setIntProperty("sleependhours", endHour);
        SettingsManager.setIntProperty("sleependtminutes", 0);
    }

    @Test
    public void runningIconFollowsShowInStatusBarSetting() {
        Informer.setIconInStatusBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(4376));

        SettingsManager.setBooleanProperty("showinstatusbar", false);
        Preferences.fireSettingsChanged("showinstatusbar");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(4376));
    }
}
