package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.gate.StandInProxy;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.implusfull.R;

/** Job: the proxy set in Settings, Advanced carries the gate connection; a dead proxy keeps the account offline; cleared, the account connects directly. */
@RunWith(RobolectricTestRunner.class)
public class ProxyJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final StandInProxy proxy = new StandInProxy();
    private GateTestSupport.Peer pal;

    @After
    public void stop() throws Exception {
        if (pal != null) {
            pal.close();
        }
        proxy.stop();
    }

    @Test
    public void connectsThroughTheProxyOnlyWhileItIsSet() throws Exception {
        ListView advanced = SettingsJobTest.openScreen(Robolectric.buildActivity(Preferences.class).setup().get(), "Advanced");
        setProxy(advanced, proxy.start(0));
        pal = ChatJobTest.connectWithPal(process.port);
        assertEquals(1, proxy.tunnels());
        TransportManager tm = IMplusApp.getTransport();
        tm.sendMessage(ChatJobTest.pal(), "through the proxy", null, "px1");
        GateTestSupport.await("message at pal", () -> pal.last("Msg") != null && "through the proxy".equals(pal.last("Msg").getText()));
        assertTrue(proxy.carried() > 0);

        tm.disconnectAllFromUI();
        GateTestSupport.await("me offline", () -> tm.getPoster() == null && !tm.isConnected('J', "me"));
        SettingsJobTest.click(advanced, "proxy_enable");
        int dead;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = s.getLocalPort();
        }
        setProxy(advanced, dead);
        tm.startConnecting('J', "me");
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            assertFalse("connected past a proxy where nothing listens", tm.isConnected('J', "me"));
        }

        tm.disconnectAllFromUI();
        SettingsJobTest.click(advanced, "proxy_enable");
        tm.startConnecting('J', "me");
        GateTestSupport.await("me online directly", () -> tm.isConnected('J', "me"));
        assertEquals(1, proxy.tunnels());
    }

    /** Ticks the proxy box, which opens the proxy dialog, and saves host and port in it. */
    private static void setProxy(ListView advanced, int port) {
        SettingsJobTest.click(advanced, "proxy_enable");
        ProxyPreferenceDialog dialog = (ProxyPreferenceDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pref_proxy_host_id)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.pref_proxy_port_id)).setText(String.valueOf(port));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
