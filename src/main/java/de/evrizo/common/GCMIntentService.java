/*
 * Receives push messages and registration callbacks from Google Cloud Messaging and turns each
 * message into app state: gate commands, system alerts, or chat messages. onMessage copies the
 * intent extras into ContentValues, dispatches any "cmd" field, and then handles either an "alert"
 * or a "body". A chat message goes to the live NetListeners when an activity is active. Otherwise
 * it is stored in the database and shown as a notification. Registration state is kept in the
 * static isRegistered flag and the stored device token, which setDevicePushToken and
 * clearDevicePushToken keep in step.
 */
package de.evrizo.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.evrizo.R;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.SplashActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Shared formatter for the system notification title; it is only used inside Runnables posted
     * to IMplusApp.mHandler, so it is not formatted from several threads at once.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    // keys of the push message data that are checked in order for a topic to show in the common notification for push chat
    public static final String TOPIC_FIELDS[] = { "topic", "nick", "display", "contactId" };

    /**
     * Dialogs that have had a push notification, keyed by the dialogId or contact key from
     * createNotif; the whole set is sorted into the common notification, and only clearPushData
     * empties it.
     */
    private static Hashtable<String, DialogContent> dialogHash = new Hashtable<String, DialogContent>();

    /**
     * True after a token is set and false after it is cleared or an error occurs;
     * registerOrUnregisterPush compares it with the push setting to choose what to do.
     */
    private static boolean isRegistered = false;

    /**
     * Called from onUnregistered so that the push setting is checked again once an unregistration
     * completes.
     */
    private static TokenDropCallBack callBack = new TokenDropCallBack();

    public GCMIntentService() {
        super("push-sender@mail.example");
    }

    /**
     * Acts only when the flag and the setting disagree: not registered with push enabled
     * registers, registered with push disabled unregisters, and the other two cases only log. Any
     * Throwable is logged, so callers never see a failure.
     */
    public static void registerOrUnregisterPush() {

        boolean pushEnabled = SettingsManager.isPushEnabled();

        try {
            if ((!isRegistered) && pushEnabled) {
                registerInGCMService(IMplusApp.getInstance());
            } else {
                if (isRegistered && (!pushEnabled)) {
                    GCMRegistrar.unregister(
                            IMplusApp.getInstance());
                } else {

                    Logger.d("GCM >>> ", "Ignoring call of registerOrUnregisterPush(), isRegistered: " + isRegistered +
                                                    ",  isPushEnabled: " + pushEnabled);
                }
            }
        } catch (Throwable th) {
            Logger.e("Can't register/unregister in GCM Push service, pushEnabled: " +
                       pushEnabled + ", isRegistered: " + isRegistered, th);
        }
    }

    /**
     * The token is passed on as received; setDevicePushToken marks the service registered and
     * persists the token only when it differs from the stored one.
     */
    @Override
    public void onRegistered(Context context, String registration) {
        // check for null is inside
        Logger.i("GCM >>> ", "Registered with GCM service, key: " + registration);
        setDevicePushToken(registration);
    }

    @Override
    public void onUnregistered(Context context, String s) {
        Logger.i("GCM >>> ", "Unregistered with GCM service! " + s);
        // Clearing first sets isRegistered to false, so the callback's registerOrUnregisterPush
        // call registers again when push is still enabled; dropInvalidTokenAndRegisterNew depends
        // on this to get a fresh token.
        clearDevicePushToken();
        callBack.unregistered();
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.e("GCM >>> ", "Service error: " + errorId);
        // Marking the service unregistered on any error lets the next registerOrUnregisterPush
        // call try to register again.
        clearDevicePushToken();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Logger.i("GCM >>> ", "GCM service onMessage called");
        boolean isRunning = false;

        TransportManager transport = IMplusApp.getTransport();

        try {
            // With no active activity the app is treated as backgrounded: the reconnect task and
            // background timer are stopped, and the transport is flagged as started by push.
            // isRunning then selects listener delivery over database storage and notification
            // further down.
            if (IMplusApp.getActiveActivity() == null) {
                IMplusApp.cancelTaskReconnect("GCMReceiver->onMessage");
                if (MessageManager.getInstance() != null) {
                    MessageManager.getInstance().stopWatchBackgroundTimer("GCM.onMessage()");
                }
                if (transport != null && !transport.isStartedByPush()) {
                    transport.setStartedByPush(true);
                }
            } else {
                isRunning = true;
            }
        } catch (Throwable th) {
            Logger.e("Error canceling reconnect delay timer at GCMReceiver", th);
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {

            Logger.w("GCM >>> ", "received push message with empty extras in intent, skipping");
            return;
        }
        ContentValues data = new ContentValues();
        StringBuilder logBuf = new StringBuilder(512);
        logBuf.append("GCM >>> ");

        // Every extra is copied as a string; a value that is not a String becomes an empty string
        // through getSafeString.
        for (Iterator i = extras.keySet().iterator(); i.hasNext(); ) {
            String field = (String) i.next();

            String value = getSafeString(extras, field);

            if (value != null) {
                data.put(field, value);
            } else {
                data.putNull(field);
            }

            // Without private-data logging, each field is logged verbatim except "body", which is
            // logged only as the hash code of its text, e.g. "body:*hidden:<hash>*, ".
            if (!IMplusApp.loggingWithPrivateDataEnabled) {
                logBuf.append(field);

                if (StringUtils.equals("body", field)) {
                    logBuf.append(":*hidden:" + (value == null ? 0 : value.toString().intern().hashCode()) + "*");
                } else {
                    logBuf.append(": " + value);
                }
                logBuf.append(", ");
            }
        }

        if (IMplusApp.loggingWithPrivateDataEnabled) {
            Logger.i("GCM >>> ", data.toString());
        } else {
            Logger.i(logBuf.toString());
        }


        ProtocolCommand parsedCmd = null;
        // The command text is parsed from the original extras; only the names Err, Fail, UpdAvail
        // and Nop are acted on, and any other name is ignored.
        if (data.containsKey("cmd")) {
            parsedCmd = new ProtocolCommand(extras.getString("cmd"));
        }
        if (parsedCmd != null) {
            String cmdName = parsedCmd.getName();
            if (StringUtils.equals("Err", cmdName)) {
                processErr(parsedCmd);
            } else if (StringUtils.equals("Fail", cmdName)) {
                processFail(parsedCmd);
            } else if (StringUtils.equals("UpdAvail", cmdName)) {
                if (transport != null) {
                    transport.processUpdateAvailable(parsedCmd, true);
                }
            } else if (StringUtils.equals("Nop", cmdName)){

                // A Nop is answered only when its "back" parameter is exactly "true"; the msgId
                // parameter is passed along when present.
                boolean sendPushNopBack = false;
                if (parsedCmd.hasParam("back"))    {
                    sendPushNopBack = StringUtils.equals(parsedCmd.getStringParam("back"),
                            "true");
                }
                if (sendPushNopBack)    {

                    String nopMsgId = null;
                    if (parsedCmd.hasParam("msgId"))    {
                        nopMsgId = parsedCmd.getStringParam("msgId");
                    }
                    sendPushNopBackToGate(SettingsManager.getInstID(), nopMsgId);
                }
            }
        }

        // An alert takes precedence, so a push carrying both "alert" and "body" only produces the
        // system notification.
        if (data.containsKey("alert")) {

            String message = data.getAsString("alert");
            createSystemNotif(message, parsedCmd);
        } else if (data.containsKey("body")) {

            // message from contact

            String tr = data.getAsString("tr");
            String login = data.getAsString("login");

            // The first character of "tr" is used as the transport id throughout, so an empty
            // value cannot be processed and the message is dropped.
            if (StringUtils.isEmpty(tr)) {
                Logger.w("GCM >>> ", "A message received without transport, lgn: " + login +
                         ", msgID: " + data.getAsString("msgId"));
                return;
            }

            if (StringUtils.isNotEmpty(tr) && StringUtils.isNotEmpty(login)) {
                // The account check is skipped when no transport exists yet, so messages still get
                // through before the transport is created.
                if (transport != null && !transport.hasAccount(tr.charAt(0), login)) {
                    // in some cases push messages can arrive for accounts that are not exist  in app
                    Logger.w("A message received for a nonexistent account tr:" + tr + ", lgn: " +
                             login + ", msgID: " + data.getAsString("msgId"));
                    return;
                }
            }

            ContactListElement cle = new ContactListElement(tr.charAt(0), data.getAsString("contactId"), login,
                                                            false);

            // Blocked contacts are dropped before any storing, notifying or acknowledging.
            if (cle.isBlocked()) {

                Logger.d("Skipping PUSH Message from blocked contact " + cle.getKey());
                return;
            }

            String cleKey = cle.getKey();



            // The sender name shown with the message comes from extractContactPushName, and the
            // timestamp is the receive time, not a value from the push.
            Message msg = new Message("", (byte) 0, cleKey, login,
                                      cle.getTransport(), extractContactPushName(data),
                                      data.getAsString("body"),
                                      System.currentTimeMillis(), false, false);
            msg.setMsgId(data.getAsString("msgId"));
            String dialogID = data.getAsString("dialogId");
            // Only the exact string "1" marks a conference dialog.
            Boolean isConference = "1".equals(data.get("conference"));
            DialogContent dialog = TransportManager.findAndUpdateDialogProperties(cle, dialogID, isConference);

            boolean shouldSaveMessage = true;
            boolean shouldInformListener = true;
            // An OTR message is never saved or passed to listeners from here. It is decrypted only
            // when OTR is purchased, and an OTR query ends processing completely, with no
            // acknowledgement or widget update.
            if (OTRManager.getInstance().isOTRMessage(dialog, msg.getText())) {
                shouldSaveMessage = false;
                shouldInformListener = false;
                msg.setEncrypted(true);
                if (OTRManager.getInstance().isOTRPurchased()) {
                    String decryptedText = OTRManager.getInstance().receiveMessage(dialog, msg);
                    if (decryptedText != null) {
                        msg.setText(decryptedText);
                    }
                }
                if (OTRManager.getInstance().isOTRQuery(msg.getText())) {
                    return;
                }
            } else {
                // Plain text in a dialog that has OTR enabled is kept out of storage and prefixed
                // with a localized warning.
                if (dialog != null && dialog.isOTREnabled()) {
                    shouldSaveMessage = false;
                    msg.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + msg.getText());
                }
            }

            if (isRunning) {
                // The saved flag is the inverse of shouldSaveMessage, so OTR messages and
                // unencrypted messages in OTR dialogs reach the listeners already marked as saved.
                msg.setSaved(!shouldSaveMessage);
                if (dialog != null) {
                    dialogID = dialog.getDialogID();

                    if (transport != null && shouldInformListener) {
                        Vector<NetListener> listeners = transport.getListeners();
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.elementAt(i) != null) {
                                listeners.elementAt(i).messageReceived(msg, tr.charAt(0), login, dialogID, true);
                            }
                        }
                    }
                    TransportManager.updateDialogView(dialog);
                } else {
                    // Without a dialog, the raw push data is stored and nothing is shown or
                    // played.
                    Logger.d("Strange case with dialog = null, store data and no sound and notification");
                    MessageManager.storePushMessageToDB(data);
                }
            } else {

                // In the background the raw data is always stored. A notification follows only
                // when inactive-chat notifications are enabled, but the unread bookkeeping is
                // updated either way.
                MessageManager.storePushMessageToDB(data);

                if (dialog != null) {
                    if (SettingsManager.isInactiveChatNotificationsEnabled())    {
                           createNotif(data, dialog, msg);
                    }

                    updateDialogUnreadInfo(dialog.getTransport(), dialog.getLogin(), dialog.getDialogKey());

                }
            }
            // The acknowledgement is sent on both the foreground and background paths, after the
            // message has been handled; sendMsgAckToGate itself ignores every transport except
            // 'B'.
            sendMsgAckToGate(cle.getTransport(), cle.getLgn(), cle.getID(), msg.getMsgId());

            Bundle bundle = new Bundle();
            // Widgets are told to recount unread messages rather than reuse a cached count.
            bundle.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().updateAllWidgets(bundle);
        }
    }

    /**
     * Returns the value only when it is a String; any other type, or an exception from the Bundle,
     * yields an empty string.
     */
    private String getSafeString(Bundle extras, String field) {
        String value = StringUtils.EMPTY;
        try {
            Object vObj = extras.get(field);
            value = (vObj instanceof String) ? vObj.toString() : StringUtils.EMPTY;
        } catch (Throwable th) {
            // noop
        }

        return value;
    }

    /**
     * Remembers one dialog while it is the only one with unread messages and counts dialogs
     * otherwise. Example: count 0 with no saved key stores dialog A and sets count 1; another
     * message for A changes nothing; a message for B clears the saved dialog and sets count 2; a
     * message for C then finds no saved key and a nonzero count, so only the count rises to 3.
     */
    private void updateDialogUnreadInfo(char trID, String login, String dlgKey) {

        int count = SettingsManager.getCountDialogsWithUnread();
        String savedDlgKey = SettingsManager.getDialogKeyWithUnread();
        if (StringUtils.isNotEmpty(savedDlgKey)) {
            if (!StringUtils.equals(savedDlgKey, dlgKey)) {
                SettingsManager.setDialogKeyWithUnread(null);
                SettingsManager.setDialogTransportWithUnread(null);
                SettingsManager.setDialogLoginWithUnread(null);
                SettingsManager.setCountDialogsWithUnread(count + 1);
            }
        } else {
            if (count == 0) {
                SettingsManager.setDialogKeyWithUnread(dlgKey);
                SettingsManager.setDialogTransportWithUnread(String.valueOf(trID));
                SettingsManager.setDialogLoginWithUnread(login);
            }
            SettingsManager.setCountDialogsWithUnread(count + 1);
        }
    }

    private void processErr(ProtocolCommand parsedCmd) {

        try {
            byte errorCode = parsedCmd.getCode();
            Logger.w("GCM >>> ", "Gate ERROR received. Code " + errorCode + " Description: " + parsedCmd.getDesc());

            // Codes in the first group disconnect only the account named in the command, the
            // second group marks accounts disconnected and exits the app, and the third marks all
            // accounts disconnected; unlisted codes are logged only.
            switch (errorCode) {
                case 1:
                case 12:
                case 23:
                case 28:
                case 30:
                case 31:
                case 102:
                    onProcessErr(parsedCmd);
                    break;
                case 32:
                case 117:
                    TransportManager.setAccountsDisconnetedOnPushExpired();
                    ExitApplicationProcessor.getInstance().exit("push_session_expired", false);
                    break;
                case 33:
                case 34:
                case 37:
                case 41:
                case 48:
                    TransportManager.setAllAccountsDisconnected();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    private void processFail(ProtocolCommand parsedCmd) {

        try {
            byte errorCode = parsedCmd.getCode();
            Logger.w("GCM >>> ","Gate FAIL received. Code " + errorCode + " Description: " + parsedCmd.getRsn());

            // The first group of codes runs the full per-account failure handling, the second
            // marks all accounts disconnected, and any other code is logged only.
            switch (errorCode) {
                case 2:
                case 3:
                case 4:
                case 9:
                case 10:
                case 17:
                case 18:
                case 19:
                case 41:
                case 42:
                    onProcessFail(parsedCmd);
                    break;
                case 5:
                case 6:
                case 7:
                    TransportManager.setAllAccountsDisconnected();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Only the account named by the command's transport and login is disconnected; without a login
     * nothing happens.
     */
    private void onProcessErr(ProtocolCommand parsedCmd) {
        try {
            char trId = parsedCmd.getTr();
            String lgn = parsedCmd.getLgn();
            if (StringUtils.isNotEmpty(lgn)) {
                IMplusApp.getTransport().disconnect(trId, lgn, false);
            }
        } catch (Exception e) {
            Logger.e("Error processing connection error cmd in push", e);
        }
    }

    /**
     * Reason, URL and code default to empty, null and 0 when their parameters are absent, and the
     * listeners receive them as they are.
     */
    private void onProcessFail(ProtocolCommand parsedCmd) {
        try {
            char trId = parsedCmd.getTr();
            String lgn = parsedCmd.getLgn();
            String reason = StringUtils.EMPTY;
            String url = null;
            byte code = 0;
            if (parsedCmd.hasParam("rsn")) {
                reason = parsedCmd.getStringParam("rsn");
            }
            if (parsedCmd.hasParam("url")) {
                url = parsedCmd.getStringParam("url");
            }
            if (parsedCmd.hasParam("code")) {
                code = parsedCmd.getCode();
            }
            if (StringUtils.isNotEmpty(lgn)) {
                // This inner catch lets the listeners be notified even when the app is not fully
                // initialized and disconnecting or hiding the account fails.
                try {
                    IMplusApp.getTransport().disconnect(trId, lgn, false);
                    DialogManager.removeDialogExceptUnread(trId, lgn);
                    IMplusApp.getContactList().setVisible(trId, lgn, false, true, false, true);
                } catch (Throwable th) {
                    // if app not initialized - ok BUT will continue process error
                    Logger.d("Can't perform actions for account" + lgn, th);
                }
                Vector<NetListener> listeners = IMplusApp.getTransport().getListeners();
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.elementAt(i).connectionFailed(trId, lgn, reason, false, code, url);
                }
            }

        } catch (Exception e) {
            Logger.e("Error processing connection failed cmd in push", e);
        }

    }

    public void createSystemNotif(final String message, final ProtocolCommand parsedCmd) {

        // Built on the handler's thread because it creates notifications and may show a Toast; the
        // caller returns before anything is shown.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {

                Intent contentIntent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
                contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                long time = System.currentTimeMillis();
                // A random request code keeps this PendingIntent from matching and replacing an
                // earlier one with the same intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), contentIntent, 0);
                Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
                builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_icon);
                builder.setTicker(message);
                builder.setWhen(time);
                builder.setContentTitle(timeFormat.format(new Date(time)));
                builder.setContentText(message);
                builder.setContentIntent(pendingIntent);

                Notification sbNotif = builder.build();

                // The phrase must appear after the start of the text (index above 0), e.g. "x is
                // online"; text that begins with it goes to the system-notification branch.
                if (message.indexOf("is online") > 0) {

                    if (!SettingsManager.isOnlineNotificationsStatusBarEnabled()) {
                        // When status-bar online notifications are off, the built notification is
                        // swapped for an empty one before the online properties are applied, and
                        // it is still passed to notify.
                        sbNotif = new Notification();

                    }

                    Informer.setOnlineNotificationProperties(sbNotif);
                    Informer.notify(4384, sbNotif);

                    if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
                        Toast t = Informer.buildIMPLUSToastNotif(null, message, null);
                        t.show();
                    }

                } else {
                    // Code 117 uses an empty key and is shown only when push-expiry notifications
                    // are enabled; every other system message is keyed by its own text.
                    Informer.setSystemNotificationProperties(sbNotif);

                    // 117: push session expired
                    if (parsedCmd != null && 117 == parsedCmd.getCode()) {

                        if (SettingsManager.isPushExpiryEnabled()) {
                            Informer.getInformer().setMessageNotif(4385, "", sbNotif);
                        }

                    } else   {
                        Informer.getInformer().setMessageNotif(4384, message, sbNotif);
                    }


                }
            }
        });
    }

    private void createNotif(final ContentValues data, final DialogContent dialog, final Message m) {

        IMplusApp.mHandler.post(new Runnable() {
            public void run() {

                // Tapping the notification opens SplashActivity with the push data and display
                // extras attached, so the chat can be opened from them.
                Intent contentIntent = new Intent(Intent.ACTION_MAIN, null);
                contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(),
                                                     SplashActivity.class.getName());
                contentIntent.setComponent(cn);

                contentIntent.putExtra("pushIntent", "pushIntent");
                String login = data.getAsString("login");

                // Cannot fail on an empty "tr", because onMessage returns before calling this when
                // "tr" is empty.
                char trID = data.getAsString("tr").charAt(0);

                String dialogID;
                // With a dialogId the intent also carries the full dialog key; without one the
                // contact key takes its place as dialogID.
                if (data.containsKey("dialogId")) {
                    dialogID = data.getAsString("dialogId");
                    contentIntent.putExtra("DIALOG_ID", DialogContent.generateDialogKey(trID, login, dialogID));
                } else {
                    dialogID = ContactListElement.getCLEKey(trID, data.getAsString("contactId"),
                                                            login);
                }

                boolean notifyUser = true;
                // In push-first mode only the first push for a dialog alerts the user; later ones
                // find the dialog in dialogHash and only update the notifications silently.
                if (SettingsManager.isPushFirst() && dialogHash.containsKey(dialogID) ) {
                    Logger.e("Push first, no notification");
                    notifyUser = false;
                }

                dialog.addMessage(m);
                dialog.updateLastModified();
                // The dialog is stored after the check above, so the check sees only earlier
                // pushes.
                dialogHash.put(dialogID, dialog);

                contentIntent.putExtra("open_tab", "chat");
                contentIntent.putExtra("data", data);
                contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String notifText = data.getAsString("body");

                String topicForChat = getTopicForChat(data);
                // In master-password mode the message text is blanked and the sender is replaced
                // by a generic localized ticker, so nothing from the message appears in the
                // notification.
                if (MasterPasswordActivity.isNeeded()) {   // master password mode
                    String tickerText = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
                    contentIntent.putExtra("TIKER", tickerText);
                    notifText = "";
                    topicForChat = tickerText;
                } else {
                    StringBuilder tickerText = new StringBuilder();
                    tickerText.append(topicForChat).append(": ").append(notifText);
                    contentIntent.putExtra("TIKER", tickerText.toString());
                }

                contentIntent.putExtra("SENDER", topicForChat);
                contentIntent.putExtra("TRANSPORT", trID);
                contentIntent.putExtra("NOTIFICATION", notifText);

                contentIntent.putExtra("DATE", m.getDate());

                // When the push has no dialogId, dialogID here is the contact key, so the
                // notification key is derived from that instead.
                String dialogKey = DialogContent.generateDialogKey(trID, login, dialogID);

                Informer informer = Informer.getInformer();

                if (informer != null) {
                    if (SettingsManager.isNotificationsEnabled()) {

                        // The per-dialog notification is posted only while the screen is on and
                        // unlocked and the user is to be alerted; the common notification below is
                        // updated in every case.
                        if (Utils.isScreenOn() && !Utils.isScreenBlocked() && notifyUser) {

                            Notification sbnotif = Informer.createNotificationView(contentIntent,
                                                                                  m.getType(), true, false);
                            informer.setMessageNotif(4387, dialogKey, sbnotif);
                        }

                        // The delayed cancel is scheduled whether or not a per-dialog notification
                        // was posted just above.
                        informer.cancelMessageNotifDelayed(dialogKey, 4387);

                        // The common notification lists every dialog that has had a push since the
                        // last clearPushData, sorted by DialogManager.
                        ArrayList<DialogContent> dialogs = new ArrayList<DialogContent>(dialogHash.values());
                        DialogManager.safeDialogsSort(dialogs);
                        informer.showCommonNewMessagesNotification(contentIntent,
                                                                   dialogs, notifText, topicForChat, m.getDate(),
                                                                   m.getType(), notifyUser, false);
                    } else {
                        // With notifications disabled, a plain notification from notifyUser
                        // replaces the common one, keyed by the dialog.
                        Notification sbnotif = informer.notifyUser(false);
                        informer.setMessageNotif(4384, dialogKey, sbnotif);
                        informer.cancelCommonNotification();
                        informer.showCommonNotification(sbnotif);
                    }
                }
            }

            /**
             * Go though fields list and find first exist in push message data.
             *
             * @param data messages data from push message as content values
             * @return first set from list field if one is exists, or null
             */
            private String getTopicForChat(ContentValues data) {

                // Present but empty values are skipped, so the next field is tried; e.g. an empty
                // "topic" and a "nick" of "n" yield "n".
                for (int i = 0; i < TOPIC_FIELDS.length; i++) {
                    if (data.containsKey(TOPIC_FIELDS[i])) {
                        String topic = data.getAsString(TOPIC_FIELDS[i]);
                        if (StringUtils.isNotEmpty(topic)) {
                            return topic;
                        }
                    }
                }
                return null;
            }
        });
    }

    public static void registerInGCMService(Context context) {

        // Without device or manifest support, registration is skipped and the token is left
        // unchanged.
        if (!checkIsGCMServiceAvailable(context)) {
            Logger.w("GCM service is not available on this device");
            return;
        }

        // Check if registered and get registration ID
        final String regId = GCMRegistrar.getRegistrationId(context);

        // An empty id starts an asynchronous registration whose result arrives in onRegistered or
        // onError; an existing id is reused straight away.
        if (regId.equals("")) {
            Logger.i("GCM >>> ", "No existing registrationId. Registering...");

            try {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } catch (Exception ex) {
                Logger.e("Error while registering in GCM service: ", ex);
                clearDevicePushToken();
            }
        } else   {

            // Already registered
            Logger.i("GCM >>> ", "Already registered. registrationId is " + regId);
            setDevicePushToken(regId);

            // set and notify if needed
        }
    }

    /**
     * checkDevice and checkManifest throw when the device or manifest cannot use the service; any
     * Throwable yields false.
     */
    public static boolean checkIsGCMServiceAvailable(Context context)   {

        boolean retVal = false;

        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            retVal = true;
        } catch (Throwable th) {
            // nop!
        }

        return retVal;
    }

    /**
     * isRegistered is always set, but the property is written and the change event fired only when
     * the token differs. StringUtils.equals makes a null old or new token compare without an
     * exception.
     */
    private static void setDevicePushToken(String newDeviceToken) {

        isRegistered = true;

        String oldDeviceToken = SettingsManager.getDevicePushToken();

        if (!StringUtils.equals(oldDeviceToken, newDeviceToken)) {
            SettingsManager.setStringProperty("gcm_device_token", newDeviceToken);
            Preferences.fireSettingsChanged("push_enabled");
        }
        return;
    }

    /**
     * The change event fires only when a non-empty token was actually removed.
     */
    private static void clearDevicePushToken() {

        isRegistered = false;
        String curDeviceToken = SettingsManager.getDevicePushToken();

        if (StringUtils.isNotEmpty(curDeviceToken)) {
            SettingsManager.setStringProperty("gcm_device_token", StringUtils.EMPTY);
            Preferences.fireSettingsChanged("push_enabled");
        }
        return;

    }

    /**
     * The presence of a key decides, not its value: "nick" wins over "display", which wins over
     * "contactId". So data with nick "" and display "d" yields "", unlike getTopicForChat. Null or
     * empty data returns null.
     */
    public static String extractContactPushName(ContentValues data) {

        String pushName = null;

        if (data != null && data.size() != 0) {

            pushName = data.containsKey("display")
                    ? data.getAsString("display")
                    : data.getAsString("contactId");

            pushName = data.containsKey("nick") //public nick prop win
                    ? data.getAsString("nick")
                    : pushName;
        }

        return pushName;
    }

    public static void clearPushData() {
        // After this, push-first mode alerts again for every dialog, and the common notification
        // starts from an empty list.
        dialogHash.clear();
    }

    static class TokenDropCallBack {

        public void unregistered() {
            registerOrUnregisterPush();
        }
    }

    /**
     * Acknowledges delivery only for transport 'B', with a GET to the gate last connected to, or
     * the provider's connect address when none is stored. Anything from the first colon on is cut
     * off, e.g. "host:5222" becomes "host". A failure is logged only, and the message is not
     * retried.
     */
    private static void sendMsgAckToGate(char tr, String lgn, String contactID, String msgID) {

        if (tr == 'B')   {
            String lastGateURL = SettingsManager.getLastGateConnected();

            if (StringUtils.isEmpty(lastGateURL)) {
                lastGateURL = URLProvider.getConnectAddress(false);
            }

            if (StringUtils.isEmpty(lastGateURL))   {
                Logger.w("GCM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgID);
            } else   {
                int portIndex = lastGateURL.indexOf(":");
                if (portIndex > 0)  {
                    lastGateURL = lastGateURL.substring(0, portIndex);
                }

                StringBuilder url = new StringBuilder(150);
                url.append("http://").append(lastGateURL).append("/gate/msgAck");

                url.append("?tr=").append(tr);
                url.append("&lgn=").append(URLEncoder.encode(lgn));
                url.append("&id=").append(URLEncoder.encode(contactID));
                url.append("&msgId=").append(URLEncoder.encode(msgID));

                HttpURLConnection urlConnection = null;

                try {
                    URL link = new URL(url.toString());
                    urlConnection = (HttpURLConnection) link.openConnection();

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // Reading one byte forces the request to be sent and completed before the
                    // response code is read.
                    in.read();
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Logger.d("GCM >>> ", "MsgAck sent for msgID: " + msgID + " to gate: " + lastGateURL);
                    } else {
                        Logger.w("GCM >>> ", "strange msgAck response code: " + responseCode +
                                                        ", url: " + url.toString());
                    }
                } catch (Exception ex) {
                    Logger.w("GCM >>> ", "Can't post msgAck, URL: " + url.toString());
                } finally {
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception exx) {
                            Logger.e("GCM >>> Can't close HTTP connection for msgAck", exx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the install id, plus the message id when it is non-empty, to the feedback endpoint as
     * a GET; errors are logged with their exception and never rethrown.
     */
    private static void sendPushNopBackToGate(String instID, String nopMsgId)   {

        StringBuilder url = new StringBuilder(100);
        url.append("http://feedback.example/feedback/android/");
        url.append("?instId=").append(URLEncoder.encode(instID));
        if (StringUtils.isNotEmpty(nopMsgId))   {
            url.append("&msgId=").append(URLEncoder.encode(nopMsgId));
        }

        HttpURLConnection urlConnection = null;

        try {
            URL link = new URL(url.toString());
            urlConnection = (HttpURLConnection) link.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            in.read();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Logger.d("GCM >>> ", "push-nop-back are sent for msgID: " + nopMsgId);
            } else {
                Logger.w("GCM >>> ", "strange push-nop-back response code: " + responseCode +
                        ", url: " + url.toString());
            }
        } catch (Exception ex) {
            Logger.w("GCM >>> ", "Can't post push-nop-back, URL: " + url.toString());
            Logger.w("GCM >>> ", ex);
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception exx) {
                    Logger.e("GCM >>> Can't close HTTP connection for push-nop-back", exx);
                }
            }
        }
    }

    /**
     * Only unregisters. The new token comes from onUnregistered, whose callback registers again
     * when push is enabled. When not registered, nothing happens.
     */
    public static void dropInvalidTokenAndRegisterNew()  {
        try {
            if (isRegistered)   {
                GCMRegistrar.unregister(
                            IMplusApp.getInstance());
            }
        } catch (Exception ex)  {
            Logger.e("Exception occured while droping GCM token", ex);
        }
    }

}
