package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.TransportConfActivity;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.implusfull.R;

/** The gate protocol rules that staying connected rests on: syntax and escaping, framing, password encoding, sessions. */
@RunWith(RobolectricTestRunner.class)
public class GateProtocolTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final StandInGate gate = process.gate;

    @Test
    public void commandSyntaxEscapesAndPasswordEncoding() {
        String odd = "a(b)\\c|d\ne\rf";
        ProtocolCommand c = new ProtocolCommand("Auth  tr(J) lgn(" + ProtocolCommand.escape(odd) + ") code(-3) end(true) ");
        assertEquals("Auth", c.getName());
        assertEquals(odd, c.getLgn());
        assertEquals(-3, c.getCode());
        assertEquals(Boolean.TRUE, c.getParam("end"));
        assertNull(new ProtocolCommand("Hello x(1)").getName());
        for (String bad : new String[] { "Msg a(1)b(2)", "Msg text(x\\q)", "Msg text(open", "Err code(300)" }) {
            try {
                new ProtocolCommand(bad);
                fail("accepted: " + bad);
            } catch (RuntimeException expected) {
            }
        }
        // 4 upper-case hex digits per UTF-16 unit, each XORed with the session id, repeated.
        assertEquals("0088D85FDE61", ProtocolCommand.stringToHex(ProtocolCommand.xor("\u00e9\ud83d\ude00", "ab")));
    }

    @Test
    public void oddLoginAndPasswordLogInOnEverySessionAndAWrongPasswordIsRefused() throws Exception {
        TransportManager tm = IMplusApp.getTransport();
        String login = "\u00e5l(i)ce|\\\ud83d\ude00";
        GateTestSupport.addAccount('J', login, "p\u00e4(ss) \ud83d\ude00");
        tm.startConnecting('J', login);
        GateTestSupport.await("first session", () -> tm.isConnected('J', login));
        String firstSid = tm.getPoster().getSessionID();
        gate.stop();
        gate.start(process.port);
        GateTestSupport.await("second session", () -> tm.isConnected('J', login) && !firstSid.equals(tm.getPoster().getSessionID()));

        GateTestSupport.addAccount('J', login, "wrong");
        gate.stop();
        gate.start(process.port);
        String error = RuntimeEnvironment.getApplication().getString(R.string.autorization_failed) + " ( " + login + " )";
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        GateTestSupport.await("auth error shown", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> error.equals(String.valueOf(n.tickerText))));
        Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> error.equals(String.valueOf(x.tickerText))).findFirst().get();
        assertEquals(TransportConfActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(false, tm.isConnected('J', login));
    }
}
