package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/**
 * Job 5, Beep. The stand-in gate serves no Beep: a relay between the app and the gate records what
 * the app sends and hands the app the gate's Beep answers (RegAck, Fail, UnregAck) the protocol names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BeepJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private final StandInGate gate = new StandInGate();
    private final Relay relay = new Relay();

    @Before
    public void setUp() throws Exception {
        int gatePort = GateTestSupport.startGate(gate);
        AccountsJobsTest.noAccounts();
        relay.start(gatePort);
        SettingsManager.setIntProperty("customgateport", relay.server.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        GateTestSupport.stopGate(gate);
        relay.server.close();
        AccountsJobsTest.noAccounts();
        SettingsManager.setHideBeepPanel(false); // set by deactivating; settings outlive the test
    }

    @Test
    public void job5_registerVerifyAndDeactivate() throws Exception {
        BeepConfActivity beep = Robolectric.buildActivity(BeepConfActivity.class).setup().get(); // the Beep line's intent
        String phone = ((TextView) beep.findViewById(R.id.countrycode)).getText() + "5550100";
        requestSms(beep, "5550100");
        String reg = relay.await("Reg ");
        assertEquals("Reg tr(B) lgn(" + phone + ") extOpts(supportRereg=true&country=US)", reg);

        relay.toApp("RegAck extOpts(realLogin=b77)");
        GateTestSupport.await("saved", () -> IMplusApp.getTransport().getDescriptor('B', "b77") != null);
        assertEquals(8, IMplusApp.getTransport().getDescriptor('B', "b77").getBeepState()); // waits for the SMS code
        assertEquals(phone, TransportSettings.getInstance().loadAllAcounts().get(0).get("reallogin"));
        assertTrue(relay.await("SyncCL ").startsWith("SyncCL tr(B) lgn(b77) cl("));
        GateTestSupport.await("code screen", () -> beep.findViewById(R.id.account_settings_verify_layout).getVisibility() == View.VISIBLE);

        beep.finish(); // later, from the Beep line of the accounts tab: the wizard goes on at the code
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        main.setTab("accounts", null);
        main.findViewById(R.id.beepAccounttLayout).performClick();
        BeepConfActivity again = Robolectric.buildActivity(BeepConfActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(again.findViewById(R.id.activationcode).isShown() && !again.findViewById(R.id.buttonDone).isShown());
        ((EditText) again.findViewById(R.id.activationcode)).setText("4711");
        assertEquals("Login tr(B) lgn(b77) pwd() extOpts(secretCode=4711)", relay.await("Login tr(B)"));

        again.onOptionsItemSelected(new RoboMenuItem(0)); // menu: deactivate
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Unreg tr(B) lgn(b77)", relay.await("Unreg "));
        relay.toApp("UnregAck tr(B) lgn(b77)");
        GateTestSupport.await("deactivated", again::isFinishing);
        assertNull(IMplusApp.getTransport().getDescriptor('B', "b77"));
        assertEquals(0, TransportSettings.getInstance().loadAllAcounts().size());
    }

    /** A number the gate reports already activated is stored registered and connects at once. */
    @Test
    public void activatedNumberIsRegisteredAndConnects() throws Exception {
        BeepConfActivity beep = Robolectric.buildActivity(BeepConfActivity.class).setup().get();
        requestSms(beep, "5550102");
        relay.await("Reg ");
        relay.toApp("RegAck extOpts(realLogin=b78&activated=true)");
        assertEquals("Login tr(B) lgn(b78) pwd()", relay.await("Login tr(B)"));
        assertEquals(9, IMplusApp.getTransport().getDescriptor('B', "b78").getBeepState());
        assertTrue(IMplusApp.getTransport().getDescriptor('B', "b78").getBool("autoconn"));
    }

    /** A number used on another phone (43) may be reassigned; a refused number (8) is shown; Resend waits 5 minutes. */
    @Test
    public void refusedRegistrationAndResendCooldown() throws Exception {
        BeepConfActivity beep = Robolectric.buildActivity(BeepConfActivity.class).setup().get();
        String phone = ((TextView) beep.findViewById(R.id.countrycode)).getText() + "5550101";
        requestSms(beep, "5550101");
        relay.await("Reg ");
        relay.toApp("Fail tr(B) lgn(" + phone + ") code(43) rsn(Registered on another phone)");
        GateTestSupport.await("reassign offered", () -> ShadowDialog.getLatestDialog().findViewById(R.id.alerttext) != null
                && beep.getString(de.evrizo.R.string.beep_account_already_exist).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alerttext)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(relay.await("Reg ").endsWith("&reassign=true)"));

        relay.toApp("Fail tr(B) lgn(" + phone + ") code(8) rsn(Invalid number)");
        TextView error = beep.findViewById(R.id.errorregister);
        GateTestSupport.await("refusal shown", () -> error.getText().length() > 0);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(beep.getString(de.evrizo.R.string.beep_registration_failed, phone) + " Invalid number", error.getText().toString());

        beep.findViewById(R.id.buttonResend).performClick(); // no new SMS request, a wait notice instead
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Too many requests"));
    }

    /** No e-mail contacts on the device and no mail app: the screen offers the mail composer, says it can't, and closes. */
    @Test
    public void emailInviteWithNoEmailContactsOffersTheComposerAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing resolves: startActivity throws
        BeepEmailInvitationActivity mail = Robolectric.buildActivity(BeepEmailInvitationActivity.class).setup().get();
        String cant = mail.getString(de.evrizo.R.string.cant_start_activity);
        GateTestSupport.await("alert and close", () -> mail.isFinishing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && cant.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /** Types the number, confirms it in the "is the number correct" dialog: the SMS is requested. */
    private static void requestSms(BeepConfActivity beep, String number) {
        ((EditText) beep.findViewById(R.id.phonenumber)).setText(number);
        beep.findViewById(R.id.buttonDone).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button1).performClick();
    }

    /** Between the app and the stand-in gate: records the app's commands, keeps Beep ones from the gate, and can add gate commands. */
    static final class Relay {
        final List<String> sent = new CopyOnWriteArrayList<>();
        ServerSocket server;
        private DataOutputStream toApp;

        void start(int gatePort) throws IOException {
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (!server.isClosed()) {
                    try (Socket app = server.accept(); Socket g = new Socket(InetAddress.getLoopbackAddress(), gatePort)) {
                        synchronized (this) {
                            toApp = new DataOutputStream(app.getOutputStream());
                        }
                        daemon(() -> copy(g, null));
                        copy(app, new DataOutputStream(g.getOutputStream()));
                    } catch (IOException ignored) {
                        // the app or the gate closed the connection
                    }
                }
            });
        }

        /** Frames are 0xFE and a writeUTF string; gate frames go to the app, app frames are recorded and go to the gate. */
        private void copy(Socket from, DataOutputStream toGate) {
            try {
                DataInputStream in = new DataInputStream(from.getInputStream());
                for (int b = in.read(); b == 0xFE; b = in.read()) {
                    String frame = in.readUTF();
                    if (toGate == null) {
                        toApp(frame.trim());
                    } else if (sent.add(frame.trim()) && !frame.contains(" tr(B)")) { // the stand-in serves no Beep
                        toGate.write(0xFE);
                        toGate.writeUTF(frame);
                    }
                }
            } catch (IOException ignored) {
                // connection closed
            }
        }

        synchronized void toApp(String cmd) throws IOException {
            toApp.write(0xFE);
            toApp.writeUTF(cmd + "\n");
            toApp.flush();
        }

        /** Waits for the next command the app sends with this start, and takes it off the record. */
        String await(String prefix) throws InterruptedException {
            String[] found = new String[1];
            GateTestSupport.await(prefix, () -> {
                for (String s : sent) {
                    found[0] = found[0] == null && s.startsWith(prefix) ? s : found[0];
                }
                return found[0] != null && sent.remove(found[0]);
            });
            return found[0];
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r, "relay");
            t.setDaemon(true);
            t.start();
        }
    }
}
