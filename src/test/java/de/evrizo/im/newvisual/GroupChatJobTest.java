package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 15: a one-to-one ICQ chat becomes a conference by invitation; messages reach every member; members leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private GateTestSupport.Peer bob, carol;
    private PhoneMainActivity main;

    @Before
    public void aliceBobAndCarolOnline() throws Exception {
        main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        GateTestSupport.connectAccount('I', "alice", "pw");
        bob = new GateTestSupport.Peer(process.port, 'I', "bob");
        carol = new GateTestSupport.Peer(process.port, 'I', "carol");
    }

    @After
    public void closePeers() throws Exception {
        for (GateTestSupport.Peer peer : new GateTestSupport.Peer[] { bob, carol }) {
            if (peer != null) {
                peer.close();
            }
        }
    }

    @Test
    public void inviteChatToAllAndLeave() throws Exception {
        ContactListElement bobCle = OtrJobTest.contact('I', "bob");
        OtrJobTest.contact('I', "carol");
        ChatFragmentActivity chat = OtrJobTest.openChat(main, bobCle);
        DialogContent dlg = ChatFragment.getInstance().getDialogContent();
        assertTrue(OtrJobTest.offered(chat, R.id.menuInvite));
        shadowOf(chat).clickMenuItem(R.id.menuInvite);
        InviteUserActivity invite = Robolectric.buildActivity(InviteUserActivity.class, shadowOf(chat).getNextStartedActivity())
                .setup().visible().get();
        ListView rows = invite.findViewById(R.id.invite_user_list);
        GateTestSupport.await("carol offered", () -> rows.getChildCount() == 1);
        assertFalse(invite.findViewById(R.id.text_empty).isShown());
        rows.getChildAt(0).performClick();
        invite.findViewById(R.id.invite_btn).performClick();

        GateTestSupport.await("conference with bob and carol", () -> dlg.isConference() && dlg.getDialogID().startsWith("conf-")
                && dlg.getUsers().size() == 2 && carol.last("Join") != null && bob.last("Join") != null);
        String conf = dlg.getDialogID();
        assertEquals(conf, bob.last("Join").getDlgID());
        ((EditText) chat.findViewById(R.id.message_box)).setText("hello both");
        chat.findViewById(R.id.message_send_btn).performClick();
        GateTestSupport.await("bob and carol read alice", () -> text(bob.last("Msg")).equals("hello both")
                && text(carol.last("Msg")).equals("hello both"));
        assertEquals(conf, carol.last("Msg").getDlgID());
        bob.msg("alice", conf, "hi all");
        GateTestSupport.await("alice and carol read bob", () -> OtrJobTest.shows(chat, "hi all")
                && text(carol.last("Msg")).equals("hi all"));
        assertEquals("bob", carol.last("Msg").getId());

        carol.send("Leave tr(I) dlgid(" + conf + ") lgn(carol)");
        GateTestSupport.await("carol gone", () -> dlg.getUsers().size() == 1 && "carol".equals(bob.last("Bye").getId()));
        assertTrue(OtrJobTest.offered(chat, R.id.menuLeaveConference));
        shadowOf(chat).clickMenuItem(R.id.menuLeaveConference);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button1).performClick();
        GateTestSupport.await("alice gone", () -> "alice".equals(bob.last("Bye").getId()) && chat.isFinishing());
        assertFalse(dlg.isContinueable());
    }

    @Test
    public void anOfflineInviteeIsRefusedAndALaterInviteJoinsTheSameConference() throws Exception {
        ChatFragmentActivity chat = OtrJobTest.openChat(main, OtrJobTest.contact('I', "bob"));
        DialogContent dlg = ChatFragment.getInstance().getDialogContent();
        TransportManager tm = IMplusApp.getTransport();
        tm.inviteUserToConference('I', "alice", "dave", dlg.getDialogID());
        String alert = chat.getString(de.evrizo.R.string.INVITE_FAILED_1) + "dave" + chat.getString(de.evrizo.R.string.INVITE_FAILED_2);
        GateTestSupport.await("can't invite alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(dlg.isConference());

        GateTestSupport.Peer dave = new GateTestSupport.Peer(process.port, 'I', "dave");
        tm.inviteUserToConference('I', "alice", "bob", dlg.getDialogID());
        GateTestSupport.await("conference with bob", () -> dlg.isConference() && dlg.getDialogID().startsWith("conf-"));
        tm.inviteUserToConference('I', "alice", "dave", dlg.getDialogID());
        GateTestSupport.await("dave in it", () -> dlg.getUsers().size() == 2 && dave.last("Join") != null);
        assertEquals(dlg.getDialogID(), dave.last("Join").getDlgID());
        assertEquals(dlg.getDialogID(), bob.last("Join").getDlgID());
        assertEquals("dave", bob.last("Join").getId());
    }

    @Test
    public void roomCreatedByOneIsFoundAndJoinedByAnotherAndAMessageReachesBoth() throws Exception {
        GateTestSupport.connectAccount('J', "ann", "pw");
        GateTestSupport.connectAccount('J', "ben", "pw");
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("chats_list");
        shadowOf(Looper.getMainLooper()).idle();
        chatsMenu(main, R.id.menuCreateRoom);
        CreateRoomActivivty create = Robolectric.buildActivity(CreateRoomActivivty.class, shadowOf(main).getNextStartedActivity()).setup().get();
        account(create, "ann");
        ((EditText) create.findViewById(R.id.room_name)).setText("Book club");
        ((CheckBox) create.findViewById(R.id.room_persistent)).setChecked(true);
        ((CheckBox) create.findViewById(R.id.room_public)).setChecked(true);
        create.findViewById(R.id.create_room_btn).performClick();
        GateTestSupport.await("ann's room", () -> room("ann") != null && room("ann").isPersistent());

        chatsMenu(main, R.id.menuFindRoom);
        FindRoomActivity find = Robolectric.buildActivity(FindRoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        account(find, "ben");
        ((EditText) find.findViewById(R.id.room_name)).setText("book");
        find.findViewById(R.id.find_room_btn).performClick();
        ListView found = find.findViewById(android.R.id.list);
        GateTestSupport.await("room found", () -> found.getAdapter().getCount() == 1);
        assertEquals("Book club", found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0);
        GateTestSupport.await("ben's room", () -> room("ben") != null);
        String id = room("ann").getDialogID();
        assertEquals(id, room("ben").getDialogID());

        GateTestSupport.Peer cat = new GateTestSupport.Peer(process.port, 'J', "cat");
        cat.send("Chat action(join) tr(J) lgn(cat) nick(Cat) dlgid(" + id + ")");
        cat.msg(id, id, "hello room");
        GateTestSupport.await("ann and ben read cat", () -> said(room("ann"), "Cat: hello room") && said(room("ben"), "Cat: hello room"));
        DialogManager.showDialog(room("ben"));
        ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        assertTrue(OtrJobTest.shows(chat, "hello room"));
        assertFalse(OtrJobTest.offered(chat, R.id.chatMenuStartOTR) || OtrJobTest.offered(chat, R.id.menuSetTopic));
        shadowOf(chat).clickMenuItem(R.id.menuLeaveConference);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        GateTestSupport.await("cat told ben left", () -> cat.last("Chat") != null && "leave".equals(cat.last("Chat").getStringParam("action")));
        assertEquals(id + "/ben", cat.last("Chat").getId());

        DialogManager.showDialog(room("ann"));
        ChatFragmentActivity owner = Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        shadowOf(owner).clickMenuItem(R.id.menuDestroyRoom);
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick(); // don't ask again
        GateTestSupport.await("ann's room destroyed", () -> room("ann") == null);
        SettingsManager.setBooleanProperty("leaveconferencedialogshow", true);
    }

    /** Picks the item, which must be shown, from the screen's options menu. */
    static void chatsMenu(Activity main, int item) {
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(item).isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
    }

    private static void account(Activity screen, String login) {
        Spinner accounts = screen.findViewById(R.id.room_account);
        for (int i = 0; i < accounts.getCount(); i++) {
            if (login.equals(accounts.getItemAtPosition(i))) {
                accounts.setSelection(i);
            }
        }
    }

    private static DialogContent room(String login) {
        for (DialogContent d : DialogManager.getDialogs().values()) {
            if (login.equals(d.getLogin()) && "Book club".equals(d.getTopic())) {
                return d;
            }
        }
        return null;
    }

    private static boolean said(DialogContent room, String line) {
        return room.getMessages().stream().anyMatch(m -> line.equals(m.getName() + ": " + m.getText()));
    }

    private static String text(ProtocolCommand c) {
        return c == null ? "" : c.getText();
    }
}
