/*
 * Keeps outgoing messages in two static stores shared by all callers: a FIFO queue of messages
 * waiting to be sent and a table, keyed by message id, of messages awaiting a state report.
 * Senders fill the queue and drain it with getMessageForSend, which skips stale entries. Messages
 * leave the table only when processMessageState receives state 3 for them or when
 * getExpiredMessage finds them past their deadline. When either store goes from empty to
 * non-empty, the message manager is asked to schedule its expiry timer, which can use
 * getNextTimeOut and getExpiredMessage. Every method synchronizes on the class, so the two stores
 * change together.
 */
package de.evrizo.im.net;

import de.evrizo.im.model.BeepMessage;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * There many complications in the Beep protocol, several messages can be sent
 * only one at a time (until it be answered by the delivery confirmation) We do
 * not want to use blocking calls, so here are the functions that allow to
 * create a buffer of a messages awaiting
 */
public class BeepOutPutBuffer {
    /**
     * A single shared source for the random suffix of message ids.
     */
    private static final Random randomGen = new Random();

    /**
     * Composite string with numerical index of transport and current time +
     * some random value
     * 
     * @param user
     *            - user
     * @param message
     *            - message
     * @param dialogID
     *            - dialog ID
     * @return the message id
     */
    public static String getMsgID(final ContactListElement user,
            final String message, final String dialogID) {
        // Example: transport 2 at time 1000 with random 4711 gives "A2-1000-4711". The random part
        // lies in 0..999998, and message and dialogID do not affect the id.
        return "A" + user.getTransport() + "-" + System.currentTimeMillis()
                + "-" + randomGen.nextInt(999999);
    }
    
    /**
     * Messages awaiting a state report, keyed by msgID. Hashtable rejects null keys and values, so
     * a null msgID makes put throw.
     */
    private static final Hashtable <String, BeepMessage> messageQue = new Hashtable <String, BeepMessage>();
    private static final LinkedBlockingQueue <BeepMessage> messageForSending = new LinkedBlockingQueue <BeepMessage>();

    /**
     * Adds a message to the buffer. In case if attempt to add the message with
     * msgID, that already in the buffer, the message will not be added
     * 
     * @param user
     * @param message
     * @param dialogID
     * @param msgID
     * @return true if message was added, false otherwise
     */
    public synchronized static boolean addMessageToBuffer(
            final ContactListElement user, final String message,
            final String dialogID, final String msgID) {
        // Emptiness is checked before the insert, so the expiry timer is scheduled only when the
        // buffer goes from empty to holding its first message.
        boolean wasEmpty = isEmpty();
        // put returns the previous value for the key, so a duplicate msgID gives false, but the
        // new message still replaces the stored one, and its deadline starts fresh.
        boolean res = messageQue.put(msgID, new BeepMessage(user, message,
                dialogID, msgID)) == null;
        if (res && wasEmpty) {
            MessageManager.getInstance().sheduleExpiredMessagesTimer();
        }
        return res;
    }

    /**
     * Only state 3 removes a tracked message. Other states and unknown ids leave the table
     * unchanged.
     */
    public synchronized static void processMessageState(String msgID, int msgSt) {
        if (messageQue.containsKey(msgID)) {
            if (msgSt == 3) {
                messageQue.remove(msgID);
            }
        }
    }

    /**
     * @return dialog id of the buffered message, or an empty string if there is none
     */
    public synchronized static String getDialogId(String msgId) {
        String res = "";
        BeepMessage msg = messageQue.get(msgId);
        if (msg != null) {
            res = msg.getDialogID();
        }
        return res;
    }

    /**
     * buffer is empty
     */
    public synchronized static boolean isEmpty() {
        // True only when both the table and the send queue are empty. The two add methods use this
        // to detect the first message.
        return messageQue.isEmpty() && messageForSending.isEmpty();
    }

