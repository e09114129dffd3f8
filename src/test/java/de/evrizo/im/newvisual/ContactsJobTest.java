package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 7: the contacts tab lists the gate's roster in groups with statuses; taps open groups, chats and info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ContactsJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final StandInGate gate = process.gate;
    private TransportManager tm;
    private PhoneMainActivity main;
    private GateTestSupport.Peer bob;

    /** ann's roster: bob (Friends; another client, who allows the request: online) and carol (Work; never answers: offline). */
    @Before
    public void start() throws Exception {
        SettingsManager.setBooleanProperty("hideoffline", false);
        SettingsManager.setBooleanProperty("showofflinegroup", true);
        SettingsManager.setContactsSortType("1");
        tm = IMplusApp.getTransport();
        main = annOnContactsTab();
        bob = new GateTestSupport.Peer(process.port, 'J', "bob");
        tm.sendAddContact('J', "ann", "bob", "Bob", "Friends");
        tm.sendAddContact('J', "ann", "carol", "Carol", "Work");
    }

    /** Account ann online; the main screen open on the contacts tab. */
    static PhoneMainActivity annOnContactsTab() {
        GateTestSupport.connectAccount('J', "ann", "a1");
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().visible().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("contacts");
        return main;
    }

    @After
    public void stop() throws Exception {
        for (ContactListElement c : IMplusApp.getContactList().values()) {
            if (c.isBlocked()) {
                MessageManager.getInstance().unblockContact(c); // blocks are kept in the JVM-wide database
            }
        }
        bob.close();
    }

    @Test
    public void rosterInGroupsWithStatusesOpensGroupsChatsAndInfo() {
        awaitRows("Friends 1", "Bob: Online", "Offline contacts 1", "Carol: Offline");
        list().performItemClick(null, 0, 0);
        awaitRows("Friends 1", "Offline contacts 1", "Carol: Offline");
        list().performItemClick(null, 0, 0);
        awaitRows("Friends 1", "Bob: Online", "Offline contacts 1", "Carol: Offline");
        list().performItemClick(null, 1, 1);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("DIALOG_ID").endsWith("dlg=tr=J;id=bob;p=ann"));

        contextMenu(1, R.id.menuContextUserInfo);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Bob bob Jabber ann Friends Online", text(info, R.id.nickname) + " " + text(info, R.id.contactid) + " "
                + text(info, R.id.service) + " " + text(info, R.id.account) + " " + text(info, R.id.group) + " " + text(info, R.id.status).trim());
    }

    @Test
    public void offlineButtonCyclesHiddenUngroupedAndGroupedOfflineContacts() {
        awaitRows("Friends 1", "Bob: Online", "Offline contacts 1", "Carol: Offline");
        // a tap on the offline button reaches the view that holds it
        View offlineButton = (View) main.findViewById(R.id.offline_contacts_btn).getParent();
        offlineButton.performClick();
        awaitRows("Friends 1", "Bob: Online");
        offlineButton.performClick();
        awaitRows("Friends 1 / 1", "Bob: Online", "Work 0 / 1", "Carol: Offline");
        offlineButton.performClick();
        awaitRows("Friends 1", "Bob: Online", "Offline contacts 1", "Carol: Offline");
    }

    @Test
    public void sortSettingGroupsByGroupNoneOrAccountAndPutsOnlineFirst() {
        SettingsManager.setBooleanProperty("showofflinegroup", false);
        tm.sendAddContact('J', "ann", "adam", "Adam", "Friends");
        awaitRows("Friends 1 / 2", "Bob: Online", "Adam: Offline", "Work 0 / 1", "Carol: Offline");
        SettingsManager.setContactsSortType("0");
        Preferences.fireSettingsChanged("contacts_sorting_types_list");
        awaitRows("All contacts 1 / 3", "Adam: Offline", "Bob: Online", "Carol: Offline");
        SettingsManager.setContactsSortType("2");
        Preferences.fireSettingsChanged("contacts_sorting_types_list");
        awaitRows("ann (Jabber) 1 / 3", "Adam: Offline", "Bob: Online", "Carol: Offline");
    }

    @Test
    public void renameAndRemoveFromTheContextMenuReachTheGate() throws Exception {
        awaitRows("Friends 1", "Bob: Online", "Offline contacts 1", "Carol: Offline");
        contextMenu(1, R.id.menuContextRenameContact);
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText(" Robert ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows("Friends 1", "Robert: Online", "Offline contacts 1", "Carol: Offline");
        contextMenu(3, R.id.menuContextRemoveContact);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows("Friends 1", "Robert: Online");
        gate.stop();
        gate.start(process.port);
        GateTestSupport.await("reconnected", () -> tm.isConnected('J', "ann"));
        awaitRows("Offline contacts 1", "Robert: Offline"); // bob's client went with the gate
    }

    @Test
    public void blockAndFavouriteShowInTheRowAndTheBlockOutlastsAReconnect() throws Exception {
        awaitRows("Friends 1", "Bob: Online", "Offline contacts 1", "Carol: Offline");
        contextMenu(1, R.id.menuContextBlockContact);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String blocked = main.getString(de.evrizo.R.string.blocked_contact_msg);
        awaitRows("Friends 1", "Bob: " + blocked, "Offline contacts 1", "Carol: Offline");
        contextMenu(1, R.id.menuContextAddToFavorites);
        GateTestSupport.await("star", () -> starred(1) && !starred(3));
        gate.stop();
        gate.start(process.port);
        GateTestSupport.await("reconnected", () -> tm.isConnected('J', "ann"));
        awaitRows("Offline contacts 2", "Bob: " + blocked, "Carol: Offline");
        contextMenu(1, R.id.menuContextUnblockContact);
        awaitRows("Offline contacts 2", "Bob: Offline", "Carol: Offline");
    }

    private boolean starred(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.contact_nick)).getCompoundDrawables()[0] != null;
    }

    /** Long-presses the row at position and picks the item from its context menu. */
    private void contextMenu(int position, int itemId) {
        list().getChildAt(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** The first text field in a view tree. */
    static EditText editText(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    private static String text(android.app.Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    private void awaitRows(String... expected) {
        GateTestSupport.awaitRows(this::rows, expected);
    }

    /** What the list shows: "group online / total" headers and "nick: status" rows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() != View.VISIBLE) {
                continue;
            }
            TextView nick = row.findViewById(R.id.contact_nick);
            if (nick != null) {
                rows.add(nick.getText() + ": " + ((TextView) row.findViewById(R.id.contact_status)).getText());
            } else {
                rows.add(((TextView) row.findViewById(R.id.contact_group_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.contact_group_size)).getText());
            }
        }
        return rows;
    }
}
