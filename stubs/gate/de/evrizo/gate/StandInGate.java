// Stand-in gate server: a small in-memory gate on the loopback address that speaks the client's gate protocol.
package de.evrizo.gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInGate {

    /** Networks the gate serves: those that log in with a plain password through the gate. */
    private static final String[][] TRANSPORTS = { { "J", "Jabber" }, { "I", "ICQ" }, { "A", "AIM" }, { "K", "Skype" } };
    private static final String WRONG_PASSWORD = "Authorization failed, please check your login/password";

    private static boolean verbose;

    private final Map<String, Account> accounts = new HashMap<>();
    /** Gate message id -> { sender account key, sender's own message id }, until the recipient acknowledges. */
    private final Map<String, String[]> awaitingAck = new HashMap<>();
    private final Set<Session> sessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private Thread acceptor;
    private long messageSeq;
    /** Conference id -> members; and "inviter account key;inviter's own dialog id" -> conference id. */
    private final Map<String, Set<Account>> conferences = new HashMap<>();
    private final Map<String, String> conferenceOf = new HashMap<>();
    /** Rooms are conferences too: room id -> { name, persistent, public }; "room id;login" -> the member's nick. */
    private final Map<String, String[]> rooms = new LinkedHashMap<>();
    private final Map<String, String> nicks = new HashMap<>();
    /** The HTTP side: avatars, file upload, history, support log. */
    public final Web web = new Web(this);

    private static final class Contact {
        String nick, group;
        boolean authorized;
    }

    private static final class Account {
        final String tr, lgn;
        String pwd, st = "OFL", psm = "";
        Session session;
        final Map<String, Contact> contacts = new TreeMap<>();
        final Set<String> authRequests = new LinkedHashSet<>();
        final Set<String> seenMsgIds = new HashSet<>();
        final List<String> queue = new ArrayList<>();

        Account(String tr, String lgn) {
            this.tr = tr;
            this.lgn = lgn;
        }
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StandInGate gate = new StandInGate();
        int port = gate.start(args.length > 0 ? Integer.parseInt(args[0]) : 30000, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in gate listening on 127.0.0.1:" + port + ", web port (customavatarport) " + gate.web.port());
        gate.acceptor.join();
    }

    /** Listens on the loopback address; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        return start(port, 0);
    }

    /** start(port), with the web side on webPort (0: a free port, see web.port()). */
    public synchronized int start(int port, int webPort) throws IOException {
        // The gate port first: after a stop, clients are already trying it again.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        web.start(webPort);
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session s = new Session(server.accept());
                    synchronized (this) {
                        sessions.add(s);
                    }
                    Thread t = new Thread(s, "gate-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    log("accept ended: " + e);
                }
            }
        }, "gate-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Closes the port (it is free again on return) and every connection; accounts and lists are kept. */
    public void stop() {
        web.stop();
        try {
            server.close();
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<>(sessions);
        }
        for (Session s : open) {
            s.close();
        }
    }

    private static void log(String s) {
        if (verbose) {
            System.out.println(s);
        }
    }

    private final class Session implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        final Set<Account> logged = new LinkedHashSet<>();
        String sid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                for (;;) {
                    int b = in.read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    if (b == 0xFE) {
                        String line = in.readUTF();
                        log(hashCode() + " < " + line.trim());
                        synchronized (StandInGate.this) {
                            handle(this, line.endsWith("\n") ? line.substring(0, line.length() - 1) : line);
                        }
                    }
                }
            } catch (IOException e) {
                log(hashCode() + " closed: " + e);
            } finally {
                close();
                synchronized (StandInGate.this) {
                    sessions.remove(this);
                    for (Account a : new ArrayList<>(logged)) {
                        logout(a);
                    }
                }
            }
        }

        /** One command per frame: 0xFE, signed 16-bit length, UTF-8 text ending in a newline. */
        synchronized boolean send(String cmd) {
            byte[] b = (cmd + "\n").getBytes(StandardCharsets.UTF_8);
            if (b.length > Short.MAX_VALUE) {
                log(hashCode() + " frame too long, dropped: " + cmd.substring(0, 40));
                return false;
            }
            log(hashCode() + " > " + cmd);
            try {
                out.write(0xFE);
                out.writeShort(b.length);
                out.write(b);
                out.flush();
            } catch (IOException e) {
                close();
            }
            return true;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Session s, String line) {
        Map<String, String> c = parse(line);
        if (c == null) {
            log("unparsable command: " + line);
            return;
        }
        String name = c.get("");
        if (name.equals("AskGateOpt") || name.equals("UpdRg")) {
            // Every licence key is refused; a registration without one is the market build's.
            if (!c.getOrDefault("lckey", "").isEmpty()) {
                s.send(cmd("Err", "code", "22", "desc", "Licence key refused"));
            } else {
                s.send(cmd("Id", "inst", c.getOrDefault("inst", "").isEmpty() ? "i" + token() : c.get("inst")));
            }
        } else if (name.equals("Id")) {
            if (c.getOrDefault("inst", "").isEmpty()) {
                s.send(cmd("Err", "code", "43", "desc", "Invalid instance id"));
                return;
            }
            if (s.sid == null) {
                s.sid = token();
            }
            s.send(cmd("Id", "sid", s.sid));
            s.send(cmd("SrvInfo", "timeUTC", String.valueOf(System.currentTimeMillis())));
            for (int i = 0; i < TRANSPORTS.length; i++) {
                s.send(cmd("Transp", "tr", TRANSPORTS[i][0], "desc", TRANSPORTS[i][1], "end", i == TRANSPORTS.length - 1 ? "true" : null));
            }
        } else if (name.equals("Nop")) {
            s.send("Nop");
        } else if (name.equals("Feature")) {
            if ("typingNotif".equalsIgnoreCase(c.get("name")) && "true".equals(c.get("on"))) {
                s.send(cmd("Feature", "name", "typingNotif", "tr", servedTransports(), "extOpts", "typeNotif=withStop"));
            }
        } else if (name.equals("Login")) {
            login(s, c);
        } else if (name.equals("MsgAck")) {
            String[] sender = awaitingAck.remove(c.getOrDefault("msgId", ""));
            Account a = sender == null ? null : accounts.get(sender[0]);
            if (a != null && a.session != null) {
                a.session.send(cmd("MsgAck", "tr", a.tr, "lgn", a.lgn, "msgId", sender[1], "st", "delivered"));
            }
        } else {
            Account a = accounts.get(c.get("tr") + ";" + c.get("lgn"));
            if (a == null || a.session != s) {
                log("not logged in here, ignored: " + line);
            } else {
                accountCommand(s, a, name, c);
            }
        }
    }

    private void login(Session s, Map<String, String> c) {
        String tr = c.get("tr"), lgn = c.get("lgn");
        if (s.sid == null || tr == null || tr.isEmpty() || lgn == null) {
            return;
        }
        tr = tr.substring(0, 1);
        if (!servedTransports().contains(tr)) {
            s.send(cmd("Fail", "tr", tr, "lgn", lgn, "code", "9", "rsn", "Network not served by this gate"));
            return;
        }
        String pwd = password(c.getOrDefault("pwd", ""), s.sid);
        Account a = account(tr, lgn);
        if (pwd == null || a.pwd != null && !a.pwd.equals(pwd)) {
            s.send(cmd("Fail", "tr", tr, "lgn", lgn, "code", "3", "rsn", WRONG_PASSWORD));
            return;
        }
        if (a.pwd == null) {
            a.pwd = pwd;
        }
        if (a.session != null && a.session != s) {
            a.session.logged.remove(a);
        }
        a.session = s;
        s.logged.add(a);
        a.st = c.getOrDefault("st", "ONL");
        a.psm = c.getOrDefault("psm", "");
        s.send(cmd("Auth", "tr", tr, "lgn", lgn, "st", a.st, "psm", a.psm, "clehash", cleHash(a)));
        for (String id : a.contacts.keySet()) {
            s.send(cle(a, id));
        }
        s.send(cmd("Cle", "tr", tr, "lgn", lgn, "end", "true"));
        for (String id : a.contacts.keySet()) {
            s.send(status(a, id));
        }
        s.send(cmd("St", "tr", tr, "lgn", lgn, "end", "true"));
        for (String id : a.authRequests) {
            s.send(cmd("AReq", "tr", tr, "lgn", lgn, "id", id));
        }
        for (String m : a.queue) {
            s.send(m);
        }
        a.queue.clear();
        announce(a);
        web.loggedIn(a);
    }

    private void accountCommand(Session s, Account a, String name, Map<String, String> c) {
        String id = c.get("id");
        Contact k = id == null ? null : a.contacts.get(id);
        switch (name) {
            case "AvatarReq":
                web.avatarRequested(a, id);
                break;
            case "ChS":
                if ("OFL".equals(c.get("st"))) {
                    logout(a);
                } else {
                    a.st = c.getOrDefault("st", a.st);
                    a.psm = c.getOrDefault("psm", a.psm);
                    announce(a);
                }
                break;
            case "Msg":
                String mid = c.get("msgId");
                if (id == null || !c.containsKey("text")) {
                    return;
                }
                if (mid != null && !a.seenMsgIds.add(mid)) {
                    s.send(cmd("MsgAck", "tr", a.tr, "lgn", a.lgn, "msgId", mid));
                    return;
                }
                // A conference message goes to every other member; any other dlgid is the client's own and dropped.
                Set<Account> conf = conferences.get(c.getOrDefault("dlgid", ""));
                String dlg = conf != null && conf.contains(a) ? c.get("dlgid") : null;
                List<Account> to = new ArrayList<>(dlg == null ? List.of(account(a.tr, id)) : conf);
                if (dlg != null) {
                    to.remove(a);
                }
                List<String> out = new ArrayList<>();
                for (Account r : to) {
                    // In a room the sender shows as "<room>/<nick>".
                    String from = rooms.containsKey(dlg) ? dlg + "/" + nicks.get(dlg + ";" + a.lgn) : a.lgn;
                    out.add(cmd("Msg", "tr", a.tr, "lgn", r.lgn, "id", from, "dlgid", dlg, "text", c.get("text"), "msgId",
                            "g" + (++messageSeq), "time", String.valueOf(System.currentTimeMillis())));
                }
                // The client reads frames of at most 32767 bytes: a longer message can't reach it.
                boolean fits = out.stream().allMatch(m -> (m + "\n").getBytes(StandardCharsets.UTF_8).length <= Short.MAX_VALUE);
                if (mid != null) {
                    s.send(cmd("MsgAck", "tr", a.tr, "lgn", a.lgn, "msgId", mid, "st", fits ? null : "failed"));
                }
                if (!fits) {
                    return;
                }
                for (int i = 0; i < to.size(); i++) {
                    if (mid != null) {
                        awaitingAck.put(parse(out.get(i)).get("msgId"), new String[] { a.tr + ";" + a.lgn, mid });
                    }
                    deliver(to.get(i), out.get(i));
                }
                break;
            case "Typing":
                Account peer = accounts.get(a.tr + ";" + id);
                if (peer != null && peer.session != null) {
                    peer.session.send(cmd("Typing", "tr", a.tr, "lgn", id, "id", a.lgn, "stop", "true".equals(c.get("stop")) ? "true" : null));
                }
                break;
            case "Add":
                if (id == null) {
                    return;
                }
                if (k == null) {
                    a.contacts.put(id, k = new Contact());
                }
                k.nick = c.getOrDefault("nick", k.nick == null ? id : k.nick);
                k.group = c.getOrDefault("grpid", k.group);
                s.send(cle(a, id));
                s.send(status(a, id));
                s.send(cmd("CleHash", "tr", a.tr, "lgn", a.lgn, "clehash", cleHash(a)));
                Account asked = account(a.tr, id);
                if (!k.authorized && asked.authRequests.add(a.lgn) && asked.session != null) {
                    asked.session.send(cmd("AReq", "tr", a.tr, "lgn", id, "id", a.lgn));
                }
                break;
            case "Rem":
                if (id != null) {
                    a.contacts.remove(id);
                    s.send(cmd("Rem", "tr", a.tr, "lgn", a.lgn, "id", id));
                    s.send(cmd("CleHash", "tr", a.tr, "lgn", a.lgn, "clehash", cleHash(a)));
                }
                break;
            case "Ren":
                if (k != null && c.containsKey("nick")) {
                    k.nick = c.get("nick");
                    s.send(cle(a, id));
                    s.send(cmd("CleHash", "tr", a.tr, "lgn", a.lgn, "clehash", cleHash(a)));
                }
                break;
            case "ARes":
                if (id != null && a.authRequests.remove(id) && "true".equals(c.get("auth"))) {
                    Account requester = account(a.tr, id);
                    Contact me = requester.contacts.get(a.lgn);
                    if (me != null) {
                        me.authorized = true;
                        if (requester.session != null) {
                            requester.session.send(status(requester, a.lgn));
                        }
                    }
                }
                break;
            case "Invite":
                // The first invite from a dialog that is no conference opens one, named to the inviter by DlgSync.
                Account invitee = accounts.get(a.tr + ";" + id);
                String dlgid = c.getOrDefault("dlgid", "");
                if (invitee == null || invitee.session == null || invitee == a) {
                    s.send(cmd("Fail", "tr", a.tr, "lgn", a.lgn, "code", "16", "id", id));
                    return;
                }
                String confId = conferences.containsKey(dlgid) ? dlgid : conferenceOf.get(a.tr + ";" + a.lgn + ";" + dlgid);
                if (confId == null) {
                    confId = "conf-" + token();
                    conferences.put(confId, new LinkedHashSet<>(List.of(a)));
                    conferenceOf.put(a.tr + ";" + a.lgn + ";" + dlgid, confId);
                    s.send(cmd("DlgSync", "tr", a.tr, "lgn", a.lgn, "extOpts", "clientDlgId=" + dlgid + "&gateDlgId=" + confId));
                }
                if (conferences.get(confId).add(invitee)) {
                    for (Account m : conferences.get(confId)) {
                        if (m != invitee) {
                            deliver(m, cmd("Join", "tr", a.tr, "lgn", m.lgn, "id", invitee.lgn, "nick", invitee.lgn, "dlgid", confId));
                            deliver(invitee, cmd("Join", "tr", a.tr, "lgn", invitee.lgn, "id", m.lgn, "nick", m.lgn, "dlgid", confId));
                        }
                    }
                }
                break;
            case "Leave":
                Set<Account> left = conferences.get(c.getOrDefault("dlgid", ""));
                String[] room = rooms.get(c.get("dlgid"));
                if (left != null && left.remove(a)) {
                    for (Account m : left) {
                        deliver(m, room == null ? cmd("Bye", "tr", a.tr, "lgn", m.lgn, "id", a.lgn, "dlgid", c.get("dlgid")) : cmd("Chat", "action", "leave",
                                "tr", a.tr, "lgn", m.lgn, "id", c.get("dlgid") + "/" + nicks.get(c.get("dlgid") + ";" + a.lgn), "dlgid", c.get("dlgid")));
                    }
                    if (room != null && left.isEmpty() && !"true".equals(room[1])) {
                        rooms.remove(c.get("dlgid"));
                    }
                }
                break;
            case "Chat":
                // Rooms: create (then the creator joins), find public rooms by name, join; the client opens a room on "create".
                Map<String, String> opts = new HashMap<>();
                for (String kv : c.getOrDefault("extOpts", "").split("&")) {
                    String[] p = kv.split("=", 2);
                    opts.put(p[0], p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
                }
                String roomId = "create".equals(c.get("action")) ? "room-" + token() : c.getOrDefault("dlgid", "");
                if ("create".equals(c.get("action"))) {
                    rooms.put(roomId, new String[] { opts.getOrDefault("name", ""), opts.get("persistent"), opts.get("public") });
                    conferences.put(roomId, new LinkedHashSet<>());
                }
                if ("discover".equals(c.get("action"))) {
                    String filter = opts.getOrDefault("nameFilter", "").toLowerCase();
                    int offset = Integer.parseInt(opts.getOrDefault("offset", "0"));
                    List<String> found = rooms.entrySet().stream()
                            .filter(e -> "true".equals(e.getValue()[2]) && e.getValue()[0].toLowerCase().contains(filter))
                            .skip(offset).limit(Integer.parseInt(opts.getOrDefault("limit", "100")) - offset)
                            .map(e -> URLEncoder.encode(e.getKey() + "|" + e.getValue()[0], StandardCharsets.UTF_8)).toList();
                    // The client reads the rooms after the first '=' of ids, each as URL-encoded "id|name".
                    s.send(cmd("Chat", "action", "discover", "tr", a.tr, "lgn", a.lgn, "host", c.get("host"),
                            "ids", found.isEmpty() ? null : "rooms=" + String.join("&", found)));
                } else if (rooms.containsKey(roomId) && ("create".equals(c.get("action")) || "join".equals(c.get("action")))) {
                    String nick = c.getOrDefault("nick", a.lgn);
                    nicks.put(roomId + ";" + a.lgn, nick);
                    if (conferences.get(roomId).add(a)) {
                        for (Account m : conferences.get(roomId)) {
                            if (m != a) {
                                deliver(m, cmd("Chat", "action", "join", "tr", a.tr, "lgn", m.lgn, "id", roomId + "/" + nick, "actorNick", nick, "dlgid", roomId));
                            }
                        }
                    }
                    String[] r = rooms.get(roomId);
                    s.send(cmd("Chat", "action", "create", "tr", a.tr, "lgn", a.lgn, "dlgid", roomId, "extOpts",
                            "persistent=" + r[1] + "&public=" + r[2] + "&name=" + URLEncoder.encode(r[0], StandardCharsets.UTF_8)));
                } else {
                    log("no such room or action, ignored: " + c);
                }
                break;
            default:
                log("not handled: " + name);
        }
    }

    /** Sends to an account's session, or keeps the command until its next login. */
    private void deliver(Account to, String command) {
        web.relayed(to, command);
        if (to.session != null) {
            to.session.send(command);
        } else {
            to.queue.add(command);
        }
    }

    private Account account(String tr, String lgn) {
        return accounts.computeIfAbsent(tr + ";" + lgn, x -> new Account(tr, lgn));
    }

    private void logout(Account a) {
        if (a.session != null) {
            a.session.logged.remove(a);
        }
        a.session = null;
        a.st = "OFL";
        announce(a);
    }

    /** Sends a's status to every logged-in account that a authorized to see it. */
    private void announce(Account a) {
        for (Account w : accounts.values()) {
            if (w.session != null && w.tr.equals(a.tr) && w.contacts.containsKey(a.lgn) && w.contacts.get(a.lgn).authorized) {
                w.session.send(status(w, a.lgn));
            }
        }
    }

    /** Status of contact id as account w sees it: offline until the contact authorized w; invisible shows offline. */
    private String status(Account w, String id) {
        Account a = accounts.get(w.tr + ";" + id);
        boolean visible = w.contacts.get(id).authorized && a != null && a.session != null && !"INV".equals(a.st) && !"OFL".equals(a.st);
        return cmd("St", "tr", w.tr, "lgn", w.lgn, "id", id, "st", visible ? a.st : "OFL", "psm", visible ? a.psm : null);
    }

    private String cle(Account a, String id) {
        Contact k = a.contacts.get(id);
        return cmd("Cle", "tr", a.tr, "lgn", a.lgn, "id", id, "nick", k.nick,
                "grpids", k.group == null ? null : URLEncoder.encode(k.group, StandardCharsets.UTF_8));
    }

    private String cleHash(Account a) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Contact> e : a.contacts.entrySet()) {
            b.append(e.getKey()).append('|').append(e.getValue().nick).append('|').append(e.getValue().group).append('\n');
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String servedTransports() {
        StringBuilder trs = new StringBuilder();
        for (String[] t : TRANSPORTS) {
            trs.append(trs.length() > 0 ? "|" : "").append(t[0]);
        }
        return trs.toString();
    }

    private String token() {
        return String.format("%016x", random.nextLong());
    }

    /** Undoes the client's password encoding: 4 hex digits per char, each XORed with the sid, repeated. */
    static String password(String hex, String sid) {
        if (hex.length() % 4 != 0) {
            return null;
        }
        StringBuilder p = new StringBuilder();
        try {
            for (int i = 0; i < hex.length() / 4; i++) {
                p.append((char) (Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16) ^ sid.charAt(i % sid.length())));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return p.toString();
    }

    /** Builds "Name p(v) ..." from name/value pairs, escaping values; null values are left out. */
    static String cmd(String name, String... params) {
        StringBuilder b = new StringBuilder(name);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                b.append(' ').append(params[i]).append('(').append(escape(params[i + 1])).append(')');
            }
        }
        return b.toString();
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            int k = "\\()\n\r|".indexOf(ch);
            b.append(k < 0 ? String.valueOf(ch) : "\\" + "\\()nrl".charAt(k));
        }
        return b.toString();
    }

    /** Parses "Name p(v) q(w)" as the client does; the name is stored under "". Returns null on a syntax error. */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        int i = 0, n = s.length();
        while (i < n && isLetter(s.charAt(i))) {
            i++;
        }
        m.put("", s.substring(0, i));
        for (;;) {
            if (i < n && s.charAt(i) != ' ') {
                return null;
            }
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
            if (i >= n) {
                return m;
            }
            int start = i;
            while (i < n && (isLetter(s.charAt(i)) || Character.isDigit(s.charAt(i)) && s.charAt(i) < 128)) {
                i++;
            }
            if (i >= n || s.charAt(i) != '(') {
                return null;
            }
            String pname = s.substring(start, i++);
            StringBuilder v = new StringBuilder();
            for (; i < n && s.charAt(i) != ')'; i++) {
                char ch = s.charAt(i);
                if (ch == '\\') {
                    int k = ++i < n ? "\\()nrl".indexOf(s.charAt(i)) : -1;
                    if (k < 0) {
                        return null;
                    }
                    ch = "\\()\n\r|".charAt(k);
                }
                v.append(ch);
            }
            if (i++ >= n) {
                return null;
            }
            m.put(pname, v.toString());
        }
    }

    private static boolean isLetter(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
    }

    /**
     * The gate's web side on its own HTTP port (the client's setting customavatarport): avatars
     * (/gate/upload_avatar, /gate/get_avatar), file upload (/put.php) and the support log upload
     * (/en/support_device/logs_uploader*.php), whose stored files it serves, and the history of the
     * messages the gate relayed (/history/api/v1.0/history/ and its search/).
     */
    public static final class Web {
        private final StandInGate gate;
        private HttpServer server;
        /** "tr;lgn" -> avatar bytes, and its hash. */
        private final Map<String, byte[]> avatars = new HashMap<>();
        private final Map<String, String> avatarHashes = new HashMap<>();
        /** Uploaded files by their link's path. */
        private final Map<String, byte[]> files = new HashMap<>();
        /** Relayed messages: { tr, sender, recipient, dlgid or null, text, time }. */
        private final List<String[]> relayed = new ArrayList<>();

        Web(StandInGate gate) {
            this.gate = gate;
        }

        void start(int port) throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            server.createContext("/", x -> {
                try {
                    serve(x);
                } catch (RuntimeException e) {
                    log("web: " + e);
                    reply(x, 500, null, new byte[0]);
                }
            });
            server.start();
        }

        /** The bound port. */
        public int port() {
            return server.getAddress().getPort();
        }

        /** Closes the web port; avatars and files are kept. */
        public void stop() {
            if (server != null) {
                server.stop(0);
            }
        }

        private void serve(HttpExchange x) throws IOException {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            log("web < " + x.getRequestMethod() + " " + path);
            if (path.equals("/gate/upload_avatar")) {
                Map<String, String> f = form(x);
                synchronized (gate) {
                    Account a = logged(f.get("sid"), utf8(f.get("tr")), utf8(f.get("lgn")));
                    if (a == null) {
                        reply(x, 401, null, new byte[0]);
                        return;
                    }
                    if ("true".equals(f.get("remove"))) {
                        avatars.remove(a.tr + ";" + a.lgn);
                        avatarHashes.remove(a.tr + ";" + a.lgn);
                    } else {
                        byte[] image = f.getOrDefault("userfile", "").getBytes(StandardCharsets.ISO_8859_1);
                        avatars.put(a.tr + ";" + a.lgn, image);
                        avatarHashes.put(a.tr + ";" + a.lgn, md5(image));
                    }
                    // The owner and every account that lists it hear of the new hash (an empty one: removed).
                    String hash = avatarHashes.getOrDefault(a.tr + ";" + a.lgn, "");
                    for (Account w : gate.accounts.values()) {
                        if (w.session != null && w.tr.equals(a.tr) && (w == a || w.contacts.containsKey(a.lgn))) {
                            w.session.send(cmd("AvatarHash", "tr", a.tr, "lgn", w.lgn, "id", a.lgn, "hash", hash));
                        }
                    }
                }
                reply(x, 200, null, new byte[0]);
            } else if (path.equals("/gate/get_avatar")) {
                byte[] image;
                String hash;
                synchronized (gate) {
                    Account a = logged(q.get("sid"), q.get("tr1"), q.get("lgn1"));
                    String id = q.get("id1");
                    if (a == null) {
                        reply(x, 401, null, new byte[0]);
                        return;
                    }
                    image = a.lgn.equals(id) || a.contacts.containsKey(id) ? avatars.get(a.tr + ";" + id) : null;
                    hash = avatarHashes.get(a.tr + ";" + id);
                }
                if (image == null) {
                    reply(x, 404, null, new byte[0]);
                    return;
                }
                // One MIME part: the client reads the IMPlus-* headers and Content-Length bytes of image.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(("--" + BOUNDARY + "\r\nIMPlus-Hash: " + hash + "\r\nIMPlus-Tr: " + q.get("tr1") + "\r\nIMPlus-UserID: " + q.get("id1")
                        + "\r\nIMPlus-Lgn: " + q.get("lgn1") + "\r\nContent-Length: " + image.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(image);
                body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                reply(x, 200, "multipart/mixed; boundary=" + BOUNDARY, body.toByteArray());
            } else if (path.startsWith("/history/api/v1.0/history/")) {
                StringBuilder json = new StringBuilder();
                synchronized (gate) {
                    Account a = logged(q.get("gsid"), q.get("tr"), q.get("lgn"));
                    if (a == null) {
                        reply(x, 401, null, new byte[0]);
                        return;
                    }
                    history(a, q, path.endsWith("/search/"), json);
                }
                reply(x, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
            } else if ((path.equals("/put.php") || path.startsWith("/en/support_device/logs_uploader")) && x.getRequestMethod().equals("POST")) {
                Map<String, String> f = form(x);
                if (!f.containsKey("userfile")) {
                    reply(x, 400, null, new byte[0]);
                    return;
                }
                String link;
                synchronized (gate) {
                    link = "/files/" + gate.token() + "/" + URLEncoder.encode(utf8(f.getOrDefault("userfile.filename", "file")), StandardCharsets.UTF_8);
                    files.put(link, f.get("userfile").getBytes(StandardCharsets.ISO_8859_1));
                }
                // The link, alone on the first line, at the host and port the client asked.
                reply(x, 200, "text/plain; charset=UTF-8", ("http://" + x.getRequestHeaders().getFirst("Host") + link).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] file;
                synchronized (gate) {
                    file = x.getRequestMethod().equals("GET") ? files.get(x.getRequestURI().getRawPath()) : null;
                }
                reply(x, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            }
        }

        /**
         * The account's messages with the contact id (or in the conference dlgid) between ts_begin and
         * ts_end, as HistoryParser reads them; with search, the days whose messages hold the phrase.
         */
        private void history(Account a, Map<String, String> q, boolean search, StringBuilder json) {
            String id = q.getOrDefault("id", ""), dlg = q.get("dlgid"), phrase = q.getOrDefault("phrase", "").toLowerCase();
            long begin = Long.parseLong(q.getOrDefault("ts_begin", "0")), end = Long.parseLong(q.getOrDefault("ts_end", "0"));
            Set<String> messages = new LinkedHashSet<>();
            Map<String, Integer> days = new LinkedHashMap<>();
            for (String[] m : relayed) {
                long ts = Long.parseLong(m[5]);
                boolean dialog = dlg != null ? dlg.equals(m[3]) : m[3] == null && (m[1].equals(id) || m[2].equals(id));
                if (!m[0].equals(a.tr) || !(m[1].equals(a.lgn) || m[2].equals(a.lgn)) || !dialog || ts < begin || ts > end) {
                    continue;
                }
                if (!search) {
                    // A conference message went to every member: the sender's own copy is listed once.
                    messages.add("{\"id\":" + json(dlg != null ? m[1] : id) + ",\"text\":" + json(m[4]) + ",\"dlgid\":" + json(m[3] == null ? "null" : m[3])
                            + ",\"dir\":" + json(m[2].equals(a.lgn) ? "IN" : "OUT") + ",\"ts\":" + json(m[5]) + ",\"ch_t\":" + json(m[3] == null ? "C" : "G") + "}");
                } else if (m[4].toLowerCase().contains(phrase)) {
                    days.merge(new SimpleDateFormat("dd-MM-yyyy").format(new Date(ts)), 1, Integer::sum);
                }
            }
            for (Map.Entry<String, Integer> d : days.entrySet()) {
                messages.add("{\"id\":" + json(dlg != null ? dlg : id) + ",\"dlgid\":" + json(dlg == null ? "null" : dlg) + ",\"count\":"
                        + json(String.valueOf(d.getValue())) + ",\"date\":" + json(d.getKey()) + "}");
            }
            json.append("{\"lgn\":").append(json(a.lgn)).append(",\"tr\":").append(json(a.tr))
                    .append(search ? ",\"phrase\":" + json(q.getOrDefault("phrase", "")) + ",\"matches\":[" : ",\"messages\":[")
                    .append(String.join(",", messages)).append("]}");
        }

        /** Keeps each message the gate relays, for the history. */
        void relayed(Account to, String command) {
            Map<String, String> c = parse(command);
            if ("Msg".equals(c.get("")) && c.containsKey("text")) {
                relayed.add(new String[] { to.tr, c.get("id"), to.lgn, c.get("dlgid"), c.get("text"), c.get("time") });
            }
        }

        /** After a login: the hashes of the account's own avatar and its contacts' avatars. */
        void loggedIn(Account a) {
            List<String> ids = new ArrayList<>(a.contacts.keySet());
            ids.add(a.lgn);
            for (String id : ids) {
                if (avatarHashes.containsKey(a.tr + ";" + id)) {
                    a.session.send(cmd("AvatarHash", "tr", a.tr, "lgn", a.lgn, "id", id, "hash", avatarHashes.get(a.tr + ";" + id)));
                }
            }
        }

        /** AvatarReq: the avatar of the account itself or of a contact is ready at get_avatar. */
        void avatarRequested(Account a, String id) {
            if (id != null && (a.lgn.equals(id) || a.contacts.containsKey(id)) && avatars.containsKey(a.tr + ";" + id)) {
                a.session.send(cmd("AvatarReady", "tr", a.tr, "lgn", a.lgn, "id", id));
            }
        }

        /** The account logged in on the session with this sid, or null. */
        private Account logged(String sid, String tr, String lgn) {
            Account a = gate.accounts.get(tr + ";" + lgn);
            return a != null && a.session != null && a.session.sid != null && a.session.sid.equals(sid) ? a : null;
        }

        private static final String BOUNDARY = "standingate";

        /**
         * The parts of a multipart/form-data body by name, as ISO-8859-1 text (byte for byte); a file
         * part's file name under "name.filename".
         */
        private static Map<String, String> form(HttpExchange x) throws IOException {
            Map<String, String> parts = new HashMap<>();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            String body = "\r\n" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!b.find()) {
                return parts;
            }
            String delimiter = "\r\n--" + b.group(1);
            for (int i = body.indexOf(delimiter), next; i >= 0 && (next = body.indexOf(delimiter, i + delimiter.length())) >= 0; i = next) {
                String part = body.substring(i + delimiter.length(), next);
                int end = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(end < 0 ? "" : part.substring(0, end));
                if (m.find()) {
                    parts.put(m.group(1), part.substring(end + 4));
                    if (m.group(3) != null) {
                        parts.put(m.group(1) + ".filename", m.group(3));
                    }
                }
            }
            return parts;
        }

        private static String json(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char ch : s.toCharArray()) {
                b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < ' ' ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
            return b.append('"').toString();
        }

        private static String md5(byte[] data) {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static String utf8(String isoText) {
            return isoText == null ? null : new String(isoText.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }

        private static Map<String, String> query(String raw) {
            Map<String, String> q = new HashMap<>();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                int eq = p.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return q;
        }

        private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
            if (type != null) {
                x.getResponseHeaders().set("Content-Type", type);
            }
            log("web > " + code);
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        }
    }
}
