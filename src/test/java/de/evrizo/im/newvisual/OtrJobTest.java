package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import ca.galdanex.crysp.otr.UserState;
import ca.galdanex.crysp.otr.crypt.jca.JCAProvider;
import ca.galdanex.crysp.otr.iface.OTRCallbacks;
import ca.galdanex.crysp.otr.iface.OTRContext;
import ca.galdanex.crysp.otr.iface.OTRInterface;
import ca.galdanex.crysp.otr.iface.StringTLV;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 19: OTR with a second OTR party over the gate: start, encrypted messages both ways, SMP right and wrong. */
@RunWith(RobolectricTestRunner.class)
public class OtrJobTest implements OTRCallbacks {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    /** The peer's OTR engine; the peer reads what it receives through it. */
    private final UserState bobOtr = new UserState(new JCAProvider());
    private final List<String> bobReads = new CopyOnWriteArrayList<>();
    private final List<String> onWire = new CopyOnWriteArrayList<>();
    private final List<Integer> bobSmp = new CopyOnWriteArrayList<>();
    private volatile boolean bobSecure;
    /** bob's next message goes out in two pieces, as a network splits a long one. */
    private volatile boolean split;
    private GateTestSupport.Peer bob;

    @After
    public void closeBob() throws Exception {
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void startEncryptBothWaysAndAuthenticateWithSharedSecret() throws Exception {
        ChatFragmentActivity chat = openChatWithBob();
        DialogContent dlg = ChatFragment.getInstance().getDialogContent();
        assertTrue(offered(chat, R.id.chatMenuStartOTR));
        shadowOf(chat).clickMenuItem(R.id.chatMenuStartOTR);
        GateTestSupport.await("both sides secure", () -> dlg.isOTREnabled() && bobSecure);
        assertTrue(shows(chat, chat.getString(de.evrizo.R.string.otr_started_message)));
        assertFalse(offered(chat, R.id.chatMenuStartOTR));

        ((EditText) chat.findViewById(R.id.message_box)).setText("hello bob");
        chat.findViewById(R.id.message_send_btn).performClick();
        GateTestSupport.await("bob reads it", () -> bobReads.contains("hello bob"));
        assertTrue(onWire.stream().allMatch(t -> t.startsWith("?OTR") && !t.contains("hello")));
        bobSends("hi alice");
        GateTestSupport.await("alice reads it", () -> shows(chat, "hi alice"));

        assertTrue(offered(chat, R.id.chatMenuAuthenticateContact));
        shadowOf(chat).clickMenuItem(R.id.chatMenuAuthenticateContact);
        OTRAuthenticationActivity auth = Robolectric.buildActivity(OTRAuthenticationActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ((Spinner) auth.findViewById(R.id.otr_auth_type)).setSelection(1);
        GateTestSupport.await("shared secret form", () -> auth.findViewById(R.id.otr_shared_secret_edittext).isShown()
                && !auth.findViewById(R.id.otr_smp_question_edittext).isShown());
        ((EditText) auth.findViewById(R.id.otr_shared_secret_edittext)).setText("blue");
        auth.findViewById(R.id.otr_auth_enter_button).performClick();
        assertTrue(auth.isFinishing());
        GateTestSupport.await("bob asked for the secret", () -> bobSmp.contains(5));
        bobAnswers("blue");
        GateTestSupport.await("contact authenticated", () -> OTRManager.getInstance().isFingerprintAuthenticated(dlg)
                && shows(chat, chat.getString(de.evrizo.R.string.otr_smp_succeeded_message)));
        assertTrue(bobSmp.contains(7) && offered(chat, R.id.chatMenuDeauthenticateContact));

        // bob asks a question; alice's wrong answer fails on both sides
        synchronized (bobOtr) {
            bobOtr.getContext("bob", "J", "alice").initiateSmp_q("Colour?", "blue", this);
        }
        GateTestSupport.await("answer dialog", () -> ShadowDialog.getLatestDialog() instanceof SMPAnswerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        SMPAnswerDialog answer = (SMPAnswerDialog) ShadowDialog.getLatestDialog();
        ((EditText) answer.findViewById(R.id.otr_smp_answer_edittext)).setText("red");
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GateTestSupport.await("SMP failed", () -> bobSmp.contains(8)
                && shows(chat, chat.getString(de.evrizo.R.string.otr_smp_failed_message)));

        shadowOf(chat).clickMenuItem(R.id.chatMenuFinishOTR);
        GateTestSupport.await("OTR finished", () -> !dlg.isOTREnabled() && !bobSecure);
    }

    @Test
    public void plainTextIsFlaggedSplitTextJoinedGarbageEndsSessionDraftIsConfirmedAndScreenOffEnds() throws Exception {
        ChatFragmentActivity chat = openChatWithBob();
        DialogContent dlg = ChatFragment.getInstance().getDialogContent();
        OTRManager.getInstance().start(dlg);
        GateTestSupport.await("both sides secure", () -> dlg.isOTREnabled() && bobSecure);
        bob.msg("alice", null, "psst");
        String flagged = chat.getString(de.evrizo.R.string.otr_unencrypted_message) + ": psst";
        GateTestSupport.await("plain text flagged", () -> shows(chat, flagged));
        split = true;
        bobSends("in two pieces");
        GateTestSupport.await("pieces joined", () -> shows(chat, "in two pieces"));

        EditText box = chat.findViewById(R.id.message_box);
        box.setText("d");
        box.setText("draft");
        bob.msg("alice", null, "?OTR:AAL/.");
        GateTestSupport.await("unreadable, session ended", () -> shows(chat, OTRManager.UNREADABLE_MESSAGE)
                && !dlg.isOTREnabled() && !bobSecure);
        chat.findViewById(R.id.message_send_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(de.evrizo.R.string.confirm_otr_message_sending),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertFalse(bob.received.stream().anyMatch(c -> "Msg".equals(c.getName()) && "draft".equals(c.getText())));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GateTestSupport.await("draft sent plain", () -> "draft".equals(bob.last("Msg").getText()));

        OTRManager.getInstance().start(dlg);
        GateTestSupport.await("secure again", () -> dlg.isOTREnabled() && bobSecure);
        ActivityManager.RunningTaskInfo shown = new ActivityManager.RunningTaskInfo();
        shown.topActivity = chat.getComponentName();
        shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(shown));
        chat.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        chat.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        GateTestSupport.await("screen off ends it", () -> !dlg.isOTREnabled() && !bobSecure);
    }

    @Test
    public void bobsClientStartsTheSessionWithABareQuery() throws Exception {
        ChatFragmentActivity chat = openChatWithBob();
        DialogContent dlg = ChatFragment.getInstance().getDialogContent();
        bob.msg("alice", null, "?OTRv23?");
        GateTestSupport.await("both sides secure", () -> dlg.isOTREnabled() && bobSecure);
        bobSends("hi alice");
        GateTestSupport.await("alice reads it", () -> shows(chat, "hi alice"));
    }

    /** Logs alice in, brings bob (the OTR peer) into her list online and opens the chat with him. */
    private ChatFragmentActivity openChatWithBob() throws Exception {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        GateTestSupport.connectAccount('J', "alice", "pw");
        bob = new GateTestSupport.Peer(process.port, 'J', "bob");
        bob.onCommand = c -> {
            if ("Msg".equals(c.getName())) {
                onWire.add(c.getText());
                synchronized (bobOtr) {
                    try {
                        StringTLV read = bobOtr.messageReceiving("bob", "J", "alice", c.getText(), this);
                        if (read != null) {
                            bobReads.add(read.msg);
                        }
                    } catch (Exception e) {
                        bobReads.add("error: " + e);
                    }
                }
            }
        };
        return openChat(main, contact('J', "bob"));
    }

    /** Adds the peer to alice's list (the peer grants it) and waits until alice sees it online. */
    static ContactListElement contact(char tr, String id) {
        IMplusApp.getTransport().sendAddContact(tr, "alice", id, id, null);
        String key = ContactListElement.getCLEKey(tr, id, "alice");
        GateTestSupport.await(id + " online", () -> IMplusApp.getContactList().getElement(key) != null
                && IMplusApp.getContactList().getElement(key).getStatus() == 1);
        return IMplusApp.getContactList().getElement(key);
    }

    /** Opens the chat with the contact as the contacts tab does. */
    static ChatFragmentActivity openChat(PhoneMainActivity main, ContactListElement cle) {
        ContactsFragment.openDialogWithUser(cle);
        return Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    private void bobSends(String text) throws Exception {
        synchronized (bobOtr) {
            bobOtr.messageSending("bob", "J", "alice", text, null, 0, this);
        }
    }

    private void bobAnswers(String secret) throws Exception {
        synchronized (bobOtr) {
            bobOtr.getContext("bob", "J", "alice").respondSmp(secret, this);
        }
    }

    /** Whether the chat's message rows (one row holds a sender's consecutive messages) show the text. */
    static boolean shows(ChatFragmentActivity chat, String text) {
        return String.join("\n", ChatJobTest.messages(chat)).contains(text);
    }

    /** Whether the screen's options menu shows the item now. */
    static boolean offered(Activity screen, int item) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    // bob's side of the OTR engine's callbacks

    public void injectMessage(String account, String protocol, String recipient, String message) {
        if (split) {
            split = false;
            bob.msg(recipient, null, message.substring(0, message.length() / 2));
            message = message.substring(message.length() / 2);
        }
        bob.msg(recipient, null, message);
    }

    public void injectFragmentMessage(String account, String protocol, String recipient, String fragment) {
        bob.msg(recipient, null, fragment);
    }

    public void handleSmpEvent(int type, OTRContext context, int progress, String question) {
        bobSmp.add(type);
    }

    public void goneSecure(OTRContext context) {
        bobSecure = true;
    }

    public void goneUnsecure(OTRContext context) {
        bobSecure = false;
    }

    public void handleMsgEvent(int msgEvent, OTRContext context, String message) {
        if (msgEvent == 3) {
            bobSecure = false;
        }
    }

    public int getOtrPolicy(OTRContext context) {
        return 59;
    }

    public int maxMessageSize(OTRContext context) {
        return 16000;
    }

    public int isLoggedIn(String account, String protocol, String contact) {
        return 1;
    }

    public String errorMessage(OTRContext context, int errorCode) {
        return null;
    }

    public void writeFingerprints() {
    }

    public void newFingerprint(OTRInterface otr, String account, String protocol, String recipient, byte[] fingerprint) {
    }

    public void updateContextList() {
    }

    public void stillSecure(OTRContext context, int isReply) {
    }
}
