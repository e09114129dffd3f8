/*
 * Push service that keeps GCM registration in step with the push preference and turns incoming
 * push payloads into app actions. Registration runs through registerOrUnregisterPush2 and
 * registerWithGcm. The z, A and y overrides store or clear the token and the static registered
 * flag. The override a wakes the connection when no activity is in front, copies the intent extras
 * and reacts to any gate command in the cmd field. It then handles either an alert text or a chat
 * message body. Chat messages go to account listeners when the app is in front; otherwise they are
 * stored offline with a popup and a push-counter update. For transport B each message is also
 * acknowledged to the gate over HTTP.
 */
package de.evrizo.implusfull;

import lib.text.common.util.StringUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.evrizo.im.base.AppPreferences;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Contact;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.AccountListener;
import de.evrizo.im.net.ConnectionManager;
import de.evrizo.im.net.GateSelector;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.conversation.Dialog;
import de.evrizo.im.protocol.GateCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.AccountUtils;
import de.evrizo.im.util.common.MessageFilter;
import de.evrizo.im.util.common.OfflineStorage;
import de.evrizo.im.util.common.PushPreferences;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public class GCMIntentService extends GCMBaseIntentService {

    static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static final String[] pushFieldNames = {"topic", "nick", "display", "contactId"};

    static Hashtable pendingMessages = new Hashtable();

    /**
     * Process-wide flag that decides between registering and unregistering. Only
     * storeRegistrationId sets it and only clearRegistrationId resets it. It is not persisted, so
     * every new process starts with false.
     */
    private static boolean registered = false;

    private static PushHelper pushHelper = new PushHelper();

    public GCMIntentService() {
        super("push-sender@sender.example");
    }

    /**
     * Acts only when the flag and the preference disagree. Not registered with push enabled starts
     * a registration; registered with push disabled calls GCMRegistrar.k; when both agree it only
     * logs. Any Throwable from either path is logged instead of propagated.
     */
    public static void registerOrUnregisterPush2() {

        boolean pushEnabled = PushPreferences.isPushEnabled();

        try {
            if (!registered && pushEnabled) {
                registerWithGcm(IMplusApp.getInstance());
            } else if (registered && !pushEnabled) {
                GCMRegistrar.k(IMplusApp.getInstance());
            } else {
                Logger.tagDebug("GCM >>> ", "Ignoring call of registerOrUnregisterPush()" + ", isRegistered: " + registered + ",  isPushEnabled: " + pushEnabled);
            }
        } catch (Throwable t) {
            Logger.logError("Can't register/unregister in GCM Push service, " + "pushEnabled: " + pushEnabled + ", isRegistered: " + registered, t);
        }
    }

    /**
     * Logs the delivered registration id and records it through storeRegistrationId, which also
     * sets registered to true.
     */
    @Override
    public final void z(final String registrationId) {
        Logger.tagInfo("GCM >>> ", "Registered with GCM service, key: " + registrationId);
        storeRegistrationId(registrationId);
    }

    /**
     * Clears the stored id first, so registered is false, then re-evaluates. If push is still
     * enabled, registerOrUnregisterPush2 starts a new registration; if it is disabled, that call
     * only logs.
     */
    @Override
    public final void A(final String registrationId) {
        Logger.tagInfo("GCM >>> ", "Unregistered with GCM service! " + registrationId);
        clearRegistrationId();

        registerOrUnregisterPush2();
    }

    /**
     * Clears the token and the flag without starting a retry. The next registerOrUnregisterPush2
     * call with push enabled registers again.
     */
    @Override
    public final void y(final String errorId) {
        Logger.tagError("GCM >>> ", "Service error: " + errorId);
        clearRegistrationId();
    }

    /**
     * Runs once for each delivered push intent. Processing ends early on missing extras, an
     * unknown account, a missing transport, a blocked sender or a filtered message that should be
     * ignored. Only a message that passes all of these reaches the msgAck and unread-count steps
     * at the end.
     */
    @Override
    protected final void a(final Intent intent) {

        Logger.tagInfo("GCM >>> ", "GCM service onMessage called");

        // isAppRunning stays false if the active-activity check throws, so such a push is handled
        // as if it arrived in the background.
        boolean isAppRunning = false;
        ConnectionManager connectionManager = IMplusApp.getConnectionManager();
        try {

            // A push arrived while the app is in background: cancel the reconnect delay
            if (IMplusApp.getActiveActivity() == null) {
                IMplusApp.wakeUp("GCMReceiver->onMessage");
                if (OfflineStorage.getInstance() != null) {
                    OfflineStorage.getInstance().cancelReconnectDelay("GCM.onMessage()");
                }
                // Only an existing, disconnected manager is reconnected. A null manager is skipped
                // here and also turns off listener delivery further down.
                if (connectionManager != null && !connectionManager.isConnected()) {
                    connectionManager.reconnect(true);
                }
            } else {
                isAppRunning = true;
            }
        } catch (Throwable th) {
            Logger.logError("Error canceling reconnect delay timer at GCMReceiver", th);
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {

            Logger.tagWarn("GCM >>> ", "received push message with empty extras in intent, skipping");

        } else {

            ContentValues values = new ContentValues();

            StringBuilder logSb = new StringBuilder(512);
            final String logMessagePrefix = "GCM >>> ";
            logSb.append(logMessagePrefix);

            // Every extra is read with getString, so a non-string value gives null and is stored
            // as an explicit null. values keeps all keys for OfflineStorage and for the lookups
            // below.
            for (String nextKey : bundle.keySet()) {
                String value = bundle.getString(nextKey);
                if (value != null) {
                    values.put(nextKey, value);
                } else {
                    values.putNull(nextKey);
                }
                logSb.append(nextKey);
                // A null body is logged as body:*hidden:0*. Otherwise the String hash is logged;
                // it is equal for equal texts, so repeated bodies can be told apart without
                // showing them.
                if (StringUtils.equals("body", nextKey)) {
                    // Hide the message body from the log
                    logSb.append(":*hidden:").append(value == null ? 0 : value.toString().intern().hashCode()).append("*");
                } else {
                    logSb.append(": ").append(value);
                }
                logSb.append(", ");
            }

            Logger.info(logSb.toString());

            GateCommand cmd = null;
            // A command is parsed only when the cmd key exists. Otherwise cmd stays null and is
            // passed on as null to PushMessageRunnable.
            if (values.containsKey("cmd")) {
                cmd = new GateCommand(bundle.getString("cmd"));
            }

            if (cmd != null) {

                String cmdName = cmd.getName();
                // Err and Fail commands map a numeric code to an action through the switches
                // below. Codes not listed are only logged.
                if (StringUtils.equals("Err", cmdName)) {
                    try {
                        //1. Parse error kind
                        byte code = cmd.getCode();
                        Logger.tagWarn("GCM >>> ", "Gate ERROR received. Code " + code + " Description: " + cmd.getErrorDescription());
                        //2. Perform actions based on code
                        switch (code) {
                            case 1:
                            case 12:
                            case 23:
                            case 28:
                            case 30:
                            case 31:
                            // For these Err codes the account named in the command is only
                            // disconnected, not reset, and only when the command carries a login.
                            case 102: {
                                try {
                                    char tr = cmd.getTransport();
                                    String lgn = cmd.getLogin();
                                    if (StringUtils.isNotEmpty(lgn)) {
                                        IMplusApp.getConnectionManager().disconnectAccount(tr, lgn, false);
                                    }
                                } catch (Exception e) {
                                    Logger.logError("Error processing connection error cmd in push", e);
                                }
                                break;
                            }
                            case 32:
                            case 117: {
                                // Save push session state
                                ConnectionManager.expirePushSession();
                                AppPreferences.getInstance().putBoolean("push_session_expired", false);
                                break;
                            }

                            // These codes, like Fail codes 5 to 7, only report that a gate request
                            // failed.
                            case 33:
                            case 34:
                            case 37:
                            case 41:
                            case 48: {
                                ConnectionManager.notifyGateRequestFailed();
                                break;
                            }

                            default:
                                break;
                        }

                    } catch (Exception e) {
                        Logger.logError("Process Err command: ", e);
                    }
                } else if (StringUtils.equals("Fail", cmdName)) {
                    try {
                        //1. Parse error kind
                        byte code = cmd.getCode();
                        Logger.tagWarn("GCM >>> ", "Gate FAIL received. Code " + code + " Description: " + cmd.getFailDescription());
                        //2. Perform actions based on code
                        switch (code) {
                            // These Fail codes go through processConnectionFailed, which
                            // disconnects, resets and marks the account and then notifies
                            // listeners.
                            case 2:
                            case 3:
                            case 4:
                            case 9:
                            case 10:
                            case 17:
                            case 18:
                            case 19:
                            case 41:
                            case 42: {
                                processConnectionFailed(cmd);
                                break;
                            }
                            case 5:
                            case 6:
                            case 7:
                                ConnectionManager.notifyGateRequestFailed();
                                break;
                            default:
                                break;
                        }

                    } catch (Exception e) {
                        Logger.logError("Process Err command: ", e);
                    }

                } else if (StringUtils.equals("UpdAvail", cmdName)) {

                    // The update notice is handled only when a connection manager exists, even
                    // though the call itself is static.
                    if (connectionManager != null) {
                        ConnectionManager.handleUpdateAvailable(cmd, true);
                    }

                } else if (StringUtils.equals("Nop", cmdName)) {
                    // Only a back parameter equal to "true" triggers the feedback request. The
                    // install id is always sent and msgId only when it is present and non-empty;
                    // both are URL-encoded.
                    boolean needToSendBack = cmd.hasParam("back") &&
                            StringUtils.equals(cmd.getParam("back"), "true");
                    if (needToSendBack) {

                        String msgId = null;
                        if (cmd.hasParam("msgId")) {
                            msgId = cmd.getParam("msgId");
                        }

                        String instId = PushPreferences.getInstallId();
                        StringBuilder urlSb = new StringBuilder(100);
                        urlSb.append("http://feedback.example/feedback/android/");
                        urlSb.append("?instId=").append(URLEncoder.encode(instId));
                        if (StringUtils.isNotEmpty(msgId)) {
                            urlSb.append("&msgId=").append(URLEncoder.encode(msgId));
                        }
                        HttpURLConnection connection = null;
                        try {
                            URL url1 = new URL(urlSb.toString());
                            connection = (HttpURLConnection) url1.openConnection();
                            // Reading one byte forces the GET to be sent and the response to
                            // arrive before getResponseCode is checked. Failures are only logged
                            // and do not stop the rest of the push handling.
                            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                            input.read();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                Logger.tagDebug("GCM >>> ", "push-nop-back are sent for msgID: " + msgId);
                            } else {
                                Logger.tagWarn("GCM >>> ", "strange push-nop-back response code: " + responseCode + ", url: " + urlSb.toString());
                            }

                        } catch (Exception e) {
                            Logger.tagWarn("GCM >>> ", "Can't post push-nop-back, URL: " + urlSb.toString());
                            Logger.logTaggedError(logMessagePrefix, e);
                        } finally {
                            if (connection != null) {
                                try {
                                    connection.disconnect();
                                } catch (Exception e) {
                                    Logger.logError("GCM >>> Can't close HTTP connection for push-nop-back", e);
                                }
                            }
                        }
                    }
                }
            }

            // alert takes priority: a push carrying both alert and body is shown as an alert, and
            // its body is not processed as a chat message.
            if (values.containsKey("alert")) {
                String msg = values.getAsString("alert");
                // Show some message if it arrived with alert
                IMplusApp.mHandler.post(new PushMessageRunnable(msg, cmd));

            } else if (values.containsKey("body")) {

                String tr = values.getAsString("tr");
                String lgn = values.getAsString("login");

                // все сообщения приходят вместе с tr и lgn, проверяем было ли у нас такое подключение
                if (StringUtils.isNotEmpty(tr) && StringUtils.isNotEmpty(lgn) && connectionManager != null && !connectionManager.hasAccount(tr.charAt(0), lgn)) {
                    Logger.warn("A message received for a nonexistent account tr:" + tr + ", lgn: " + lgn + ", msgID: " + values.getAsString("msgId"));
                    return;
                }
                // This check follows the account check because that one is skipped when tr is
                // empty. The tr.charAt(0) calls below need at least one character.
                if (StringUtils.isEmpty(tr)) {
                    Logger.warn("A message received without transport, msgID: " + values.getAsString("msgId"));
                    return;
                }

                // Skip messages from blocked contacts
                Contact c = new Contact(tr.charAt(0), values.getAsString("contactId"), lgn, false);
                if (!c.isBlocked()) {
                    String key = c.getKey();

                    // The message is stamped with the device's current time, not a time from the
                    // payload. Its sender name follows the precedence in getSenderName.
                    Message message = new Message("", (byte) 0, key, lgn, c.getTransport(), getSenderName(values), values.getAsString("body"), System.currentTimeMillis(), false, false);
                    message.setMessageId(values.getAsString("msgId"));
                    String expandedBody = null;
                    boolean needFlagEncrypted = true;
                    // conference is true only for the exact string "1"; any other value or a
                    // missing key gives false.
                    final Dialog dialog = ConnectionManager.getDialog(c, values.getAsString("dialogId"), Boolean.valueOf("1".equals(values.get("conference"))));

                    // When the filter matches, the message is marked filtered and may be replaced
                    // by its expanded text. It is dropped if shouldIgnore accepts the final text,
                    // and it never reaches account listeners below.
                    boolean isConferenceFilterEnabled = MessageFilter.getInstance().matches(dialog, message.getText());
                    if (isConferenceFilterEnabled) {
                        message.markFiltered();
                        if (MessageFilter.getInstance().isExpandEnabled()) {
                            expandedBody = MessageFilter.getInstance().expand(dialog, message);
                            if (expandedBody != null) {
                                message.setText(expandedBody);
                            }
                        }
                        // If we know that we should ignore this message no need to process it
                        MessageFilter.getInstance();
                        boolean isToBeIgnored = MessageFilter.shouldIgnore(message.getText());
                        if (isToBeIgnored) {
                            return;
                        }
                        needFlagEncrypted = false;
                    } else {
                        // Unfiltered text in an active OTR dialog gets a localized notice as a
                        // prefix and is likewise treated as not encrypted.
                        if (dialog != null && dialog.isOtrActive()) {
                            message.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + message.getText());
                            needFlagEncrypted = false;
                        }
                    }

                    // The encryption flag is set only on this foreground path. On the background
                    // path the raw values are stored instead of the Message object.
                    if (isAppRunning) {
                        message.setNotEncrypted(!needFlagEncrypted);
                        if (dialog != null) {
                            String dialogId = dialog.getDialogId();
                            // Listeners receive the final text and the dialog id; null entries in
                            // the vector are skipped.
                            if (connectionManager != null && !isConferenceFilterEnabled) {
                                // send to all listeners
                                Vector listeners = connectionManager.getListeners();
                                for (int i = 0; i < listeners.size(); i++) {
                                    if (listeners.elementAt(i) != null) {
                                        ((AccountListener) listeners.elementAt(i)).onMessage(message, tr.charAt(0), lgn, dialogId, true);
                                    }
                                }
                            }
                            ConnectionManager.onPushMessage(dialog);
                        } else {
                            // Save data to the storage
                            Logger.debug("Strange case with dialog = null, store data and no sound and notification");
                            OfflineStorage.store(values);
                        }

                    } else {

                        // Save data to the storage
                        OfflineStorage.store(values);

                        // The values were stored even without a dialog. The popup needs a dialog,
                        // runs only when push popups are enabled, and is posted to the main
                        // handler.
                        if (dialog != null) {
                            if (PushPreferences.isPushPopupEnabled()) {
                                IMplusApp.mHandler.post(new MessageRunnable(values, dialog, message));
                            }

                            // Track the push counter and the sender of the last push
                            char tr2 = dialog.getTransport();
                            String lgn2 = dialog.getLogin();
                            String count = dialog.getContactId();
                            // The stored sender is kept only while every push comes from the same
                            // contact. Starting empty with counter 0: a push from X stores X and
                            // sets the counter to 1. Another push from X changes nothing. One from
                            // Y clears the stored sender and sets 2. Later pushes find no stored
                            // sender and a counter above 0, so they only increment it to 3, 4 and
                            // so on.
                            int pushCounter = PushPreferences.getPushCounter();
                            String lastMessageContactId = PushPreferences.getLastPushContactId();

                            if (StringUtils.isNotEmpty(lastMessageContactId)) {
                                if (!StringUtils.equals(lastMessageContactId, count)) {
                                    // reset the last sender
                                    PushPreferences.setLastPushContactId(null);
                                    PushPreferences.setLastPushTransport(null);
                                    PushPreferences.setLastPushLogin(null);
                                    PushPreferences.setPushCounter(pushCounter + 1);
                                }
                            } else {
                                if (pushCounter == 0) {
                                    PushPreferences.setLastPushContactId(count);
                                    PushPreferences.setLastPushTransport(String.valueOf(tr2));
                                    PushPreferences.setLastPushLogin(lgn2);
                                }
                                PushPreferences.setPushCounter(pushCounter + 1);
                            }
                        }
                    }

                    // Send msgAck for the received and parsed push message
                    tr = String.valueOf(c.getTransport());
                    lgn = c.getLogin();
                    String id = c.getID();
                    final String msgId = message.getMessageId();
                    // The acknowledgement is sent only for transport B, with the contact id as the
                    // id parameter. tr and lgn were just reassigned from the contact.
                    if (tr.charAt(0) == 'B') {
                        final String session = id;
                        // The last stored gate host is used first and GateSelector only as a
                        // fallback. With neither available, the ack is skipped with a warning.
                        String urlHost = PushPreferences.getLastGateHost();
                        if (StringUtils.isEmpty(urlHost)) {
                            urlHost = GateSelector.getGateAddress(false);
                        }
                        if (StringUtils.isEmpty(urlHost)) {
                            Logger.tagWarn("GCM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgId);
                        } else {
                            // Drops a port suffix, so host:8080 becomes host. Because the test is
                            // indexOf > 0, a string starting with a colon is left unchanged.
                            int portInd = urlHost.indexOf(':');
                            if (portInd > 0) {
                                urlHost = urlHost.substring(0, portInd);
                            }

                            final StringBuilder urlSb = new StringBuilder(150);
                            urlSb.append("http://").append(urlHost).append("/gate/msgAck");
                            urlSb.append("?tr=").append(tr);
                            urlSb.append("&lgn=").append(URLEncoder.encode(lgn));
                            urlSb.append("&id=").append(URLEncoder.encode(session));
                            urlSb.append("&msgId=").append(URLEncoder.encode(msgId));

                            HttpURLConnection connection = null;
                            try {
                                URL url1 = new URL(urlSb.toString());
                                connection = (HttpURLConnection) url1.openConnection();

                                // Reading a byte completes the request. Any exception is only
                                // logged as a warning, and the unread-count update below still
                                // runs.
                                BufferedInputStream input = new BufferedInputStream(connection.getInputStream());

                                // And read the response
                                input.read();

                                int responseCode = connection.getResponseCode();
                                if (responseCode == 200) {
                                    Logger.tagDebug("GCM >>> ", "MsgAck sent for msgID: " + msgId + " to gate: " + urlHost);
                                } else {
                                    Logger.tagWarn("GCM >>> ", "strange msgAck response code: " + responseCode + ", url: " + urlSb.toString());
                                }

                            } catch (Exception e) {
                                Logger.tagWarn("GCM >>> ", "Can't post msgAck, URL: " + urlSb.toString());
                            } finally {
                                if (connection != null) {
                                    try {
                                        connection.disconnect();
                                    } catch (Exception e) {
                                        Logger.logError("GCM >>> Can't close HTTP connection for msgAck", e);
                                    }
                                }
                            }
                        }
                    }

                    // Runs for every non-blocked message that was not ignored, whether the app was
                    // in front or not, so the unread count is refreshed.
                    final Bundle b = new Bundle();
                    b.putBoolean("forceUpdateUnreadCount", true);
                    IMplusApp.getInstance().notifyUpdate(b);

                } else {
                    Logger.debug("Skipping PUSH Message from blocked contact " + c.getKey());
                }
            }
        }
    }

    /**
     * Reads rsn, defaulting to empty, and code, defaulting to 0 when the param is absent. With a
     * non-empty login it disconnects, resets and marks the account, logging any failure in those
     * steps, and then notifies every listener regardless. Without a login nothing happens.
     */
    private static void processConnectionFailed(final GateCommand cmd) {
        try {
            char tr = cmd.getTransport();
            String lgn = cmd.getLogin();
            String reason = "";
            if (cmd.hasParam("rsn")) {
                reason = cmd.getParam("rsn");
            }
            String updateURL = null;
            if (cmd.hasParam("url")) {
                updateURL = cmd.getParam("url");
            }
            byte connFailCode = 0;
            if (cmd.hasParam("code")) {
                connFailCode = cmd.getCode();
            }

            if (StringUtils.isNotEmpty(lgn)) {
                try {
                    IMplusApp.getConnectionManager().disconnectAccount(tr, lgn, false);
                    AccountUtils.resetAccount(tr, lgn);
                    IMplusApp.getAccountManager().setAccountState(tr, lgn, false, true, false, true);
                } catch (Throwable th) {
                    Logger.logWarning("Can't perform actions for account" + lgn, th);
                }
                // send to all listeners
                Vector listeners = IMplusApp.getConnectionManager().getListeners();
                for (int i = 0; i < listeners.size(); ++i) {
                    ((AccountListener) listeners.elementAt(i)).onConnectionFailed(tr, lgn, reason, false, connFailCode);
                }
            }
        } catch (Exception e) {
            Logger.logError("Error processing connection failed cmd in push", e);
        }
    }


    /**
     * When device is configured correctly, it asks GCM service for a registrationId.
     * If it finds one, it stores it, otherwise it launches registration with GCM service requesting a new registrationId.
     */
    public static void registerWithGcm(final Context context) {

        if (!isGcmAvailable(context)) {
            Logger.warn("GCM service is not available on this device");
            return;
        }

        // An empty string from GCMRegistrar.n starts a new registration. Any other value is
        // recorded through storeRegistrationId, which sets registered.
        String registrationId = GCMRegistrar.n(context);
        if (registrationId.equals("")) {
            Logger.tagInfo("GCM >>> ", "No existing registrationId. Registering...");

            // Launch registration with GCM service
            try {
                GCMRegistrar.register(context, new String[]{"YOUR_GCM_SENDER_ID"});
            } catch (Exception e) {
                Logger.logError("Error while registering in GCM service: ", e);
                // A failed registration request clears the token and the flag, so a later call
                // tries again.
                clearRegistrationId();
            }
        } else {
            // Found an existing registrationId. Storing it.
            Logger.tagInfo("GCM >>> ", "Already registered. registrationId is " + registrationId);
            storeRegistrationId(registrationId);
        }
    }

    /**
     * Check if the device running the app is compatible with GCM service
     *
     * @return {@code true} if supported, {@code false} otherwise.
     */
    public static boolean isGcmAvailable(final Context context) {
        // Any Throwable from either GCMRegistrar call, errors included, makes this return false.
        boolean available = true;

        try {
            GCMRegistrar.i(context);
            GCMRegistrar.j(context);
        } catch (Throwable e) {
            available = false;
        }
        return available;
    }

    /**
     * Sets registered on every call. The token is written, and a push_enabled settings change is
     * fired, only when the id differs from the stored one; repeating the same id changes nothing
     * else.
     */
    private static void storeRegistrationId(final String registrationId) {
        registered = true;
        // Save only if GCM device token has changed
        if (!StringUtils.equals(PushPreferences.getGcmDeviceToken(), registrationId)) {
            PushPreferences.putString("gcm_device_token", registrationId);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * Always resets the flag. An empty token is written and the change fired only if a token was
     * stored, so with no stored token the preferences are untouched.
     */
    private static void clearRegistrationId() {
        registered = false;

        String gcmTocken = PushPreferences.getGcmDeviceToken();
        if (StringUtils.isNotEmpty(gcmTocken)) {

            PushPreferences.putString("gcm_device_token", "");

            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * nick overrides display, which overrides contactId. For example, display Ann and contactId 42
     * without nick give Ann; adding nick A1 gives A1. Null or empty values give null, and a key
     * that is present with a null value also gives null because containsKey wins.
     */
    public static String getSenderName(ContentValues values) {
        String senderName = null;
        if (values != null && values.size() != 0) {
            senderName = values.containsKey("display")
                ? values.getAsString("display") : values.getAsString("contactId");
            senderName = values.containsKey("nick")
                ? values.getAsString("nick") : senderName;
        }

        return senderName;
    }

    /**
     * Empties the static pendingMessages table shared by the whole process.
     */
    public static void clearPendingMessages() {
        pendingMessages.clear();
    }

    /**
     * Calls GCMRegistrar.k only while registered is true; the flag itself is not changed here.
     */
    public static void unregisterGcmToken() {
        try {
            if (registered) {
                GCMRegistrar.k(IMplusApp.getInstance());
            }
        } catch (Exception e) {
            Logger.logError("Exception occured while droping GCM token", e);
        }
    }
}
