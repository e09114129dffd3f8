package de.evrizo.im.net;

import android.os.Bundle;
import de.evrizo.R;
import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarDownloader;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.SettingsManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

    private class GateListener implements PosterListener // turns incoming gate commands into contact list, status, error and other updates
    {
        /**
         * Builds one contact list element from a CLE command, keeping locally kept properties of
         * an earlier copy. A command with end(true) then finishes that account's list; one command
         * may carry both an element and the end flag.
         */
        private void processCle(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String login = cmd.getLgn();
            TransportDescriptor td = getDescriptor(tr, login);

            // No descriptor for this account: it is marked offline and the command is dropped.
            if (td == null) {
                Logger.w("Transport Descriptor in NULL: " + cmd);
                setTransportToOffline(tr, login);
            } else {
                // Elements arriving for an account that is neither connected nor connecting are
                // ignored, and so is its end flag.
                if (td.isConnectedORInProgress()) {
                    if (cmd.hasParam("id")) {
                        ContactListElement cle = new ContactListElement(tr, cmd.getId(), login, true);

                        if (cmd.hasParam("id2")) {
                            cle.setID2(cmd.getId2());
                        }

                        String nick = null;

                        // displayName wins over nick. When only nick is present, the name is set
                        // but the display name is not. With neither, the name is set to null.
                        if (cmd.hasParam("displayName")) {
                            nick = cmd.getDisplayName();
                            cle.setDisplayName(nick);
                        } else if (cmd.hasParam("nick")) {
                            nick = cmd.getNick();
                        }

                        cle.setName(nick);

                        ContactListElement olderCle = null;
                        String gname = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);

                        // The in-memory element takes precedence. The old DB copy is used only
                        // when the contact is not in the current list.
                        olderCle = IMplusApp.getContactList().getElement(cle.getKey());

                        ContactListElement oldTableCle =
                                ContactListStore.getInstance().getContactListElementFromOldDB(td.getTrID(), td.getLogin(), cle.getID());

                        if (olderCle != null) {
                            gname = setOldClePropertiesToNewCleFromGate(cmd, cle, gname, olderCle);
                        } else if (oldTableCle != null) {
                            gname = setOldClePropertiesToNewCleFromGate(cmd, cle, gname, oldTableCle);
                        }

                        // Elements of transport 'B' always get status 1, whatever the command or
                        // the earlier copy says.
                        if (cle.getTransport() == 'B') {
                            cle.setStatus((byte) 1, true);
                        }

                        // An explicit grpids value overrides both the default group and the group
                        // carried over from the earlier copy.
                        if (cmd.hasParam("grpids")) {
                            gname = URLDecoder.decode(cmd.getStringParam("grpids"));
                        }

                        cle.setGroupID(gname);

                        // With several groups, each group ID is registered on the descriptor, not
                        // only the one set by setGroupID.
                        if (cle.hasMultigroup()) {
                            Vector<String> groupIDs = cle.getGroupIDs();

                            for (String grpId : groupIDs) {
                                td.addGroup(grpId);
                            }
                        } else {
                            td.addGroup(cle.getGroupID());
                        }

                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener listener = listeners.elementAt(i);
                            listener.contactListElementReceived(cle);
                        }
                    }
                    // Features go out before listeners hear about the end of the list.
                    if (cmd.hasParam("end") && cmd.getEnd()) {
                        ArrayList<ContactListElement> contactsList = IMplusApp.getContactList().getContactLists(tr, login);
                        int clSize = contactsList.size();
                        Logger.i("contact list received: " + tr + "/" + login + ", size: " + clSize);

                        // Send features for contacts with online notification enabled
                        for (int i = 0; i < clSize; i++) {
                            ContactListElement currentCle = contactsList.get(i);
                            if (currentCle.hasOnlineNotification())
                                sendFeaturesForContact(true, currentCle.getTransport(), currentCle.getLgn(), currentCle.getID());
                        }

                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener listener = listeners.elementAt(i);
                            listener.contactListElementEndReceived(td);
                        }
                    }
                }
            }
        }

        /**
         * Copies user-set flags from the earlier element, plus status and PSM when this command
         * has none. Returns the earlier element's group ID, whatever gname was passed in.
         */
        private String setOldClePropertiesToNewCleFromGate(ProtocolCommand cmd, ContactListElement cle, String gname,
                                                           ContactListElement olderCle) {
            // preserve visual properties
            cle.setHasOnlineNotification(olderCle.hasOnlineNotification());
            cle.setIsFavorite(olderCle.getIsFavorite());
            cle.setAutoOTREnable(olderCle.isAutoOTREnable());

            if (!olderCle.getGroupID().equals(gname)) {
                gname = olderCle.getGroupID();
            }

            // if no new status received
            if (!cmd.hasParam("st")) {
                cle.setStatus(olderCle.getStatus(), true);
            }

            // if no new PSM received
            if (!cmd.hasParam("psm")) {
                cle.setPsm(olderCle.getPsm());
            }

            return gname;
        }

        private void processSt(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String login = cmd.getLgn();
            TransportDescriptor tr_desc = getDescriptor(tr, login);
            if (tr_desc == null) {
                Logger.w("Transport Descriptor in NULL: " + cmd);
                setTransportToOffline(tr, login);
            } else {
                // The end flag is recorded and announced even when the account is not connected.
                if (cmd.hasParam("end") && cmd.getEnd()) {
                    tr_desc.setEndStatusReceived(true);
                    for (int i = 0; i < listeners.size(); i++) {
                        NetListener listener = listeners.elementAt(i);
                        listener.endStatusListReceived(tr, login);
                    }
                } else {
                    if (tr_desc.isConnectedORInProgress()) {
                        // A command without st is mapped from "UNKNOWN". conn counts as true only
                        // for the exact string "true".
                        String stStr = "UNKNOWN";
                        if (cmd.hasParam("st")) {
                            stStr = cmd.getStStr();
                        }
                        boolean connected = false;
                        if (cmd.hasParam("conn") && cmd.getConnStr().equals("true")) {
                            connected = true;
                        }
                        String psm = null;
                        if (cmd.hasParam("psm")) {
                            psm = cmd.getStringParam("psm");
                        }
                        byte status = ContactListElement.getInternalStatus(stStr, psm);
                        // show mobile contacts as offline when the account is configured so
                        if (status == 8 && tr_desc.getBool("showmobileasoffline")) {
                            status = 6;
                        }
                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener listener = listeners.elementAt(i);
                            // A missing displayName is passed as "" rather than null.
                            listener.statusChanged(tr_desc, ContactListElement.getCLEKey(tr, cmd.getId(), login), status, psm,
                                    cmd.hasParam("displayName") ? cmd.getStringParam("displayName") : "", connected);
                        }
                    }
                }
            }
        }

        private void processMsg(ProtocolCommand cmd) {
            processMsgCommand(cmd);

            // Forces the widgets to recount unread messages after the message is handled.
            Bundle bundle = new Bundle();
            bundle.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().updateAllWidgets(bundle);
        }

        private void processRem(ProtocolCommand cmd) {
            for (int i = 0; i < listeners.size(); i++) {
                NetListener listener = listeners.elementAt(i);
                listener.contactDeleted(cmd.getTr(), cmd.getId(), cmd.getLgn());
            }
        }

        private void processErr(ProtocolCommand cmd) throws Exception {
            try {
                byte errorCode = cmd.getCode();
                Logger.e(">>> Gate ERROR received. Code " + (int) errorCode + " Description: " + cmd.getDesc());
                // Connection progress stops for every error code, including ignored and unknown
                // ones.
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

                // Codes 4, 23 and 25 share one handler. Code 34 is ignored on purpose. Unknown
                // codes are shown with the server's description.
                switch (errorCode) {
                    case 1: // session lost : reconnect to Gate
                        handleErrSidLost();
                        break;
                    case 4:
                        handleErrUnknownCommand(cmd);
                        break;
                    case 10:
                        handleErrLoginUnregistered(cmd);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 37:
                        handleErrRegistration(cmd);
                        break;
                    case 23:
                    case 25:
                        handleErrUnknownCommand(cmd);
                        break;
                    case 30: // login not allowed
                        handleErrLoginForbidden();
                        break;
                    case 31:
                    case 33:
                        handleErrLicense(cmd);
                        break;
                    case 32: // trial expired
                        handleErrTrialExpired();
                        break;
                    case 34:
                        break;
                    case 41: // Overload
                        TransportManager.this.disconnectAll(false, true, false);
                        showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources()
                                .getString(R.string.system_overload));
                        break;
                    case 43: // invalid instID
                        handleErrInvalidInstId();
                        break;
                    case 48: // another session
                        handleErrAnotherSessionDetected(cmd);
                        break;
                    case 102: // connection denied (Not allowed IP adress)
                        handleErrConnectionDenied();
                        break;
                    case 115:
                        TransportManager.this.disconnectAll(false, true, false); // disconnect from Gate
                        break;
                    default:
                        Logger.e("Unprocessed error!");
                        showGateConnErrorNotification((byte) 4, cmd.getDesc());
                        break;
                }
            } catch (Exception e) {
                // Any exception from the handlers is logged here and does not leave this method.
                Logger.e("Process Err command: ", e);
            }
        }

        private void handleErrInvalidInstId() {
            disconnectAll(true);
            // The ID must be cleared after the disconnect and before the new connection, so that
            // the new connection does not reuse it.
            SettingsManager.setInstID(null);
            connect2Gate(); // connect to Gate again with a new instance ID
        }

        private void handleErrConnectionDenied() {
            Logger.e("Connection denied (Not allowed IP)");
            disconnectAll(false, true, false); // disconnect from Gate
            showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources()
                    .getString(R.string.not_allowed_ip));
        }

        private void handleErrAnotherSessionDetected(ProtocolCommand cmd) {
            Logger.w("Another session detected");
            disconnectAll(false, true, false);
            Informer.displayConnErrorNotification(cmd.getDesc());
        }

        private void handleErrTrialExpired() {
            Logger.e("TRIAL EXPIRED ERROR");
            SettingsManager.setBooleanProperty("TRIAL_EXPIRED", true);
            disconnectAll(false, true, false); // disconnect only from Gate
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).registrationErrorOccured(IMplusApp.getInstance().getString(R.string.trial_expired_msg));
            }
        }

        private void handleErrLoginForbidden() {
            String s = "TO SUPPORT : RECEIVE LOGIN NOT ALLOWED FOR USER, reset instID";
            if (SettingsManager.isLicenced())
                s += " , reset licenced installation";
            else
                s += " , reset TRIAL installation";

            Logger.e(s);
            // Both the instance ID and the licence flag are reset. A new registration is sent only
            // while the session is not yet established.
            SettingsManager.setInstID(null);
            SettingsManager.setLicenced(false);
            if (poster != null && !poster.isSessionEstablished()) // connecting process failed
            {
                sendRegisterRequest();
            }
        }

        private void handleErrRegistration(ProtocolCommand cmd) {
            Logger.e("!!GATE REGISTRATION ERROR");
            // Codes without an override keep the server's description as the message.
            int errTextId = -1;
            boolean overrideTextError = false;

            switch (cmd.getCode()) {
                case 22: // wrong license entered
                    overrideTextError = true;
                    errTextId = R.string.wrong_lic_entered_msg;
                    break;
                case 37: // license for another version
                    overrideTextError = true;
                    errTextId = R.string.another_ver_lic_msg;
                    break;
                case 28: // unknown registration error
                    overrideTextError = true;
                    errTextId = R.string.unknown_reg_err_msg;
                    break;
                case 29: // license used
                    overrideTextError = true;
                    errTextId = R.string.lic_is_used_msg;
                    break;
                case 31: // canceled
                    overrideTextError = true;
                    errTextId = R.string.lic_canceled_msg;
                    break;
                case 33: // exp
                    overrideTextError = true;
                    errTextId = R.string.lic_exp_msg;
                    break;
                default:
                    break;
            }

            // An established session is kept. Only a registration failing during connect drops the
            // Gate.
            if (poster != null && !poster.isSessionEstablished()) // connecting process failed
                disconnectAll(false, true, false);

            String errMsg = cmd.getDesc(); // default server-given text error msg
            if (overrideTextError)
                errMsg = IMplusApp.getInstance().getResources().getString(errTextId);

            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).registrationErrorOccured(errMsg);
            }
        }

        private void handleErrLicense(ProtocolCommand cmd) {
            Logger.e("TO SUPPORT: !!! Receive license exp error and reset licenced flag");
            Logger.e("USED LICENSE: " + SettingsManager.getLicence());

            // The licence flag is cleared for both codes 31 and 33. Listeners get the server's
            // description unchanged.
            SettingsManager.setLicenced(false);

            if (poster != null && !poster.isSessionEstablished()) // connecting process failed
                disconnectAll(false, true, false);

            String errMsg = cmd.getDesc(); // default server-given text error msg

            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).registrationErrorOccured(errMsg);
            }
        }

        private void handleErrLoginUnregistered(ProtocolCommand cmd) {
            disconnectAll(false, true, false); // disconnect from Gate
            String description = ""; // if no description is present in Gate`s error command
            if (cmd.hasParam("desc")) {
                description = cmd.getDesc();
            }

            // Uses notification type 3. The other Gate errors here use type 4.
            showGateConnErrorNotification((byte) 3, description);
        }

        private void handleErrUnknownCommand(ProtocolCommand cmd) {
            String desc = "";
            if (cmd.hasParam("desc")) {
                desc = cmd.getDesc();
            } // if no description is present in Gate`s error command

            showGateConnErrorNotification((byte) 4, desc);
        }

        private void handleErrSidLost() {
            // Drops the Gate session and immediately connects again, unlike the other errors,
            // which leave the Gate disconnected.
            disconnectAll(true, true, false); // disconnect from Gate
            connect2Gate();
        }

        /**
         * Handles a per-transport failure. Absent rsn, code and lgn default to "", 0 and null.
         * Each case sets whether onConnectionFailed runs and whether the Gate may be dropped
         * afterwards. Cases that return skip both steps.
         */
        private void processFail(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String reason = "";
            if (cmd.hasParam("rsn")) {
                reason = cmd.getStringParam("rsn");
            }

            byte code = 0;
            if (cmd.hasParam("code")) {
                code = cmd.getCode();
            }

            String login = null;
            if (cmd.hasParam("lgn")) {
                login = cmd.getLgn();
            }

            String url = null;
            if (cmd.hasParam("url")) {
                url = cmd.getStringParam("url");
            }
            TransportDescriptor td = getDescriptor(tr, login);
            // a missing descriptor is expected for the 'B' transport
            if ((td == null) && (tr != 'B')) {
                Logger.w("Transport Descriptor in NULL: " + cmd);
                setTransportToOffline(tr, login);
            }
            String sessionID = null;
            if (poster != null) {
                sessionID = poster.getSessionID();
            } else {
                sessionID = "posterNULL";
            }
            Logger.w(">>> Connection failed: " + reason + ". tr: " + tr + ", code: " + code + ", lgn: " + login + ", SID: " + sessionID);
            // disconneted decides whether onConnectionFailed runs. disconnetedFromGate stays true
            // unless a case clears it, which only codes 8, 43 and 44 do.
            boolean disconneted = false;
            boolean disconnetedFromGate = true;
            switch (code) {
                case 2:
                    disconneted = true;
                    reason = IMplusApp.getInstance().getResources()
                            .getString(R.string.another_device_signedin, getTransportName(cmd.getTr()));
                    break;
                case 3:
                    // Access denied, wrong Login Password pair
                    disconneted = true;
                    // The tokens are cleared only when the reason text contains this exact server
                    // phrase. Any other code 3 reason is shown unchanged.
                    if (tr == 'F' && reason != null
                            && reason.indexOf("Authorization failed, please check your login/password") != -1) {
                        SettingsManager.setSessionTokenId(login, "");
                        SettingsManager.setFBLongLiveToken(login, "");
                        reason = IMplusApp.getInstance().getResources().getString(R.string.autorization_failed);
                    }
                    break;
                case 4:
                    // A true result means a reconnect was scheduled, so the failure is not
                    // reported.
                    if (handleFailLogin(tr, login, td)) {
                        return;
                    }
                    disconneted = true;
                    break;
                case 5:
                case 6:
                case 7:
                    // disconnect from Gate
                    TransportManager.this.disconnectAll(false, true, false);
                    showGateConnErrorNotification((byte) 2, reason);
                    return;
                case 8:
                case 43:
                case 44:
                    disconneted = true;
                    disconnetedFromGate = false;
                    if (tr == 'B' && BeepConfActivity.getLastVisualInstance() != null)
                        BeepConfActivity.getLastVisualInstance().registrationFailed(tr, login, reason, code);
                    break;
                case 9:
                    disconneted = true;
                    break;
                case 10:
                    disconneted = true;
                    break;
                case 11:
                case 15:
                case 20:
                    // For codes 11, 15 and 20 the alert is always shown. It counts as a failure
                    // only for 'B' while the BeepConf screen is displayed; otherwise nothing is
                    // disconnected.
                    IMplusApp.getInstance().displayInfoAlert(reason, null);
                    if (tr == 'B' && BeepConfActivity.isDisplayed()) {
                        disconneted = true;
                        break;
                    }
                    return; // disconnects are not needed for this type of errors
                case 12:
                    if (tr == 'F') {
                        disconneted = true;
                    }
                    break;
                case 14:
                    // Only 'B' treats code 14 as a failure. Other transports get an alert and stay
                    // connected.
                    if (tr == 'B') {
                        disconneted = true;
                        break;
                    }
                    IMplusApp.getInstance().displayInfoAlert(reason, null);
                    return;
                case 16:
                    handleFailCantInviteToConf(cmd);
                    return;
                case 17:
                    disconneted = true;
                    break;
                case 18:
                    disconneted = true;
                    break;
                case 19: // invalid access token
                case 21:
                    disconneted = true;
                    // Each transport clears its own stored tokens. For 'F' and 'K' the reason is
                    // also replaced with a local message; for other transports the server's reason
                    // stays.
                    if (tr == 'F') {
                        SettingsManager.setSessionTokenId(login, "");
                        SettingsManager.setFBLongLiveToken(login, "");
                        reason = getFbConnectErrorMessage(tr, login);
                    }
                    if (tr == 'K') {
                        reason = IMplusApp.getInstance().getResources().getString(R.string.skype_account_token_invalid);
                        SettingsManager.setAccesToken("skype_accestoken", login, "");
                        SettingsManager.setRefreshToken("skype_refreshtoken", login, "");
                    }
                    if (tr == 'G') {
                        SettingsManager.setAccesToken("gtalk_accestoken", login, "");
                        SettingsManager.setRefreshToken("gtalk_refreshtoken", login, "");
                    }
                    break;
                case 22:
                case 24:
                case 23:
                    IMplusApp.getInstance().displayInfoAlert(reason, null);
                    return;
                case 41:
                    disconneted = true;
                    break;
                case 42:
                    disconneted = true;
                    break;
                case 48:
                    // Resets the descriptor state without reporting a failure. The Gate check
                    // below still runs.
                    setTransportDescriptorState(td, (byte) 0);
                    break;
                case 57:
                    // A server-supplied reason takes priority. The local text is used only when
                    // the reason is empty.
                    if (tr == 'K' && StringUtils.isEmpty(reason)) {
                        reason = IMplusApp.getInstance().getResources().getString(R.string.skype_account_not_linked);
                    }
                    disconneted = true;
                    break;
                case 120:
                    // push token is invalid: drop it and register a new one
                    GCMIntentService.dropInvalidTokenAndRegisterNew();
                    break;
                default:
                    Logger.w(">>> Unknown Fail command! tr: " + tr + ", lgn: " + login + ", code: " + code + ", reason: " + reason);
                    break;
            }
            if (disconneted) {
                onConnectionFailed(tr, login, td, code, reason, url);
            }
            // If no transport is connected or connecting, disconnect from Gate
            if (disconnetedFromGate && !TransportManager.this.hasConnectedOrInProgress()) {
                disconnectAll(false, disconnetedFromGate, false);
            }
        }

        private void handleFailCantInviteToConf(ProtocolCommand cmd) {
            String id = null;
            if (cmd.hasParam("id")) {
                id = cmd.getId();
            }
            String info = IMplusApp.getInstance().getResources().getString(R.string.INVITE_FAILED_1) + id
                    + IMplusApp.getInstance().getResources().getString(R.string.INVITE_FAILED_2);
            IMplusApp.getInstance().displayInfoAlert(info, null);
        }

        private boolean handleFailLogin(char tr, String login, TransportDescriptor transportDescriptor) {
            // reconnect the transport while below the reconnect limit
            boolean result = false;
            // Retries only while fewer than 3 reconnects have been counted. At 3 the caller treats
            // code 4 as a normal connection failure.
            if (transportDescriptor.getReconnectCount() < 3) {
                transportDescriptor.countReconnectDelay();
                // Before the delayed reconnect, the account is shown as status 6, its descriptor
                // goes to state 0, and its contact list is emptied, so the next list arrives into
                // an empty store.
                currentStatuses.put(getAccountKey(tr, login), (byte) 6);
                setTransportDescriptorState(transportDescriptor, (byte) 0);
                IMplusApp.getContactList().clear(tr, login);
                startConnecting(tr, login, transportDescriptor.getReconnectDelay());
                result = true;
            }
            return result;
        }

        private void processAuthRequest(ProtocolCommand cmd) {
            final String uid = cmd.getId();
            char trID = cmd.getTr();
            String lgn = cmd.getLgn();

            if (trID == 'I') {
                ContactListElement exists = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(trID, uid, lgn));
                // For ICQ, while ICQBLOCKAUTHMESSAGE is on (the default), requests are ignored
                // unless the sender is an element that came from the contact list.
                if (SettingsManager.getBooleanProperty("ICQBLOCKAUTHMESSAGE", true) && (exists == null || !exists.isFromCL())) {
                    Logger.i("Ignoring auth requst not from CL for ICQ: " + lgn + ", id: " + uid);
                    return;
                }
            }

            showAuthRequestNotification(uid, lgn, trID);
        }

        private void processRdr(ProtocolCommand cmd) {
            // Forgets the remembered gate before switching to the ip and port given by the
            // redirect.
            SettingsManager.setLastGateConnected("", 0);
            redirect(cmd.getStringParam("ip"), cmd.getStringParam("port"), true);
        }

        private void processAvatarHash(ProtocolCommand cmd) {
            String hash = cmd.getStringParam("hash");
            char tr = cmd.getTr();
            String id = cmd.getId();
            String lgn = cmd.getLgn();

            // An empty hash means the contact has no avatar, so any cached one is removed.
            if (StringUtils.isNotEmpty(hash)) {
                // Requests the image only when no avatar with this hash is stored and compact mode
                // is off. id and lgn are escaped for the command syntax.
                if (!AvatarManager.hasAvatar(id, tr, hash) && SettingsManager.isCompactModeDisabled()) {
                    sendSafeRequest("AvatarReq tr(" + tr + ") id(" + ProtocolCommand.escape(id) + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
                }
            } else // deleting avatar from cache
            {
                AvatarManager.removeAvatar(lgn, id, tr);
            }
        }

        private void processAvatarReady(ProtocolCommand cmd) {
            String host = poster.getBaseUrl();

            // Drops the port from the base URL; for example "host:8080" becomes "host".
            if (host.indexOf(':') >= 0)
                host = host.substring(0, host.indexOf(':'));

            AvatarDownloader.loadAvatar(host, poster.getSessionID(), cmd, listeners);
        }
    }

    /**
     * Listeners are notified one by one, by index, in the order of this vector.
     */
    private Vector<NetListener> listeners = new Vector<NetListener>();
    private Poster poster = null;
    /**
     * Holds the last known status byte per account, keyed by getAccountKey(tr, login).
     */
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
}
