/*
 * Turns history JSON from the server into Message objects. All three parsers read the login
 * ("lgn") and the transport code ("tr") once at the top level, then walk an array of entries.
 * parseHistoryObject builds one message per entry and appends it to the dialog that
 * TransportManager finds for that entry, then saves only the last dialog it touched.
 * getMessagesFromHistoryObject builds the same messages but returns them as a list without
 * touching any dialog. parseHistorySearchObject turns search "matches" into HistoryDate rows. A
 * JSONException stops the loop, and results built up to that point are kept.
 */
package de.evrizo.im.history;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryParser {
    public static void parseHistoryObject(JSONObject json, String dlgID){
        try {
            final String lgn = json.getString("lgn");
            // Only the first character of "tr" is used as the transport code; an empty string
            // throws StringIndexOutOfBoundsException, which the JSONException handler does not
            // catch.
            final char tr   = json.getString("tr").charAt(0);
            final JSONArray messages = json.getJSONArray("messages");
            DialogContent dialog = null;
            for (int i = 0; i < messages.length(); i++) {
                final JSONObject c = messages.getJSONObject(i);
                final String id = c.getString("id");
                final String text = c.getString("text");
                // The entry's own dlgid wins; only when the gate sends the literal text "null"
                // does the id passed by the caller take its place.
                final String dlgid = getSafeDialogID(c.getString("dlgid"),dlgID);
                final byte direction = getDirection(c.getString("dir"));
                // "ts" arrives as a string; a non-numeric value throws NumberFormatException,
                // which is not caught here.
                final long time = Long.parseLong(c.getString("ts"));
                final String type = c.getString("ch_t");
                final Boolean isConference = "G".equals(type);
                final ContactListElement cle = new ContactListElement(tr, id, lgn, false);

                final Message msg = new Message("", direction, cle.getKey(), cle.getLgn(),cle.getTransport(), cle.getName(), text, time, false, true);
                Logger.d("Add history-loaded message to "+(isConference?"conference":"")+" dialog with dlgid "+dlgid+" - "+ msg.toString());
                // Conference dialogs are looked up by dlgid, while one-to-one dialogs are found by
                // contact alone, with null passed as the id.
                if (isConference) {
                    dialog = TransportManager.findAndUpdateDialogProperties(cle, dlgid, isConference);
                } else {
                    dialog = TransportManager.findAndUpdateDialogProperties(cle, null);
                }
                dialog.addMessage(msg);
            }
            // saveMessages runs once, after the loop, on the dialog of the last entry; with an
            // empty array dialog stays null and nothing is saved. If an exception ends the loop,
            // this line is skipped.
            if(dialog!=null)dialog.saveMessages();
        } catch (JSONException e) {
            Logger.e("--> history parser error: ",e);
        }
    }

    /**
     * Example: ("null", "42") gives "42", and ("7", "42") gives "7".
     */
    private static String getSafeDialogID(String idFromGate, String idFromRequest){
        return !StringUtils.equals(idFromGate, "null") ? idFromGate : idFromRequest;
    }

    private static byte getDirection(final String direction){
        // Only an exact "IN" maps to 0; "in", null or anything else maps to 1.
        return StringUtils.equals("IN", direction) ? (byte)0 : (byte)1;
    }
    /**
     * Each match yields one HistoryDate with its count, its date string, the searched phrase and
     * the transport; id, dlgid and the contact are only written to the log.
     */
    public static List<HistoryDate> parseHistorySearchObject(JSONObject json){
        final ArrayList<HistoryDate> list = new ArrayList<HistoryDate>();
            try {
                final String lgn = json.getString("lgn");
                final String phrase = json.getString("phrase");
                final char tr   = json.getString("tr").charAt(0);
                final JSONArray messages = json.getJSONArray("matches");
                for (int i = 0; i < messages.length(); i++) {
                    final JSONObject c = messages.getJSONObject(i);
                    final String id = c.getString("id");
                    final String dlgid = c.getString("dlgid");
                    // A non-numeric "count" throws NumberFormatException, which escapes this
                    // method.
                    final int count = Integer.parseInt(c.getString("count"));
                    final String time = c.getString("date");
                    final ContactListElement cle = new ContactListElement(tr, id, lgn, false);
                    Logger.d("Search result returned count " + count + "in dialog " + dlgid +" for cle "+cle);
                    list.add(new HistoryDate(count, time, phrase, tr));

                }
            } catch (JSONException e) {
                // The list is still returned and holds every match read before the error.
                e.printStackTrace();
            }
            return list;
        }



    /**
     * Uses the same per-entry mapping as parseHistoryObject; a JSON error is swallowed silently
     * and the messages built so far are returned.
     */
    public static List<Message> getMessagesFromHistoryObject(JSONObject json){
        final ArrayList<Message> messages = new ArrayList<Message>();
        try {
            final String lgn = json.getString("lgn");
            final char tr   = json.getString("tr").charAt(0);
            final JSONArray messagesArray = json.getJSONArray("messages");
            for (int i = 0 ; i < messagesArray.length(); i++) {
                final JSONObject c = messagesArray.getJSONObject(i);
                final String id = c.getString("id");
                final String text = c.getString("text");
                final byte direction = getDirection(c.getString("dir"));
                final long time = Long.parseLong(c.getString("ts"));
                final String type = c.getString("ch_t");
                final Boolean isConference = "1".equals(type);
                final ContactListElement cle = new ContactListElement(tr, id, lgn, false);
                final Message msg = new Message("", direction, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, time, false, true);
                Logger.d("***Add message to "+(isConference?"conference":"")+" dialog "+ msg.toString());
                messages.add(msg);
            }
        } catch (JSONException e) {
        }
        return messages;
    }
}
