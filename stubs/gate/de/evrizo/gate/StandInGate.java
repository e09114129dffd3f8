// Stand-in gate server: a small in-memory gate on the loopback address that speaks the client's gate protocol.
package de.evrizo.gate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
        System.out.println("Stand-in gate listening on 127.0.0.1:" + gate.start(args.length > 0 ? Integer.parseInt(args[0]) : 30000));
        gate.acceptor.join();
    }

    /** Listens on the loopback address; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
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
    }

    private void accountCommand(Session s, Account a, String name, Map<String, String> c) {
        String id = c.get("id");
        Contact k = id == null ? null : a.contacts.get(id);
        switch (name) {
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
}
