package de.evrizo.im.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.ExportChatsHistoryActivity;
import de.evrizo.im.newvisual.HistoryActivity;
import de.evrizo.im.newvisual.SearchInHistoryActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.HistoryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

/** Job 18: the locally stored chat history, its e-mail export, clearing and export of all chats; the gate's history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private static int seq;

    @Before
    public void saveHistory() throws Exception {
        SettingsManager.setBooleanProperty("savehistory", true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog shown last with its positive button; the app's dialogs are of both kinds. */
    public static void clickPositive() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /** An account as the account screen stores it, one of its contacts and a chat with it holding n messages. */
    public static ContactListElement chatWithStoredMessages(int n) {
        String login = "me" + (++seq) + "@local";
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", "J");
        params.put("login", login);
        params.put("password", "pw");
        params.put("savehistory", "true");
        params.put("autoconn", "false");
        ContentValues vals = new ContentValues();
        for (String k : params.keySet()) {
            vals.put(k, params.get(k));
        }
        assertTrue(TransportSettings.getInstance().addOrUpdateAccount(vals, null));
        IMplusApp.getTransport().addNewTransport(params);
        ContactListElement cle = new ContactListElement('J', "bob@local", login, "Bob", (byte) 1, null, true);
        IMplusApp.getContactList().addElement(cle, false);
        DialogContent dlg = DialogManager.createDialog(cle, null);
        for (int i = 0; i < n; i++) {
            dlg.addMessage(new Message("m" + i, (byte) (i % 2), cle.getKey(), login, 'J', "Bob", "text " + i, 1000000L + i * 1000, false, true));
        }
        dlg.saveMessages();
        return cle;
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.call());
    }

    private static HistoryActivity open(ContactListElement cle) throws Exception {
        final HistoryActivity act = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("cleKey", cle.getKey())).setup().visible().get();
        final ListView list = act.findViewById(de.evrizo.implusfull.R.id.chat_view);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return act;
    }

    private static String shownTexts(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append('|').append(((Message) list.getAdapter().getItem(i)).getText());
        }
        return b.toString();
    }

    @Test
    public void historyShowsStoredMessagesSendsThemByMailAndClears() throws Exception {
        ContactListElement cle = chatWithStoredMessages(3);
        HistoryActivity act = open(cle);
        String shown = shownTexts((ListView) act.findViewById(de.evrizo.implusfull.R.id.chat_view));
        assertTrue(shown, shown.indexOf("text 0") < shown.indexOf("text 2") && shown.contains("text 1"));

        shadowOf(act).clickMenuItem(1);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String mail = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail, mail.contains("Bob: text 0") && mail.contains(": text 1") && mail.contains("Bob: text 2"));

        shadowOf(act).clickMenuItem(4);
        Intent search = shadowOf(act).getNextStartedActivity();
        assertFalse(Robolectric.buildActivity(SearchInHistoryActivity.class, search).setup().get().isFinishing());

        shadowOf(act).clickMenuItem(0);
        clickPositive();
        assertTrue(act.isFinishing());
        final DialogContent dlg = DialogManager.getDialog(cle.getKey(), null);
        waitFor(() -> MessageManager.getInstance().countMessagesInDB(cle, dlg) == 0);
    }

    /** Load, Week shows what the gate relayed between me and pal; Search finds the day of a word of it, and none of a word never sent. */
    @Test
    public void loadWeekShowsTheMessagesTheGateRelayedAndSearchFindsAWordOfThem() throws Exception {
        GateTestSupport.connectAccount('J', "me", "m1");
        IMplusApp.getTransport().getDescriptor('J', "me").setSaveHistory(true); // the account screen's "save history"
        GateTestSupport.Peer pal = new GateTestSupport.Peer(process.port, 'J', "pal");
        IMplusApp.getTransport().sendAddContact('J', "me", "pal", "Pal", "Friends");
        String key = ContactListElement.getCLEKey('J', "pal", "me");
        GateTestSupport.await("pal listed", () -> IMplusApp.getContactList().getElement(key) != null);
        DialogManager.createDialog(IMplusApp.getContactList().getElement(key), null);
        HistoryActivity act = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("cleKey", key)).setup().visible().get();
        idle();
        Menu menu = ((Toolbar) act.findViewById(de.evrizo.implusfull.R.id.toolbar)).getMenu();
        assertFalse("no history yet to mail, save or clear", menu.findItem(1).isVisible());
        pal.msg("me", null, "Apples are ripe");
        IMplusApp.getTransport().sendMessage(IMplusApp.getContactList().getElement(key), "Pears later", null, "h1"); // not stored by the app
        GateTestSupport.await("exchanged", () -> pal.last("Msg") != null && DialogManager.getDialog(key, null) != null);

        act.onContextItemSelected(new RoboMenuItem(2)); // Load, Week
        clickPositive(); // the terms of loading
        ListView list = act.findViewById(de.evrizo.implusfull.R.id.chat_view);
        waitFor(() -> shownTexts(list).contains("Pears later"));
        idle();
        assertTrue("the loaded history can be mailed, saved and cleared", menu.findItem(1).isVisible() && menu.findItem(0).isVisible());
        assertTrue(shownTexts(list), shownTexts(list).indexOf("Apples are ripe") < shownTexts(list).indexOf("Pears later"));

        shadowOf(act).clickMenuItem(4);
        SearchInHistoryActivity search = Robolectric.buildActivity(SearchInHistoryActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        ListView found = search.findViewById(android.R.id.list);
        ((EditText) search.findViewById(de.evrizo.implusfull.R.id.search_box)).setText("RIPE");
        search.findViewById(de.evrizo.implusfull.R.id.search_in_history_btn).performClick();
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        assertEquals(1, ((HistoryDate) found.getAdapter().getItem(0)).getCount());
        ((EditText) search.findViewById(de.evrizo.implusfull.R.id.search_box)).setText("bananas");
        search.findViewById(de.evrizo.implusfull.R.id.search_in_history_btn).performClick();
        waitFor(() -> found.getAdapter().getCount() == 0);
        pal.close();
    }

    @Test
    public void olderPageLoadsWhenTheTopMessageIsShown() throws Exception {
        ContactListElement cle = chatWithStoredMessages(35);
        HistoryActivity act = open(cle);
        final ListView list = act.findViewById(de.evrizo.implusfull.R.id.chat_view);
        String first = shownTexts(list);
        assertTrue(first, first.contains("text 5|") && !first.contains("text 4|") && first.contains("text 34"));

        list.setSelection(0);
        list.layout(0, 0, 480, 800);
        waitFor(() -> shownTexts(list).contains("|text 0|"));
        assertFalse(shownTexts(list).contains(RuntimeEnvironment.getApplication().getString(de.evrizo.R.string.loading_message_history)));
    }

    @Test
    public void unknownContactClosesHistory() {
        Activity act = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("cleKey", "tr=J;id=nobody;p=none")).setup().get();
        assertTrue(act.isFinishing());
    }

    @Test
    public void exportOfAllChatsOffersEveryStoredChat() throws Exception {
        chatWithStoredMessages(1);
        chatWithStoredMessages(2);
        Activity act = Robolectric.buildActivity(ExportChatsHistoryActivity.class).setup().get();
        waitFor(() -> act.isFinishing());
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.split("Bob: text 0").length > 2 && text.contains(": text 1"));
    }

    @Test
    public void exportToStorageNeedsMountedStorageAndWritesTheHistory() throws Exception {
        final ContactListElement cle = chatWithStoredMessages(2);
        HistoryActivity act = open(cle);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(act).clickMenuItem(2);
        waitFor(() -> act.getString(de.evrizo.R.string.sd_card_unmounted_or_usb_connected).equals(ShadowToast.getTextOfLatestToast()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(act).clickMenuItem(2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().startsWith(act.getString(de.evrizo.R.string.export_to_SD_stored, "")));
        File[] saved = new File(HistoryManager.HISTORY_DIR_PATH).listFiles((dir, name) -> name.startsWith(cle.getLgn() + "_"));
        assertEquals(1, saved.length);
        assertEquals(act.getString(de.evrizo.R.string.export_to_SD_stored, saved[0].getAbsolutePath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String text = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
        assertTrue(text, text.contains("Bob: text 0") && text.contains(": text 1"));
    }

    @Test
    public void withHistorySavingOffTheOpenChatIsShown() throws Exception {
        ContactListElement cle = chatWithStoredMessages(1);
        SettingsManager.setBooleanProperty("savehistory", false);
        DialogManager.getDialog(cle.getKey(), null).addMessage(new Message("live", (byte) 0, cle.getKey(), cle.getLgn(), 'J', "Bob", "not stored", 5000000L, false, true));
        HistoryActivity act = open(cle);
        String shown = shownTexts((ListView) act.findViewById(de.evrizo.implusfull.R.id.chat_view));
        assertTrue(shown, shown.contains("not stored") && shown.contains("text 0"));
    }

    @Test
    public void serverHistoryForAnAccountSavingNoHistoryOffersToEnableItInstead() throws Exception {
        ContactListElement cle = chatWithStoredMessages(1);
        TransportDescriptor account = IMplusApp.getTransport().getDescriptor('J', cle.getLgn());
        account.setSaveHistory(false);
        HistoryActivity act = open(cle);
        act.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(act.getString(de.evrizo.R.string.history_disabled_dialog_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickPositive();
        assertTrue(account.getBool("savehistory"));
    }
}
