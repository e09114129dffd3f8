package de.evrizo.im;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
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
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

/** Shared by the tests that talk to the stand-in gate: start it, point the app at it, wait for the app. */
public final class GateTestSupport {

    private static String databasePath;

    private GateTestSupport() {
    }

    /** newProcess(), then starts the gate on a free loopback port and points the custom-gate settings at it; returns the port. */
    public static int startGate(StandInGate gate) throws Exception {
        newProcess();
        int port = gate.start(0);
        SettingsManager.setIntProperty("CONNECT_VIA", 6);
        SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
        SettingsManager.setIntProperty("customgateport", port);
        SettingsManager.setBooleanProperty("connectbyssl", false);
        return port;
    }

    /**
     * What a new process starts with. Robolectric keeps the app's statics between tests and ends each test
     * with IMplusApp.onTerminate(), which runs the app's exit; on a device the process ends and starts afresh.
     */
    public static void newProcess() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("exit_app".equals(t.getName())) {
                t.join(5000);
            }
        }
        IMplusApp.mHandler.removeCallbacksAndMessages(null); // the exit's queued kill would close the shared database
        set(ExitApplicationProcessor.class, "instance", null);
        set(DBManager.class, "refCounter", 0);
        Field db = DBManager.class.getDeclaredField("db");
        db.setAccessible(true);
        databasePath = ((SQLiteDatabase) db.get(null)).getPath();
        set(MainActivity.class, "firstTimeFromPush", true);
        set(ChatFragment.class, "isActive", false); // a chat screen a test left open
        IMplusApp.setActiveActivity(null);
        IMplusApp.getTransport().startConnectivityReceiver(); // the exit stopped it
        Informer.displayedNotifications.clear();
        Informer.messageNotifications.clear();
        Informer.errNotifications.clear();
    }

    /** Stops the app's gate connection (its threads outlive the test otherwise) and the gate. */
    public static void stopGate(StandInGate gate) {
        IMplusApp.getTransport().stopTransport(false);
        gate.stop();
    }

    /** After the app's own exit, which closes the JVM-wide database: opens the same database file again for the tests that follow. */
    public static void reopenDatabaseAfterExit() throws Exception {
        Field db = DBManager.class.getDeclaredField("db");
        db.setAccessible(true);
        await("database closed by the exit", () -> {
            try {
                return db.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        db.set(null, SQLiteDatabase.openOrCreateDatabase(databasePath, null));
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

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Removes every configured account, from the store and the transport manager. */
    public static void deleteAllAccounts() {
        for (TransportDescriptor account : new ArrayList<TransportDescriptor>(IMplusApp.getTransport().getDescriptors().values())) {
            if (TransportSettings.deleteAccount(account.getTrID(), account.getLogin())) {
                IMplusApp.getTransport().removeTransport(account.getTrID(), account.getLogin());
            }
        }
    }

    /** Configures an account as the account screens do, connects it and waits until it is online. */
    public static void connectAccount(char tr, String login, String password) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", String.valueOf(tr));
        params.put("login", login);
        params.put("password", password);
        params.put("autoconn", "true");
        TransportManager tm = IMplusApp.getTransport();
        tm.addNewTransport(params);
        tm.startConnecting(tr, login);
        await(login + " online", () -> tm.isConnected(tr, login));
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