    /**
     * Returns a map from message id to dialog key for every message whose deadline has passed, or
     * null when none has. Expired entries are removed from the table only after the scan, because
     * removing through the map while iterating its entry set would break the fail-fast iterator.
     * Expired queue entries are reported but stay in the queue, where getMessageForSend later
     * drops them.
     */
    public synchronized static Hashtable <String, String> getExpiredMessage() {
        Hashtable <String, String> ht = null;
        long ct = System.currentTimeMillis();
        Set <Map.Entry <String, BeepMessage>> entryS = messageQue.entrySet();
        Iterator <Map.Entry <String, BeepMessage>> it = entryS.iterator();
        while (it.hasNext()) {
            Map.Entry<String, BeepMessage> item = it.next();
            if (item.getValue().getExpiredTime() < ct) {
                if (ht == null) {
                    ht = new Hashtable <String, String>();
                }
                ht.put(item.getKey(), item.getValue().getDialogKey());
            }
        }
        
        if (ht != null) {
            Iterator <Map.Entry <String, String>> its = ht.entrySet().iterator();
            while (its.hasNext()) {
                Map.Entry <String, String> n = its.next();
                messageQue.remove(n.getKey());
            }
        }
        
        Iterator <BeepMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            BeepMessage bm = its.next();
            if (bm.getExpiredTime() < ct) {
                if (ht == null) {
                    ht = new Hashtable <String, String>();
                }
                ht.put(bm.getMsgID(), bm.getDialogKey());
            }
        }
        return ht;
    }

    /**
     * Returns the milliseconds until the nearest future deadline across both stores, or -1 when
     * nothing is pending or every deadline has passed. The first non-negative gap is taken as it
     * is, and later gaps replace it only if they are smaller and above 2 ms. Example: gaps 5000,
     * 1, 3000 give 3000, while gaps 1, 5000 give 1.
     */
    public synchronized static long getNextTimeOut() {
        Logger.d("getNextTimeOutin");
        long t = -1;
        long ct = System.currentTimeMillis();
        Logger.d("getNextTimeOut ct = " + ct);
        
        Set <Map.Entry <String, BeepMessage>> entryS = messageQue.entrySet();
        Iterator <Map.Entry <String, BeepMessage>> it = entryS.iterator();
        while (it.hasNext()) {
            Map.Entry<String, BeepMessage> item = it.next();
            long d = item.getValue().getExpiredTime() - ct;
            if (d >= 0) {
                if (t == -1) {
                    t = d;
                } else if (d < t && d > 2) {
                    t = d;
                }
            }
        }
        Iterator <BeepMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            BeepMessage bm = its.next();
            long d = bm.getExpiredTime() - ct;
            if (d >= 0) {
                if (t == -1) {
                    t = d;
                } else if (d < t && d > 2) {
                    t = d;
                }
            }
        }
        Logger.d("getNextTimeOut t = " + t);
        return t;

    }

    /**
     * Queues a message for sending. Unlike addMessageToBuffer it does not check for duplicate ids,
     * but it applies the same rule for scheduling the timer.
     */
    public synchronized static void addToSendBuffer(ContactListElement user, String message, String dialogID, String msgID) {
        boolean wasEmpty = isEmpty();
        messageForSending.add(new BeepMessage(user, message, dialogID, msgID));
        if (wasEmpty) {
            MessageManager.getInstance().sheduleExpiredMessagesTimer();
        }
    }
    
    /**
     * Polls the queue and discards each message whose deadline is not after now, returning the
     * first one still valid, or null once the queue is empty. Discarded messages are not reported
     * anywhere.
     */
    public synchronized static BeepMessage getMessageForSend() {
        BeepMessage m;
        long ct = System.currentTimeMillis();
        while (true) {
            m = messageForSending.poll();
            if (m == null) {
                m = null;
                break;
            }
            if (m.getExpiredTime() > ct) {
                break;
            }
        }
        return m;
    }
}
