package de.evrizo.im.net;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.utils.Base64;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps account descriptors and statuses keyed by getAccountKey, notifies NetListeners, and builds
 * text commands of the form "Name key(value) ..." that go out through sendSafeRequest.
 */
public class TransportManager {

    /**
     * Static, so the queue is shared by every TransportManager instance.
     */
    private static final Vector<String> delayedTasks = new Vector<String>();
    private boolean mBeepAccountExist;

    private Vector<NetListener> listeners = new Vector<NetListener>();
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();

    private Poster poster = null;

    private void processUpdateCmd(ProtocolCommand parsedCmd, boolean isUpdateFromPush) {
        Logger.d("processUpdateCmd: " + parsedCmd + ", isFromPush: " + isUpdateFromPush);
        boolean showUpdNotification = false;

        // With no stored time the default 0 makes sinceNow the whole epoch offset, so the first
        // update command always passes the interval check.
        long lastUpdateShowTime = SettingsManager.getLongProperty("lastUpdShowTime", 0);
        long sinceNow = System.currentTimeMillis() - lastUpdateShowTime;
        int ulevel = parsedCmd.getIntParam("ulevel");

        Logger.d("NOW() - lastUpdateShowTime = " + sinceNow);

        switch (ulevel) {
            case 0:
                // Values are milliseconds and fit in an int: 120 h = 432,000,000, 48 h =
                // 172,800,000, 24 h = 86,400,000. An unknown ulevel never shows the notification.
                if (sinceNow > 1000 * 60 * 60 * 120) { // 120 hours
                    showUpdNotification = true;
                }
                break;
            case 1:
                if (sinceNow > 1000 * 60 * 60 * 48) { // 48 hours
                    showUpdNotification = true;
                }
                break;
            case 2:
                if (sinceNow > 1000 * 60 * 60 * 24) { // 24 hours
                    showUpdNotification = true;
                }
                break;
            default:
                Logger.w("Warning: unknow ulevel in UpdateAvail cmd: " + ulevel);
                break;
        }

        String uversion;
        if (parsedCmd.hasParam("uversion")) {
            uversion = parsedCmd.getStringParam("uversion");
        } else {
            uversion = "unknown";
        }

        // An ignored version suppresses both the notification and the needUpdate flag. A command
        // without uversion is compared as "unknown".
        if (!uversion.equals(SettingsManager.getStringProperty("ignoreupdatetoversion", ""))) {
            if (showUpdNotification) {
                Logger.d("Scheduling IM+ update notification for version " + uversion);
                Informer.displayUpdateNotification(ulevel,
                        parsedCmd.hasParam("unote") ? parsedCmd.getStringParam("unote") : null,
                        parsedCmd.getStringParam("uurl"), uversion, isUpdateFromPush);
            }
            // Runs even when the interval has not passed, so the update flag and stored version
            // follow every non-ignored command.
            IMplusApp.getInstance().needUpdate();
            SettingsManager.setStringProperty("updateversion", uversion);
        }
    }

    public void sendEmailNotificationFeature(TransportDescriptor tr_desc, boolean on) {
        // A null descriptor sends nothing.
        if (tr_desc != null) {
            // Feature name(pushMail) on(<true | false>) tr(char)
            // lgn(login)
            String msg =
                    "Feature name(pushMail) on(" + (on ? "true" : "false") + ") " + "tr("
                            + tr_desc.getTrID() + ") " + "lgn("
                            + ProtocolCommand.escape(tr_desc.getLogin()) + ")";
            sendSafeRequest(msg);
        }
    }

    public void updateMambaLastMsgId(String msgId, String login) {
        ContentValues contValues = new ContentValues();
        // The account row is always written with transport '8'.
        contValues.put("tr", String.valueOf('8'));
        contValues.put("login", login);
        contValues.put("mambalastmsgid", msgId);

        TransportSettings.getInstance().addOrUpdateAccount(contValues, null);
    }

