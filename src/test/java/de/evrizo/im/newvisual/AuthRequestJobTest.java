package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.Poster;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.implusfull.R;

/** Job 9: another user adds you; the notification opens the requests screen, where you allow, decline or allow and add. */
@RunWith(RobolectricTestRunner.class)
public class AuthRequestJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final StandInGate gate = process.gate;
    private final List<GateTestSupport.Peer> peers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        TransportManager.getAuthRequests().clear();
        GateTestSupport.connectAccount('J', "ann", "a1");
    }

    @After
    public void stop() throws Exception {
        for (GateTestSupport.Peer p : peers) {
            p.close();
        }
    }

    @Test
    public void allowARequestFromTheNotification() throws Exception {
        GateTestSupport.Peer eve = asks('J', "eve");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        GateTestSupport.await("request notified", () -> shadowOf(nm).getNotification(4374) != null);
        Notification n = shadowOf(nm).getNotification(4374);
        assertEquals("eve wants to add you (account ann)", String.valueOf(n.tickerText));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        AuthRequestActivity screen = Robolectric.buildActivity(AuthRequestActivity.class, tap).setup().visible().get();
        assertNull(shadowOf(nm).getNotification(4374));
        assertEquals("eve wants to add you (account ann)", text(screen, 0));
        button(screen, 0, R.id.allow_but).performClick();
        GateTestSupport.await("eve sees ann online", () -> annStatus(eve).equals("ONL"));
        assertTrue(screen.isFinishing());
        assertTrue(TransportManager.getAuthRequests().isEmpty());
    }

    @Test
    public void declineKeepsTheRequesterOutAndAllowAndAddOpensTheAddForm() throws Exception {
        GateTestSupport.Peer eve = asks('J', "eve");
        GateTestSupport.Peer mal = asks('J', "mal");
        GateTestSupport.await("two requests", () -> TransportManager.getAuthRequests().size() == 2);
        AuthRequestActivity screen = Robolectric.buildActivity(AuthRequestActivity.class).setup().visible().get();
        assertEquals("mal wants to add you (account ann)", text(screen, 1));
        button(screen, 1, R.id.decline_but).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        button(screen, 0, R.id.allow_and_add_but).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("eve ann", add.getStringExtra("contactid") + " " + add.getStringExtra("login"));
        GateTestSupport.await("eve sees ann online", () -> annStatus(eve).equals("ONL"));
        assertEquals("OFL", annStatus(mal));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRepeatedRequestIsListedOnceAndAnIcqStrangerIsIgnored() throws Exception {
        asks('J', "eve");
        GateTestSupport.await("eve's request", () -> TransportManager.getAuthRequests().size() == 1);
        TransportManager tm = IMplusApp.getTransport();
        Poster before = tm.getPoster();
        gate.stop();
        gate.start(process.port);
        GateTestSupport.await("ann back, asked again", () -> tm.getPoster() != before && tm.isConnected('J', "ann"));
        GateTestSupport.connectAccount('I', "ann", "a1");
        GateTestSupport.Peer ivan = asks('I', "ivan");
        GateTestSupport.await("ivan's request sent", () -> ivan.last("CleHash") != null);
        asks('J', "zed");
        GateTestSupport.await("zed's request", () -> TransportManager.getAuthRequests().size() > 1);
        assertEquals("eve zed", TransportManager.getAuthRequests().get(0).getId() + " " + TransportManager.getAuthRequests().get(1).getId());
        assertEquals(2, TransportManager.getAuthRequests().size());
    }

    /** A peer that adds ann to its list, which asks ann for authorization. */
    private GateTestSupport.Peer asks(char tr, String who) throws Exception {
        GateTestSupport.Peer p = new GateTestSupport.Peer(process.port, tr, who);
        peers.add(p);
        p.send("Add tr(" + tr + ") id(ann) lgn(" + who + ") nick(Ann)");
        return p;
    }

    /** ann's status as the peer last saw it. */
    private static String annStatus(GateTestSupport.Peer p) {
        for (int i = p.received.size() - 1; i >= 0; i--) {
            ProtocolCommand c = p.received.get(i);
            if ("St".equals(c.getName()) && "ann".equals(c.getParam("id"))) {
                return c.getStStr();
            }
        }
        return "";
    }

    private static View row(AuthRequestActivity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(AuthRequestActivity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.msg_text)).getText().toString();
    }

    private static View button(AuthRequestActivity screen, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) screen.findViewById(android.R.id.list)).getChildAt(position).findViewById(id);
    }
}
