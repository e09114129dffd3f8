package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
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
                && dlg.getUsers().size() == 2 && carol.last("Join") != null);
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

    private static String text(ProtocolCommand c) {
        return c == null ? "" : c.getText();
    }
}
