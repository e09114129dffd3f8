/*
 * Turns a packed room list into XMPPRoom objects: parse splits the input on '&',
 * createRoomFromString URL-decodes each entry and splits it on '|' into JID and name, and every
 * room gets the transport id and login given to the constructor.
 */
package de.evrizo.im.xmpp;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list of rooms separated by '&', each given as URL-encoded "jid|name".
 */
public class XMPPRoomParser {
    private char trID;
    private String mLogin;

    public XMPPRoomParser(char tr, String lgn, String host) {
        trID = tr;
        mLogin = lgn;
    }

    public List<XMPPRoom> parse(String ids) {
        List<XMPPRoom> roomList = new ArrayList<XMPPRoom>();

        // An empty input still yields one room with an empty JID and name, since splitting ""
        // gives one element.
        String[] roomsAsString = ids.split("&");
        for (int i = 0; i < roomsAsString.length; i++) {
            String room = roomsAsString[i];
            roomList.add(createRoomFromString(room));
        }

        return roomList;
    }

    private XMPPRoom createRoomFromString(String room) {
        // The bar is escaped because split takes a regex; decoding runs before splitting, so an
        // encoded '|' inside a value still acts as a separator.
        String[] roomProperties = URLDecoder.decode(room).split("\\|");
        return new XMPPRoom(trID, mLogin, getSafeJID(roomProperties), getSafeName(roomProperties));
    }

    /**
     * Falls back to "" when the entry has no '|' part, e.g. "room@conf" gets name "", so
     * XMPPRoom.getName shows the JID instead.
     */
    private String getSafeName(String[] roomProperties) {
        String s = "";
        try {
            s = roomProperties[1];
        } catch (Exception ignored) { }
        return s;
    }

    private String getSafeJID(String[] roomProperties) {
        String s = "";
        try {
            s = roomProperties[0];
        } catch (Exception ignored) { }
        return s;
    }
}
