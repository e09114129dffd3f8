package de.evrizo.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

/** Shared by the tests: each test as a new process; the stand-in gate started, the app pointed at it; waiting for the app. */
public final class GateTestSupport {

    /**
     * Each test as a new process: {@code @Rule public final TestRule process = GateTestSupport.NEW_PROCESS;}
     * Robolectric ends each test with IMplusApp.onTerminate(), which a device never calls: with the exit state
     * set after the test, its exit does nothing; before the next test the app's statics start afresh.
     */
    public static final TestRule NEW_PROCESS = (test, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            newProcess();
            try {
                test.evaluate();
            } finally {
                awaitExit();
                set(ExitApplicationProcessor.class, "exitState", true, ExitApplicationProcessor.getInstance());
            }
        }
    };

    /** NEW_PROCESS with the stand-in gate started for the test (startGate()) and stopped after it (stopGate()). */
    public static final class NewProcessWithGate implements TestRule {
        public final StandInGate gate = new StandInGate();
        public int port;

        @Override
        public Statement apply(Statement test, Description description) {
            return NEW_PROCESS.apply(new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    port = startGate(gate);
                    try {
                        test.evaluate();
                    } finally {
                        stopGate(gate);
                    }
                }
            }, description);
        }
    }

    private GateTestSupport() {
    }

    /** Starts the gate (and its web side) on free loopback ports and points the custom-gate settings at them; returns the gate's port. */
    public static int startGate(StandInGate gate) throws Exception {
        int port = gate.start(0);
        SettingsManager.setIntProperty("customgateport", port);
        SettingsManager.setStringProperty("customavatarport", String.valueOf(gate.web.port()));
        return port;
    }

    /** What a new process starts with, no vendor gate ever chosen; also after an exit within a test. */
    public static void newProcess() throws Exception {
        awaitExit();
        set(ExitApplicationProcessor.class, "instance", null, null);
        set(MainActivity.class, "firstTimeFromPush", true, null);
        set(ChatFragment.class, "isActive", false, null); // a chat screen a test left open
        IMplusApp.setActiveActivity(null);
        IMplusApp.getTransport().startConnectivityReceiver(); // an exit stops it
        Informer.displayedNotifications.clear();
        Informer.messageNotifications.clear();
        Informer.errNotifications.clear();
        SettingsManager.setIntProperty("CONNECT_VIA", 6);
        SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
        SettingsManager.setBooleanProperty("connectbyssl", false);
    }

    /** Lets a running exit finish, dropping its queued kill, which would close the process's database. */
    private static void awaitExit() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("exit_app".equals(t.getName())) {
                t.join(5000);
            }
        }
        IMplusApp.mHandler.removeCallbacksAndMessages(null);
    }

    /** Stops the app's gate connection (its threads outlive the test otherwise) and the gate, and removes every account (the next test's app would connect them). */
    public static void stopGate(StandInGate gate) {
        IMplusApp.getTransport().stopTransport(false);
        gate.stop();
        deleteAllAccounts();
    }

    /** Runs the main looper, its clock following real time, until the condition holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        try {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.getAsBoolean()) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        fail("timed out waiting for: " + what);
    }

    private static void set(Class<?> c, String field, Object value, Object owner) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Removes every configured account, from the store and the transport manager. */
    public static void deleteAllAccounts() {
        for (TransportDescriptor account : new ArrayList<TransportDescriptor>(IMplusApp.getTransport().getDescriptors().values())) {
            if (TransportSettings.deleteAccount(account.getTrID(), account.getLogin())) {
                IMplusApp.getTransport().removeTransport(account.getTrID(), account.getLogin());
            }
        }
    }

    /** Configures an account that connects itself, as the account screens do. */
    public static void addAccount(char tr, String login, String password) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", String.valueOf(tr));
        params.put("login", login);
        params.put("password", password);
        params.put("autoconn", "true");
        IMplusApp.getTransport().addNewTransport(params);
    }

    /** addAccount(), then connects it and waits until it is online. */
    public static void connectAccount(char tr, String login, String password) {
        addAccount(tr, login, password);
        TransportManager tm = IMplusApp.getTransport();
        tm.startConnecting(tr, login);
        await(login + " online", () -> tm.isConnected(tr, login));
    }

    /** Waits until the rows shown are the expected ones; if they never are, fails showing the rows shown. */
    public static void awaitRows(Supplier<List<String>> rows, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            await("rows " + want, () -> want.equals(rows.get()));
        } catch (AssertionError e) {
            assertEquals(want, rows.get());
        }
    }

    /** Another person's client on the gate (password "pw"), speaking the protocol directly; it allows every AReq. */
    public static final class Peer {
        public final List<ProtocolCommand> received = new CopyOnWriteArrayList<ProtocolCommand>();
        public volatile Consumer<ProtocolCommand> onCommand = c -> { };
        private final Socket socket;
        private final DataOutputStream out;
        private final char tr;
        private final String lgn;
        private int sent;

        public Peer(int port, char tr, String lgn) throws IOException {
            this.tr = tr;
            this.lgn = lgn;
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(this::read, "peer-" + lgn);
            reader.setDaemon(true);
            reader.start();
            send("Id inst(peer-" + lgn + ")");
            await("session of " + lgn, () -> last("Id") != null);
            String sid = last("Id").getStringParam("sid");
            send("Login tr(" + tr + ") lgn(" + lgn + ") pwd(" + ProtocolCommand.stringToHex(ProtocolCommand.xor("pw", sid)) + ") st(ONL)");
            await(lgn + " logged in", () -> last("Auth") != null);
        }

        public synchronized void send(String cmd) {
            try {
                out.write(0xFE);
                out.writeUTF(cmd + "\n");
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public void msg(String to, String dlgid, String text) {
            send("Msg tr(" + tr + ") id(" + ProtocolCommand.escape(to) + ") text(" + ProtocolCommand.escape(text) + ") lgn("
                    + ProtocolCommand.escape(lgn) + ") msgId(P" + lgn + "-" + ++sent + ")" + (dlgid == null ? "" : " dlgid(" + ProtocolCommand.escape(dlgid) + ")"));
        }

        public ProtocolCommand last(String name) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (name.equals(received.get(i).getName())) {
                    return received.get(i);
                }
            }
            return null;
        }

        public void close() throws IOException {
            socket.close();
        }

        private void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                for (;;) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    if (b != 0xFE) {
                        continue;
                    }
                    byte[] frame = new byte[in.readShort()];
                    in.readFully(frame);
                    for (String line : new String(frame, StandardCharsets.UTF_8).split("\n")) {
                        ProtocolCommand c = new ProtocolCommand(line.trim());
                        if ("AReq".equals(c.getName())) {
                            send("ARes tr(" + tr + ") id(" + ProtocolCommand.escape(c.getId()) + ") lgn(" + ProtocolCommand.escape(lgn) + ") auth(true)");
                        }
                        received.add(c);
                        onCommand.accept(c);
                    }
                }
            } catch (IOException e) {
                // the gate closed the connection
            }
        }
    }
}
