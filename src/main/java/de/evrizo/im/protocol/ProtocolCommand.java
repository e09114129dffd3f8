/*
 * Holds one parsed protocol command: a name checked against a fixed list and a table of params
 * whose Java type is chosen by param name. The constructor hands the raw line to CommandParser,
 * which calls setName and then setParam(String, String) for each name(value) pair. The typed
 * getters read those values back and throw IllegalArgumentException when a param is absent.
 * toString rebuilds a line in the same name(value) form through escape, masking the text of Msg
 * commands unless private logging is on. Static helpers also turn strings into hex and XOR them
 * with a repeating key.
 */
package de.evrizo.im.protocol;

import de.evrizo.im.base.IMplusApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ProtocolCommand {

    private static final String PARSER_MESSAGE_1 = "Invalid command name: ";
    private static final String PARSER_MESSAGE_2 = "Unsupported param name: ";
    private static final String PARSER_MESSAGE_3 = "Parametr not set: paramName=";

    /**
     * Indexed by one 4-bit group at a time in wordToHex.
     */
    private static char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Command names accepted by setName, matched case-sensitively through a linear scan in
     * known().
     */
    private String names[] = { "Id", "Transp", "Auth", "Cle", "St", "Msg", "Err", "Fail", "Nop", "Rdr", "Rem", "UpdAvail", "AReq", "ARes", "SrvInfo",
            "AvatarHash", "AvatarReq", "AvatarReady", "GoTo", "Params", "Feature", "SrvInfo", "DlgSync", "Join", "Bye", "Chat", "Typing",
            "CleHash", "UserInfo", "RegAck", "MsgStatus", "MsgAck", "UnregAck" };

    private String _commandName = null;
    /**
     * Maps each param name to a Byte, Integer, Boolean or String, as chosen by setParam(String,
     * String).
     */
    private Hashtable<String, Object> _params = new Hashtable<String, Object>();

    /**
     * Reused by every toStringPrivateInfo call and emptied at its start.
     */
    private StringBuilder toStringBuf = new StringBuilder(0);

    /**
     * Parsing runs right away; a param syntax error or a bad number comes out as a
     * RuntimeException, while an unknown name is only logged by the parser and leaves getName()
     * returning null.
     */
    public ProtocolCommand(String cmd) throws RuntimeException {
        (new CommandParser(cmd, this)).parse();
    }

    public void setName(String name) {
        if (!known(name))
            throw new IllegalArgumentException(PARSER_MESSAGE_1 + name);
        _commandName = name;
    }

    public String getName() {
        return _commandName;
    }

    public static String stringToHex(String s) {
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i < s.length(); i++)
            result.append(wordToHex(s.charAt(i)));
        return result.toString();
    }

    public static String wordToHex(int c) {
        // Splits the value into four 4-bit groups, highest first; for example 'A' (65) gives 0, 0,
        // 4 and 1, which yields "0041". Only values from 0 to 65535 fit the 16-entry table.
        char d1 = hexDigit[c / 4096];
        char d2 = hexDigit[(c = c % 4096) / 256];
        char d3 = hexDigit[(c = c % 256) / 16];
        char d4 = hexDigit[(c = c % 16)];
        return "" + d1 + d2 + d3 + d4;
    }

    // XORs each character of msg with the repeating characters of code
    public static String xor(String msg, String code) {
        // u is the key index and wraps by modulo, so a 3-character msg with a 2-character code
        // uses key characters 0, 1, 0. code must not be empty. Calling xor again with the same
        // code restores msg, because XOR undoes itself.
        int u = 0;
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < msg.length(); i++) {
            result.append((char) (msg.charAt(i) ^ code.charAt(u)));
            u = (u + 1) % code.length();
        }
        return result.toString();
    }

    public static String escape(String s) {
        // Null and empty strings are returned unchanged.
        if (!StringUtils.isEmpty(s)) {
            int len = s.length();
            StringBuffer result = new StringBuffer(len);

            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);

                switch (c) {
                    case '(':
                        result.append("\\(");
                        break;
                    case ')':
                        result.append("\\)");
                        break;
                    case '\\':
                        result.append("\\\\");
                        break;
                    case '\r':
                        result.append("\\r");
                        break;
                    case '\n':
                        result.append("\\n");
                        break;
                    // '|' is written as \l, so escaped values never hold a raw '|'.
                    case '|':
                        result.append("\\l");
                        break;
                    default:
                        result.append(c);
                        break;
                }
            }

            s = result.toString();
        }

        return s;
    }

    private boolean isIntParam(String name) {
        return "prt".equals(name) || "cnwdt".equals(name) || "cnhgt".equals(name) || "clrs".equals(name) || "ulevel".equals(name)
                || "ecount".equals(name) || "status".equals(name) || "smsid".equals(name) || "credits".equals(name) || "size".equals(name);
    }

    private boolean isBooleanParam(String name) {
        return "emu".equals(name) || "plug".equals(name) || "end".equals(name) || "isbot".equals(name) || "auth".equals(name)
                || "direction".equals(name) || "stop".equals(name);

    }

    private boolean isByteParam(String name) {
        return "code".equals(name);
    }

    private boolean isCharParam(String name) {
        return false;
    }

    private boolean isStringParam(String name) {

        return "id".equals(name) || "nick".equals(name) || "lgn".equals(name) || "ver".equals(name) || "text".equals(name)
                || "pwd".equals(name) || "prop".equals(name) || "trlst".equals(name) || "hst".equals(name) || "desc".equals(name)
                || "msg".equals(name) || "plt".equals(name) || "prf".equals(name) || "enc".equals(name) || "loc".equals(name)
                || "conf".equals(name) || "cmd".equals(name) || "st".equals(name) || "rsn".equals(name) || "inst".equals(name)
                || "sid".equals(name) || "ip".equals(name) || "port".equals(name) || "image".equals(name) || "msgId".equals(name)
                || "grpid".equals(name) || "grpids".equals(name) || "dlgid".equals(name) || "cversion".equals(name)
                || "clehash".equals(name) || "uurl".equals(name) || "unote".equals(name) || "uversion".equals(name) || "psm".equals(name)
                || "timeUTC".equals(name) || "hash".equals(name) || "sessionKey".equals(name) || "extOpts".equals(name)
                || "displayName".equals(name) || "tr".equals(name);
    }

    /**
     * Stores the value as given, without the name-based conversion of the String overload.
     */
    public void setParam(String name, Object value) {
        _params.put(name, value);
    }

    public void setParam(String name, String value) throws RuntimeException {
        try {
            // The checks run in this order, and a name in no list is stored as a plain String;
            // time, id2, conn, actorNick and infoMap, read by the getters below, land here.
            if (isByteParam(name))
                _params.put(name, Byte.parseByte(value));
            else if (isIntParam(name)) {
                _params.put(name, Integer.valueOf(value));
            } else if (isStringParam(name))
                _params.put(name, value);
            else if (isCharParam(name))
                _params.put(name, value.charAt(0));
            else if (isBooleanParam(name))
                _params.put(name, value.equals("true") ? Boolean.TRUE : Boolean.FALSE);
            else
                _params.put(name, value);
        } catch (NumberFormatException e) {
            // Any value that is not a number, or that is out of range for a byte param, ends up
            // here; code(x) and code(200) both throw with the same message shape the parser uses.
            throw new RuntimeException(value + "; n=0");
        }
    }

    public Object getParam(String name) {
        return _params.get(name);
    }

    public String toString() {
        return toStringPrivateInfo(IMplusApp.loggingWithPrivateDataEnabled);
    }

    public String toStringPrivateInfo(boolean includePrivateInfo) {
        // Hashtable iteration order is unspecified, so params may come out in a different order
        // than they were parsed.
        Iterator it = _params.entrySet().iterator();
        toStringBuf.setLength(0);
        toStringBuf.append(_commandName);
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            toStringBuf.append(" ").append(name).append("(");
            // The value is hidden only when includePrivateInfo is false and the param counts as
            // sensitive.
            if (!includePrivateInfo && isPrivateSensitiveParam(name))
                toStringBuf.append("*hidden*");
            else
                toStringBuf.append(escape(value.toString()));
            toStringBuf.append(")");
        }
        return toStringBuf.toString();
    }

    public boolean isPrivateSensitiveParam(String paramName) {
        // Only the text param of a Msg command is treated as private, with both names compared
        // case-insensitively.
        return "Msg".equalsIgnoreCase(_commandName) && "text".equalsIgnoreCase(paramName);
    }

    private boolean known(String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return true;
        return false;
    }

    public boolean hasParam(String paramName) {
        // True only when the key exists and maps to a non-null value.
        return _params.containsKey(paramName) ? _params.get(paramName) != null : false;
    }

    public String getId() throws IllegalArgumentException {
        return getStringParam("id");
    }

    public String getId2() throws IllegalArgumentException {
        return getStringParam("id2");
    }

    /**
     * Returns the first character of tr; throws if tr is absent or empty.
     */
    public char getTr() throws IllegalArgumentException {
        return getCharParam("tr");
    }

    public ArrayList<Character> getTrs() throws IllegalArgumentException {
        ArrayList<Character> trList = new ArrayList<Character>();
        // tr holds '|'-separated entries, which arrive as \l on the wire. For example "a|bc||d"
        // gives [a, b, d], because empty pieces are skipped and only the first character of each
        // is kept. Throws if tr is absent.
        String trValue = getStringParam("tr");
        if (trValue != null && trValue.length() > 0) {
            String[] trs = trValue.split("\\|");
            String tr = null;
            for (int i = 0; i < trs.length; i++) {
                tr = trs[i];
                if (tr != null && tr.length() > 0) {
                    trList.add(Character.valueOf(tr.charAt(0)));
                }
            }
            return trList;
        }
        return trList;
    }

    public String getStStr() throws IllegalArgumentException {
        return getStringParam("st");
    }

    public String getPsm() throws IllegalArgumentException {
        return getStringParam("psm");
    }

    public String getNick() throws IllegalArgumentException {
        return getStringParam("nick");
    }

    /**
     * Nick of the member who joined a conference (Chat action(join)).
     */
    public String getActorNick() throws IllegalArgumentException {
        return getStringParam("actorNick");
    }

    /**
     * "true" when the contact is connected (St conn(..)).
     */
    public String getConnStr() throws IllegalArgumentException {
        return getStringParam("conn");
    }

    public String getDisplayName() throws IllegalArgumentException {
        return getStringParam("displayName");

    }

    public byte getCode() throws IllegalArgumentException {
        return getByteParam("code");
    }

    public String getText() throws IllegalArgumentException {
        return getStringParam("text");
    }

    public String getMsg() throws IllegalArgumentException {
        return getStringParam("msg");
    }

    public String getMsgId() throws IllegalArgumentException {
        return getStringParam("msgId");
    }

    public String getDesc() throws IllegalArgumentException {
        return getStringParam("desc");
    }

    public String getRsn() throws IllegalArgumentException {
        return getStringParam("rsn");
    }

    public String getInstId() throws IllegalArgumentException {
        return getStringParam("inst");
    }

    public boolean getEnd() throws IllegalArgumentException {
        return getBooleanParam("end");
    }

    public boolean getDirection() {
        // A missing direction param counts as true.
        boolean bo = hasParam("direction");

        return bo ? getBooleanParam("direction") : true;
    }

    public String getLgn() throws IllegalArgumentException {
        return getStringParam("lgn");
    }

    public String getInfoMap() throws IllegalArgumentException {
        return getStringParam("infoMap");
    }

    public long getTime() {
        long ltime = 0;
        try {
            // time is in none of the typed lists, so it is stored as a String; a missing or
            // non-numeric value leaves the result at 0.
            String msgTime = getStringParam("time");
            ltime = Long.parseLong(msgTime);
        } catch (Exception e) {
        }
        return ltime;
    }

    public String getTimeUTC() throws IllegalArgumentException {
        return getStringParam("timeUTC");
    }
    
    public String getExtOpts() throws IllegalArgumentException {
        return getStringParam("extOpts");
    }

    public String getDlgID() throws IllegalArgumentException {
        return getStringParam("dlgid");
    }

    /**
     * The cast needs the param stored as a String, so calling this for an int, byte or boolean
     * name throws ClassCastException.
     */
    public String getStringParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName))
            throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
        return (String) getParam(paramName);
    }

    private byte getByteParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName))
            throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
        // setParam stores code as a Byte, so the cast holds for that name.
        return ((Byte) getParam(paramName)).byteValue();
    }

    /**
     * Suits only the names listed in isIntParam, whose values setParam stored as Integer.
     */
    public int getIntParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName))
            throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
        return ((Integer) getParam(paramName)).intValue();
    }

    private char getCharParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName))
            throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
        String p = getStringParam("tr");
        if (p.length() > 0)
            return p.charAt(0);
        throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
    }

    private boolean getBooleanParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName))
            throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
        // Suits only the names listed in isBooleanParam, whose values setParam stored as Boolean.
        return ((Boolean) getParam(paramName)).booleanValue();
    }

    public boolean getStop() throws IllegalArgumentException {
        return getBooleanParam("stop");
    }

    public String getMsgSt() {
        // Reads the same st param as getStStr.
        return (String) getStringParam("st");
    }
}
