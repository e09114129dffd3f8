package de.evrizo.im.util.managers;

import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatListState;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class MessageManager {

    /**
     * Created lazily by getInstance; the constructor also prepares tables and starts the watch
     * timer.
     */
    private static MessageManager instance;

    private ArrayList<ChatsStateListener> listeners = new ArrayList<ChatsStateListener>();

    /**
     * Null means not running. startBackgroundTimer creates it at most once until
     * stopWatchBackgroundTimer clears it.
     */
    private Timer timer = null; // watching if we are in background timer (because device is running out of sleep)

    /**
     * Keys of blocked contacts. Null means not loaded yet or dropped after passing 1000 entries.
     */
    private Set<String> blockedList = null;

    /**
     * One-shot timer for the next output-buffer timeout. Replaced on every reschedule.
     */
    private Timer extimer = null;

    /**
     * Runs on the watch timer's thread, not the UI thread.
     */
    private class WatchBackgroungTask extends TimerTask {
        public void run() {
            checkBackgroundState();
        }
    }

    private class ExpiredMessagesTask extends TimerTask {
        public void run() {
            checkMessagesStatus();
        }
    }

    public synchronized void sheduleExpiredMessagesTimer() {
        // The old timer is always cancelled first, so at most one expiry timer exists. A next
        // timeout of zero or less leaves no timer at all.
        stopExpiredMessageTimer();
        if (!OutputMessagesBuffer.isEmpty()) {
            final long timeToWait = OutputMessagesBuffer.getNextTimeOut();
            if (timeToWait > 0) {
                extimer = new Timer("expired-timer");
                extimer.schedule(new ExpiredMessagesTask(), timeToWait);
                Logger.d("sheduleExpiredMessagesTimer - set");
            }
        }
    }

    public synchronized void stopExpiredMessageTimer() {
        if (extimer != null) {
            Logger.d("stopExpiredMessageTimer - stop");
            extimer.cancel();
            extimer = null;
        }
    }

    public static void checkMessagesStatus() {
        Logger.d("checkMessagesStatus - start checking");
        if (OutputMessagesBuffer.isEmpty()) {
            getInstance().stopExpiredMessageTimer();
            return;
        }
        // The map goes from message id to dialog key. Each expired message that still has a dialog
        // gets status 10.
        final Hashtable<String, String> expMessages = OutputMessagesBuffer.getExpiredMessage();
        if (expMessages != null) {
            boolean updateCurrentDialog = false;
            Logger.d("checkMessagesStatus - size " + expMessages.size());
            for (Map.Entry<String, String> item : expMessages.entrySet()) {
                final String dialogKey = item.getValue();
                Logger.d("checkMessagesStatus set for dlgKey " + dialogKey);
                final DialogContent dc = DialogManager.getDialogByKey(dialogKey);
                if (dc != null) {
                    dc.setMessageStatus(item.getKey(), 10);
                    Logger.d("checkMessagesStatus set for msgId" + item.getKey());
                    if (ChatFragment.isCurrentDialog(dialogKey)) {
                        updateCurrentDialog = true;
                    }
                }
            }
            if (updateCurrentDialog) {
                // The adapter refresh is posted through IMplusApp.mHandler rather than done on the
                // timer thread, and only when an expired message belongs to the dialog now shown.
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ChatFragment cf = ChatFragment.getInstance();
                        if (cf != null) {
                            final ChatMessageAdapter ma = cf.getMessageAdapter();
                            if (ma != null) {
                                ma.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
        // Rescheduling here closes the loop: each run arms the timer for the next timeout until
        // the output buffer is empty.
        getInstance().sheduleExpiredMessagesTimer();
    }

    private static long toastTime = 0;
    private void showToastNotification(final Message message, final DialogContent dialog, final ContactListElement sender) {
        if (!IMplusApp.getInstance().isApplicationActive()){
            long toastCheckTime = System.currentTimeMillis();
            // All toasts share one static timestamp, so at most one toast is shown per 2000 ms and
            // later ones in that window are dropped. Toasts only appear while the app is not
            // active.
            if (toastCheckTime - toastTime > 2000){
                toastTime = toastCheckTime;
                String msgTitle, msgText;
                Drawable icon;
                // While a master password is needed, the toast shows a generic title and default
                // avatar and never reveals sender or text.
                if (MasterPasswordActivity.isNeeded()) {
                    msgTitle = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
                    msgText = "";
                    icon = AvatarManager.getAvatarForContact(null);
                } else {
                    // The title is capped at 30 characters and the body at 50, using
                    // StringUtils.abbreviate with its ellipsis.
                    msgTitle = StringUtils.abbreviate(dialog.isConference() ? dialog.getTopic() : sender.getName(), 30) + ":";
                    msgText = StringUtils.abbreviate(message.getText(), 50);
                    if (dialog.isConference()) {
                        icon = IMplusApp.getInstance().getResources().getDrawable(AvatarManager.getConferenceAvatarByTransport(dialog.getTransport()));
                    } else {
                        icon = AvatarManager.getAvatarForContact(sender);
                    }
                }
                Toast t = Informer.buildIMPLUSToastNotif(msgTitle, msgText, icon);
                t.show();
            }
        }
    }

    /**
     * Registered and removed through registerNetListener and unregisterNetListener.
     */
    private NetListener nl = new NetListener() {

        @Override
        public void messageReceived(final Message message, final char tr, final String login, final String dialogID, final boolean isPushMessage) {
            String dialogKey = DialogContent.generateDialogKey(tr, login, dialogID);
            final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

            ContactListElement tmp;
            if (message.isItMyEchoMessage()) { // TODO please check it
                tmp = new ContactListElement(tr, message.getLogin(), message.getLogin(), false);
            } else {
                tmp = IMplusApp.getContactList().get(message.getKey());
            }

            // A sender missing from the contact list gets a temporary element built from the
            // message key. That element is not added to the list.
            final ContactListElement sender = tmp != null ? tmp : new ContactListElement(tr, ContactListElement.getIdFromContactKey(message.getKey()), login, false);

            if (dialog == null) {
                Logger.e("dialog is null. Cannot process message " + message);
                return; // Coudn't add message without dialog.
            }

            if (!ChatFragment.isCurrentDialog(dialog.getDialogKey())) {
                // The read flag is cleared before the message is added, so the dialog receives it
                // already marked unread.
                message.setRead(false);
            }

            // A message the dialog refuses causes no counter changes and no notification.
            if (!dialog.addMessage(message)) {
                Logger.e("Message was not added to dialog " + message);
                return;
            }

            if (!ChatFragment.isCurrentDialog(dialog.getDialogKey())) {
                // Only types 0 and 3 count as unread. In a conference only the dialog counter
                // grows, not the sender's per-contact counter.
                if ((message.getType() == 0) || (message.getType() == 3)) {
                    if (!dialog.isConference()) {
                        sender.incNewMessages(dialogID);
                    }
                    dialog.incDlgNewMessageCount(1);

                    dialog.setLastUnreadMessage(message.getText());

                    // increase total number of unread messages
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().updateCounterView();
                    }
                }
            }

            // A saved list state for this dialog is dropped when a new message arrives while the
            // chat screen is not active.
            if (!ChatFragment.isActive()) {
                final ChatListState mListState = ChatListState.getInstance();
                if (mListState != null && mListState.isNotEmpty()) {
                    if (StringUtils.equals(mListState.getDialogKey(), dialog.getDialogKey())) {
                        mListState.clear();
                    }
                }
            }

            // The first unread message in a dialog always gets a notification. From the second on,
            // a transport in push mode with push-first enabled suppresses the local notification.
            // The message and counters are kept either way.
            if (dialog.getNewMessageCount() > 1) {
                TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                if (trDesc != null && trDesc.getIsInPush() && SettingsManager.isPushFirst()) {
                    Logger.e("Push first, no notification");
                    return;
                }
            }
            final ContactListElement element = sender;
            /* notification code */
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // messages in active chat
                    boolean isActiveDialog = ChatFragment.isActiveDialog(dialog.getDialogKey());
                    Informer informer = Informer.getInformer();
                    // Push branch. With notifications disabled, only a plain vibration/sound
                    // notification replaces the common one.
                    if (isPushMessage && SettingsManager.isInactiveChatNotificationsEnabled()) { // push messages
                        if (SettingsManager.isNotificationsEnabled()) {
                            Notification sbnotif = Informer.createNotification(dialog, // create a notification
                                    message, element, true, false);
                            // Id 4387 is shared by push and inbox message notifications. The
                            // active-dialog branch below uses 4386.
                            informer.setMessageNotif(4387, dialogKey, sbnotif);
                            informer.cancelMessageNotifDelayed(dialogKey, 4387);
                            informer.showCommonNewMessagesNotification(element.getName(), message.getDate(), message.getText(), message.getType(), true, false);
                        } else {
                            Notification sbnotif = informer.notifyUser(false); // notify the user (vibration, sound)
                            informer.cancelCommonNotification();
                            informer.showCommonNotification(sbnotif);
                        }
                    } else if ((isActiveDialog && IMplusApp.isAppInForeground()) || !SettingsManager.isInactiveChatNotificationsEnabled()) { // message for current dialog
                        if (isActiveDialog) {
                            // Only type 0 messages in the active dialog produce sound or
                            // vibration, and only when active-chat notifications are enabled.
                            if (SettingsManager.isActiveChatNotificationsEnabled() && message.getType() == 0) { // Sound & vibration
                                Notification sbnotif;
                                if (SettingsManager.isNotificationsInCurrentEnabled()) {
                                    sbnotif = Informer.createNotification(dialog, // create a notification
                                            message, element, true, true);
                                } else {
                                    sbnotif = informer.notifyUser(true); // notify the user (vibration, sound)
                                }
                                informer.setMessageNotif(4386, dialogKey, sbnotif);
                                informer.cancelMessageNotifDelayed(dialogKey, 4386);
                            }
                        }
                    } else { // inbox messages
                        if (message.getType() == 0 || message.getType() == 3) {
                            if (SettingsManager.isNotificationsEnabled()) { // create a notification
                                // The per-dialog notification is only posted while the screen is
                                // on and unlocked. The delayed cancel and the common notification
                                // are issued either way.
                                if (Utils.isScreenOn() && !Utils.isScreenBlocked()) {
                                    Notification sbnotif = Informer.createNotification(dialog, message, element, true, false);
                                    informer.setMessageNotif(4387, dialogKey, sbnotif);
                                }
                                informer.cancelMessageNotifDelayed(dialogKey, 4387);
                                informer.showCommonNewMessagesNotification(element.getName(), message.getDate(),
                                        message.getText(), message.getType(), true, false);
                            } else {
                                Notification sbnotif = informer.notifyUser(false); // notify the user (vibration, sound)
                                informer.cancelCommonNotification();
                                informer.showCommonNotification(sbnotif);
                            }
                            // The toast is an extra controlled by the "MSG_TOAST_NOTIF" property
                            // and is further limited by showToastNotification.
                            if (SettingsManager.getBooleanProperty("MSG_TOAST_NOTIF")) {
                                showToastNotification(message, dialog, element);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void elementJoined(final ContactListElement cle, final String dialogKey, final boolean wasBefore, final long joinTime) {
            final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            // A join line is added only for a user not seen before in a dialog that already has
            // messages. Its id is the join time as a string, and type 2 marks it as a system line.
            if (dialog != null && !wasBefore && dialog.hasMessages()) {
                String text = IMplusApp.getInstance().getString(R.string.user_join_conference, cle.getName());
                Message msg = new Message(String.valueOf(joinTime), (byte) 2, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, joinTime, true, true);
                dialog.addMessage(msg);
            }
        }

        @Override
        public void elementLeft(final ContactListElement cle, final String dialogKey, boolean kikedFromConf, long leftTime) {
            final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (dialog == null || cle == null) {
                return;
            }
            // Leave and kick lines are only added to dialogs that already hold messages. The id is
            // the leave time as a string.
            if (dialog.hasMessages()) {
                int strID = kikedFromConf ? R.string.user_kick_from_conference : R.string.user_left_conference;
                final String text = IMplusApp.getInstance().getString(strID, cle.getName());
                Message msg = new Message(String.valueOf(leftTime), (byte) 2, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), text, leftTime, true, true);
                dialog.addMessage(msg);
            }
        }

        @Override
        public void chatTopicChanged(final String topic, final String dialogKey) {
            final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (dialog != null && dialog.hasMessages()) {
                final String text = IMplusApp.getInstance().getString(R.string.conference_topic_change, topic);
                // The id comes from the topic's hash, so setting the same topic twice yields the
                // same message id.
                Message msg = new Message(topic.hashCode() + "", (byte) 2, dialog.getCleOwnerDialog(), dialog.getLogin(), dialog.getTransport(), "", text, System.currentTimeMillis(), true, true);
                dialog.addMessage(msg);
            }
        }

        @Override
        public void messageStatusReceived(String msgId, String dialogKey, int msgStatus) {
            final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
            if (dialog != null) {
                dialog.setMessageStatus(msgId, msgStatus);
            }
        }

        @Override
        public void connectionSuccessful(final char trID, final String login, byte stat) {
            // load undelivered messages
            new Thread("load-undelivered-message") {
                public void run() {
                    // 900000 ms is 15 minutes. Only outgoing messages still at status 2, the
                    // status sendMessage gives them before sending, and no older than that window
                    // are queued again.
                    long timeToExpired = System.currentTimeMillis() - 900000L;

                    final String tableName = getTableName(trID, login);
                    SQLiteDatabase myDB = null;
                    Cursor c = null;
                    try {
                        myDB = DBManager.openWritableDB();
                        if (SQLUtils.existsTable(tableName)) {
                            StringBuilder sql = new StringBuilder();
                            sql.append("SELECT * FROM ");
                            sql.append(tableName);
                            sql.append(" WHERE ");
                            sql.append("msg_status").append("=").append(2);
                            sql.append(" AND ").append("date").append(" > ").append(timeToExpired);
                            sql.append(" ORDER BY ").append("date");
                            c = DBManager.rawQuery(myDB, sql.toString(),  null);
                            if (c != null && c.getCount() > 0) {

                                int dlgIdx = c.getColumnIndex("dlg_id");
                                int loginIdx = c.getColumnIndex("login");
                                int msgTypeIdx = c.getColumnIndex("msg_type");
                                int msgTextIdx = c.getColumnIndex("msg_text");
                                int msgIdIdx = c.getColumnIndex("msg_id");
                                int contactKeyIdx = c.getColumnIndex("contact_key");
                                int contactNameIdx = c.getColumnIndex("contact_name");
                                int dateIdx = c.getColumnIndex("date");
                                int readIdx = c.getColumnIndex("read");
                                int statusIdx = c.getColumnIndex("msg_status");
                                int uploadPathIdx = -1;
                                try {
                                    uploadPathIdx = c.getColumnIndex("msg_upload_path");
                                } catch (IllegalArgumentException ex) {
                                    // its okay
                                }

                                String uploadPath = null;

                                while (c.moveToNext()) {
                                    String dlg_id = c.getString(dlgIdx);
                                    String login = c.getString(loginIdx);
                                    String msgType = c.getString(msgTypeIdx);
                                    String msgText = c.getString(msgTextIdx);
                                    String msgId = c.getString(msgIdIdx);
                                    String contactKey = c.getString(contactKeyIdx);
                                    String contactName = c.getString(contactNameIdx);
                                    long date = c.getLong(dateIdx);
                                    boolean isRead = c.getInt(readIdx) == 1;
                                    int msgStatus = c.getInt(statusIdx);
                                    if (uploadPathIdx != -1) {
                                        uploadPath = c.getString(uploadPathIdx);
                                    }

                                    Message m = new Message(msgId,
                                                            ("in".equalsIgnoreCase(msgType) ? (byte) 0 : (byte) 1),
                                                            contactKey,
                                                            login,
                                                            trID,
                                                            contactName,
                                                            msgText,
                                                            date,
                                                            true,
                                                            isRead);

                                    m.setMsgId(msgId);
                                    m.setMessageStatus(msgStatus);
                                    m.setUploadSourcePath(uploadPath);

                                    // Only outgoing rows are expected at status 2. Incoming rows
                                    // found here are only logged and are never resent.
                                    if ("in".equalsIgnoreCase(msgType)) { // Incoming.
                                        Logger.w("Loading undelivered message - message incoming undelivered message??? msg: " + m);
                                    } else { // Outcoming

                                        Logger.d("Unsend message " + m);
                                        Logger.d("Unsend message dlg_id: " + dlg_id + ", id: " + m.getMsgId());

                                        ContactListElement cle = IMplusApp.getContactList().get(m.getKey());
                                        // The element may be null when the contact key is no
                                        // longer in the contact list. It is handed to the buffer
                                        // as it is.
                                        OutputMessagesBuffer.addToSendBuffer(cle, m.getText(), dlg_id, m.getMsgId());

                                        // update status in store
                                        StringBuilder updateSQL = new StringBuilder();
                                        updateSQL.append("UPDATE ");
                                        updateSQL.append(tableName);
                                        updateSQL.append(" SET ");
                                        // Moving the row from status 2 to 1 keeps the SELECT above
                                        // from picking the same message up on the next reconnect.
                                        updateSQL.append("msg_status").append("=").append(1);
                                        updateSQL.append(" WHERE ");
                                        updateSQL.append("msg_id").append("=");
                                        DatabaseUtils.appendValueToSql(updateSQL, msgId);

                                        DBManager.execSQL(myDB, updateSQL.toString());
                                    }
                                }
                            }
                        } // if
                    } catch (Exception ex) {
                        Logger.w("msgCount for table" + " - Failed count records in table " + tableName, ex);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                        DBManager.safeClose(myDB);
                    }
                    // These two calls sit outside the try, so they run even when loading from the
                    // database failed. The expiry timer is armed first, then the account's buffer
                    // is flushed.
                    sheduleExpiredMessagesTimer();
                    IMplusApp.getTransport().sendBuffer(trID, login);
                };
            }.start();
        }
    };

    /**
     * Starts as false, so a first check made while the app is already in the background runs the
     * background actions.
     */
    private static boolean lastInBackgroundState = false;

    static {
        // Runs once when the class loads, before any instance exists, so push storage is ready
        // even if getInstance is never called.
        initPushMessagesDB();
    }

    /**
     * Initialize the push messages database.
     */
    private static void initPushMessagesDB() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            if (SQLUtils.existsTable("push_messages")) {
                // The older push_messages table is always dropped, with its rows. Only
                // push_messages_v2 is used from here on.
                SQLUtils.dropTable("push_messages");
            }
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append("push_messages_v2");
            sql.append(" (");
            sql.append("contactId").append(" VARCHAR, ");
            sql.append("badge").append(" VARCHAR, ");
            sql.append("body").append(" VARCHAR, ");
            sql.append("conference").append(" VARCHAR, ");
            sql.append("alert").append(" VARCHAR, ");
            sql.append("dialogId").append(" VARCHAR, ");
            sql.append("login").append(" VARCHAR, ");
            sql.append("nick").append(" VARCHAR, ");
            sql.append("topic").append(" VARCHAR, ");
            sql.append("tr").append(" VARCHAR, ");
            sql.append("msgId").append(" VARCHAR, ");
            sql.append("time").append(" VARCHAR, ");

            sql.append(" PRIMARY KEY(");
            sql.append("tr").append(", ");
            sql.append("login").append(", ");
            sql.append("contactId").append(", ");
            // ON CONFLICT REPLACE means storing a message with the same tr, login, contactId and
            // msgId replaces the stored row instead of failing.
            sql.append("msgId").append(") ON CONFLICT REPLACE");

            sql.append(");");
            DBManager.execSQL(myDB, sql.toString());
        } catch (Exception ex) {
            Logger.w("Can't create table push_messages_v2, error: " + ex.toString());
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public static void clearPushMessagesDB() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            Logger.d("clearing push messages table in DB");
            DBManager.delete(myDB, "push_messages_v2", null, null);

            Bundle bundle = new Bundle();
            bundle.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().updateAllWidgets(bundle);
        } catch (Exception ex) {
            Logger.w("clearPushMessagesDB() error", ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Reads the stored push messages from the database.
     *
     * @return Messages if any found.
     */
    public static Collection<ContentValues> readPushMessagesFromDB() {
        SQLiteDatabase myDB = null;
        Cursor c = null;
        Collection<ContentValues> maps = null;
        try {
            myDB = DBManager.openReadableDB();
            c = DBManager.rawQuery(myDB, "SELECT * FROM push_messages_v2 ORDER BY ROWID", null);
            // Returns null, not an empty collection, when the table is empty or reading fails.
            // Callers must check for null.
            if (c != null && c.getCount() > 0) {
                maps = new ArrayList<ContentValues>();

                int contactIdIdx = c.getColumnIndex("contactId");
                int badgeIdx = c.getColumnIndex("badge");
                int bodyIdx = c.getColumnIndex("body");
                int conferenceIdx = c.getColumnIndex("conference");
                int dataalertIdx = c.getColumnIndex("alert");
                int dialogidIdx = c.getColumnIndex("dialogId");
                int loginIdx = c.getColumnIndex("login");
                int nickIdx = c.getColumnIndex("nick");
                int topicIdx = c.getColumnIndex("topic");
                int trIdx = c.getColumnIndex("tr");
                int msgidIdx = c.getColumnIndex("msgId");
                int timeIdx = c.getColumnIndex("time");

                while (c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("contactId", c.getString(contactIdIdx));
                    values.put("badge", c.getString(badgeIdx));
                    values.put("body", c.getString(bodyIdx));
                    values.put("conference", c.getString(conferenceIdx));
                    values.put("alert", c.getString(dataalertIdx));
                    values.put("dialogId", c.getString(dialogidIdx));
                    values.put("login", c.getString(loginIdx));
                    values.put("nick", c.getString(nickIdx));
                    values.put("topic", c.getString(topicIdx));
                    values.put("tr", c.getString(trIdx));
                    values.put("msgId", c.getString(msgidIdx));
                    values.put("time", c.getString(timeIdx));
                    maps.add(values);
                }
            }
        } catch (Exception ex) {
            Logger.w("readPushMessagesFromDB; ", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(myDB);
        }
        return maps;
    }

    /**
     * Stores the push message to the database.
     */
    public static void storePushMessageToDB(ContentValues data) {
        // A null map is ignored. Keys missing from the map are written as SQL NULL, and every
        // value is escaped by appendValueToSql.
        if (data == null) {
            return;
        }
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ");
            sql.append("push_messages_v2");
            sql.append(" (");
            sql.append("contactId").append(", ");
            sql.append("badge").append(", ");
            sql.append("body").append(", ");
            sql.append("conference").append(", ");
            sql.append("alert").append(", ");
            sql.append("dialogId").append(", ");
            sql.append("login").append(", ");
            sql.append("nick").append(", ");
            sql.append("topic").append(", ");
            sql.append("tr").append(", ");
            sql.append("msgId").append(", ");
            sql.append("time");
            sql.append(") VALUES (");

            DatabaseUtils.appendValueToSql(sql, data.get("contactId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("badge"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("body"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("conference"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("alert"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("dialogId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("login"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("nick"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("topic"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("tr"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("msgId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, data.get("time"));
            sql.append(")");

            DBManager.execSQL(myDB, sql.toString());
        } catch (Exception ex) {
            Logger.w("storeMessages; ", ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Check current and last background state; if it differs, initiate onAppToBackground or onAppToForeground actions.
     */
    public static void checkBackgroundState() {
        boolean newInBackgroundState = Utils.isApplicationInBackground();
        // Called every 2 s from the watch timer. Work is only done on a change of state; the state
        // is stored every time.
        if (isLastInBackgroundState() != newInBackgroundState) {
            Logger.d("New APP Background state: " + newInBackgroundState);
            if (newInBackgroundState) {
                IMplusApp.onAppToBackground();

                final ArrayList<String> openedDialogKeys = DialogManager.getOpenedDialogKeys();
                for (String dialogKey : openedDialogKeys) {
                    final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                    if (dialog != null) {
                        // Conferences are saved when they are continuable on a service that
                        // supports it, or persistent on an XMPP-type service. History of every
                        // opened dialog is then stored.
                        if (dialog.isConference()) { // save conference if needed
                            if (TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport())
                                    && dialog.isContinueable()) {
                                ConferenceStore.getInstance().saveDialog(dialog);
                            }
                            if (TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())
                                    && dialog.isPersistent()) {
                                ConferenceStore.getInstance().saveDialog(dialog);
                            }
                        }
                        dialog.saveMessages(); // store history
                    }
                }
            } else {
                IMplusApp.onAppToForeground();
            }
        }
        setLastInBackgroundState(newInBackgroundState);
    }

    public static boolean isLastInBackgroundState() {
        return lastInBackgroundState;
    }

    public static void setLastInBackgroundState(boolean lastInBackgroundState) {
        MessageManager.lastInBackgroundState = lastInBackgroundState;
    }

    public void callDialogClosed(String dialogID) {
        for (ChatsStateListener msListener: listeners) {
            msListener.dialogClosed(dialogID);
        }
    }

    private synchronized void closeConference(DialogContent dialog, boolean saveMessages) {
        if (dialog != null) {
            if (dialog.getNewMessageCount() > 0) {
                // Counters are reset on a separate thread under DIALOG_SYNC_OBJECT. The dialog is
                // hidden and listeners are told without waiting for that thread.
                new Thread("close-dialog") {
                    public void run() {
                        synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                            String dialogID = dialog.getDialogID();
                            Vector<String> dlgUsers = dialog.getUsers();
                            for (String user : dlgUsers) {
                                if (IMplusApp.getContactList().containsKey(user)) {
                                    IMplusApp.getContactList().get(user).resetNewMessagesCount(dialogID);
                                }
                            }
                            dialog.resetNewMessagesCount();
                            dialog.setLastUnreadMessage(null);
                            // decrease total number of unread messages
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().updateCounterView();
                            }
                        }
                    }
                }.start();
            }

            // A conference is hidden rather than removed, unlike closeDialog, which removes the
            // dialog from DialogManager.
            ChatsFragment.doHideConference(dialog, saveMessages);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().onChatClosed(dialog.getDialogKey());
            }

            // Listeners receive the dialog key here, not the dialog ID.
            callDialogClosed(dialog.getDialogKey());
        }
    }

    public synchronized void closeDialog(DialogContent dialog) {
        closeDialog(dialog, true);
    }

    public synchronized void closeDialog(DialogContent dialog, boolean saveMessages) {
        if (dialog != null) {
            // The reset thread only starts when the dialog has unread messages. The removal below
            // always runs on the calling thread.
            if (dialog.getNewMessageCount() > 0) {
                new Thread("close-dialog") {
                    public void run() {
                        synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                            String dialogID = dialog.getDialogID();
                            Vector<String> dlgUsers = dialog.getUsers();
                            for (String user : dlgUsers) {
                                if (IMplusApp.getContactList().containsKey(user)) {
                                    IMplusApp.getContactList().get(user).resetNewMessagesCount(dialogID);
                                }
                            }
                            dialog.resetNewMessagesCount();
                            dialog.setLastUnreadMessage(null);
                            // decrease total number of unread messages
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().updateCounterView();
                            }
                        }
                    }
                }.start();
            }

            DialogManager.removeDialog(dialog, saveMessages);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().onChatClosed(dialog.getDialogKey());
            }

            callDialogClosed(dialog.getDialogKey());
        }
    }

    public void closeDialog(char tr, String login, boolean saveToDB) {
        Enumeration<DialogContent> it = DialogManager.getDialogs().elements();
        while (it.hasMoreElements()) {
            DialogContent dlg = it.nextElement();
            if (dlg != null) {
                if (dlg.getTransport() == tr && StringUtils.equals(dlg.getLogin(), login)) {
                    // When saving, chats with unread messages stay open. When not saving, every
                    // chat of the account is closed.
                    if (!saveToDB || dlg.getNewMessageCount() == 0) { //do not close chats with unread messages
                        if (dlg.isConference()) {
                            closeConference(dlg, saveToDB);
                        } else {
                            closeDialog(dlg, saveToDB);
                        }

                        // noOpenedDialogs fires once for each dialog closed, not once per call.
                        for (ChatsStateListener msListener: listeners) {
                            msListener.noOpenedDialogs();
                        }
                    }
                }
            }
        }
    }

    public synchronized void closeAllDialogsByExitApp() {
        DialogManager.removeAllDialogsByExitApp();
        for (int i = 0; i < listeners.size(); i++) {
            ChatsStateListener msListener = listeners.get(i);
            if (msListener != null) {
                msListener.noOpenedDialogs();
            }
        }
    }

    public synchronized void closeAllDialogsInChats() {
        // Keeps chats with unread messages open and saves the messages of the ones it closes.
        closeAllDialogs(true);
    }

    /**
     * Close all opened dialogs, without unread messages (or with unread messages if notCloseUnread == false)
     *
     * @param notCloseUnread
     *            false = close all opened dialogs; true = close dialogs without unread messages
     */
    public synchronized void closeAllDialogs(boolean notCloseUnread) {
        Enumeration<String> e = DialogManager.getDialogs().keys();
        while (e.hasMoreElements()) {
            String dialogKey = e.nextElement();
            if (dialogKey == null) {
                continue;
            }
            final DialogContent dlg = DialogManager.getDialogByKey(dialogKey);
            if (dlg == null) {
                continue;
            }
            // The same flag also becomes the save flag, so closing everything with false also
            // skips saving messages.
            if (dlg.getNewMessageCount() > 0 && notCloseUnread) { // Hold chats with unread messages.
                continue;
            }
            if (dlg.isConference()) {
                closeConference(dlg, notCloseUnread);
            } else {
                closeDialog(dlg, notCloseUnread);
            }
        }
    }

    /** Marks as read all unread messages in opened chats */
    public void markAsReadForAllDialogs() {
        // Dialogs are logged first. Then per-contact counters are cleared, then dialog counters,
        // then the global counters and listeners.
        DialogManager.saveDialogsToLog();
        List<String> dialogsWithUnreadMessages = DialogManager.getOpenedDialogsIdsWithUnread();
        for (String dialogKey : dialogsWithUnreadMessages) {
            final DialogContent dlg = DialogManager.getDialogByKey(dialogKey);
            if (dlg == null) {
                continue;
            }

            Vector<String> dlgUsers = dlg.getUsers();

            ContactList cList = IMplusApp.getContactList();
            Enumeration<String> userEnum = dlgUsers.elements();
            String dialogID = dlg.getDialogID();
            while (userEnum.hasMoreElements()) {
                String user = userEnum.nextElement();
                if (cList.containsKey(user)) {
                    cList.get(user).resetNewMessagesCount(dialogID);
                }
            }

            dlg.resetNewMessagesCount();
            dlg.setLastUnreadMessage(null);
        }
        MainActivity.resetChatCounters();
        // decrease total number of unread messages
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateCounterView();
        }

        for (int i = 0; i < listeners.size(); i++) {
            ChatsStateListener msListener = listeners.get(i);
            if (msListener != null) {
                msListener.noUnreadMessages();
            }
        }
    }

    public void blockContact(ContactListElement cle) {
        // The row is stored before the flag and cache are updated. If the cache is not loaded, the
        // next fillIsBlocked reads the new row from the database.
        storeBlockedContact(cle);
        cle.setIsBlocked((byte)1);
        if (blockedList != null) {
            blockedList.add(cle.getKey());
        }
    }

    public void unblockContact(ContactListElement cle) {
        if (cle != null && cle.getLgn() != null) {
            SQLiteDatabase myDB = null;
            try {
                myDB = DBManager.openWritableDB();
                StringBuilder sql = new StringBuilder(); // TODO check if new names should be applied....
                // The row is matched by both key and profile, while the in-memory cache holds keys
                // only.
                sql.append("DELETE FROM blocked WHERE key=");
                DatabaseUtils.appendValueToSql(sql, cle.getKey());
                sql.append(" AND profile=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                DBManager.execSQL(myDB, sql.toString());
            } catch (SQLException ex) {
                Logger.w("unblock Contact Err-3", ex);
            } finally {
                DBManager.safeClose(myDB);
            }
            cle.setIsBlocked((byte) 0);
            if (blockedList != null && blockedList.contains(cle.getKey())) {
                blockedList.remove(cle.getKey());
            }
        }
    }

    private void storeBlockedContact(ContactListElement cle) {
        if (cle != null && cle.getLgn() != null) {
            SQLiteDatabase myDB = null;
            try {
                myDB = DBManager.openWritableDB();
                StringBuilder sql = new StringBuilder(); // TODO check if new names should be applied....
                sql.append("INSERT INTO blocked (key, profile, date) VALUES (");
                DatabaseUtils.appendValueToSql(sql, cle.getKey());
                sql.append(", ");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(", ");
                DatabaseUtils.appendValueToSql(sql, System.currentTimeMillis());
                sql.append(")");
                DBManager.execSQL(myDB, sql.toString());
            } catch (Exception ex) {
                Logger.w("store Block contact Err-5", ex);
            } finally {
                DBManager.safeClose(myDB);
            }
        }
    }

    public void fillIsBlocked(Collection<ContactListElement> cleCollection) {
        if (cleCollection == null || cleCollection.size() == 0) {
            return;
        }
        SQLiteDatabase myDB = null;
        Cursor c = null;

        // The cache is loaded lazily on first use. If loading fails it stays null and every
        // element below is marked not blocked.
        if (blockedList == null) {
            try {
                Logger.d("Loading blocked contacts from DB");
                myDB = DBManager.openReadableDB();
                c = DBManager.rawQuery(myDB, "SELECT * FROM blocked", null);
                if (c != null) {
                    blockedList = Collections.synchronizedSet(new HashSet<String>());
                    int keyIdx = c.getColumnIndex("key");
                    while (c.moveToNext()) {
                        String cleKey = c.getString(keyIdx);
                        if (cleKey != null) {
                            blockedList.add(cleKey);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.w("DB access error", ex);
            } finally {
                if (c != null) {
                    c.close();
                }
                DBManager.safeClose(myDB);
            }
        }

        byte blocked;
        for (ContactListElement cle : cleCollection) {
            // Elements without a login or ID keep whatever blocked flag they had.
            if (cle != null && cle.getLgn() != null && cle.getID() != null) {
                blocked = 0;
                if (blockedList != null) {
                    if (blockedList.contains(cle.getKey())) {
                        blocked = 1;
                    }
                }
                cle.setIsBlocked(blocked);
            }
        }
        // the cached list is kept only up to 1000 entries

        if (blockedList != null && blockedList.size() > 1000) {
            // The current collection is marked before the cache is dropped. Afterwards every call
            // reloads the table and isBlocked queries the database.
            blockedList = null;
        }
    }

    public boolean isBlocked(ContactListElement cle) {
        if (cle == null) {
            return false;
        }
        // The cache is matched by key alone. Without the cache the lookup also requires the
        // profile to match.
        if (blockedList != null) {
            return blockedList.contains(cle.getKey());
        }
        SQLiteDatabase myDB = null;
        Cursor c = null;
        try {
            myDB = DBManager.openReadableDB();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM blocked WHERE profile=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND key=");
            DatabaseUtils.appendValueToSql(sql, cle.getKey());
            sql.append(" LIMIT 1");
            c = DBManager.rawQuery(myDB, sql.toString(), null);
            if (c != null) {
                if (c.moveToNext()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.w("is blocked Err-6", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(myDB);
        }
        // A database error counts as not blocked.
        return false;
    }

    public void addMsListener(ChatsStateListener msListener) {
        // The same listener is never added twice.
        if (!listeners.contains(msListener)) {
            listeners.add(msListener);
        }
    }

    public void removeMsListener(ChatsStateListener msListener) {
        listeners.remove(msListener);
    }

    public void startBackgroundTimer() {
        if (timer == null) {
            Logger.d("Start watch-bg-timer");
            timer = new Timer("watch-bg-timer");
            // The first check runs 2 s after start and then every 2 s. While a timer exists,
            // further calls do nothing.
            timer.schedule(new WatchBackgroungTask(), 2000, 2000); //delay = 2 seconds
        }
    }

    public void stopWatchBackgroundTimer(String source) {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.i("watchBackgroundTimer was stoped from: " + source);
        }
    }

    /**
     * The first call does database work and starts the watch timer on the calling thread.
     */
    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    private MessageManager() {
        super();

        // Tables are prepared before the timer starts, so background checks never run against
        // missing tables.
        initMessagesDB();
        initBlockedDB();

        startBackgroundTimer();
    }

    private void initMessagesDB() {

        SQLiteDatabase myDB = null;
        Cursor c1 = null, c2 = null;
        try {
            if (SQLUtils.existsTable("history")) {
                myDB = DBManager.openWritableDB();
                c1 = DBManager.rawQuery(myDB, "SELECT * FROM history LIMIT 1", null);
                if (c1 != null) {
                    boolean exist = false;
                    String[] cols = c1.getColumnNames();
                    for (int i = 0, size = cols.length; i < size; i++) {
                        if (cols[i].equals("id")) {
                            exist = true;
                            break;
                        }
                    }

                    // The id column is added without a type and filled with each row's key.
                    // separateHistory later copies id into dlg_id, so this must finish before the
                    // split.
                    if (!exist) {
                        DBManager.execSQL(myDB, "ALTER TABLE history ADD " + "id");

                        c2 = DBManager.rawQuery(myDB, "SELECT " + "key" + " FROM history", null);
                        if (c2 != null) {
                            int keyInd = c2.getColumnIndex("key");
                            // A TreeSet keeps each key once, so there is one UPDATE per distinct
                            // key.
                            TreeSet<String> ids = new TreeSet<String>();
                            while (c2.moveToNext()) {
                                ids.add(c2.getString(keyInd));
                            }

                            String id;
                            for (Iterator<String> i = ids.iterator(); i.hasNext();) {
                                id = i.next();

                                // work with table history
                                StringBuilder updateSql = new StringBuilder("UPDATE history SET id = ");
                                DatabaseUtils.appendValueToSql(updateSql, id);
                                updateSql.append(" WHERE key = ");
                                DatabaseUtils.appendValueToSql(updateSql, id);
                                DBManager.execSQL(myDB, updateSql.toString());
                            }
                        }
                    }
                }

                // split the old history table into per-account tables
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IMplusApp.getInstance().displayInfoDBUpdate();
                        new Thread("split-history-table") {
                            public void run() {
                                separateHistory();
                                // TODO copy unDelivered messages to newDB - simple
                                SQLiteDatabase myDB = null;
                                try { // drop history table
                                    myDB = DBManager.openWritableDB();
                                    SQLUtils.dropTable("history", myDB);
                                } catch (Exception e) {
                                    Logger.e("Error in dropTable initHistoryDB()", e);
                                } finally {
                                    DBManager.safeClose(myDB);
                                }
                                IMplusApp.getInstance().cancelDisplayInfoDBUpdate();
                            }
                        }.start();
                    }
                }); // post
            }
        } catch (Exception ex) {
            Logger.e("Error in initHistoryDB()", ex);
        } finally {
            if (c1 != null) {
                c1.close();
            }
            if (c2 != null) {
                c2.close();
            }
            DBManager.safeClose(myDB);
        }
    }

    private void initBlockedDB() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS blocked (key VARCHAR, profile VARCHAR, date INTEGER);");
        } catch (Exception ex) {
            Logger.e("Error in initBlockedDB()", ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public void registerNetListener() {
        Logger.i("registerNetListener() for MessageManager");
        IMplusApp.getTransport().addNetListener(nl);
    }

    public void unregisterNetListener() {
        IMplusApp.getTransport().removeNetListener(nl);
    }

    public void sendMessage(ContactListElement user, Message msg, DialogContent dialog) {
        msg.setMsgId(OutputMessagesBuffer.getMsgID(user));
        // Status 2 is the value connectionSuccessful looks for when it requeues unsent messages
        // after a reconnect.
        msg.setMessageStatus(2);

        // Sending via OTR
        if (dialog.isOTREnabled()) {
            msg.setSaved(true);
            dialog.addMessage(msg);
            if (!OTRManager.getInstance().isOTRMessage(dialog, msg.getText())) {
                OTRManager.getInstance().sendMessage(dialog, msg);
                return;
            }
        } else {
            dialog.addMessage(msg);
        }

        OutputMessagesBuffer.addToSendBuffer(user, msg.getText(), dialog.getDialogID(), msg.getMsgId());

        // Send message via net.
        if (IMplusApp.getTransport().isConnected(user.getTransport(), user.getLgn())) {
            IMplusApp.getTransport().sendBuffer(user.getTransport(), user.getLgn());
        }
    }

    public void setMessageStatus(Message msg) {
        // The transport is taken from the contact key and the login from the message. The update
        // goes to that account's table.
        final char tr = ContactListElement.getTrFromContactKey(msg.getKey());
        final String lgn = msg.getLogin();
        final int msgStatus = msg.getMessageStatus();
        final String msgID = msg.getMsgId();
        setMessageStatus(tr, lgn, msgStatus, msgID);
    }

    public void setMessageStatus(char tr, String lgn, int msgStatus, String msgID) {
        String tableName = getTableName(tr, lgn);
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            if (SQLUtils.existsTable(tableName)) {
                ContentValues values = new ContentValues();
                values.put("msg_status", msgStatus);
                // The row is matched by msg_id alone. Nothing is done when the account's table
                // does not exist.
                DBManager.update(myDB, tableName, values, "msg_id" + "=?", new String[]{msgID});
                Logger.d("message status updated in DB, msgID: " + msgID + ", newStatus: " + msgStatus);
            }
        } catch (Exception ex) {
            Logger.e("(direct) Failed to update msg in table " + tableName + ", msgID: " + msgID, ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public void storeMessages(DialogContent dialog, ArrayList<Message> msgs2save) {
        if (msgs2save == null || msgs2save.size() == 0) {
            return;
        }
        SQLiteDatabase myDB = null;
        DatabaseUtils.InsertHelper ih = null;
        try {
            myDB = DBManager.openWritableDB();

            boolean isConf = dialog != null && dialog.isConference();

            String dlg_id = null;
            if (dialog != null && isConf) {
                dlg_id = dialog.getDialogID();
            } else {
                // Every message in the batch is written under one dlg_id and into one table, both
                // taken from the first message. A batch must therefore hold messages of a single
                // dialog on a single account.
                dlg_id = msgs2save.get(0).getKey();
            }

            ih = new DatabaseUtils.InsertHelper( myDB,
                                   getTableName(ContactListElement.getTrFromContactKey(msgs2save.get(0).getKey()), msgs2save.get(0).getLogin()));

            myDB.beginTransaction();

            // Cache column indexes
            final int dlgIdx = ih.getColumnIndex("dlg_id");
            final int loginIdx = ih.getColumnIndex("login");
            final int msgTypeIdx = ih.getColumnIndex("msg_type");
            final int msgTextIdx = ih.getColumnIndex("msg_text");
            final int msgIdIdx = ih.getColumnIndex("msg_id");
            final int contactKeyIdx = ih.getColumnIndex("contact_key");
            final int contactNameIdx = ih.getColumnIndex("contact_name");
            final int dateIdx = ih.getColumnIndex("date");
            final int readIdx = ih.getColumnIndex("read");
            final int confIdx = ih.getColumnIndex("is_conference");
            int statusIdx = -1;
            if (dialog != null) {
                try {
                    // InsertHelper throws IllegalArgumentException for a column the table lacks,
                    // so the status column is skipped on such tables. Status is only written when
                    // a dialog is passed in.
                    statusIdx = ih.getColumnIndex("msg_status");
                } catch (IllegalArgumentException ex) {
                    // its okay
                }
            }
            int uploadPathIdx = -1;
            try {
                uploadPathIdx = ih.getColumnIndex("msg_upload_path");
            } catch (IllegalArgumentException ex) {
                // its okay
            }

            for (Message m : msgs2save) {
                // prepareForReplace makes each row an INSERT OR REPLACE, so a row that clashes
                // with a table constraint overwrites the old row instead of failing.
                ih.prepareForReplace();

                ih.bind(dlgIdx, dlg_id);
                ih.bind(loginIdx, m.getLogin());
                ih.bind(msgTypeIdx, m.getType() == 1 ? "out" : "in");
                ih.bind(msgTextIdx, m.getText());
                ih.bind(msgIdIdx, m.getMsgId());
                ih.bind(contactKeyIdx, m.getKey());
                ih.bind(contactNameIdx, m.getName());
                ih.bind(dateIdx, m.getDate());
                ih.bind(readIdx, m.isRead() ? "1" : "0");
                ih.bind(confIdx, isConf ? "1" : "0");

                if (statusIdx != -1) {
                    ih.bind(statusIdx, m.getMessageStatus());
                }
                if (uploadPathIdx != -1) {
                    ih.bind(uploadPathIdx, m.getUploadSourcePath());
                }

                // A failed row is logged and left unsaved. The loop goes on, and the transaction
                // is still committed with the rows that did succeed.
                if (ih.execute() == -1) {
                    Logger.w("Error occurred while saving message with id: " + m.getMsgId() + "; login: " + m.getLogin() + "; msgKey: " + m.getKey());
                    continue;
                }
                m.setSaved(true);
            }

            myDB.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.w("error in storeMessages()", ex);
        } finally {
            if (ih != null) {
                ih.close();
            }
            DBManager.safeEndTransaction(myDB);
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Sums outgoing rows over the tables of every known account. A missing table or a failed count
     * adds 0.
     */
    public static int countSendedMessagesInDB() {
        int msgCount = 0;
        Enumeration<TransportDescriptor> e = IMplusApp.getTransport().getDescriptors().elements();
        while (e.hasMoreElements()) {
            TransportDescriptor desc = e.nextElement();
            String tableName = getTableName(desc.getTrID(), desc.getLogin());

            SQLiteDatabase myDB = null;
            SQLiteStatement countQuery = null;
            try {
                myDB = DBManager.openReadableDB();
                if (SQLUtils.existsTable(tableName)) {

                    StringBuilder sql = new StringBuilder();
                    sql.append("SELECT COUNT(*) FROM ");
                    sql.append(tableName).append(" WHERE ");
                    sql.append("msg_type").append("=");
                    DatabaseUtils.appendValueToSql(sql, "out");

                    countQuery = DBManager.compileStatement(myDB, sql.toString());
                    if (countQuery != null) {
                        msgCount += (int) countQuery.simpleQueryForLong();
                    }
                }
            } catch (Exception ex) {
                Logger.w("Failed count records in table " + tableName, ex);
            } finally {
                if (countQuery != null) {
                    countQuery.close();
                }
                DBManager.safeClose(myDB);
            }
        }
        return msgCount;
    }

    public int countMessagesInDB(ContactListElement cle, DialogContent dialog) {
        if (cle == null || cle.getLgn() == null) {
            return 0;
        }
        SQLiteStatement countQuery = null;
        int msgCount = 0;
        String tableName = getTableName(cle.getTransport(), cle.getLgn());
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                final String s;
                // Conference rows are keyed by dialog ID and one-to-one rows by the contact's
                // short key.
                if (dialog != null && dialog.isConference()) {
                    s = dialog.getDialogID();
                } else {
                    s = cle.getShortKey();
                }

                StringBuilder sql = new StringBuilder();
                sql.append("SELECT COUNT(*) FROM ");
                sql.append(tableName).append(" WHERE ");
                sql.append("login").append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(" AND ");
                sql.append("dlg_id").append("=");
                DatabaseUtils.appendValueToSql(sql, s);

                countQuery = DBManager.compileStatement(myDB, sql.toString());
                if (countQuery != null) {
                    msgCount = (int) countQuery.simpleQueryForLong();
                }
            }
        } catch (Exception ex) {
            Logger.w("Failed count records in table " + tableName, ex);
        } finally {
            if (countQuery != null) {
                countQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        return msgCount;
    }

    public int countMessagesInDB(char trId, String login) {
        SQLiteStatement countQuery = null;
        int msgCount = 0;
        String tableName = getTableName(trId, login);
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                countQuery = DBManager.compileStatement(myDB, "SELECT COUNT(*) FROM " + tableName);
                if (countQuery != null) {
                    msgCount = (int) countQuery.simpleQueryForLong();
                }
            }
        } catch (Exception ex) {
            Logger.w("Failed count records in table " + tableName, ex);
        } finally {
            if (countQuery != null) {
                countQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        return msgCount;
    }

    /**
     * Returns up to 30 messages strictly older than dateFrom, newest first. Pass the oldest date
     * returned to get the next page. Null only for a missing contact or login; an empty list on
     * error.
     */
    public LinkedList<Message> getMessagesFromDB(ContactListElement cle, DialogContent dialog, long dateFrom) {
        if (cle == null || cle.getLgn() == null) {
            return null;
        }

        LinkedList<Message> messages = new LinkedList<Message>();
        SQLiteDatabase myDB = null;
        Cursor c = null;

        try {
            myDB = DBManager.openReadableDB();
            // todo add transport
            String dlgId;
            if (dialog != null && dialog.isConference()) {
                dlgId = dialog.getDialogID();
            } else {
                dlgId = cle.getShortKey();
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ");
            sql.append(getTableName(cle.getTransport(), cle.getLgn()));
            sql.append(" WHERE ");
            sql.append("login").append("=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND ");
            sql.append("dlg_id").append("=");
            DatabaseUtils.appendValueToSql(sql, dlgId);
            sql.append(" AND ");
            sql.append("date").append("<");
            DatabaseUtils.appendValueToSql(sql, dateFrom);
            sql.append(" ORDER BY date DESC LIMIT 30");
            c = DBManager.rawQuery(myDB, sql.toString(),  null);
            if (c != null && c.getCount() > 0) {

                int loginIdx = c.getColumnIndex("login");
                int msgTypeIdx = c.getColumnIndex("msg_type");
                int msgTextIdx = c.getColumnIndex("msg_text");
                int msgIdIdx = c.getColumnIndex("msg_id");
                int contactKeyIdx = c.getColumnIndex("contact_key");
                int contactNameIdx = c.getColumnIndex("contact_name");
                int dateIdx = c.getColumnIndex("date");
                int readIdx = c.getColumnIndex("read");
                int statusIdx = c.getColumnIndex("msg_status");
                int uploadPathIdx = -1;
                try {
                    uploadPathIdx = c.getColumnIndex("msg_upload_path");
                } catch (IllegalArgumentException ex) {
                    // its okay
                }

                String uploadPath = null;

                while (c.moveToNext()) {
                    String login = c.getString(loginIdx);
                    String msgType = c.getString(msgTypeIdx);
                    String msgText = c.getString(msgTextIdx);
                    String msgId = c.getString(msgIdIdx);
                    String contactKey = c.getString(contactKeyIdx);
                    String contactName = c.getString(contactNameIdx);
                    long date = c.getLong(dateIdx);
                    boolean isRead = c.getInt(readIdx) == 1;
                    // A row without a status column reads as status 0.
                    int msgStatus = 0;
                    if (statusIdx != -1) {
                        msgStatus = c.getInt(statusIdx);
                    }
                    if (uploadPathIdx != -1) {
                        uploadPath = c.getString(uploadPathIdx);
                    }

                    Message m = new Message(msgId,
                                            ("in".equalsIgnoreCase(msgType) ? (byte) 0 : (byte) 1),
                                            contactKey,
                                            login,
                                            cle.getTransport(),
                                            contactName,
                                            msgText,
                                            date,
                                            true,
                                            isRead);

                    m.setMsgId(msgId);
                    m.setMessageStatus(msgStatus);
                    m.setUploadSourcePath(uploadPath);
                    messages.add(m);
                }
            }
        } catch (Exception ex) {
            Logger.e("Error in getMessagesFromDB()", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(myDB);
        }
        return messages;
    }

    public String exportAllMessagesFromDB(ContactListElement cle, DialogContent dialog) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long creationTime = System.currentTimeMillis();

        String topic;
        if (dialog != null) {
            topic = dialog.getTopic();
        } else {
            topic = cle.getName();
        }

        String authorNick;
        TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
        if (td != null) {
            authorNick = td.getOutgoingMsgAuthorName();
        } else {
            authorNick = cle.getLgn();
        }

        try {
            // Header and body share one stream and the platform default charset both ways. A
            // header failure is logged and the body is still written.
            baos.write(IMplusApp.getInstance().getString(R.string.history_export_header,
                            topic + (dialog != null && !dialog.isConference() ? "<" + cle.getID() + ">" : ""),
                            authorNick,
                            TransportManager.getTransportName(cle.getTransport()),
                            new Date(creationTime).toLocaleString(),
                            creationTime).getBytes());
            baos.write("\n\n".getBytes());
        } catch (Throwable ex) {
            Logger.e("Exception while exporting histore", ex);
        }

        // A date of 0 exports the whole dialog. The writer is closed by this call.
        exportAllMessagesFromDB(new PrintWriter(baos), cle, dialog, 0);

        return new String(baos.toByteArray());
    }

    public void exportAllMessagesFromDB(PrintWriter pw, ContactListElement cle, DialogContent dialog, long minorDate) {
        if (cle == null || cle.getLgn() == null || pw == null) {
            return;
        }

        SQLiteDatabase myDB = null;
        Cursor c = null;

        try {
            myDB = DBManager.openReadableDB();

            final String dlgId;
            if (dialog != null && dialog.isConference()) {
                dlgId = dialog.getDialogID();
            } else {
                dlgId = cle.getShortKey();
            }

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ");
            sql.append(getTableName(cle.getTransport(), cle.getLgn()));
            sql.append(" WHERE ");
            sql.append("login").append("=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append(" AND ");
            sql.append("dlg_id").append("=");
            DatabaseUtils.appendValueToSql(sql, dlgId);
            // With a positive date only strictly newer rows are exported, oldest first.
            if (minorDate > 0) {
                sql.append(" AND ");
                sql.append("date").append(">");
                DatabaseUtils.appendValueToSql(sql, minorDate);
            }
            sql.append(" ORDER BY ").append("date");
            c = DBManager.rawQuery(myDB, sql.toString(),  null);
            if (c != null && c.getCount() > 0) {

                int loginIdx = c.getColumnIndex("login");
                int msgTypeIdx = c.getColumnIndex("msg_type");
                int msgTextIdx = c.getColumnIndex("msg_text");
                int contactNameIdx = c.getColumnIndex("contact_name");
                int dateIdx = c.getColumnIndex("date");

                String login = null;
                TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
                if (td != null) {
                    login = td.getOutgoingMsgAuthorName();
                }
                while (c.moveToNext()) {
                    // The outgoing author name comes from the transport descriptor, otherwise from
                    // the first row's login. It then stays fixed for all rows.
                    if (login == null) {
                        login = c.getString(loginIdx);
                    }
                    String msgType = c.getString(msgTypeIdx);
                    String msgText = c.getString(msgTextIdx);
                    String contactName = c.getString(contactNameIdx);
                    long date = c.getLong(dateIdx);
                    pw.print(Utils.formatStringDateTimeForHistoryExport(date) + " ");
                    if (msgType.equals("in")) {
                        pw.print(contactName);
                    } else {
                        pw.print(login);
                    }
                    pw.print(": ");
                    pw.print(msgText);
                    pw.print("\n");
                }
            }
        } catch (Exception ex) {
            Logger.e("Error in exportAllMessagesFromDB()", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            if (pw != null) {
                pw.flush();
                // The writer is closed even on error, so callers cannot write to it afterwards.
                pw.close();
            }
            DBManager.safeClose(myDB);
        }
    }

    public void clearMessagesSync(ContactListElement cle, DialogContent dialog) {
        if (cle == null || cle.getLgn() == null) {
            return;
        }

        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();

            final String s;
            if (dialog != null && dialog.isConference()) {
                s = dialog.getDialogID();
            } else {
                // Non-conference rows are matched by the contact's full key here.
                s = cle.getKey();
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ");
            sql.append(getTableName(cle.getTransport(), cle.getLgn()));
            sql.append( " WHERE ");
            sql.append("login").append("=");
            DatabaseUtils.appendValueToSql(sql, cle.getLgn());
            sql.append( " AND ");
            sql.append("dlg_id").append("=");
            DatabaseUtils.appendValueToSql(sql, s);

            DBManager.execSQL(myDB, sql.toString());
        } catch (Exception ex) {
            Logger.w("Clear Messages", ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Runs the same delete on its own thread, and no completion is reported to the caller.
     */
    public void clearMessagesASync(final ContactListElement cle, final DialogContent dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearMessagesSync(cle, dialog);
            }
        }, "clear-msgs-async").start();
    }

    public void clearTable(String tableName) {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openReadableDB();

            // All rows are deleted; the table itself stays.
            DBManager.delete(myDB, tableName, null, null);
        } catch (Exception ex) {
            Logger.w("clearMessages error: ", ex);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public boolean hasAnyUnreadMessages() {
        Enumeration<DialogContent> en = DialogManager.getDialogs().elements();
        while (en.hasMoreElements()) {
            final DialogContent dlg = en.nextElement();
            // Every dialog counts, opened or not.
            if (dlg.getNewMessageCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public Message getLastUnreadMessage() {
        Message lastMessage = null;
        long minModified = 0;
        List<String> dialogIds = DialogManager.getOpenedDialogsIdsWithUnread();
        for (String dialogKey : dialogIds) {
            final DialogContent dlg = DialogManager.getDialogByKey(dialogKey);
            // Despite its name, minModified tracks the latest modification time seen. Returns null
            // when no opened dialog has unread messages.
            if (dlg.getLastModified() > minModified) {
                lastMessage = dlg.getLastMessage();
                minModified = dlg.getLastModified();
            }
        }

        return lastMessage;
    }

    public void notifyDialogOpened(final DialogContent dlg) {
        if (dlg == null) {
            return;
        }
        new Thread("dialog-opened-notify") {
            public void run() {
                synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                    String dialogID = dlg.getDialogID();
                    Vector<String> dlgUsers = dlg.getUsers();
                    if (dlgUsers != null) {
                        for (int i = 0, size = dlgUsers.size(); i < size; i++) {
                            String user = dlgUsers.get(i);
                            if (IMplusApp.getContactList().containsKey(user)) {
                                IMplusApp.getContactList().get(user).resetNewMessagesCount(dialogID);
                                // The owner dialog's counter is also cleared when it differs from
                                // the dialog ID, so both counts drop together.
                                if (!StringUtils.equals(dialogID, dlg.getCleOwnerDialog())) {
                                    IMplusApp.getContactList().get(user).resetNewMessagesCount(dlg.getCleOwnerDialog());
                                }
                            }
                        }
                    }
                    dlg.resetNewMessagesCount();
                    dlg.setLastUnreadMessage(null);
                    // decrease total number of unread messages
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().updateCounterView();
                    }

                    for (int i = 0; i < listeners.size(); i++) {
                        ChatsStateListener msListener = listeners.get(i);
                        if (msListener != null) {
                            msListener.dialogOpened(dlg);
                        }
                    }

                    // refresh or drop the common notification
                    if (!getInstance().hasAnyUnreadMessages()) {
                        Informer.getInformer().cancelCommonNotification();
                    } else if (Informer.displayedNotifications.containsKey(4384)) {
                        Message m = getInstance().getLastUnreadMessage();
                        if (m != null && SettingsManager.isNotificationsEnabled()) {
                            Informer.getInformer().showCommonNewMessagesNotification(m.getName(), m.getDate(), m.getText(), m.getType(), false, false);
                        }
                    }
                }
            }
        }.start();
    }

    public List<DialogContent> getUnreadMsgDialog(char tr, String login) {
        String tableName = getTableName(tr, login);
        Cursor c = null, c2 = null;
        SQLiteDatabase myDB = null;
        List<DialogContent> dialogs = new ArrayList<DialogContent>();
        boolean needUpdateCounter = false;
        if (SQLUtils.existsTable(tableName)) {

            try {
                myDB = DBManager.openReadableDB();

                // The distinct query yields one dlg_id per dialog that has unread rows. Each
                // dialog's unread rows are then read oldest first.
                c = myDB.query(true, tableName, new String[] {"dlg_id"}, "read" + "=?", new String[] {"0"},null, null, null, null);

                if (c != null && c.getCount() > 0) {
                    int dlgIdIdx = c.getColumnIndex("dlg_id");
                    while(c.moveToNext()) {
                        String dlgId = c.getString(dlgIdIdx);
                        // c2 is reused for each dialog and closed before the next query.
                        if (c2 != null) {
                            c2.close();
                        }
                        c2 = myDB.query(tableName, null, "read" + "=? AND " + "dlg_id" + "=?",
                                                            new String[] {"0", dlgId},
                                                            null, null, "date" + " ASC");
                        if (c2 != null && c2.getCount() > 0) {
                            DialogContent dialog = null;
                            int msgTypeIdx = c2.getColumnIndex("msg_type");
                            int msgTextIdx = c2.getColumnIndex("msg_text");
                            int msgIdIdx = c2.getColumnIndex("msg_id");
                            int contactKeyIdx = c2.getColumnIndex("contact_key");
                            int contactNameIdx = c2.getColumnIndex("contact_name");
                            int dateIdx = c2.getColumnIndex("date");
                            int readIdx = c2.getColumnIndex("read");
                            int confIdx = c2.getColumnIndex("is_conference");

                            if (c2.moveToNext()) {
                                String dialogKey = DialogContent.generateDialogKey(tr, login, dlgId);
                                // An open dialog is reused. A closed conference is restored from
                                // ConferenceStore and unhidden. A closed one-to-one dialog stays
                                // null and is skipped.
                                if (DialogManager.isOpen(dialogKey)) { // TODO _why we should check dialog here.
                                    dialog = DialogManager.getDialogByKey(dialogKey);
                                } else {
                                    boolean conference = false;
                                    try {
                                        conference = c2.getInt(confIdx) == 1;
                                    } catch (Exception ex) {
                                    }

                                    if (conference) { // restore conference
                                        dialog = ConferenceStore.getInstance().getGroupChatDialog(tr, login, dlgId);
                                        if (dialog != null) {
                                            dialog.setHidden(false); // focus dialog
                                        }
                                    }
                                }
                                if (dialog == null) {
                                    Logger.e("dialog is null");
                                    continue;
                                }
                                dialogs.add(dialog);

                                do {
                                    String msgType = c2.getString(msgTypeIdx);
                                    String msgText = c2.getString(msgTextIdx);
                                    String msgId = c2.getString(msgIdIdx);
                                    String contactKey = c2.getString(contactKeyIdx);
                                    String contactName = c2.getString(contactNameIdx);
                                    long date = c2.getLong(dateIdx);

                                    boolean isRead = c2.getInt(readIdx) == 1;

                                    // find and update contacts Listelement which correspode the current key
                                    final ContactList contactList = IMplusApp.getContactList();
                                    ContactListElement cle;
                                    synchronized (contactList) {
                                        cle = IMplusApp.getContactList().getElement(contactKey);
                                        // Contacts missing from the list are added as elements not
                                        // from the contact list, so the messages have a sender.
                                        if (cle == null) {
                                            cle = new ContactListElement(tr, ContactListElement.getIdFromContactKey(contactKey), login, false);
                                            cle.setFromCL(false);
                                            IMplusApp.getContactList().addElement(cle, true);
                                        }
                                        // increase contact-listElement if needed
                                        if (!dialog.isConference()) {
                                            cle.incNewMessages(dialog.getDialogID());
                                        }
                                    }

                                    // check if contact still is a member of the dialog conference. if not, adding contact to dialog
                                    if (!dialog.hasUser(cle)) {
                                        dialog.addUser(cle.getKey());
                                        String addDlgId = cle.addDialogToList(dlgId,
                                                                              dialog);
                                        if (!StringUtils.equals(addDlgId,
                                                                dlgId)) {
                                            // change count

                                            synchronized (IMplusApp.getContactList()) {
                                                cle.replaceMessageCount(dialog.getDialogID(),
                                                                        addDlgId);
                                            }
                                        }
                                    }

                                    Message m = new Message(msgId,
                                                            (msgType.equals("in") ? (byte) 0 : (byte) 1),
                                                            contactKey,
                                                            login,
                                                            tr,
                                                            contactName,
                                                            msgText,
                                                            date,
                                                            true,
                                                            isRead);
                                    m.setMsgId(msgId);

                                    dialog.addMessage(m);

                                    // Each unread row raises the dialog counter, and in one-to-one
                                    // dialogs the contact counter too. The read column in the
                                    // database is not changed here.
                                    dialog.incDlgNewMessageCount(1);
                                    dialog.setLastUnreadMessage(msgText);

                                    needUpdateCounter = true;
                                } while (c2.moveToNext());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.w("Error getUnreadMsgDialog(). ", ex);
            } finally {
                if (c != null) {
                    c.close();
                }
                if (c2 != null) {
                    c2.close();
                }
                DBManager.safeClose(myDB);
            }
            ChatsFragment.refreshIfActive();
            if (needUpdateCounter && MainActivity.getInstance() != null) {
                MainActivity.getInstance().updateCounterView();
            }
        }
        return dialogs;
    }

    public static String getDialogId(char tr, String login, String msgId) {
        final String tableName = getTableName(tr, login);
        SQLiteDatabase myDB = null;
        SQLiteStatement dialogIdQuery = null;
        String dialogId = "";
        try {
            myDB = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT ").append("dlg_id");
                sql.append(" FROM ");
                sql.append(tableName);
                sql.append(" WHERE ");
                sql.append("msg_id").append("=");
                DatabaseUtils.appendValueToSql(sql, msgId);

                dialogIdQuery = DBManager.compileStatement(myDB, sql.toString());
                if (dialogIdQuery != null) {
                    try {
                        // simpleQueryForString throws SQLiteDoneException when no row matches. The
                        // method then returns the empty string, as it does for a missing table.
                        dialogId = dialogIdQuery.simpleQueryForString();
                    } catch(SQLiteDoneException ex) {
                        Logger.d("MM.getDialogId - msgId "+msgId+" not found");
                    }
                }
            }
        } catch (Exception ex) {
            Logger.w( "MM.getDialogId - Failed find dialogId in table "+tableName+" for msgId "+msgId, ex);
        } finally {
            if (dialogIdQuery != null) {
                dialogIdQuery.close();
            }
            DBManager.safeClose(myDB);
        }
        return dialogId;
    }

    public void updateReadState(String dlgId, char tr, String login, boolean isRead) {
        final String tableName = getTableName(tr, login);
        SQLiteDatabase db = null;
        final ContentValues values = new ContentValues();
        try {
            values.put("read", (isRead ? "1" : "0"));
            db = DBManager.openWritableDB();
            // Every row of the dialog in this account's table gets the same read value. A missing
            // table only produces a logged error.
            db.update(tableName, values, "dlg_id" + "=?", new String[] {dlgId});
        } catch (Exception ex) {
            Logger.w("updateReadState(), try update rows with dlgId: " + dlgId, ex);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Transfer messages from dialog to dialog
     * @param fromDialogID old dialogID which data should be sent to other dialog.
     * @param toDialogId new dialog id.
     */
    public void transferMessagesToDialog(char trId, String login, String fromDialogID, String toDialogId) {
        SQLiteDatabase myDB = DBManager.openWritableDB();
        try {
            Logger.d("Transfering messages from-to " + fromDialogID + toDialogId);
            final ContentValues values = new ContentValues();
            values.put("dlg_id", toDialogId);
            // Rows move by dlg_id only, within the account's table; the source dialog keeps no
            // rows.
            DBManager.update(myDB, getTableName(trId, login), values, "dlg_id" + "=?", new String[] {fromDialogID});
        } catch (Exception e) {
            Logger.w("merge dialogs error: ", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public static int getUnreadMessagesCount() {
        SQLiteDatabase myDB = null;
        SQLiteStatement countQuery = null;
        int pushCount = 0;
        try {
            myDB = DBManager.openReadableDB();
            countQuery = DBManager.compileStatement(myDB, "SELECT COUNT(*) FROM push_messages_v2");

            if (countQuery != null) {
                pushCount = (int) countQuery.simpleQueryForLong();
            }
        } catch (Exception ex) {
            Logger.e("getUnreadMessagesCount error", ex);
        } finally {
            if (countQuery != null) {
                countQuery.close();
            }
            DBManager.safeClose(myDB);
        }

        int mainActCounter = MainActivity.getNewMessageCounter();
        Logger.d("MainActivity counter: " + mainActCounter + ", pushCounter: " + pushCount);
        // Stored push messages plus the main screen counter. A failed push count adds 0.
        return mainActCounter + pushCount;
    }

    /**
     * Builds the per-account messages table name from the hash of transport and login;
     * a negative hash gets an underscore instead of the minus sign.
     */
    public static String getTableName(char transport, String login) {
        // The name depends only on transport and login, so each account gets one messages table. A
        // hash of 123456 gives "MSG_123456" and a hash of -123456 gives "MSG__123456". The minus
        // sign is swapped for an underscore because it cannot appear in an unquoted SQL table
        // name.
        int hash = (transport + ";" + login).hashCode();
        String suffix = String.valueOf(hash);
        if (hash < 0) {
            hash *= -1;
            suffix = "_" + hash;
        }
        return "MSG_" + suffix;
    }


    public long tableRowCount(String tableName) {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openReadableDB();
            // An error returns 0, the same as an empty table.
            long out = DatabaseUtils.queryNumEntries(myDB, tableName);
            return out;
        } catch (Exception ex) {
            Logger.w("table count error.", ex);
        } finally {
            DBManager.safeClose(myDB);
        }
        return 0;
    }

    public static void createMsgTable(String tableName) {
        SQLiteDatabase myDB = null;
        if (!SQLUtils.existsTable(tableName)) {
            try {
                myDB = DBManager.openWritableDB();
                // Defaults: msg_text '', read 1, is_conference 0, msg_status 0. Rows inserted
                // without these fields count as read.
                DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS " + tableName +
                                        " (" +
                                            "dlg_id" + " VARCHAR, " +
                                            "login" + " VARCHAR, " +
                                            "msg_type" + " VARCHAR, " +
                                            "msg_text" + " VARCHAR DEFAULT '', " +
                                            "msg_id" + " VARCHAR, " +
                                            "contact_key" + " VARCHAR, " +
                                            "contact_name" + " VARCHAR, " +
                                            "date" + " INTEGER, " +
                                            "read" + " INTEGER DEFAULT 1, " +
                                            "is_conference" + " INTEGER DEFAULT 0, " +
                                            "msg_status" + " INTEGER DEFAULT 0, " +
                                            "msg_upload_path" + " VARCHAR" +
                                        ");");

            } catch (Exception ex) {
                Logger.w("Can't create table " + tableName + ", error: " + ex.toString());
            } finally {
                DBManager.safeClose(myDB);
            }

        }
    }

    public static void createMsgTable(char transport, String login) {
        String tableName = getTableName(transport, login);
        createMsgTable(tableName);
    }

    private void separateHistory() {
        SQLiteDatabase db = null;
        // id, profile, type, text, key, name and date map to dlg_id, login, msg_type, msg_text,
        // contact_key, contact_name and date. msg_id, read and msg_status take column defaults, so
        // copied rows count as read.
        String sqlInsert = "INSERT INTO %s (" + "dlg_id" + ", " + "login" + ", " +
        "msg_type" + ", " + "msg_text" + ", " + "contact_key" +
        ", " + "contact_name" + ", " + "date" +
        ") SELECT " + "id" + ", " + "profile" + ", " +
        "type" + ", " +  "text" + ", " +
        "key" + ", " + "name" + ", " + "date" +
        " FROM history WHERE key=%s"; // copy
        Cursor cursor = null;
        try {
            db = DBManager.openWritableDB();
            cursor = db.rawQuery("SELECT DISTINCT " + "key" + " FROM history", null);
            if (cursor != null && cursor.getCount() > 0) {
                final int keyIdx = cursor.getColumnIndex("key");
                while (cursor.moveToNext()) {
                    String key = cursor.getString(keyIdx);
                    char tr = ContactListElement.getTrFromContactKey(key);
                    String login = ContactListElement.getLoginFromContactKey(key);

                    // The table must exist before the copy. Rows of one key always go to the table
                    // of the transport and login taken from that key.
                    createMsgTable(tr, login);

                    StringBuilder escapedKey = new StringBuilder();
                    // The key is escaped before format inserts it. The table name from
                    // getTableName holds only letters, digits and underscores.
                    DatabaseUtils.appendValueToSql(escapedKey, key);
                    String sql = String.format(sqlInsert, getTableName(tr, login), escapedKey);
                    Logger.d("INSERT QUERY: " + sql);
                    db.execSQL(sql);
                }
            }

        } catch (Exception e) {
            Logger.e("Can't update table to new version; Error: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(db);
        }
    }

    public static String getLastMessageId(char tr, String login) {
        final String tableName = getTableName(tr, login);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        // "0" is returned when the table is empty, missing or unreadable.
        String lastMsgId = "0";

        try {
            database = DBManager.openReadableDB();
            cursor = DBManager.rawQuery(database, "SELECT * FROM "+tableName+" ORDER BY date DESC limit 1" , null);

            if (cursor != null && cursor.moveToFirst()) {
                int msgIdx = cursor.getColumnIndex("msg_id");
                lastMsgId = cursor.getString(msgIdx);
            }
        } catch (Exception ex) {
            Logger.e("Error in getLastMessageId()", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(database);
        }

        return lastMsgId;
    }

    public static String getLastMessageTime(char tr, String login) {
        final String tableName = getTableName(tr, login);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        String time = "";

        try {
            database = DBManager.openReadableDB();
            cursor = DBManager.rawQuery(database, "SELECT * FROM "+tableName+" ORDER BY date DESC limit 1" , null);

            if (cursor != null && cursor.moveToFirst()) {
                int msgIdx = cursor.getColumnIndex("date");
                // The date is read as text; "" means no message was found.
                time = cursor.getString(msgIdx);
            }
        } catch (Exception ex) {
            Logger.e("Error in getLastMessageId()", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(database);
        }

        return time;
    }

}
