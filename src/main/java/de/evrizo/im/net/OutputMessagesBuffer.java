package de.evrizo.im.net;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Outgoing messages of all transports: those waiting to be sent, and those sent and waiting for
 * the gate's delivery confirmation (MsgAck). Messages not confirmed in time expire.
 */
public class OutputMessagesBuffer {
    private static final Random randomGen = new Random();

    /**
     * Composite string with the transport, the current time and a random value
     */
    public static String getMsgID(final ContactListElement user) {
        return "A" + user.getTransport() + "-" + System.currentTimeMillis()
                + "-" + randomGen.nextInt(999999);
    }

    private static final Hashtable<String, OutputMessage> messageQue = new Hashtable<String, OutputMessage>();
    private static final Vector<OutputMessage> messageForSending = new Vector<OutputMessage>();

    /**
     * Keeps a sent message until it is confirmed. A msgID already in the buffer is not added
     * again.
     */
    public synchronized static boolean addMessageToBuffer(final ContactListElement user, final String message,
            final String dialogID, final String msgID) {
        boolean wasEmpty = isEmpty();
        boolean res = !messageQue.containsKey(msgID);
        if (res) {
            messageQue.put(msgID, new OutputMessage(user, message, dialogID, msgID));
            if (wasEmpty) {
                MessageManager.getInstance().sheduleExpiredMessagesTimer();
            }
        }
        return res;
    }

    /**
     * State 3 (delivered) removes the message from the buffer.
     */
    public synchronized static void processMessageState(String msgID, int msgSt) {
        if (msgSt == 3) {
            messageQue.remove(msgID);
        }
    }

    /**
     * @return dialog id of the buffered message, or an empty string if there is none
     */
    public synchronized static String getDialogId(String msgId) {
        OutputMessage msg = messageQue.get(msgId);
        return msg != null ? msg.getDialogID() : "";
    }

    public synchronized static OutputMessage getMessageById(String msgId) {
        if (msgId == null) {
            return null;
        }
        OutputMessage msg = messageQue.get(msgId);
        for (int i = 0; msg == null && i < messageForSending.size(); i++) {
            if (msgId.equals(messageForSending.get(i).getMsgID())) {
                msg = messageForSending.get(i);
            }
        }
        return msg;
    }

    public synchronized static boolean isEmpty() {
        return messageQue.isEmpty() && messageForSending.isEmpty();
    }

    /**
     * Removes the expired messages and returns them (msgID ==> dialog key), or null if there is
     * none.
     */
    public synchronized static Hashtable<String, String> getExpiredMessage() {
        Hashtable<String, String> ht = null;
        long ct = System.currentTimeMillis();
        Iterator<Map.Entry<String, OutputMessage>> it = messageQue.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OutputMessage> item = it.next();
            if (item.getValue().getExpiredTime() < ct) {
                if (ht == null) {
                    ht = new Hashtable<String, String>();
                }
                ht.put(item.getKey(), item.getValue().getDialogKey());
                it.remove();
            }
        }
        Iterator<OutputMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            OutputMessage om = its.next();
            if (om.getExpiredTime() < ct) {
                if (ht == null) {
                    ht = new Hashtable<String, String>();
                }
                ht.put(om.getMsgID(), om.getDialogKey());
                its.remove();
            }
        }
        return ht;
    }

    /**
     * @return milliseconds until the next message expires, or -1 if none will
     */
    public synchronized static long getNextTimeOut() {
        long t = -1;
        long ct = System.currentTimeMillis();
        List<OutputMessage> all = new ArrayList<OutputMessage>(messageQue.values());
        all.addAll(messageForSending);
        for (OutputMessage om : all) {
            long d = om.getExpiredTime() - ct;
            if (d >= 0 && (t == -1 || d < t)) {
                t = d;
            }
        }
        Logger.d("getNextTimeOut t = " + t);
        return t;
    }

    public synchronized static void addToSendBuffer(ContactListElement user, String message, String dialogID, String msgID) {
        boolean wasEmpty = isEmpty();
        messageForSending.add(new OutputMessage(user, message, dialogID, msgID));
        if (wasEmpty) {
            MessageManager.getInstance().sheduleExpiredMessagesTimer();
        }
    }

    /**
     * Takes the account's messages that wait to be sent, in the order they were added.
     */
    public synchronized static List<OutputMessage> getMessageForSend(char trID, String login) {
        List<OutputMessage> res = new ArrayList<OutputMessage>();
        Iterator<OutputMessage> it = messageForSending.iterator();
        while (it.hasNext()) {
            OutputMessage om = it.next();
            ContactListElement user = om.getUser();
            if (user != null && user.getTransport() == trID && user.getLgn().equals(login)) {
                res.add(om);
                it.remove();
            }
        }
        return res;
    }
}
