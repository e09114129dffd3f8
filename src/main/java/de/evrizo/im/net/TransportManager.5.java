package de.evrizo.im.net;

import android.accounts.Account;
import android.content.res.Resources;
import android.os.Bundle;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.inappbilling.PurchaseStore;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

    /**
     * Transport typing support types
     */
    public enum TransportTypingMode {
        None, WithStop, WithoutStop
    }

    private Vector<NetListener> listeners = new Vector<>();

    private final Hashtable<String, Byte> currentStatuses = new Hashtable<>();

    /**
     * Transport descriptors by account key
     */
    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<>();

    private Poster poster = null;

    private boolean connectivityAvailable = false;

    /**
     * List of connected transports
     *
     * @return Vector<String> of connected transports
     */
    public Vector<String> getConnectedDescriptors() {
        Vector<String> set = new Vector<>();
        for (Enumeration<TransportDescriptor> t = transports.elements(); t.hasMoreElements(); ) {
            TransportDescriptor tr_d = t.nextElement();
            // State 1 is treated as connected here and in the other state checks.
            if (tr_d != null && tr_d.getState() == 1) {
                set.add(tr_d.getTransportDescriptorName());
            }
        }
        return set;
    }

    public Vector<TransportDescriptor> getDescriptorsForTransport(char tr) {
        Vector<TransportDescriptor> set = new Vector<>();
        for (Enumeration<TransportDescriptor> t = transports.elements(); t.hasMoreElements(); ) {
            final TransportDescriptor tr_d = t.nextElement();
            if (tr_d != null && tr_d.getTrID() == tr) {
                set.add(tr_d);
            }
        }
        return set;
    }

    public int getCountDescriptorsForTransport(char tr) {
        int i = 0;
        for (Enumeration<TransportDescriptor> t = transports.elements(); t.hasMoreElements(); ) {
            final TransportDescriptor tr_d = t.nextElement();
            if (tr_d != null && tr_d.getTrID() == tr) {
                i++;
            }
        }
        return i;
    }

    public boolean hasConfiguredAccounts() {
        return transports.size() > 0;
    }

    /**
     * @return List of accounts we have in application, except Beep
     */
    public ArrayList<Account> getConfiguredAccounts() {
        ArrayList<Account> list = new ArrayList<>();
        for (Enumeration<TransportDescriptor> enumeration = transports.elements(); enumeration.hasMoreElements(); ) {
            TransportDescriptor transportDescriptor = enumeration.nextElement();
            if (transportDescriptor != null && transportDescriptor.getTrID() != 'B') {
                // An empty login is shown as "Account". The account type is the transport ID as a
                // one-character string.
                list.add(new Account((StringUtils.isNotEmpty(transportDescriptor.getLogin()) ? transportDescriptor.getLogin() : "Account"),
                        String.valueOf(transportDescriptor.getTrID())));
            }
        }
        return list;
    }

    /**
     * Determines if account with supplied parameters exists
     *
     * @param tr    Transport type
     * @param login Account login
     * @return true or false
     */
    public boolean hasAccount(char tr, String login) {
        // An empty or null login returns false without a lookup.
        return !StringUtils.isEmpty(login) && transports.containsKey(getAccountKey(tr, login));
    }

    private String getFbConnectErrorMessage(char trID, String login) {
        return IMplusApp.getInstance().getResources().getString(R.string.fb_conn_failed, getDescriptor(trID, login).getTransportDescriptorName());
    }

    /**
     * Last connected/disconnected timestamp
     */
    private int connectionLastChange = 0;

    public int getConnectionLastChange() {
        return connectionLastChange;
    }

    public synchronized void setConnectionLastChange(int connectionLastChange) {
        this.connectionLastChange = connectionLastChange;
    }

    /**
     * This method sets transport descriptor state and notify listeners
     * about new transport state
     *
     * @param trDesc Transport descriptor to update
     * @param state  New transport descriptor state
     */
    private void setTransportDescriptorState(TransportDescriptor trDesc, byte state) {
        setTransportDescriptorState(trDesc, state, null);
    }

    /**
     * State 0 records the disconnect time and resets the roster and end-status flags. It also
     * marks group conferences for rejoining, so the next connection starts from scratch. State 1
     * with push active stores the push flag; every other case only updates the account. Listeners
     * are notified last, so they see the stored state.
     */
    private void setTransportDescriptorState(TransportDescriptor trDesc, byte state, Bundle widgetBundle) {
        if (trDesc != null) {
            trDesc.setState(state);
            trDesc.storeState(state);

            if (state == 0) {
                trDesc.setLastDisconnectTime(System.currentTimeMillis());
                trDesc.setRosterReceived(false);
                trDesc.setEndStatusReceived(false);
                trDesc.setNeedJoinToConference(true);
            }

            if (state == 1 && SettingsManager.isPushActive()) {
                trDesc.storeIsInPush(true, widgetBundle, true);
            } else {
                trDesc.updateAccount(widgetBundle, false);
            }
            fireTransportStateChangedEvent(trDesc);
        }
    }

    private void fireTransportStateChangedEvent(TransportDescriptor trDesc) {
        NetListener listener;
        // Dispatch runs over a copy of the listener list, so a listener may add or remove
        // listeners inside its callback without disturbing the loop. The contains check skips any
        // listener removed earlier in the same dispatch.
        for (Iterator it = ((Vector<NetListener>) listeners.clone()).iterator(); it.hasNext(); ) {
            listener = (NetListener) it.next();
            if (listeners.contains(listener)) {
                listener.transportStateChanged(trDesc);
            }
        }
    }

    /**
     * Sends offline status for the account
     */
    public void setTransportToOffline(char tr, String login) {
        // The gate connection is started lazily; the offline command is sent whether or not that
        // connection is ready yet.
        if (poster == null) {
            connect2Gate();
        }
        sendChangeStatusCommand(tr, login, (byte) 6, null);
    }

    private boolean startedByPush;

    public boolean isStartedByPush() {
        return startedByPush;
    }

    public void setStartedByPush(boolean startedByPush) {
        Logger.d("Set started by push to " + startedByPush);
        this.startedByPush = startedByPush;
    }

    /**
     * Check if there is an account with the status not supported via this transportManager
     * not supported means it is online according to this status, but does not support it
     *
     * @param status a status we are going to change to (3 - DND, 2 - away, 5 - invisible)
     * @return true if at least one account with unsupported status is online, false otherwise
     */
    public boolean hasAccountWithUnsupportedStatus(byte status) {
        // Only statuses 5, 3 and 2 can be reported as unsupported; any other status returns false.
        // Only accounts that are connected or connecting are checked.
        TransportDescriptor td;
        Enumeration<TransportDescriptor> e = getDescriptors().elements();

        while (e.hasMoreElements()) {
            td = (TransportDescriptor) e.nextElement();
            if (td != null && td.isConnectedORInProgress()) {
                switch (status) {
                    case 5:
                        if (!td.isSupportInvisibleStatus())
                            return true;
                        break;
                    case 3:
                        if (!td.isSupportDNDStatus())
                            return true;
                        break;
                    case 2:
                        if (!td.isSupportAwayStatus())
                            return true;
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Determine if current accounts supports conference XMPP
     *
     * @return True if it suports, otherwise false
     */
    public boolean hasAccountsWithSupportXMPPconference() {
        boolean res = false;
        if (!transports.isEmpty()) {
            for (Enumeration<TransportDescriptor> trList = transports.elements(); trList.hasMoreElements(); ) {
                TransportDescriptor tr_desc = trList.nextElement();
                if (tr_desc != null && TransportDescriptor.isServiceSupportXMPPConference(tr_desc.getTrID()) && tr_desc.isConnected()) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * determine number of enabled accounts
     *
     * @return number of enabled accs
     */
    public int enabledAccounts(boolean isIncludeBeep) {
        int counter = 0;
        for (Enumeration<TransportDescriptor> trList = transports.elements(); trList.hasMoreElements(); ) {
            TransportDescriptor tr_desc = trList.nextElement();
            // Beep accounts are counted only when isIncludeBeep is true; disabled accounts never
            // are.
            if (tr_desc != null && ((isIncludeBeep) || tr_desc.getTrID() != 'B') && !tr_desc.isDisable()) {
                counter++;
            }
        }
        return counter;

    }

    public int disconnectedEnabledAccounts() {
        int counter = 0;
        for (Enumeration<TransportDescriptor> trList = transports.elements(); trList.hasMoreElements(); ) {
            TransportDescriptor tr_desc = trList.nextElement();
            // Counts enabled accounts in state 0, Beep included.
            if (tr_desc != null && !tr_desc.isDisable() && tr_desc.getState() == 0) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Holds transport typing support
     */
    private Map<Character, TransportTypingMode> trSupportTypingMode = new Hashtable<>();

    /**
     * Application transport typing mode for specified transport
     *
     * @return None if no mode is set, otherwise the stored mode
     */
    public TransportTypingMode getTrTypingSupport(char trId) {
        // Transports with no stored mode report None.
        return !trSupportTypingMode.containsKey(Character.valueOf(trId)) ? TransportTypingMode.None : trSupportTypingMode.get(Character.valueOf(trId));
    }

    /**
     * Set transport typing mode
     */
    private void setTransportTypingSupport(char trId, TransportTypingMode mode) {
        trSupportTypingMode.put(trId, mode);
    }

    /**
     * Disconnect all transports. Used when application goes to PUSH mode
     */
    public void goToPushAndDisconnect() {
        stopTransport(true);
    }

    public static void setAccountsDisconnetedOnPushExpired() {
        TransportManager transportManager = IMplusApp.getTransport();
        // Accounts are reset only when there is no poster or its session is not established.
        if (transportManager != null && (transportManager.poster == null || !transportManager.poster.isSessionEstablished())) {
            setAllConnectedAccountsDisconnected();
        }
    }

    /**
     * Only enabled, non-Beep accounts whose state is 1 are touched. Their cached status is set to
     * 6, the value setTransportToOffline sends as offline.
     */
    private static void setAllConnectedAccountsDisconnected() {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null) {
            for (Enumeration<TransportDescriptor> trList = transportManager.transports.elements(); trList.hasMoreElements(); ) {
                TransportDescriptor tr_desc = trList.nextElement();
                if (tr_desc == null) {
                    Logger.e("setAllConnectedAccountsDisconnected tr_desc is null");
                } else if (!tr_desc.isDisable() && tr_desc.getTrID() != 'B' && tr_desc.getState() == 1) {
                    setDisconnectedAndExitFromPush(transportManager, tr_desc);
                    transportManager.currentStatuses.put(getAccountKey(tr_desc.getTrID(), tr_desc.getLogin()), (byte) 6);
                }
            }
        }
    }

    /**
     * Unlike setAllConnectedAccountsDisconnected, this resets every enabled non-Beep account
     * whatever its current state.
     */
    public static void setAllAccountsDisconnected() {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null) {
            for (Enumeration<TransportDescriptor> trList = transportManager.transports.elements(); trList.hasMoreElements(); ) {
                TransportDescriptor tr_desc = trList.nextElement();
                if (tr_desc == null) {
                    Logger.e("setAllAccountsDisconnected tr_desc is null");
                } else if (!tr_desc.isDisable() && tr_desc.getTrID() != 'B') {
                    setDisconnectedAndExitFromPush(transportManager, tr_desc);
                    transportManager.currentStatuses.put(getAccountKey(tr_desc.getTrID(), tr_desc.getLogin()), (byte) 6);
                }
            }
        }
    }

    private static void setDisconnectedAndExitFromPush(TransportManager transportManager, TransportDescriptor transportDescriptor) {
        // The same bundle is filled by storeIsInPush and then passed to the state update, so both
        // writes land in one bundle.
        final Bundle widgetBundle = new Bundle();
        if (transportDescriptor != null) {
            transportDescriptor.storeIsInPush(false, widgetBundle, false);
            transportManager.setTransportDescriptorState(transportDescriptor, (byte) 0,
                    widgetBundle);
        }
    }

    public String getStatusMessage() {
        byte st = getGlobalStatus();
        Resources resources = IMplusApp.getInstance().getResources();
        String strPsm;

        // Statuses 5 and 7 always use fixed strings and ignore the status message. For other
        // statuses, the built-in label is used only when the message is empty. Statuses with no
        // case keep the empty or null message.
        if (st == 5)
            strPsm = resources.getString(R.string.st_invisible);
        else if (st == 7)
            strPsm = resources.getString(R.string.st_iamhere);
        else strPsm = getGlobalStatusPsm();

        if (StringUtils.isEmpty(strPsm)) {
            switch (st) {
                case 1:
                    strPsm = resources.getString(R.string.st_online);
                    break;
                case 4:
                    strPsm = resources.getString(R.string.st_na);
                    break;
                case 3:
                    strPsm = resources.getString(R.string.st_dnd);
                    break;
                case 2:
                    strPsm = resources.getString(R.string.st_away);
                    break;
                case 6:
                    strPsm = resources.getString(R.string.st_offline);
                    break;
                case 8:
                    strPsm = resources.getString(R.string.st_onmobile);
                    break;
            }
        }
        return strPsm;
    }

    //---------------------------------------------------------------------
    // Beep logic
    //---------------------------------------------------------------------

    /**
     * Send command for register Beep account
     */
    public void sendBeepRegisterRequest(char trType, String phoneNum, String selectedCountryCode, boolean reassign) {
        checkConnectionAvailability();

        if (poster == null) {
            connect2Gate();
        }

        final StringBuilder buf = new StringBuilder(100);

        buf.append("Reg tr(");
        buf.append(trType).append(')');
        buf.append(" lgn(").append(ProtocolCommand.escape(phoneNum)).append(')');

        buf.append(" extOpts(");
        buf.append("supportRereg=true");
        buf.append("&country=");
        buf.append(selectedCountryCode);
        if (reassign)
            buf.append("&reassign=true");
        buf.append(')');

        // Without an established session the command is queued as a delayed task instead of being
        // sent.
        if (poster != null && poster.isSessionEstablished()) {
            sendSafeRequest(buf.toString());
        } else {
            addToDelayedTasks(buf.toString());
        }
    }

    /**
     * Send command for answer from user on Beep verification dialog.
     */
    public void confirmBeepRegistration(String login, String secretCode) {
        checkConnectionAvailability();

        if (poster == null) {
            connect2Gate();
        }

        final StringBuilder buf = new StringBuilder(100);

        buf.append("Login tr(B");
        buf.append(") lgn(").append(ProtocolCommand.escape(login)).append(')');
        buf.append(" pwd()");
        buf.append(" extOpts(");
        buf.append("secretCode=").append(secretCode);
        buf.append(')');

        // Unlike the register and unregister requests, this is never queued; it goes to
        // sendSafeRequest even without an established session.
        sendSafeRequest(buf.toString());
    }

    private void checkConnectionAvailability() {
        checkConnectivityStatus(true);
        // Listeners are told only about lost connectivity here; nothing is sent when connectivity
        // is available.
        if (!this.connectivityAvailable) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).connectivityStateChange(false);
            }
        }
    }

    /**
     * Send Beep contact list
     *
     * @param login         account login
     * @param incremental   type of the sync
     * @param flurrySource  source of CL update
     */
    public void sendBeepContactList(String login, boolean incremental, String flurrySource) {
        // The first guard compares counts only. -1 means no count has been stored yet, so the very
        // first sync is never skipped. A full (non-incremental) sync is never skipped by either
        // guard.
        int contactsCnt = DeviceContactsManager.getInstance().getPhoneContactsCount();
        int savedCnt = SettingsManager.getBeepLastSyncContactsCount();

        // preventing sending multiple CL sync requests with the same contacts inside
        if ((savedCnt != -1) && (contactsCnt == savedCnt) && incremental) {
            Logger.d("Count of contacts from DB same as before and update is incremental, so ignoring this CL sync");
            return;
        }
        // actually get data for sync
        ArrayList<DeviceContact> allContacts = DeviceContactsManager.getInstance().getAllContacts();
        Logger.d("Loaded contacts from address book, count: " + allContacts.size());

        String contactsData = formatDeviceContacts(allContacts);
        // The second guard skips an incremental sync whose formatted contact data has the same MD5
        // as the last stored hash, even when the count has changed.
        String beepLastSyncHash = SettingsManager.getBeepLastSyncHash();

        // second check if we should abort CL sync
        // based on exactly the same content of the 2 subsequent CL updates
        if (incremental && StringUtils.equals(beepLastSyncHash, Utils.getMD5(contactsData))) {
            Logger.i("Hash of CL sync request is exactly the same as sent before, ignore");
            return;
        }

        // form the request header; the contact data is already inside contactsData variable
        final StringBuilder buf = new StringBuilder(allContacts.size() * 40);
        buf.append("SyncCL");
        if (incremental)
            buf.append(" incremental(true)");
        buf.append(" tr(B");
        buf.append(") lgn(").append(ProtocolCommand.escape(login)).append(')');
        buf.append(contactsData);

        // compress sync commands
        sendSafeCompressedRequest(buf.toString());

        // store hash, contacts count, sync date and status
        SettingsManager.setBeepLastSyncHash(Utils.getMD5(contactsData));
        // The hash and count are stored right after the request is handed to
        // sendSafeCompressedRequest. The next incremental sync with the same content is then
        // skipped.
        SettingsManager.setBeepLastSyncContactsCount(contactsCnt);
        Date currDate = new Date();
        SettingsManager.setLastBeepSyncCL(currDate);
        if (!incremental)
            SettingsManager.setLastBeepFullRefreshCLDate(currDate);
        // log action
        FlurryManager.logAction(incremental ? "beep-cl-update" : "beep-full-cl-refresh", flurrySource);

        // on full CL sync - clear before
        if (!incremental) {
            // On a full sync, local Beep contact data is cleared only after the request has been
            // sent and the sync dates stored.
            IMplusApp.getContactList().setVisible('B', login, false, false, true, false);
            ContactListStore.getInstance().clearBeepTable();
            DeviceContactsManager.getInstance().clearAllBeepData();
        }
    }

    private String formatDeviceContacts(List<DeviceContact> contacts) {
        StringBuilder ret = new StringBuilder(contacts.size() * 40);
        // The character after each entry is an '&' that gets trimmed before the list is closed. If
        // no contact has a phone number, the trimmed character is this '=' and the result is "
        // cl(id|nick)". Contacts without a phone number are left out, and a missing name falls
        // back to the phone number.
        ret.append(" cl(id|nick=");
        for (DeviceContact contact : contacts) {
            String phoneNumber = contact.getPhoneNumber();
            String name = contact.getName();
            if (!StringUtils.isEmpty(phoneNumber)) {
                if (StringUtils.isEmpty(name)) {
                    name = phoneNumber;
                }
                ret.append(URLEncoder.encode(phoneNumber)).append("|").append(URLEncoder.encode(name)).append("&");
            }
        }
        // delete the last character before closing the list
        ret.deleteCharAt(ret.length() - 1);
        ret.append(")");
        return ret.toString();
    }

    private boolean mBeepAccountExist;

    /**
     * @return True if a Beep account is marked as existing, otherwise false
     */
    public boolean isBeepAccountExist() {
        return mBeepAccountExist;
    }

    /**
     * Determines whether the first Beep account is in the registered state
     */
    public boolean isBeepAccountRegistered() {
        final Vector<TransportDescriptor> trsList = IMplusApp.getTransport().getDescriptorsForTransport('B');
        // Only the first descriptor returned for 'B' is consulted. It is compared against the
        // registered Beep state. With no Beep descriptor the result is false.
        return trsList.size() >= 1 ? trsList.firstElement().getBeepState() == 9 : false;
    }

    /**
     * Unregister Beep account
     */
    public void unregBeepAccount(char tr, String login) {
        Logger.d("Unregister beep lgn: " + login);

        checkConnectionAvailability();

        if (poster == null) {
            connect2Gate();
        }

        // disconnect account
        disconnectAccount(tr, login, true);
        // send disconnect event to listeners
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).transportDisconnected(tr, login);
        }

        final StringBuilder buf = new StringBuilder(100);

        buf.append("Unreg");
        buf.append(" tr(B");
        buf.append(") lgn(").append(ProtocolCommand.escape(login)).append(')');

        if (poster != null && poster.isSessionEstablished()) {
            sendSafeRequest(buf.toString());
            return;
        }

        addToDelayedTasks(buf.toString());
    }

    /**
     * Beep unregistered on server
     */
    private void unregackBeepAccount(char tr, String login) {
        // flurry log command
        FlurryManager.logAction("beep-deactivate", "unreg-ack");
        // clear Beep contacts from device contacts storage
        DeviceContactsManager.getInstance().unregister();
        DeviceContactsManager.getInstance().clearAllBeepData();

        // Dialogs and contact-list entries are removed only when the contact list is not empty.
        if (IMplusApp.getContactList().size() > 0) {
            // delete all dialogs and subscription of Beep
            DialogManager.removeDialogExceptUnread(tr, login);
            // delete contacts and GUI items from contact list
            IMplusApp.getContactList().clear(tr, login);
        }

        // remove Beep account from TransportSettings storage
        if (TransportSettings.deleteAccount(tr, login)) {
            // The in-memory transport is removed only if deleting the stored account succeeded.
            IMplusApp.getTransport().removeTransport(tr, login);
        }

        // drop Beep contact list table from data store
        ContactListStore.getInstance().dropBeepTable();

        // if there are no any accounts connected, just disconnect at all
        if (!hasConnectedOrInProgress())
            disconnectAll(false);
    }

    /**
     * Accounts of transports other than Beep
     *
     * @return True if account for other transport is exist, other wise - false
     */
    public boolean hasTransportsBesidesBeep() {
        Enumeration<TransportDescriptor> trList = transports.elements();
        while (trList.hasMoreElements()) {
            TransportDescriptor tr_desc = trList.nextElement();
            if (tr_desc != null && tr_desc.getTrID() != 'B') {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Return max for message text lenght for some transports
     *
     * @param tr Transport caracter ID
     * @return Max possible length
     */
    public static int getMaximumLengthForMessage(char tr) {

        int maxMessageLength;

        // Per-transport message length limits. Transports without their own case get 60000.
        switch (tr) {
            case 'A':
            case 'I': {
                maxMessageLength = 7000;

                break;
            }
            case 'F': {
                maxMessageLength = 10000;

                break;
            }
            case 'K': {
                maxMessageLength = 29999;

                break;
            }
            default: {
                maxMessageLength = 60000;
            }
        }

        return maxMessageLength;
    }

    private boolean isSkypePurchased = false;

    /**
     * Check if skype product is purchased
     */
    public void checkSkypePurchasedForLite() {
        // On any failure the flag keeps its previous value.
        try {
            isSkypePurchased = PurchaseStore.checkSkypePurchasedForLite();
        } catch (Throwable e) {
            Logger.e("Check Product Skype failed", e);
        }
    }

    private boolean isBeepPurchased = false;

    /**
     * Check if beep product is purchased
     */
    public void checkBeepPurchased() {
        try {
            isBeepPurchased = PurchaseStore.checkBeepPurchased();
        } catch (Throwable e) {
            Logger.e("Check Product Beep failed", e);
        }
    }

    /**
     * Check if Beep product is purchased application
     *
     * @return True if product is purchased, false otherwise
     */
    public boolean isBeepPurchased() {
        return isBeepPurchased;
    }


    /**
     * Update states to reflect recent purchase of Skype for Lite version
     */
    public void updateSkypePurchasedForLite() {
        AccountsFragment.reInvalide = true;
        checkSkypePurchasedForLite();
    }


    /**
     * Update states to reflect recent purchase of Beep
     */
    public void updateBeepPurchased() {
        AccountsFragment.reInvalide = true;
        // The Beep purchase is rechecked only in builds with useBeep enabled; otherwise the flag
        // stays as it was.
        if (BuildConfig.useBeep)
            checkBeepPurchased();
    }

    /**
     * this is used to decide whether we should show dialog warning user
     * that is tries to set status that is unsupported by his protocols
     *
     * @param status STATUS that user tries to set on account
     * @return names of protocols that do not support this status separated by comas
     */
    public String getTransportsWithoutStatusSupport(byte status) {
        StringBuilder result = new StringBuilder();
        TransportDescriptor td;

        for (Enumeration<TransportDescriptor> elements = transports.elements(); elements.hasMoreElements(); ) {
            td = (TransportDescriptor) elements.nextElement();

            // Unlike hasAccountWithUnsupportedStatus, this checks every configured account
            // regardless of connection state. Each transport name is listed once.
            if ((status == 5 && !td.isSupportInvisibleStatus())
                    || (status == 3 && !td.isSupportDNDStatus())
                    || (status == 2 && !td.isSupportAwayStatus())) {
                String trName = getTransportName(td.getTrID());

                if (result.indexOf(trName) == -1) {
                    result.append(trName);
                    result.append(", ");
                }
            }
        }

        // Trailing separator removal, for example "X, Y, " becomes "X, Y". An empty result is
        // returned as an empty string.
        if (result.length() > 2) {
            int index = result.lastIndexOf(", ");

            if (index >= 0) {
                // remove the last ", "
                result = result.delete(index, result.length());
            }
        }

        return result.toString();
    }


    /**
     * Get the part of the current status message that follows the "I am here" phrase
     *
     * @return String
     */
    public String getPositionOnMap() {
        String commomPhraze = IMplusApp.getInstance().getString(R.string.st_iamhere) + " ";
        String fullStatusPhraze = getGlobalStatusPsm();
        String s = "";

        try {
            s = fullStatusPhraze.length() > commomPhraze.length() ? fullStatusPhraze.substring(commomPhraze.length()) : "";
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * CMD - Proxy tr(..) lgn(..) ip(..) port(..) id(..) data(..)
     */
    public void sendProxy(char tr, String login, String proxyIp, String proxyPort, String data, String id) {
        final StringBuilder buf = new StringBuilder();
        buf.append("Proxy tr(").append(tr).append(") lgn(").append(ProtocolCommand.escape(login)).append(')');
        buf.append(" ip(").append(proxyIp).append(") port(").append(proxyPort).append(") id(").append(id)
                .append(") ");
        buf.append(" data(").append(data).append(")");

        sendSafeRequest(buf.toString());
    }

    /**
     * This method returns true if any account has history disabled
     *
     * @return true if at least one account does not save history
     */
    public boolean hasAccountsWithDisabledHistory() {
        Enumeration<TransportDescriptor> trList = transports.elements();
        while (trList.hasMoreElements()) {
            TransportDescriptor tr_desc = trList.nextElement();
            if (tr_desc != null && tr_desc.getBool("savehistory") == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enable history for the account and send the history features to the server
     */
    public void enableHistoryForAccount(char trID, String login) {
        TransportDescriptor tr_d = getDescriptor(trID, login);

        if (tr_d != null) {
            tr_d.setSaveHistory(true);
            // The features sent reflect the value just stored on the descriptor.
            sendFeaturesForHistory(tr_d.getBool("savehistory"), tr_d.getTrID(), tr_d.getLogin());
        }
    }

    private class GateListener implements PosterListener {

        @Override
        public void receiveResponse(String response) {
            int pos = 0;
            String cmd;
            int nextPos;
            // The response may hold several commands separated by line feeds (char code 10). Text
            // after the last line feed is still processed as a final command. Each command is
            // trimmed, so blank lines reach processNextCommand as empty strings. The thread yields
            // between commands.
            while (pos < response.length()) {
                nextPos = response.indexOf(10, pos);

                if (nextPos < 0) {
                    cmd = response.substring(pos);
                    pos = response.length();
                } else {
                    cmd = response.substring(pos, nextPos);
                    pos = nextPos + 1;
                }

                if (cmd != null) {
                    processNextCommand(cmd.trim());
                }
                Thread.yield();
            }
        }

    }

}
