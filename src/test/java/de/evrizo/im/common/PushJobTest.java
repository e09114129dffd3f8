package de.evrizo.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import java.util.Collection;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.common.GCMIntentService;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.SplashActivity;

/** Job 21: push mode. GCM is not available here; a push message reaches GCMIntentService through GCMBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    @After
    public void clearPushStore() throws Exception {
        MessageManager.clearPushMessagesDB();
        GCMIntentService.clearPushData();
        GateTestSupport.deleteAllAccounts();
    }

    /** Hands a c2dm RECEIVE broadcast to the app and runs the service the receiver starts. */
    private void push(String... extras) {
        Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            in.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(in);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        while (!GCMIntentService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService(); // LockService comes first when the main screen is open
        }
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addAccount(String tr, String login) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", tr);
        params.put("login", login);
        params.put("password", "pw");
        params.put("autoconn", "false");
        ContentValues values = new ContentValues();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        TransportSettings.getInstance().addOrUpdateAccount(values, null);
        IMplusApp.getTransport().addNewTransport(params);
    }

    private static int inChats(String text) {
        int found = 0;
        for (DialogContent chat : DialogManager.getDialogs().values()) {
            for (Message m : chat.getMessages()) {
                found += text.equals(m.getText()) ? 1 : 0;
            }
        }
        return found;
    }

    @Test
    public void pushMessageInBackgroundIsStoredAndNotified() throws Exception {
        addAccount("J", "bob");
        push("tr", "J", "login", "bob", "contactId", "alice@x", "nick", "Alice", "body", "hello bob", "msgId", "m1");

        Collection<ContentValues> stored = MessageManager.readPushMessagesFromDB();
        assertEquals(1, stored.size());
        assertEquals("hello bob", stored.iterator().next().getAsString("body"));

        Notification common = shadowOf(nm).getNotification(4384);
        assertNotNull(common);
        Intent open = shadowOf(common.contentIntent).getSavedIntent();
        assertEquals("chat", open.getStringExtra("open_tab"));
        assertEquals("pushIntent", open.getStringExtra("pushIntent"));
        assertEquals("Alice: hello bob", open.getStringExtra("TIKER"));

        // the user taps it: the main screen replays the stored message into the chat
        Activity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        Robolectric.buildActivity(PhoneMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        for (int i = 0; i < 100 && MessageManager.readPushMessagesFromDB() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(MessageManager.readPushMessagesFromDB());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, inChats("hello bob"));
    }

    @Test
    public void gcmUnavailableKeepsNormalMode() {
        assertFalse(SettingsManager.isPushEnabled());
        SettingsManager.setBooleanProperty("push_enabled", true);
        GCMIntentService.registerOrUnregisterPush();
        assertEquals("", SettingsManager.getDevicePushToken());
        assertFalse(SettingsManager.isPushActive());
        SettingsManager.setPushEnabled(false);
    }

    @Test
    public void pushFromUnknownAccountOrBlockedContactIsDropped() {
        push("tr", "J", "login", "nobody", "contactId", "alice@x", "body", "lost", "msgId", "m2");
        addAccount("J", "bob");
        ContactListElement spammer = new ContactListElement('J', "spam@x", "bob", false);
        MessageManager.getInstance().blockContact(spammer);
        try {
            push("tr", "J", "login", "bob", "contactId", "spam@x", "body", "buy", "msgId", "m3");
        } finally {
            MessageManager.getInstance().unblockContact(spammer);
        }
        assertNull(MessageManager.readPushMessagesFromDB());
        assertNull(shadowOf(nm).getNotification(4384));
    }

    @Test
    public void pushWhileAppIsOpenGoesStraightToTheChat() {
        addAccount("J", "bob");
        Robolectric.buildActivity(PhoneMainActivity.class).setup();
        push("tr", "J", "login", "bob", "contactId", "erin@x", "body", "see you", "msgId", "m4");

        assertNull(MessageManager.readPushMessagesFromDB());
        assertEquals(1, inChats("see you"));
        assertNotNull(shadowOf(nm).getNotification(4384));
    }

    @Test
    public void pushFailReportsTheAccountError() {
        addAccount("J", "bob");
        push("cmd", "Fail tr(J) lgn(bob) code(2) rsn(Session ended)");

        Intent shown = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            shown = shadowOf(n.contentIntent).getSavedIntent();
        }
        assertEquals(ConnErrorActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("bob", shown.getStringExtra("login"));
        assertTrue(shown.getStringExtra("errtext").endsWith("Session ended"));
    }
}