    private void displayGotoNotification(final char trID, String login, String url) {
        // A null or empty URL shows no notification.
        if (StringUtils.isNotEmpty(url)) {
            Intent intent = new Intent("android.intent.action.VIEW");
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                intent.setData(Uri.parse("http://" + url));
            } else {
                intent.setData(Uri.parse(url));
            }

            intent.putExtra("trtoconfigure", String.valueOf(trID));
            intent.putExtra("login", login);
            Informer.displayConnErrorNotification(IMplusApp.getInstance().getString(
                    R.string.goto_request_info, login,
                    TransportManager.getTransportName(trID)), intent,
                    Intent.FLAG_ACTIVITY_NEW_TASK, 0, 4370);
        }
    }

    public void onConnectionFailed(char tr, String login, TransportDescriptor td, byte code,
            String reason, String url) {
        // Stop connection view
        IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

        // The status is stored before listeners are called, so they already see the failed state.
        currentStatuses.put(getAccountKey(tr, login), (byte) 6);
        TransportManager.setDisconnectedAndExitFromPush(this, td);
        DialogManager.removeDialogExceptUnread(tr, login);
        IMplusApp.getContactList().setVisible(tr, login, false, true, false, true);

        for (int i = 0; i < listeners.size(); i++) {
            // True for codes 4, 9 and 10. The same value goes to every listener.
            boolean z = code == 4
                    || code == 9
                    || code == 10;
            listeners.elementAt(i).connectionFailed(tr, login, reason, z, code, url);
        }
    }

    public static void updateDialogView(final DialogContent dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the new thread, so a null dialog only starts a thread
                // that does nothing.
                if (dialog != null) {
                    dialog.setHidden(false);
                    if (dialog.isConference()) {
                        // Called after setHidden(false), so the stored hidden field becomes false.
                        ConferenceStore.getInstance().updateHiddenField(dialog.getDialogID(),
                                dialog.getTransport(), dialog.getLogin(), dialog.isHidden());
                    }
                }
            }
        }, "unhide-group-chat-on-msg").start();
    }

    public static DialogContent findAndUpdateDialogProperties(ContactListElement cle,
            String dialogID) {
        return findAndUpdateDialogProperties(cle, dialogID, null);
    }

    public static DialogContent findAndUpdateDialogProperties(ContactListElement cle,
            String dialogID, Boolean isConference) {
        DialogContent dialog = DialogManager.findDialog(cle, dialogID, isConference);

        dialog.setHidden(false);

        String dialogID2 = dialog.getDialogID();

        if (!dialog.hasUser(cle) && TransportDescriptor.isServiceSupportConference(cle.getTransport())) {
            // Checked before the contact is added, so a dialog becomes a conference only when
            // someone else is already in it.
            if (dialog.getUsers().size() > 0) {
                dialog.setConference(true);
            }

            // Compared case-insensitively: a login "Bob" and an ID "bob" count as the same, so the
            // message is treated as coming from our own account.
            boolean isFakeConferenceMsg = cle.getLgn().toLowerCase().equals(cle.getID().toLowerCase());

            if (!isFakeConferenceMsg) {
                dialog.addUser(cle.getKey());
                cle.addDialogToList(dialogID2, dialog);
                if (!TransportDescriptor.isServiceSupportContinousConference(cle.getTransport())) {
                    dialog.setContinuable(false);
                }
            } else if (TransportDescriptor.isServiceSupportXMPPConference(cle.getTransport())) {
                Logger.w("Received message in XMPP room");
            } else {
                // skip a message from ourselves while the conference has no participants
                boolean needSkipMessage = StringUtils.equals(cle.getLgn().toLowerCase(),
                        cle.getID().toLowerCase())
                        && dialog.getUsers().isEmpty();
                if (needSkipMessage) {
                    Logger.w("Skip message, because we get message from myself and participants in conference 0");
                    // Callers get null only here, when a message from our own login arrives at a
                    // conference with no participants yet.
                    return null;
                }
            }
        }

        // Runs last, so a conference dialog always leaves this method continuable, even when the
        // flag was cleared above for a service without continuous conferences.
        if (dialog.isConference() && !dialog.isContinueable()) {
            dialog.setContinuable(true);
        }
        return dialog;
    }

    public Poster getPoster() {
        return poster;
    }

    public void stopTransport(boolean waitForQueue) {
        Logger.d("Stop transport(waitForQueue=" + waitForQueue + ");");
        // Locked so concurrent stops stop the poster only once. The field is cleared so a later
        // stop does nothing.
        synchronized (this) {
            if (poster != null) {
                poster.stopPoster(waitForQueue);
                poster = null;
            }
        }
    }

    public void sendAddContact(char transport, String login, String contactID, String contactNick,
            String grpID) {
        try {
            final String CMD_ADD = "Add";
            String command =
                    CMD_ADD + " tr(" + transport + ") id("
                            + ProtocolCommand.escape(contactID) + ") lgn("
                            + ProtocolCommand.escape(login) + ") nick("
                            + ProtocolCommand.escape(contactNick) + ")";
            // grpid is sent only for a non-null, non-empty group ID.
            if (grpID != null && !grpID.equals("")) {
                command += " grpid(" + ProtocolCommand.escape(grpID) + ")";
            }

            sendSafeRequest(command);
        } catch (Exception e) {
            Logger.e("Error sendAddContact()", e);
        }
    }

    public void inviteUserToConference(char trID, String login, String id, String dialogID) {
        final String CMD_INVITE = "Invite";

        final String inviteCmd =
                CMD_INVITE + " tr(" + trID + ") lgn("
                        + ProtocolCommand.escape(login) + ") id("
                        + ProtocolCommand.escape(id) + ") dlgid("
                        + ProtocolCommand.escape(dialogID) + ")";

        this.sendSafeRequest(inviteCmd);
    }

    public void createXMPPConferenceRoom(char trID, String lgn, String nick, String name,
            boolean isPersistent, boolean isPublic) {
        final String CMD_CHAT_ACTION = "Chat action";
        StringBuilder command = new StringBuilder(200);

        command.append(CMD_CHAT_ACTION).append("(").append("create").append(")").append(" ");
        command.append("tr").append("(").append(trID).append(")");
        command.append(" ").append("lgn").append("(").append(ProtocolCommand.escape(lgn))
                .append(")");
        command.append(" ").append("nick").append("(").append(ProtocolCommand.escape(nick))
                .append(")");
        // Create sends an empty dlgid.
        command.append(" ").append("dlgid").append("(").append(")");
        command.append(" ").append("extOpts").append("(");
        command.append("persistent").append("=").append(isPersistent);
        command.append("&");
        command.append("public").append("=").append(isPublic);

        if (StringUtils.isNotEmpty(name)) {
            // The room name is URL-encoded, not protocol-escaped, because it sits inside extOpts
            // as a key=value pair joined by '&'.
            command.append("&").append("name").append("=").append(URLEncoder.encode(name));
        }
        command.append(")");
        sendSafeRequest(command.toString());
    }

    public void destroyXMPPConferenceRoom(char trID, String lgn, String dialogID) {
        final String CMD_CHAT_ACTION = "Chat action";
        StringBuilder command = new StringBuilder(200);

        command.append(CMD_CHAT_ACTION).append("(").append("destroy").append(")").append(" ");
        command.append("tr").append("(").append(trID).append(")");
        command.append(" ").append("lgn").append("(").append(ProtocolCommand.escape(lgn))
                .append(")");
        command.append(" ").append("dlgid").append("(")
                .append(ProtocolCommand.escape(dialogID)).append(")");

        sendSafeRequest(command.toString());
    }

    public void joinXMPPConferenceRoom(char trID, String lgn, String nick, String dialogID,
            String password, long timeStamp) {
        final String CMD_CHAT_ACTION = "Chat action";
        StringBuilder command = new StringBuilder(200);

        command.append(CMD_CHAT_ACTION).append("(").append("join").append(")").append(" ");
        command.append("tr").append("(").append(trID).append(")");
        command.append(" ").append("lgn").append("(").append(ProtocolCommand.escape(lgn))
                .append(")");
        command.append(" ").append("nick").append("(").append(ProtocolCommand.escape(nick))
                .append(")");
        command.append(" ").append("dlgid").append("(")
                .append(ProtocolCommand.escape(dialogID)).append(")");

        // extOpts is added only when there is a password or a non-zero timestamp. With both it
        // reads "extOpts(password=...&lastMessageTimestamp=...)".
        if (StringUtils.isNotEmpty(password) || timeStamp != 0) {
            command.append(" ").append("extOpts").append("(");

            if (StringUtils.isNotEmpty(password)) {
                command.append("password").append("=").append(password);
                command.append("&");
            }

            if (timeStamp != 0) {
                command.append("lastMessageTimestamp");
                command.append("=");
                command.append(timeStamp);
            }

            command.append(")");
        }

        sendSafeRequest(command.toString());
    }

    public void kickXMPPConferenceRoom(char trID, String lgn, String userID, String dialogID) {
        final String CMD_CHAT_ACTION = "Chat action";
        StringBuilder command = new StringBuilder(200);

        command.append(CMD_CHAT_ACTION).append("(").append("kick").append(")").append(" ");
        command.append("tr").append("(").append(trID).append(")");
        command.append(" ").append("lgn").append("(").append(ProtocolCommand.escape(lgn))
                .append(")");
        command.append(" ").append("id").append("(").append(ProtocolCommand.escape(userID))
                .append(")");
        command.append(" ").append("dlgid").append("(")
                .append(ProtocolCommand.escape(dialogID)).append(")");

        sendSafeRequest(command.toString());
    }

    public void discoverXMPPConferenceRooms(char trID, String lgn, String host, String roomName,
            int offset) {
        final String CMD_CHAT_ACTION = "Chat action";
        StringBuilder command = new StringBuilder(200);

        command.append(CMD_CHAT_ACTION).append("(").append("discover").append(")").append(" ");
        command.append("tr").append("(").append(trID).append(")");
        command.append(" ").append("lgn").append("(").append(ProtocolCommand.escape(lgn))
                .append(")");

        if (StringUtils.isNotEmpty(host)) {
            command.append(" ").append("host").append("(")
                    .append(ProtocolCommand.escape(host)).append(")");
        }

        command.append(" ").append("extOpts").append("(");

        if (StringUtils.isNotEmpty(roomName)) {
            // The filter is URL-encoded like the other extOpts values, so a space becomes '+'.
            command.append("nameFilter").append("=").append(URLEncoder.encode(roomName));
            command.append("&");
        }

        if (offset != 0) {
            command.append("offset").append("=").append(offset);
            command.append("&");
        }

        // limit
        command.append("limit").append("=").append(offset + 100);

        command.append(")");

        sendSafeRequest(command.toString());
    }

    public void sendDelContact(ContactListElement cle, boolean removeFromAddrBook) {
        try {
            // The userOnline feature is switched off before the Rem request, so both commands go
            // out in that order.
            if (cle != null && cle.hasOnlineNotification()) {
                sendFeaturesForContact(false, cle.getTransport(), cle.getLgn(), cle.getID());
            }

            final String CMD_REM = "Rem";
            String command =
                    CMD_REM + " tr(" + cle.getTransport() + ") "
                            + "lgn(" + ProtocolCommand.escape(cle.getLgn()) + ") "
                            + "id(" + ProtocolCommand.escape(cle.getID()) + ") ";

            // remFromAddrBook is added only for transport 'Y' and only when it is true.
            if (cle.getTransport() == 'Y' && removeFromAddrBook) {
                command += "remFromAddrBook" + "(" + removeFromAddrBook + ")";
            }

            sendSafeRequest(command);
        } catch (Exception e) {
            Logger.e("Error sendDelContact()", e);
        }
    }

    public void sendRenameContact(ContactListElement cle, String nick) {
        if (cle != null) {
            sendSafeRequest("Ren tr(" + cle.getTransport() + ") id"
                    + "(" + ProtocolCommand.escape(cle.getID()) + ") lgn("
                    + ProtocolCommand.escape(cle.getLgn()) + ") nick("
                    + ProtocolCommand.escape(nick) + ")");
        }
    }

    public void sendAuthResponse(String uid, String lgn, char trID, boolean allow) {
        sendSafeRequest("ARes tr(" + trID + ") id("
                + ProtocolCommand.escape(uid) + ") lgn("
                + ProtocolCommand.escape(lgn) + ") auth(" + allow + ")");
    }

    private synchronized void addToDelayedTasks(String cmd) {
        delayedTasks.add(cmd);
    }

    /**
     * Queued commands are sent in insertion order, and the queue is cleared only after all of them
     * are sent.
     */
    private synchronized void sendDelayedTasks() {
        for (int i = 0; i < delayedTasks.size(); i++) {
            sendSafeRequest(delayedTasks.get(i));
        }
        delayedTasks.clear();
    }

    public void sendFeaturesForContact(boolean on, char tr, String lgn, String id) {
        String msg = "Feature name(userOnline) on(" + (on ? "true" : "false") + ") " + "tr(" + tr + ") "
                + "lgn(" + ProtocolCommand.escape(lgn) + ") " + "id(" + ProtocolCommand.escape(id) + ")" + (on ? " extOpts(mode=always)" : "");
        sendSafeRequest(msg);
    }

    public void sendFeaturesForHistory(boolean on, char tr, String lgn) {
        String msg = "Feature name(history) on(" + (on ? "true" : "false") + ") " + "tr(" + tr + ") "
                + "lgn(" + ProtocolCommand.escape(lgn) + ") ";
        sendSafeRequest(msg);
    }

    public void sendFeatureForSkypeOauth(boolean on, char tr, String lgn) {
        String msg =
                "Feature name(oauth) on(" + (on ? "true" : "false") + ") " + "tr(" + tr + ") "
                        + "lgn(" + ProtocolCommand.escape(lgn) + ") ";
        sendSafeRequest(msg);
    }

    private void sendFeatureOpts() {
        sendSafeRequest("Feature name(SimpleAlert) on(true)");
        sendTypingNotifRequest();
        sendSafeRequest("Feature tr(G) name(gtalkOAuth) on(true) extOpts(client=true)");

        sendSafeRequest("Feature name(otr) on(true)");
    }

    private void sendTypingNotifRequest() {
        // The current typing-notification setting is read each time this is sent.
        sendSafeRequest("Feature name(typingNotif) on("
                + String.valueOf(SettingsManager.isTypingNotificationsEnabled())
                + ")");
    }

    private void sendAvatarOpts() {
        sendSafeRequest("AvatarOpt "
                + "width(" + AvatarManager.AVATAR_W_H_BIG + ") "
                + "height(" + AvatarManager.AVATAR_W_H_BIG + ") "
                + "format(png) "
                + "enable(true) "
                + "useBigAvatar(true)");
    }

    public void sendModeOpts() {
        sendModeOpts(false);
    }

    public void sendModeOpts(boolean forcePushDisable) {
        StringBuilder buf =
                new StringBuilder("Mode msgAck(true) pltime"
                        + "(" + 152 + ")");

        buf.append(" ignoreNonCLMsg(").append(
                SettingsManager.isBlockOutsideCLMessagesEnabled()).append(")");

        // The token is encoded before the push check, so an empty push token yields an empty
        // string and push options are not sent.
        String devToken = Base64.encodeToString(SettingsManager.getDevicePushToken().getBytes(), 2);
        if (!forcePushDisable && SettingsManager.isPushEnabled()
                && StringUtils.isNotEmpty(devToken)) {
            buf.append(" onDisconnect(alwaysOn)");
            buf.append(" devToken(").append(devToken).append(")");
            buf.append(" alwaysOnTTL(").append(
                    SettingsManager.getPushTimeout()).append(")");
            buf.append(" pushEndNotif(").append(
                    SettingsManager.isPushExpiryEnabled()).append(")");
            buf.append(" pushIfManyLocations(").append(
                    SettingsManager.isPushOtherLocationsEnabled()).append(")");
            // autoReply is always present when push is on; it is empty when auto-reply is
            // disabled.
            String replyText = "";
            if (SettingsManager.isPushAutoreplyEnabled()) {
                replyText = ProtocolCommand.escape(SettingsManager.getPushAutoreplyText());
            }
            buf.append(" autoReply(").append(replyText).append(")");
            // autoAway is sent as -1 when auto-away is disabled and as 0 when it is enabled, with
            // the away text only in the latter case.
            String autoAway = "-1";
            String autoAwayText = "";
            if (SettingsManager.isAutoAwayEnabled()) {
                autoAway = "0";
                autoAwayText = ProtocolCommand.escape(SettingsManager.getPushAutoawayText());
            }

            buf.append(" autoAway(").append(autoAway).append(")");
            buf.append(" autoAwayMsg(").append(autoAwayText).append(")");
        } else {
            // An empty devToken is sent together with onDisconnect(close).
            buf.append(" onDisconnect(close)");
            buf.append(" devToken()");
        }

        Locale locale = Locale.getDefault();
        // The locale string is in Java form, e.g. "de_DE".
        buf.append(" loc(").append(locale.toString()).append(")");

        sendSafeRequest(buf.toString());
    }

    public void enableHistoryForAllAccounts(boolean flag) {
        Enumeration<TransportDescriptor> t = transports.elements();
        while (t.hasMoreElements()) {
            TransportDescriptor tr_d = t.nextElement();
            if (tr_d != null) {
                tr_d.setSaveHistory(flag);
                // The history flag is stored on every descriptor, but the feature command is sent
                // only for accounts in state 1.
                if (tr_d.getState() == 1) {
                    sendFeaturesForHistory(tr_d.getBool("savehistory"), tr_d.getTrID(),
                            tr_d.getLogin());
                }
            }
        }
    }

    private void activatePushForConnectedAccounts() {
        Enumeration<TransportDescriptor> t = transports.elements();
        while (t.hasMoreElements()) {
            TransportDescriptor tr_d = t.nextElement();
            // Only accounts already in state 1 are set to state 1 again.
            if (tr_d != null && tr_d.getState() == 1) {
                setTransportDescriptorState(tr_d, (byte) 1);
            }
        }
    }

    public void leaveConference(char trID, String login, String dlgID) {
        try {
            sendSafeRequest("Leave tr(" + trID + ") dlgid"
                    + "(" + ProtocolCommand.escape(dlgID) + ") lgn("
                    + ProtocolCommand.escape(login) + ")");

            if (TransportDescriptor.isServiceSupportConference(trID)) {
                String dialogKey = DialogContent.generateDialogKey(trID, login, dlgID);
                final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                // A missing dialog throws here, and the outer catch only logs it, so no cleanup
                // thread starts.
                dialog.setContinuable(false);
                final ContactListElement cle =
                        new ContactListElement(trID, login, login, false);

                // Clearing messages and dropping the stored dialog runs on a background thread.
                // The captured dialog and element are final for that reason.
                new Thread("leave-conference") {
                    @Override
                    public void run() {
                        MessageManager.getInstance().clearMessagesSync(cle, dialog);
                        ConferenceStore.getInstance().dropDialog(dialog);
                    }
                }.start();
            }
        } catch (Exception e) {
            Logger.e("Process Bye error: ", e);
        }
    }

    private String createCLHashMap() {
        StringBuilder buf = new StringBuilder();
        Enumeration<TransportDescriptor> t = transports.elements();
        // The first flag keeps the result from starting with '&'.
        boolean first = true;
        while (t.hasMoreElements()) {
            TransportDescriptor tr_desc = t.nextElement();
            if (tr_desc != null) {
                char trID = tr_desc.getTrID();
                String login = tr_desc.getLogin();
                String cle_hash =
                        SettingsManager.getCleHash(TransportManager.getAccountKey(trID, login));
                // Accounts with no stored hash are left out. With none at all the result is an
                // empty string. Otherwise it is encoded "tr;login" = hash pairs joined by '&'.
                if (cle_hash != null && !cle_hash.equals("")) {

                    String string = trID + ";" + login;
                    if (!first) {
                        buf.append('&');
                    } else {
                        first = false;
                    }
                    buf.append(Utils.urlEncoding(string));
                    buf.append('=');
                    buf.append(cle_hash);
                }

            }
        }

        return buf.toString();
    }

    public boolean isConnectingConnectedServices() {
        Enumeration<TransportDescriptor> trList = transports.elements();
        while (trList.hasMoreElements()) {
            TransportDescriptor tr_desc = trList.nextElement();
            if (tr_desc != null && tr_desc.isConnectedORInProgress()) {
                return true;
            }
        }
        return false;
    }

    public static String getAccountKey(char trID, String login) {
        // Key for an account, e.g. trID 'G' with login "bob" gives "G;bob"; a null or empty login
        // gives just "G". Descriptors, statuses and clist hashes all use this key, so changing its
        // format breaks every lookup.
        return StringUtils.isNotEmpty(login) ? trID + ";" + login : String.valueOf(trID);
    }

    public TransportDescriptor getDescriptor(char trID, String login) {
        return transports.get(getAccountKey(trID, login));
    }

    private void initTransportDescriptors() {
        ArrayList<Hashtable<String, String>> accounts =
                TransportSettings.getInstance().loadAllAcounts();

        for (Hashtable<String, String> params : accounts) {
            TransportDescriptor transport = new TransportDescriptor(params);
            // A later account with the same key replaces an earlier one.
            transports.put(getAccountKey(transport.getTrID(), transport.getLogin()), transport);

            if (transport.getTrID() == 'B') {
                mBeepAccountExist = true;
            }
        }
    }

    public void addNewTransport(Hashtable<String, String> params) {
        char tr = params.get("tr").charAt(0);
        String login = params.get("login");
        String key = TransportManager.getAccountKey(tr, login);
        // An existing descriptor is updated in place, so references to it held elsewhere stay
        // valid.
        if (transports.containsKey(key)) {
            TransportDescriptor transport = transports.get(key);
            if (transport != null) {
                transport.setParams(params);
            }
        } else {
            TransportDescriptor transport = new TransportDescriptor(params);
            transports.put(key, transport);
        }

        if (tr == 'B') {
            mBeepAccountExist = true;
        }
    }

    public void removeTransport(char tr, String login) {
        transports.remove(TransportManager.getAccountKey(tr, login));

        if (tr == 'B') {
            mBeepAccountExist = false;
        }
    }

    public Hashtable<String, TransportDescriptor> getDescriptors() {
        // Returns the live table, not a copy, so changes made by callers change this manager.
        return transports;
    }

    public Vector<TransportDescriptor> getConnectedAccounts(boolean includeInProgress) {
        Vector<TransportDescriptor> result = new Vector<TransportDescriptor>();

        Enumeration<TransportDescriptor> enumeration = transports.elements();

        while (enumeration.hasMoreElements()) {
            TransportDescriptor transportDescriptor = enumeration.nextElement();

            if (transportDescriptor != null && !transportDescriptor.isDisable()) {
                // A 'B' account counts only when its beep state is 9, whatever its push or
                // connection state; the continue skips the checks below.
                if (transportDescriptor.getTrID() == 'B') {
                    if (transportDescriptor.getBeepState() == 9) {
                        result.add(transportDescriptor);
                    }
                    continue;
                }

                // An account in push counts as connected whatever its state.
                if (transportDescriptor.getIsInPush()) {
                    result.add(transportDescriptor);
                    continue;
                }

                // State 1 is always included, state 2 only when includeInProgress is set.
                if (!(transportDescriptor.getState() == 1 || (includeInProgress && (transportDescriptor.getState() == 2)))) {
                    continue;
                }

                result.add(transportDescriptor);
            }
        }

        return result;
    }

}
