package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 12: a chat with pal, a second account on the gate: send, receive, delivery ack, typing, shared text, smileys, storage. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private GateTestSupport.Peer pal;
    private ActivityController<PhoneMainActivity> mainScreen;
    private PhoneMainActivity main;

    @Before
    public void start() throws Exception {
        pal = connectWithPal(process.port);
        mainScreen = Robolectric.buildActivity(PhoneMainActivity.class).setup().visible();
        main = mainScreen.get();
    }

    /** Account "me" online with pal, a second account on the gate, in its contact list; returns pal. */
    static GateTestSupport.Peer connectWithPal(int port) throws Exception {
        GateTestSupport.connectAccount('J', "me", "m1");
        GateTestSupport.Peer pal = new GateTestSupport.Peer(port, 'J', "pal");
        IMplusApp.getTransport().sendAddContact('J', "me", "pal", "Pal", "Friends");
        GateTestSupport.await("pal online", () -> pal() != null && pal().getStatus() != 6);
        return pal;
    }

    @After
    public void stop() throws Exception {
        pal.close();
    }

    @Test
    public void sendReceiveAckTypingAndStorage() {
        ChatFragmentActivity chat = openChat(main);
        EditText box = chat.findViewById(R.id.message_box);
        box.setText("H");
        box.setText("Hi (pal)|");
        GateTestSupport.await("typing at pal", () -> pal.last("Typing") != null);
        chat.findViewById(R.id.message_send_btn).performClick();
        GateTestSupport.await("message at pal", () -> pal.last("Msg") != null);
        assertEquals("Hi (pal)|", pal.last("Msg").getText());
        assertEquals("", box.getText().toString());
        assertEquals(Arrays.asList("Hi (pal)|"), messages(chat));
        pal.send("MsgAck tr(J) lgn(pal) msgId(" + pal.last("Msg").getMsgId() + ")");
        GateTestSupport.await("delivered", () -> message(chat, "Hi (pal)|").getMessageStatusEx() == Message.MESSAGE_STATUS_DELIVERED);

        View typing = chat.findViewById(R.id.typingTextView);
        pal.send("Typing tr(J) lgn(pal) id(me)");
        GateTestSupport.await("pal typing shown", () -> typing.getVisibility() == View.VISIBLE);
        pal.send("Typing tr(J) lgn(pal) id(me) stop(true)");
        GateTestSupport.await("pal typing gone", () -> typing.getVisibility() != View.VISIBLE);
        pal.msg("me", null, "Hello\nback");
        GateTestSupport.await("reply shown, shown " + messages(chat), () -> messages(chat).equals(Arrays.asList("Hi (pal)|", "Hello\nback")));
        GateTestSupport.await("reply acknowledged", () -> pal.last("MsgAck") != null && "delivered".equals(pal.last("MsgAck").getMsgSt()));

        shadowOf(chat).clickMenuItem(R.id.menuCloseChat);
        GateTestSupport.await("chat closed", () -> chat.isFinishing() && DialogManager.getOpenedDialogsCount() == 0);
        DialogContent reopened = ((ChatFragment) openChat(main).getSupportFragmentManager().findFragmentById(R.id.content_fragment)).getDialogContent();
        GateTestSupport.await("both stored, newest first", () -> stored(reopened).equals(Arrays.asList("Hello\nback", "Hi (pal)|")));
    }

    @Test
    public void sharedTextGoesIntoTheChatPickedNextAndOut() {
        mainScreen.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see (this)"));
        assertEquals("contacts", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        ChatFragmentActivity chat = openChat(main);
        GateTestSupport.await("shared text in the box", () -> "see (this)".equals(((EditText) chat.findViewById(R.id.message_box)).getText().toString()));
        chat.findViewById(R.id.message_send_btn).performClick();
        GateTestSupport.await("shared text at pal", () -> pal.last("Msg") != null && "see (this)".equals(pal.last("Msg").getText()));
    }

    @Test
    public void sharingWithoutAnyAccountOffersToAddOne() {
        GateTestSupport.deleteAllAccounts();
        mainScreen.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see"));
        assertEquals(TransportsGridActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(de.evrizo.R.string.share_text_no_created_accounts_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedSmileyGoesIntoTheBoxAndShowsAsImage() {
        ChatFragmentActivity chat = openChat(main);
        chat.findViewById(R.id.message_smile_btn).performClick();
        Intent smileys = shadowOf(chat).getNextStartedActivity();
        assertEquals('J', smileys.getCharExtra("tr", ' '));
        SmilesTabsFragmentActivity picker = Robolectric.buildActivity(SmilesTabsFragmentActivity.class, smileys).setup().get();
        ((GridView) picker.findViewById(R.id.smileGrid)).performItemClick(null, 0, 0);
        String code = SmileysManager.getString('J', SmileysManager.getSmileyItemsByTransport('J').get(0));
        EditText box = chat.findViewById(R.id.message_box);
        assertEquals(" " + code + " ", box.getText().toString());
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(smileys, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(SmilesTabsFragmentActivity.TRANSPORT_SMILES_TAB_TAG, SettingsManager.getSelectedSmileTabTag());

        chat.findViewById(R.id.message_send_btn).performClick();
        GateTestSupport.await("smiley at pal", () -> pal.last("Msg") != null);
        assertEquals(code, pal.last("Msg").getText().trim());
        Spanned shown = (Spanned) rows(chat).get(0).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void offlineSendAsksToConnectThenSends() {
        ChatFragmentActivity chat = openChat(main);
        TransportManager tm = IMplusApp.getTransport();
        tm.disconnect('J', "me");
        GateTestSupport.await("me offline", () -> !tm.isConnected('J', "me") && !tm.isConnecting('J', "me"));
        ((EditText) chat.findViewById(R.id.message_box)).setText("later");
        chat.findViewById(R.id.message_send_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(de.evrizo.R.string.ask_connect_to_disconnected_transport), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GateTestSupport.await("sent once online", () -> pal.last("Msg") != null && "later".equals(pal.last("Msg").getText()));
        assertEquals(Arrays.asList("later"), messages(chat));
    }

    @Test
    public void blankIsIgnoredOverlongIsRefusedAndWhatTheGateCannotRelayShowsFailed() {
        ChatFragmentActivity chat = openChat(main);
        EditText box = chat.findViewById(R.id.message_box);
        box.setText("  ");
        chat.findViewById(R.id.message_send_btn).performClick();
        String overlong = StringUtils.repeat("x", TransportManager.getMaximumLengthForMessage('J') + 1);
        box.setText(overlong);
        chat.findViewById(R.id.message_send_btn).performClick();
        assertEquals(chat.getString(de.evrizo.R.string.long_message_for_sending), ShadowToast.getTextOfLatestToast());
        assertEquals("the draft stays", overlong, box.getText().toString());
        assertTrue(messages(chat).isEmpty());

        String big = StringUtils.repeat("y", 40000);
        box.setText(big);
        chat.findViewById(R.id.message_send_btn).performClick();
        GateTestSupport.await("shown failed", () -> message(chat, big).getMessageStatusEx() == Message.MESSAGE_STATUS_FAILED);
        assertEquals(View.VISIBLE, statusIcon(chat, big).getVisibility());
        assertNull(pal.last("Msg"));
    }

    private static List<String> stored(DialogContent dialog) {
        List<String> texts = new ArrayList<>();
        for (Message m : MessageManager.getInstance().getMessagesFromDB(pal(), dialog, Long.MAX_VALUE)) {
            texts.add(m.getText());
        }
        return texts;
    }

    static Message message(ChatFragmentActivity chat, String text) {
        for (int i = 0; i < adapter(chat).getCount(); i++) {
            if (text.equals(adapter(chat).getItem(i).getText())) {
                return adapter(chat).getItem(i);
            }
        }
        return null;
    }

    private static ChatMessageAdapter adapter(ChatFragmentActivity chat) {
        return ((ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.content_fragment)).getMessageAdapter();
    }

    private static View statusIcon(ChatFragmentActivity chat, String text) {
        return adapter(chat).getView(adapter(chat).getPosition(message(chat, text)), null, new FrameLayout(chat)).findViewById(R.id.message_status_image);
    }

    static ContactListElement pal() {
        for (ContactListElement c : IMplusApp.getContactList().getContactLists('J', "me")) {
            if (c.getID().equals("pal")) {
                return c;
            }
        }
        return null;
    }

    /** Opens the chat with Pal from the contacts tab, as the user does. */
    static ChatFragmentActivity openChat(PhoneMainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("contacts");
        GateTestSupport.await("Pal listed", () -> shows(main.getWindow().getDecorView(), "Pal"));
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatFragmentActivity.class, intent).setup().get();
    }

    /** The texts of the open chat's message rows, as its list draws them. */
    static List<String> messages(ChatFragmentActivity chat) {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows(chat)) {
            texts.add(row.getText().toString());
        }
        return texts;
    }

    private static List<TextView> rows(ChatFragmentActivity chat) {
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; adapter(chat) != null && i < adapter(chat).getCount(); i++) {
            TextView text = adapter(chat).getView(i, null, new FrameLayout(chat)).findViewById(R.id.message_text_view);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                rows.add(text);
            }
        }
        return rows;
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
