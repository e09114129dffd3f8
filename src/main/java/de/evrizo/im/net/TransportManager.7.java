package de.evrizo.im.net;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.im.xmpp.XMPPRoomParser;
import de.evrizo.inappbilling.LicenseManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

    /**
     * Shared by all instances, keyed by contact key; a new info map replaces the earlier entry.
     */
    private static final Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();

    private Vector<NetListener> listeners = new Vector<NetListener>();

    private final Hashtable<Character, String> availableTransportList = new Hashtable<Character, String>();

    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();

    private Poster poster = null;

    private byte currentGlobalStatus = 1;

    private long lastConnected2GateTimestamp = 0L;

    /**
     * Receives parsed gate commands, updates account, contact and dialog state, and notifies the
     * registered listeners.
     */
    private class GateListener implements PosterListener {
        private void processUserInfo(ProtocolCommand parsedCmd) {
            try {
                String infoMapString = parsedCmd.getInfoMap();

                if (infoMapString != null) {
                    String contactKey = ContactListElement.getCLEKey(parsedCmd.getTr(), parsedCmd.getId(), parsedCmd.getLgn());
                    if (StringUtils.isNotEmpty(infoMapString)) {
                        UserInfo userInfo = new UserInfo(contactKey);
                        String[] data = infoMapString.split("&");
                        // Pairs are visited from last to first, so if putData replaces an existing
                        // key, the pair that appears first in the string is the one kept.
                        for (int i = data.length - 1; i >= 0; i--) {
                            String dataString = data[i];
                            int j = dataString.indexOf("=");
                            // A pair must have a non-empty key before '='. Text with no '=' or a
                            // leading '=' (for example "=x") is stored whole as a key with an
                            // empty value.
                            if (j > 0) {
                                String key = dataString.substring(0, j);
                                String value;
                                if (j + 1 < dataString.length()) {
                                    value = dataString.substring(j + 1, dataString.length());
                                    try {
                                        // URLDecoder turns '+' into a space and throws on a
                                        // malformed '%' escape; such a value is stored as "".
                                        value = URLDecoder.decode(value);
                                    } catch (Exception e) {
                                        Logger.w("Exception while decode str: " + value);
                                        value = "";
                                    }
                                } else {
                                    Logger.w("Value of the parameter: " + key + " is empty");
                                    value = "";
                                }
                                userInfo.putData(key, value);
                            } else {
                                Logger.w("Invalid parameter of the infoMap: " + dataString);
                                userInfo.putData(dataString, "");
                            }
                        }

                        TransportManager.usersInfo.put(userInfo.getKey(), userInfo);
                        dispatchUserInfoReceived(userInfo);
                    } else {
                        // An empty infoMap still replaces any cached info with an empty UserInfo,
                        // but listeners receive null in this case.
                        TransportManager.usersInfo.put(contactKey, new UserInfo(contactKey));
                        dispatchUserInfoReceived(null);
                    }
                } else {
                    Logger.w("InfoMap is NULL");
                }
            } catch (Throwable exception) {
                Logger.e("Error while processing infoMap", exception);
            }
        }

        private void dispatchUserInfoReceived(UserInfo userInfo) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.elementAt(i).userInfoReceived(userInfo);
                }
            }
        }

        private void mapDlgIds(Hashtable<String, DialogContent> dlgs, String clientDlgId, String gateDlgId) {
            DialogContent g = dlgs.get(clientDlgId);
            if (g != null) {
                g.setDialogID(gateDlgId);

                // Locking the table makes the remove and put one step for other code that also
                // synchronizes on it, so that code never sees the dialog missing.
                synchronized (dlgs) {
                    dlgs.remove(clientDlgId);
                    dlgs.put(gateDlgId, g);
                }
            }
        }

        private void mapDlgIdsByOldKey(Hashtable<String, DialogContent> dlgs, String oldDialogKey, String clientDlgId, String gateDlgId) {
            DialogContent g = dlgs.get(oldDialogKey);
            if (g != null) {
                g.setDialogID(gateDlgId);

                synchronized (dlgs) {
                    dlgs.remove(oldDialogKey);
                    // The new key is read after setDialogID, so the entry is stored under the key
                    // the dialog reports with its gate id. Pager keys are renamed in the same
                    // locked step.
                    dlgs.put(g.getDialogKey(), g);
                    DialogManager.replaceDialogKeysInPager(oldDialogKey, g.getDialogKey());
                }
            }
        }

        // parses "key=value" pairs separated by '&'
        private Hashtable<String, String> parseExtOpts(String s) {
            // Example: "persistent=true&name=My%20Room" yields persistent -> "true" and name ->
            // "My%20Room". Values are not decoded here, and a repeated key keeps its last value.
            Hashtable<String, String> h = new Hashtable<String, String>();

            if (s == null || "".equals(s)) {
                return h;
            }

            int pos = 0;
            int amp = s.indexOf('&', pos);

            do {
                String token = s.substring(pos, (amp == -1) ? s.length() : amp);
                // Every token must contain '='; the key is the text before the first '=' and the
                // value is the rest, so "a=b=c" gives key "a" and value "b=c". A token with no '='
                // makes substring throw, and so does an empty token from a trailing '&'.
                String key = token.substring(0, token.indexOf('='));
                String value = token.substring(token.indexOf('=') + 1);

                h.put(key, value);

                pos = amp + 1;
                if (amp == -1) {
                    break;
                }

                amp = s.indexOf('&', pos);
            } while (true);

            return h;
        }

        private void processInvite(ProtocolCommand parsedCmd) {
            char trID = parsedCmd.getTr();
            if (parsedCmd.hasParam("dlgid")
                    && TransportDescriptor.isServiceSupportConference(trID)) {
                String id = parsedCmd.getId();
                String login = parsedCmd.getLgn();
                String dlgid = parsedCmd.getDlgID();
                // Invites where id equals login (ignoring case) are ignored.
                if (!StringUtils.equalsIgnoreCase(id, login)) {
                    String key = ContactListElement.getCLEKey(trID, id, login);
                    ContactListElement cle = IMplusApp.getContactList().getElement(key);
                    // An unknown inviter is added with status 6 and marked as not from the contact
                    // list.
                    if (cle == null) {
                        cle = new ContactListElement(trID, id, login, true);
                        cle.setStatus((byte) 6, true);
                        cle.setFromCL(false);
                        IMplusApp.getContactList().addElement(cle, true);
                    }
                    Logger.i("processInvite dialogID = " + dlgid + " cle = " + cle.getID());
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).invitationtToXMPPConferenceReceived(cle, dlgid);
                    }
                }
            }
        }

        private void processChat(ProtocolCommand parsedCmd) {
            String action = parsedCmd.hasParam("action")?(String)parsedCmd.getParam("action"):null;
            if (!StringUtils.isEmpty(action)) {

                if ("join".equals(action)) {
                    try {
                        char trID = parsedCmd.getTr();
                        if (parsedCmd.hasParam("dlgid")
                                && TransportDescriptor.isServiceSupportConference(trID)) {

                            String id = parsedCmd.getId();
                            String login = parsedCmd.getLgn();
                            String nick = parsedCmd.getActorNick();
                            // When id equals login (ignoring case), the account itself joined,
                            // which is treated as the room being created.
                            if (!StringUtils.equalsIgnoreCase(id, login)) {
                                String key = ContactListElement.getCLEKey(trID, id, login);
                                ContactListElement cle = IMplusApp.getContactList().getElement(key);
                                if (cle == null) {
                                    cle = new ContactListElement(trID, id, login, true);
                                    cle.setStatus((byte) 6, true);
                                    cle.setName(nick);
                                    cle.setFromCL(false);
                                    IMplusApp.getContactList().addElement(cle, true);
                                }
                                // The key is built from the command fields rather than taken from
                                // the found dialog.
                                String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
                                DialogContent dialog = DialogManager.findDialog(cle, parsedCmd.getDlgID(), true);

                                // Read before addUser so listeners can tell a rejoin from a first
                                // join.
                                boolean wasBefore = dialog.hasUser(cle);

                                dialog.addUser(cle.getKey());
                                cle.addDialogToList(dialog.getDialogID(), dialog);

                                long time = parsedCmd.getTime();
                                // A time of 0 means the gate sent none and the local clock is
                                // used. Otherwise the gate offset is subtracted, so time 1000500
                                // with offset 500 gives 1000000.
                                long l = (time == 0) ? System.currentTimeMillis() : time - Utils.getGateDiff();
                                for (int i = 0; i < listeners.size(); i++) {
                                    listeners.elementAt(i).elementJoined(cle, dialogKey, wasBefore, l);
                                }
                            } else {
                                ContactListElement cle  = new ContactListElement(trID, id, login, false);
                                DialogContent dialog = findAndUpdateDialogProperties(cle, parsedCmd.getDlgID(), true);

                                long time = parsedCmd.getTime();
                                long createTime;
                                if (time == 0) {
                                    createTime = System.currentTimeMillis();
                                } else {
                                    createTime = time - Utils.getGateDiff();
                                }

                                for (int i = 0; i < listeners.size(); i++) {
                                    listeners.elementAt(i).roomCreated(dialog.getDialogKey(), createTime);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("TransportManager Process Join error: ", e);
                    }
                } else if ("kick".equals(action) || "leave".equals(action)) {
                    try {
                        char trID = parsedCmd.getTr();
                        if (parsedCmd.hasParam("dlgid")
                                && TransportDescriptor.isServiceSupportConference(trID)) {
                            String id = parsedCmd.getId();
                            String login = parsedCmd.getLgn();
                            if (!StringUtils.equalsIgnoreCase(id, login)) {
                                // The element may be absent, and listeners then receive a null
                                // element.
                                ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(trID, id, login));

                                String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());

                                DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                                // Only "kick" is reported as a kick; "leave" reports false.
                                boolean kikedFromConf = "kick".equals(action);

                                if (cle != null && dialog != null) {
                                    dialog.userLeftConversation(cle);
                                }

                                long time = parsedCmd.getTime();
                                long l = (time == 0) ? System.currentTimeMillis() : time - Utils.getGateDiff();
                                for (int i = 0; i < listeners.size(); i++) {
                                    listeners.elementAt(i).elementLeft(cle, dialogKey, kikedFromConf, l);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("TransportManager Process Join error: ", e);
                    }
                } else if ("roster".equals(action)) {
                    // ignored
                } else if ("setTopic".equals(action)) {
                    String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
                    DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                    if (dialog != null) {
                        String param= parsedCmd.hasParam("topic") ? (String)parsedCmd.getParam("topic") : "";
                        // A blank topic, or one equal to the current topic, changes nothing and
                        // fires no event.
                        if (StringUtils.isNotBlank(param) && !StringUtils.equals(param, dialog.getTopic())) {
                            dialog.setTopic(param);
                            for (int i = 0; i < listeners.size(); i++) {
                                NetListener netListener = listeners.elementAt(i);
                                if (netListener != null) {
                                    netListener.chatTopicChanged(param, dialogKey);
                                }
                            }
                        }
                    }
                } else if ("dlgSync".equals(action) || "rosterChanged".equals(action)) {
                    // ignored
                } else if ("create".equals(action)) {

                    String dlgid = parsedCmd.getDlgID();
                    String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());

                    boolean isPersistent = false;
                    String roomName = null;

                    if (parsedCmd.hasParam("extOpts")) {
                        Hashtable<String, String> h = parseExtOpts(parsedCmd.getExtOpts());
                        // Only the exact text "true" marks the room persistent.
                        isPersistent = StringUtils.equals(h.get("persistent"), "true");
                        roomName = URLDecoder.decode(h.get("name"));
                    }

                    DialogManager.createXMPPRoom(parsedCmd.getTr(), parsedCmd.getLgn(), dlgid, roomName, true, isPersistent);

                    long time = parsedCmd.getTime();
                    long l = (time == 0) ? System.currentTimeMillis() : time - Utils.getGateDiff();
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).roomCreated(dialogKey, l);
                    }
                } else if ("discover".equals(action)) {

                    char trID = parsedCmd.getTr();
                    String login = parsedCmd.getLgn();
                    String host = (parsedCmd.hasParam("host")) ? (String) parsedCmd.getParam("host") : "";
                    String ids = (parsedCmd.hasParam("ids")) ? (String)parsedCmd.getParam("ids") : "";
                    XMPPRoomParser parser = new XMPPRoomParser(trID, login, host);

                    List<XMPPRoom> list = null;

                    // Listeners get an empty list when the gate sent no ids, but null when ids has
                    // no '=' or cannot be parsed. Only the text after the first '=' is parsed.
                    if (StringUtils.isNotEmpty(ids)) {
                        try {
                            if (ids.indexOf('=') != -1) {
                                list = parser.parse(ids.substring(ids.indexOf('=') + 1));
                            }
                        } catch (Exception e) {
                            Logger.e("Exception while parsing rooms list from GATE");
                        }
                    } else {
                        list = new ArrayList<XMPPRoom>();
                    }

                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).roomListReceived(trID, login, list);
                    }

                } else if ("destroy".equals(action)) {

                    try {
                        Logger.i("Destroyed room with dialogID = " + parsedCmd.getParam("dlgid"));
                    } catch (Exception e) {
                        Logger.e("Exception while parsing destroy room from GATE");
                    }
                }
            }
        }

        private void processId(ProtocolCommand parsedCmd) {
            if (parsedCmd.hasParam("inst")) {

                String instID = null;

                if (parsedCmd.hasParam("inst")) {
                    instID = parsedCmd.getInstId();
                }

                String licence = SettingsManager.getLicence();

                if (instID != null && !instID.equals("")) {
                    // getLicence must not return null. The licensed flag is true exactly when a
                    // licence string is stored.
                    SettingsManager.setLicenced(!licence.equals(""));
                    SettingsManager.setInstID(instID);
                    SettingsManager.setStringProperty("APP_BRNCH", Branch.getName());
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).registrationSuccesful();
                    }
                }
                if (licence.equals("")) {
                    Logger.d("->>> REGISTRATION IS OK ");
                } else {
                    Logger.d("->>> REGISTRATION IS OK ");
                    Logger.d("->>> LICENSE IS SET");
                }

                // Logging on happens only when a session is not yet established, so repeated
                // registration replies do not start a second logon.
                if (poster != null && !poster.isSessionEstablished()) {
                    logonToServer();
                    LicenseManager.checkLicenseIfNeeded();
                }
            } else if (parsedCmd.hasParam("sid")) {
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();
                lastConnected2GateTimestamp = System.currentTimeMillis();
                // In this branch the poster must already exist. The session id is set before the
                // feature options are sent.
                poster.setSessionID(parsedCmd.getStringParam("sid"));
                sendFeatureOpts();
            }
        }

        private void processTransp(ProtocolCommand parsedCmd) {
            // Transports are keyed by id, so a repeated id replaces the earlier description.
            availableTransportList.put(parsedCmd.getTr(), parsedCmd.getDesc());

            // Options, delayed tasks and transport logins are sent once, when the gate marks the
            // transport list complete.
            if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
                sendModeOpts();
                sendAvatarOpts();
                sendDelayedTasks();
                loginToTransports(true);
            }
        }

        private void processAuth(ProtocolCommand parsedCmd) {

            if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
                // If the app was set offline from push, the end of the auth list disconnects every
                // account and clears the flag instead of logging in.
                if (IMplusApp.isSetOfflineFromPush) {
                    IMplusApp.isSetOfflineFromPush = false;
                    disconnectAll(false);
                } else {
                    if (IMplusApp.isKeepSelectedStatus) {
                        IMplusApp.isKeepSelectedStatus = false;
                    }

                    sendModeOpts();
                    sendAvatarOpts();
                    loginToTransports(false);

                    checkAndChangeConnectionStatus();
                }
            } else if (!IMplusApp.isSetOfflineFromPush) {
                final char tr = parsedCmd.getTr();
                final String lgn = parsedCmd.getLgn();
                final String accKey = getAccountKey(tr, lgn);
                final TransportDescriptor tr_desc = getDescriptor(tr, lgn);

                if (tr_desc == null) {
                    Logger.w("Transport Descriptor in NULL: " + parsedCmd);
                    setTransportToOffline(tr, lgn);
                    return;
                }

                sendFeaturesForHistory(tr_desc.getBool("savehistory"), tr, lgn);

                tr_desc.resetReconnectCount();
                tr_desc.connectionRestored();
                tr_desc.setAuthWasReceived();

                // An account already in state 1 only gets the history feature and reconnect
                // bookkeeping above. Status, contact list and listener steps run only on the first
                // auth.
                if (tr_desc.getState() != 1) {
                    if (tr_desc.isDisable()) {
                        Logger.w("Auth for disabled account received. Send disconnect");
                        disconnectAccount(tr, lgn, true);
                        return;
                    }
                    // State 0 means the account reconnected from push, and only then is the
                    // contact list reloaded from the database when the hashes match.
                    boolean connectedFromPush = tr_desc.getState() == 0;

                    setTransportDescriptorState(tr_desc, (byte) 1);

                    if (TransportDescriptor.isSupportEmailNotifications(tr)) {
                        // sending the user's email notification preference to gate
                        sendEmailNotificationFeature(tr_desc, tr_desc.getBool("emailnotifications"));
                    }

                    final String cleHash = parsedCmd.getStringParam("clehash");
                    final String storedCleHash = SettingsManager.getCleHash(accKey);
                    Logger.d("Process Auth, lgn: " + lgn + ", tr: " + tr + ", cleHash: " + cleHash + ", storedCleHash: " + storedCleHash);

                    // A missing hash on either side counts as a mismatch, so the contact list is
                    // fetched again.
                    if (cleHash == null || storedCleHash == null || !storedCleHash.equals(cleHash)) {
                        Logger.i("Contact List should be received from server");

                        // Accounts of transport 'B' keep their stored contact list and visibility
                        // on a mismatch.
                        if (tr != 'B') {
                            ContactListStore.getInstance().clear(tr, lgn);
                            IMplusApp.getContactList().setVisible(tr, lgn, false, false, true, true);
                        }

                        if (StringUtils.isNotEmpty(cleHash)) {
                            tr_desc.setCleHash(cleHash);
                            ContactListStore.getInstance().createCLTable(tr, lgn);
                            MessageManager.createMsgTable(tr, lgn);
                        } else {
                            Logger.w("Gate didn't sent clehash!");
                        }

                    } else {
                        if (connectedFromPush) {
                            loadContactListElementsFromDB(tr_desc.getTrID(), tr_desc.getLogin());
                        }

                        if (StringUtils.isNotEmpty(cleHash)) {
                            ContactListStore.getInstance().createCLTableIfNotExists(tr, lgn);
                            MessageManager.createMsgTable(tr, lgn);
                        }
                    }

                    byte tmpStatus;
                    String tmpPsm = "";
                    byte status = ContactListElement.getInternalStatus(parsedCmd.getStStr(),
                            parsedCmd.hasParam("psm") ? parsedCmd.getPsm() : null);
                    // With isKeepSelectedStatus set, the user's global status and message win over
                    // the status reported by the gate.
                    if (IMplusApp.isKeepSelectedStatus) {
                        tmpStatus = getGlobalStatus();
                        tmpPsm = getGlobalStatusPsm();

                    } else {
                        tmpStatus = status;
                        if (parsedCmd.hasParam("psm")) {
                            tmpPsm = parsedCmd.getPsm();
                        }
                    }
                    final byte newStatus = tmpStatus;
                    final String newPsm = tmpPsm;
                    // The status map is updated at once, while the visible status is applied later
                    // on the handler.
                    currentStatuses.put(accKey, newStatus);
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The task runs later, so it checks again that the account is still
                            // connected before applying the status.
                            if (tr_desc.isConnected()) {
                                setCurrentStatus(tr, lgn, newStatus, newPsm);
                                boolean doSetGlobalStatus = true;

                                // An account without DND or invisible support does not overwrite a
                                // global status of 3 or 5.
                                if ((!tr_desc.isSupportDNDStatus() || !tr_desc.isSupportInvisibleStatus()) &&
                                        (currentGlobalStatus == 3 || currentGlobalStatus == 5)) {
                                    doSetGlobalStatus = false;
                                }

                                // Transport 'B' may set the global status only while it is 1.
                                if ((tr_desc.getTrID() == 'B') &&
                                        (currentGlobalStatus != 1)) {
                                    doSetGlobalStatus = false;
                                }

                                if (doSetGlobalStatus) {
                                    setGlobalStatus(newStatus, newPsm, false);
                                }
                            }
                        }
                    });
                    // Listeners are notified right away, without waiting for the posted status
                    // task.
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).connectionSuccessful(tr, lgn, newStatus);
                    }
                }
            }
        }

        private void checkAndChangeConnectionStatus() {
            int connectionLastChange = getConnectionLastChange();
            // Values 0 and 1 move to 2 and 3 moves to 4; any other value is left as is.
            if (connectionLastChange == 0 ||
                    connectionLastChange == 1) {
                setConnectionLastChange(2);
            } else if (connectionLastChange == 3) {
                setConnectionLastChange(4);
            }
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The activity may not exist yet, so the update is skipped then.
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().updateConnectingMessage();
                    }
                }
            });
        }
    }
}
