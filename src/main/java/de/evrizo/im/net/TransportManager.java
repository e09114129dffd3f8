/*
 * Manages the client's connection to the gate server and the per-account transport sessions
 * carried over it. Account descriptors live in the transports table keyed by getAccountKey.
 * Outgoing traffic is built as text commands such as "Login tr(J) lgn(...)" and handed to the
 * current Poster through sendSafeRequest, which only logs when no poster exists. Connectivity
 * changes, user actions and prefListener drive the connect, disconnect and status methods. The
 * inner GateListener splits each gate response into lines and dispatches them by command name to
 * handlers that update descriptors, the contact list, dialogs and settings before notifying
 * NetListeners. A session typically runs startGateSession, then Id with a sid, then Transp lines
 * ending in end(true), which log in every descriptor in state 2, then one Auth per account.
 */
package de.evrizo.im.net;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.authhelpers.FacebookLongLiveTokenHelper;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.ProxySocketHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.newvisual.AuthRequestActivity;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.BeepInfoActivity;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.GateConnectErrorAlert;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.VKCAPTCHAActivity;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarDownloader;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.im.xmpp.XMPPRoomParser;
import de.evrizo.inappbilling.LicenseManager;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.utils.Base64;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Manager for all networks connections control and str sending, receiving
 * Keeps account descriptors and statuses keyed by getAccountKey, notifies NetListeners, and builds
 * text commands of the form "Name key(value) ..." that go out through sendSafeRequest.
 * Tracks gate transports per account, their statuses and listeners, and turns commands from the
 * gate into contact list, dialog, settings and notification updates.
 */
public class TransportManager {
    
    /**
     * Public static lock that processDlgSync holds while it renames dialogs from client ids to
     * gate ids. Code elsewhere can synchronize on the same object so it does not see a dialog
     * halfway through being rekeyed.
     */
    public static final Object DIALOG_SYNC_OBJECT = new Object();

    /**
     * Typing capability per transport, filled only from "Feature name(typingNotif)" commands.
     * getTrTypingSupport treats a missing entry as None, so sendTyping stays silent for a
     * transport until the gate has announced its mode.
     */
    private Map<Character, TransportTypingMode> trSupportTypingMode = 
        new Hashtable<Character, TransportTypingMode>();

    /**
     * None sends nothing. WithStop sends both start and stop Typing commands. WithoutStop sends
     * only the start form. See sendTyping.
     */
    public enum TransportTypingMode {
        None, WithStop, WithoutStop
    }

    /**
     * Replaced together with the poster in updateConnection and redirect. Each instance is an
     * inner class, so whichever poster calls it, it acts on this manager's shared fields.
     */
    private GateListener gateListener;

    /**
     * List of the managers listeners which will be notified about the manager's
     * events like connectivity changes
     */
    private Vector<NetListener> listeners = new Vector<NetListener>();

    /**
     * Available transport list.
     */
    private final Hashtable<Character, String> availableTransportList = new Hashtable<Character, String>();

    /**
     * List with the users' info
     */
    private static final Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();

    /**
     * Vector with the authorization requests which are waiting
     * for the user's answer
     */
    private static final Vector<AuthRequest> authRequests = new Vector<AuthRequest>(5, 0);

    /**
     * Current statuses, cleared when the network is lost
     */
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();

    /**
     * Transports and their descriptors.
     */
    private final Hashtable<String, TransportDescriptor> transports =
        new Hashtable<String, TransportDescriptor>();

    /**
     * Poster - class that maintains the queue of requests and responsible for
     * sending them to the servers.
     */
    private Poster poster = null;

    /**
     * True if network connections available
     */
    private boolean connectivityAvailable = false;

    /**
     * Network type from the last setConnectivityStatus call, -1 before the first call. A change of
     * type while connectivity stays up is treated like a regained network and can start
     * auto-connect.
     */
    private int networkType = -1;

    /**
     * Non-null once startConnectivityReceiver has created the receiver. checkConnectivityStatus
     * uses null to decide between starting the receiver and calling it directly.
     */
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Whether the register request is redirected
     */
    private boolean redirectedRequest = false;

    /**
     * Flag showing that Facebook connection is available
     */
    private boolean fbConnectAvailable = true;

    /**
     * Refreshed by checkSkypePurchasedForLite. A failing check leaves the previous value in place.
     */
    private boolean isSkypePurchased = false;

    /**
     * Set when a 'B' descriptor is loaded or added. Cleared by removeTransport and by
     * processBeepUnreg. isBeepAccountExist reads it without scanning transports.
     */
    private boolean mBeepAccountExist;

    /**
     * Filled by checkBeepPurchased, which the constructor calls only when BuildConfig.useBeep is
     * set. Otherwise it keeps its initial false.
     */
    private boolean isBeepPurchased = false;

    private byte currentGlobalStatus = 1;
    private String currentGlobalStatusPsm;
    /**
     * While true, setConnectivityStatus does not start auto-connect when the network returns or
     * changes type.
     */
    private boolean startedByPush = false;

    /**
     * Time the last sid arrived in processId. gateConnectionFailed logs the elapsed connection
     * time from it and then resets it to 0, so 0 means there is no uptime to report.
     */
    private long lastConnected2GateTimestamp = 0l;

    /**
     * Counter read indirectly by MainActivity's connecting message. connect moves 0 to 1.
     * checkAndChangeConnectionStatus moves 0 or 1 to 2, and 3 to 4.
     */
    private int connectionLastChange = 0;

    private Hashtable<String, AlertDialog> gotoAlertDialogs = new Hashtable<String, AlertDialog>();

    /**
     * The helpers receive this manager. connect and loginToTransports hand 'M', 'F' and 'Y' logins
     * to them instead of sending Login directly; 'Y' is handed over only when the japserveryahoo
     * setting is off.
     */
    private YahooAuthorizationHelper yahooAuthorizationHelper = new YahooAuthorizationHelper(this);

    private MSNAuthorizationHelper msnAuthorizationHelper = new MSNAuthorizationHelper(this);

    private ProxySocketHelper proxyServerConnection = new ProxySocketHelper(this);

    private FacebookLongLiveTokenHelper facebookTokenHepler = new FacebookLongLiveTokenHelper(this);

    /**
     * Resends the gate options when one of the related settings changes
     */
    private final PreferencesListener prefListener = new PreferencesListener() {
        // Settings that feed the Mode and AvatarOpt commands. A change to any of them resends
        // both, but only while some account is connected or connecting.
        private String[] keys = {"compactmode", "blockmessages", "push_enabled", "push_timeout", "push_expiry",
                "push_other_locations", "push_autoreply", "push_autoreply_text", "push_autoaway", "push_autoaway_text"};

        @Override
        public void settingsChanged(String key) {
            // enableAvatars sends AvatarOpt at most once, and only if an account is in state 1.
            // sendModeOpts always sends. Without a poster, both are only logged.
            if (ArrayUtils.contains(keys, key) && hasConnectedOrInProgress()) {
                enableAvatars(SettingsManager.isCompactModeDisabled());
                sendModeOpts();
            }
            // The typing-notification setting is resent whatever the connection state. Without a
            // poster the command is only logged.
            if (key.equals("typingnotifs")) {
                sendTypingNotifRequest();
            }
            // push_enabled also matches the first branch. With an active connection it therefore
            // produces Mode and AvatarOpt plus a state refresh of each account in state 1, which
            // stores the in-push flag when push is active.
            if (key.equals("push_enabled")) {
                activatePushForConnectedAccounts();
            }
        }
    };

    /**
     * When created from a service, descriptors are not loaded here, so transports stays empty
     * until addNewTransport fills it, and a missing stored psm defaults to the standard status
     * text instead of "". 'B' is marked available before any Transp command arrives, so
     * isTransportAvailable('B') holds from the start.
     */
    public TransportManager(boolean fromService) {
        availableTransportList.put('B', "Beep");

        currentGlobalStatus = SettingsManager.getLastGlobalStatus((byte) 1);
        // A stored status 6 (offline, as disconnectAccount writes it) is not restored. The manager
        // starts at status 1 with the default message, so the first login does not go out as
        // offline.
        if (currentGlobalStatus == 6) {
            currentGlobalStatus = 1;
            currentGlobalStatusPsm = "On Android with IM+";
        } else {
            currentGlobalStatusPsm = SettingsManager.getLastGlobalPsm(fromService ? "On Android with IM+" : "");
        }

        // Registering here lets preference changes reach the manager before any connection exists.
        // prefListener checks the connection state itself.
        Preferences.addPreferencesListener(prefListener);

        if (!fromService) {
            initTransportDescriptors();
        }
        if (BuildConfig.useBeep) {
            checkBeepPurchased();
        }
    }

    /**
     * Returns the live vector. Callers that iterate while listeners may be added or removed should
     * use getListenersCopy.
     */
    public Vector<NetListener> getListeners() {
        return listeners;
    }

    /**
     * Vector.clone gives a shallow copy that later add and remove calls do not affect. If cloning
     * throws, the live vector is returned, so callers cannot rely on isolation in that case.
     */
    public Vector<NetListener> getListenersCopy() {
        Vector<NetListener> l;
        try {
            l = (Vector<NetListener>)listeners.clone();
        } catch (Exception e) {
            Logger.w("Can't make clone of TM listeners, returning original list");
            l = listeners;
        }
        return l;
    }

    /**
     * startAutoConnect uses this to decide whether autoconn accounts are connected on startup. 'B'
     * accounts and disabled accounts are ignored even when their push flag is set.
     */
    public boolean isAnyInPush() {
        TransportDescriptor td;
        boolean res = false;
        Enumeration<TransportDescriptor> trDesc = transports.elements();

        while (trDesc.hasMoreElements()) {
            td = trDesc.nextElement();

            // we skip beep in this calculation
            if (td != null &&
                    td.getTrID() == 'B') {
                continue;
            }

            if (td != null && !td.isDisable() && td.getIsInPush()) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Does nothing once the app is exiting. The receiver is created and registered only while the
     * field is null. A registration failure is logged and the field stays set. The final check
     * pushes the current network state through the receiver with isInit set to true.
     */
    public void startConnectivityReceiver() {
        if (!ExitApplicationProcessor.getInstance().isExitState()) {
            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityReceiver(this);
                try {
                    IMplusApp.getInstance().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                } catch (Throwable t1) {
                    Logger.e("Can't register connectivityReceiver", t1);
                }
            }
            checkConnectivityStatus(true);
        }
    }

    /**
     * Skipped while the app is exiting. An IllegalArgumentException from unregisterReceiver only
     * means there was no registration; it is logged and the field keeps its value.
     */
    public void stopConnectivityReceiver() {
        if (connectivityReceiver != null && 
            !ExitApplicationProcessor.getInstance().isExitState()) {
            try {
                IMplusApp.getInstance().unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            } catch (IllegalArgumentException e) {
                // receiver is not registered. Not error
                Logger.d("receiver is not registered. Not error");
            }
        }
    }

    /**
     * With no receiver yet, startConnectivityReceiver creates one and calls back into this method,
     * which then takes the else branch with init true. Otherwise onReceive is invoked directly
     * with an intent carrying only isInit, so the network state is read on the calling thread
     * instead of waiting for a broadcast.
     */
    private synchronized void checkConnectivityStatus(boolean init) {
        if (connectivityReceiver == null) {
            startConnectivityReceiver();
        } else {
            Intent in = new Intent();
            in.putExtra("isInit", init);

            connectivityReceiver.onReceive(IMplusApp.getInstance(), in);
        }
    }

    public boolean isConnectivityAvailable() {
        return connectivityAvailable;
    }

    /**
     * Setter for connectivity status
     *
     * @param status network new status
     * @param init   is receiver initialized or not
     */
    public synchronized void setConnectivityStatus(boolean status, boolean init, int networkType) {
        Logger.d("Set connectivity status to " + status);

        // The old values are saved first so three transitions can be told apart: network lost,
        // network regained, and network type changed while still connected.
        int oldNetworkType = this.networkType;
        boolean oldStatus = connectivityAvailable;
        connectivityAvailable = status;
        this.networkType = networkType;

        // Listeners are told only about real changes of availability. A change of type alone is
        // not reported to them.
        if (oldStatus != connectivityAvailable) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).connectivityStateChange(connectivityAvailable);
            }
        }

        // On loss, the poster is stopped without waiting for its queue. Descriptors in state 1
        // drop to state 2, so isConnecting reports them as connecting. Every descriptor not in
        // state 0 records the disconnect time. The status table is emptied, so getCurrentStatus
        // then reports 6 for every non-'B' account.
        if (!connectivityAvailable && oldStatus) {
            stopTransport(false);

            TransportDescriptor trDesc;
            Enumeration<TransportDescriptor> en = transports.elements();
            while (en.hasMoreElements()) {
                trDesc = en.nextElement();

                if (trDesc != null) {
                    if (trDesc.getState() == 1) {
                        setTransportDescriptorState(trDesc, (byte) 2);
                    }

                    if (trDesc.getState() != 0) {
                        trDesc.setLastDisconnectTime(System.currentTimeMillis());
                    }
                }
            }
            currentStatuses.clear();
        } else if (!oldStatus && connectivityAvailable) {
            // Reconnects only when this is not an initial check and the app was not started by
            // push. ContactList.changeReceivedFirstEnd is called before startAutoConnect.
            if (!init && !startedByPush) {
                ContactList.changeReceivedFirstEnd();
                Logger.d("Found network, start connection startedByPush=" + startedByPush);
                startAutoConnect();
            } else {
                Logger.d("Not started connection startedByPush=" + startedByPush);
            }
        } else if (oldStatus && connectivityAvailable && oldNetworkType != networkType) {
            // Example: status true in both calls while networkType changes from one value to
            // another takes this branch and starts auto-connect for all accounts, under the same
            // init and push conditions as above.
            if (!init && !startedByPush) {
                ContactList.changeReceivedFirstEnd();
                Logger.d("Network type changed, start connection startedByPush=" + startedByPush);
                startAutoConnect();
            } else {
                Logger.d("Not started connection after network type change, startedByPush=" + startedByPush);
            }
        }
    }

    /**
     * Sends one AvatarOpt for the whole gate session, not one per account. The loop only checks
     * that at least one descriptor is in state 1 and breaks on the first match; with nothing
     * connected, nothing is sent.
     */
    private void enableAvatars(boolean enable) {
        TransportDescriptor tr_desc;
        Enumeration<TransportDescriptor> trList = transports.elements();
        if (trList != null) {
            while (trList.hasMoreElements()) {
                tr_desc = trList.nextElement();
                if (tr_desc != null && tr_desc.getState() == 1) {
                    sendSafeRequest("AvatarOpt enable(" + enable + ")");
                    Logger.d("TransportManager.enableAvatars() params: " + enable);
                    break;
                }
            }
        }
    }

    /**
     * Aborts any existing poster before replacing it, so only the newest poster and GateListener
     * pair is kept. The new poster is started at once; callers such as connect2Gate follow with
     * startGateSession to queue the first command.
     */
    private void updateConnection() {
        if (poster != null) {
            poster.abort();
            poster = null;
        }

        gateListener = new GateListener();
        poster = new Poster(gateListener);
        poster.posterStart();
    }

    /**
     * Ignores null and duplicates, so registering the same listener twice still gives one callback
     * per event.
     */
    public void addNetListener(NetListener listener) {
        if (!listeners.contains(listener) && listener != null)
            listeners.addElement(listener);
    }

    public void removeNetListener(NetListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Falls back to "?" when getDisplayableTransportNameRes has no resource for the character.
     * Otherwise it returns the localized resource string.
     */
    public static String getTransportName(char trsp) {
        String trspName = String.valueOf('?');
        int trspNameRes = getDisplayableTransportNameRes(trsp);
        if (trspNameRes != -1) {
            trspName = IMplusApp.getInstance().getResources().getString(trspNameRes);
        }

        return trspName;
    }

    /**
     * Returns -1 for unknown characters. '4' and 'V' share one name resource, so those two
     * transport ids display the same name.
     */
    public static int getDisplayableTransportNameRes(char trsp) {
        int trspName = -1;

        if ('M' == trsp) {
            trspName = R.string.service_detailed_name_msn;
        } else if ('I' == trsp) {
            trspName = R.string.service_detailed_name_icq;
        } else if ('A' == trsp) {
            trspName = R.string.service_detailed_name_aol;
        } else if ('Y' == trsp) {
            trspName = R.string.service_detailed_name_yahoo;
        } else if ('G' == trsp) {
            trspName = R.string.service_detailed_name_gtalk;
        } else if ('J' == trsp) {
            trspName = R.string.service_detailed_name_jabber;
        } else if ('P' == trsp) {
            trspName = R.string.service_detailed_name_myspace;
        } else if ('K' == trsp) {
            trspName = R.string.service_detailed_name_skype;
        } else if ('F' == trsp) {
            trspName = R.string.service_detailed_name_facebook;
        } else if ('4' == trsp || 'V' == trsp) {
            trspName = R.string.service_detailed_name_vkontakte;
        } else if ('X' == trsp) {
            trspName = R.string.service_detailed_name_yandex;
        } else if ('R' == trsp) {
            trspName = R.string.service_detailed_name_mailru;
        } else if ('B' == trsp) {
            trspName = R.string.service_detailed_name_beep;
        } else if ('O' == trsp) {
            trspName = R.string.service_detailed_name_odnoklasniki;
        } else if ('D' == trsp) {
            trspName = R.string.service_detailed_name_renren;
        } else if ('3' == trsp) {
            trspName = R.string.service_detailed_name_mig33;
        } else if ('8' == trsp) {
            trspName = R.string.service_detailed_name_mamba;
        } else if ('U' == trsp) {
            trspName = R.string.service_detailed_name_weibo;
        } else if ('H' == trsp) {
            trspName = R.string.service_detailed_name_fetion;
        } else if ('9' == trsp) {
            trspName = R.string.service_detailed_name_meinvz;
        } else if ('1' == trsp) {
            trspName = R.string.service_detailed_name_gadugadu;
        }

        return trspName;
    }

    /**
     * Returns the shared static vector itself. showAuthRequestNotification appends to it, and
     * callers see and can change the same list.
     */
    public static Vector<AuthRequest> getAuthRequests() {
        return authRequests;
    }

    /**
     * Returns <code>UserInfo</code> object for user with the specified fields
     *
     * @param trID      transport
     * @param id        user id
     * @param lgn       user login
     * @param forceLoad if data was already loaded earlier and we want new data -
     *                  set this to <code>true</code>
     * @return <code>UserInfo</code> object is available,
     *         <code>null</code> - if not (data request was sent)
     */
    public static UserInfo getUserInfo(char trID, String id, String lgn, Boolean forceLoad) {
        // Cached answers are keyed by the contact-list key built from trID, id and lgn. On a miss,
        // or with forceLoad, a "UserInfo action(get)" request is sent and null is returned. The
        // answer arrives later in processUserInfo, which fills usersInfo and calls
        // userInfoReceived. Even an empty answer is cached as an empty UserInfo, so a later call
        // without forceLoad returns it instead of asking again.
        UserInfo ui = null;
        String key = ContactListElement.getCLEKey(trID, id, lgn);

        if (!forceLoad && usersInfo.containsKey(key)) {
            ui = usersInfo.get(key);
        } else {
            IMplusApp
                    .getTransport()
                    .sendSafeRequest(
                            "UserInfo action(get) tr("
                                    + trID
                                    + ")"
                                    + " id("
                                    + ProtocolCommand.escape(id)
                                    + ")"
                                    + " lgn("
                                    + ProtocolCommand.escape(lgn)
                                    + ")");
        }

        return ui;
    }

    public static char getTransportIDByData(String text) {
        // Maps lower-case service names to transport characters by exact, case-sensitive
        // comparison. Null and any other text give '?'. Example: "gtalk" gives 'G', but "GTalk"
        // gives '?'.
        char trID = '?';

        if (text == null) {
            trID = '?';
        } else if (text.equals("icq")) { // ICQ
            trID = 'I';
        } else if (text.equals("aim")) { // AOL
            trID = 'A';
        } else if (text.equals("yahoo")) { // YAHOO
            trID = 'Y';
        } else if (text.equals("gtalk")) { // GTALK
            trID = 'G';
        } else if (text.equals("jabber")) { // JABBER
            trID = 'J';
        } else if (text.equals("msn")) { // MSN
            trID = 'M';
        } else if (text.equals("skype")) { // SKYPE
            trID = 'K';
        } else if (text.equals("beep")) { // BEEP
            trID = 'B';
        }
        return trID;
    }

    /**
     * Check if remote server provides the specified transport
     *
     * @param trID - id of the transport to check
     * @return is the transport is available
     */
    public boolean isTransportAvailable(char trID) {
        // True once a Transp command for trID has arrived, and for 'B', which the constructor
        // adds. No method here removes entries, so availability carries over across gate
        // reconnects.
        return availableTransportList.get(trID) != null;
    }

    // Send registration request to the server with license.
    public void sendRegisterRequest() {
        // AskGateOpt is the first command when no instance id is stored (see startGateSession).
        // processId stores the inst value from the reply. Every parameter uses the name(value)
        // form, and free text goes through ProtocolCommand.escape.
        String lckey = SettingsManager.getLicence();
        Logger.i("Register Request.");

        if (lckey == null || lckey.equals(""))
            ;
        if ("market".equals("market")) {
            lckey = "";
        }

        Locale locale = Locale.getDefault();
        StringBuilder buf = new StringBuilder(200);

        buf
                .append("AskGateOpt lckey(")
                .append(ProtocolCommand.escape(lckey))
                .append(") ");
        // Branch.getName() is inserted as is between space-terminated parameters, so its text must
        // keep the name(value) layout of the command.
        buf.append(Branch.getName());
        buf.append("imei(").append(ProtocolCommand.escape(IMplusApp.device_imei)).append(") ");
        buf.append("ver(1.1) ");
        buf.append("clrs(256000) ");
        buf.append("conf(").append(ProtocolCommand.escape(Utils.buildDeviceStr())).append(") ");
        String profile = "phone";
        if (IMplusApp.isGoogleTV) {
            profile = "googleTV";
        } else if (IMplusApp.isTabletUI()) {
            profile = "tablet";
        }
        buf.append("prf(" + profile + ") ");
        buf.append("enc(-) ");
        buf.append("plt(ANDROID) ");
        buf.append("pltime(").append(152).append(") ");
        // rdr reports whether the gate redirected this client or CONNECT_VIA is non-zero (see
        // startGateSession and redirect).
        buf.append("rdr(").append(redirectedRequest).append(") ");
        buf.append("loc(").append(locale.toString()).append(")");

        sendSafeRequest(buf.toString());
    }

    /**
     * Sends a "Typing" notification if the transport supports it; a stop
     * notification is only sent to transports that support it.
     */
    public void sendTyping(char trID, String login, String id, String dlgId, boolean stop) {
        // No command is sent until the gate has announced the transport's typing mode, and stop
        // notifications go only to WithStop transports. Example: with 'J' mapped to WithoutStop, a
        // stop call returns here, while a start call sends "Typing tr(J) lgn(..) id(..) " plus
        // dlgid when given.
        TransportTypingMode mode = getTrTypingSupport(trID);
        if (mode == TransportTypingMode.None) {
            return;
        }
        if (stop && mode == TransportTypingMode.WithoutStop) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("Typing ").append("tr(").append(trID).append(") ");
        buf.append("lgn(").append(ProtocolCommand.escape(login)).append(") ");
        buf.append("id(").append(ProtocolCommand.escape(id)).append(") ");
        if (dlgId != null) {
            buf.append("dlgid(").append(ProtocolCommand.escape(dlgId)).append(") ");
        }
        if (stop) {
            buf.append(" stop(true)");
        }

        sendSafeRequest(buf.toString());
    }

    /**
     * Sends "UpdRg" request to the server.
     */
    public void sendUpdateRegisterRequest() {
        // startGateSession uses this when an instance id exists and a licence key is stored, but
        // the installation is not marked licensed. Unlike AskGateOpt it carries the instance id
        // next to the licence key.
        String lckey = SettingsManager.getLicence();
        Logger.i("Update Register Request.");

        String imei = IMplusApp.device_imei;
        StringBuilder buf = new StringBuilder();

        buf.append("UpdRg ver(1.6) lckey(").append(ProtocolCommand.escape(lckey)).append(")");
        buf.append(" inst(").append((SettingsManager.getInstID())).append(")");
        buf.append(" imei(").append(ProtocolCommand.escape(imei)).append(") ");
        buf.append(Branch.getName());
        buf.append(" rdr(").append(redirectedRequest).append(")");

        sendSafeRequest(buf.toString());
    }

    /**
     * Commands that need a live session but were issued before one existed: Beep Reg and Unreg.
     * processTransp flushes them once the transport list ends. The field is static, so the queue
     * is shared by every manager instance.
     */
    private static final Vector<String> delayedTasks = new Vector<String>();

	/**
	 * Builds the Login command for one account. Returns null when the account is unknown, no
	 * session is established, the sid is empty, or the password cannot be combined with it.
	 * Returns "" when the 'F' or 'G' transport lacks its token, and in that case also sets the
	 * descriptor to state 0. Transport-specific options go into one extOpts(...) of '&'-separated
	 * key=value pairs. Callers pass the result straight to sendSafeRequest.
	 */
	public String getLoginRequest(
			char trID,
			String lgn,
			byte st,
			String psm,
			YahooAuthorizationHelper.YahooAuthorizationData yahooAuthData,
			MSNAuthorizationHelper.MSNAuthorizationData msnAuthData,
			FacebookLongLiveTokenHelper.FacebookAuthorizationData facebookAuthData) {
		TransportDescriptor t = getDescriptor(trID, lgn);

		if (t == null || poster == null || !poster.isSessionEstablished()) {
			return null;
		}

		String sid = poster.getSessionID();

		// no session ID, no login

		if (StringUtils.isEmpty(sid)) {
			return null;
		}

		String psw = t.getString("password");

		String xoredPwd = null;

		try {
			// ProtocolCommand.xor combines the password with the current session id and
			// stringToHex turns the result into hex text, so the pwd value belongs to this session
			// only. An IllegalArgumentException ends the build with null.
			xoredPwd = ProtocolCommand.stringToHex(ProtocolCommand.xor(psw, sid));
		} catch (IllegalArgumentException e) {
			Logger.w("IllegalArgumentException while encrypting password, probably SID is empty, trDesc: " + t);
			return null;
		}

		String enc = t.getString("encoding");
		boolean ssl = t.getBool("ssl");
		String host = t.getString("host");
		String port = t.getString("port");
		String resource = t.getString("resource");
		String priority = t.getString("priority");

		boolean useJapanServerForYahoo = t.getBool("japserveryahoo");

		//only for Skype
		boolean earlierMessages = t.getBool("earliermessages");

		{
			// default message
			if (psm == null) {
				psm = "On Android with IM+";
			}

			// status 5 takes the last global message
			if (st == 5) {
				psm = SettingsManager.getLastGlobalPsm("On Android with IM+");
			}

		}

		StringBuilder command = new StringBuilder(200);

		// send command
		command.append("Login").append(" tr(")
				.append(trID).append(')');

		if (StringUtils.isNotEmpty(enc)) {
			command.append(" enc(")
					.append(enc).append(')');
		}

		// send credentials
		command.append(" lgn(")
				.append(ProtocolCommand.escape(lgn)).append(')');

		command.append(" pwd(")
				.append(xoredPwd).append(")");

		// 'B' logins never carry st or psm. st is also left out when the caller passes -1.
		if (t.getTrID() != 'B') {
			if (st != -1) {
				command.append(" st(")
						.append(ContactListElement.getProtocolStatus(st))
						.append(")");
			}

			if (StringUtils.isNotEmpty(psm)) {
				command.append(" psm(")
						.append(ProtocolCommand.escape(psm)).append(")");
			}
		}
		//additional options
		if (ssl) {
			command.append(" ssl(").append(ssl).append(")");
		}
		if (StringUtils.isNotEmpty(host)) {
			command.append(" hst(").append(ProtocolCommand.escape(host))
					.append(")");
		}
		if (StringUtils.isNotEmpty(port)) {
			command.append(" prt(").append(ProtocolCommand.escape(port))
					.append(")");
		}

		//add additional options
		if (trID == 'J') {
			if (StringUtils.isNotEmpty(priority)) {
				command.append(" jprior(").append(ProtocolCommand.escape(priority))
						.append(")");
			}
		}

		// clehash tells the gate which contact-list version is already stored. It is sent only
		// when the database holds contacts for this account, so a stored hash over an empty table
		// is left out and the gate is not told a list exists.
		String cle_hash = SettingsManager.getCleHash(getAccountKey(trID, lgn));
		int cleDBCount = cleDBCount(trID, lgn);
		
		Logger.d("cle_hash: " + cle_hash + ", cleDBCount: " + cleDBCount);

		if (StringUtils.isNotEmpty(cle_hash) && (cleDBCount > 0) ) {
			command.append(" clehash(").append(cle_hash).append(')');
		}

		//add additional options for transports
		if (trID == 'F') {
			// to enable the connection we should have the access token.
			if (fbConnectAvailable) {
				if (facebookAuthData != null && StringUtils.isNotEmpty(facebookAuthData.token)) {
					command.append(" extOpts(accessToken=")
							.append(facebookAuthData.token)
							.append(")");
				} else {
					String errMsg = getFbConnectErrorMessage(trID, lgn);
					Informer.displayConnErrorNotification(errMsg);
					TransportDescriptor trDesc = getDescriptor(trID, lgn);
					setTransportDescriptorState(trDesc, (byte) 0);
					return "";
				}
			}
		} else if (trID == 'J') {
			// The resource is URL-encoded and then escaped, because it sits inside the key=value
			// list of extOpts.
			if (resource != null && resource.length() > 0) {
				command.append(" extOpts(resource=")
						.append(ProtocolCommand.escape(Utils.urlEncoding(resource)))
						.append(")");
			}
		} else if (trID == 'G') {
			// A 'G' login requires both stored tokens; with either missing it resets to state 0
			// and returns "". Past that check the tokens are always present, so the options carry
			// them, and also the resource when one is configured.
			try {
				String accesToken = SettingsManager.getAccesToken("gtalk_accestoken", lgn);
				String refreshToken = SettingsManager.getRefreshToken("gtalk_refreshtoken", lgn);

				if (StringUtils.isEmpty(accesToken) || StringUtils.isEmpty(refreshToken)) {
					Logger.d("Login to Gtalk with empty token");
					TransportDescriptor trDesc = getDescriptor(trID, lgn);
					setTransportDescriptorState(trDesc, (byte) 0);
					return "";
				}

				if (StringUtils.isNotEmpty(resource) && StringUtils.isNotEmpty(accesToken)
						&& StringUtils.isNotEmpty(refreshToken)) {
					command.append(" extOpts(resource=")
							.append(ProtocolCommand.escape(Utils.urlEncoding(resource)))
							.append("&accessToken=")
							.append(accesToken)
							.append("&refreshToken=")
							.append(refreshToken)
							.append(")");
				} else if (StringUtils.isNotEmpty(resource)) {
					command.append(" extOpts(resource=")
							.append(ProtocolCommand.escape(Utils.urlEncoding(resource)))
							.append(")");
				} else if (StringUtils.isNotEmpty(accesToken) && StringUtils.isNotEmpty(refreshToken)) {
					command.append(" extOpts(accessToken=")
							.append(accesToken)
							.append("&refreshToken=")
							.append(refreshToken)
							.append(")");
				}
			} catch (Exception e) {
				Logger.d("Google connect Exception", e.getMessage());
			}
		} else if (trID == 'Y') {
			// japserveryahoo takes precedence. When it is set, only useJapanServer=true is sent
			// and any crumb data from the helper is ignored.
			if ((yahooAuthData != null) || useJapanServerForYahoo) {
				command.append(" extOpts(");
				if (useJapanServerForYahoo) {
					command.append("useJapanServer=").append(useJapanServerForYahoo);
				} else
					if (yahooAuthData != null) {
						command.append("crumb=")
								.append(Utils.urlEncoding(yahooAuthData.crub));
						command.append("&Y=")
								.append(Utils.urlEncoding(yahooAuthData.Y));
						command.append("&T=")
								.append(Utils.urlEncoding(yahooAuthData.T));
						command.append("&B=")
								.append(Utils.urlEncoding(yahooAuthData.B));
					}
				command.append(")");
			}
		} else if (trID == 'K') {
			
			// Without both stored tokens only historyMaxPeriod is sent. With them the tokens and
			// proxy=true are added. The earliermessages setting selects the larger of the two
			// period values.
			String accesToken = SettingsManager.getAccesToken("skype_accestoken", lgn);
			String refreshToken = SettingsManager.getRefreshToken("skype_refreshtoken", lgn);
			
			int historyPeriod;
			
			if(earlierMessages) {
				historyPeriod = 2419200;
			} else {
				historyPeriod = 3600;
			}
			
			if(StringUtils.isEmpty(accesToken) || StringUtils.isEmpty(refreshToken)) {
				
				command.append(" extOpts(historyMaxPeriod=")
					.append(historyPeriod)
					.append(")");
				
			} else {
				
				Logger.d("Login to Skype with WLM");
				
				//with a token Skype goes through the proxy
				command.append(" extOpts(accessToken=")
					.append(accesToken)
					.append("&refreshToken=")
					.append(refreshToken)
					.append("&proxy=true")
					.append("&historyMaxPeriod=")
					.append(historyPeriod)
					.append(")");
				
			}
		} else if (trID == '4') {
			// extOpts is written only when an access token is stored. The last received message
			// time is appended as key when present.
			String accesToken = SettingsManager.getAccesToken("vk_accestoken", lgn);
			
			if(!StringUtils.isEmpty(accesToken)) {
				command.append(" extOpts(accessToken=").append(accesToken);
				
				String lastReceievedMessageTime = t.getVKLastMsgTime();
				
				if (lastReceievedMessageTime != null && !lastReceievedMessageTime.equals("")) {
					command.append("&key=").append(lastReceievedMessageTime);
				}
				
				command.append(")");
			}
		} else if (trID == 'B') {
			//No extra options for this transport
		} else if (trID == '8') {
			// The id comes from the descriptor. processMsgCommand stores it through
			// updateMambaLastMsgId whenever a '8' message carries msgId.
			String lastReceievedMessageId = t.getMambaLastMsgId();
			
			if (lastReceievedMessageId != null && !lastReceievedMessageId.equals("")) {
				command.append(" extOpts(key=").append(lastReceievedMessageId).append(")");
			}
			
		} else if (trID == 'A') {
			boolean recieveAolSystemMsg = t.getBool("recieveaolsystemmsg");
			command.append(" extOpts(showSystemMsg=").append(String.valueOf(recieveAolSystemMsg)).append(")");
			
		} else if (trID == 'M') {
			// The helper's response is GZIP-compressed, Base64-encoded and URL-encoded into
			// token=. A compression error is logged and the Login goes out without the token.
			if (msnAuthData != null) {
				try {
					byte[] compressed = Compressor.compressGZIP(msnAuthData.response);
					command.append(" extOpts(");
					command.append("token=")
							.append(Utils.urlEncoding(Base64.encodeToString(compressed, 2)));
					command.append(")");
				} catch (Exception ex) {
					Logger.i("msn token compression error", ex);
				}
			}
		}
		return command.toString();
	}

	/**
	 * Start connecting to all registered transports
	 */
	public void connectAll() {
		// Runs on its own thread and holds the monitor of IMplusApp.getTransport(), the same
		// monitor used by startAutoConnect and the delayed stop in disconnectAll. 'B' accounts are
		// skipped, and so are accounts that are disabled, connected or in progress.
		new Thread("connect-all") {
			public void run() {
				synchronized (IMplusApp.getTransport()) {
					Logger.d("Connect to all transports");

					Enumeration<TransportDescriptor> t = transports.elements();
					while (t.hasMoreElements()) {
						TransportDescriptor td = t.nextElement();
						if (td != null && !td.isConnectedORInProgress() && !td.isDisable()) {
							if (td.getTrID() != 'B') {
								connect(td.getTrID(), td.getLogin(), "connect-to-all");
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Connects one account on a new thread with no delay. handleFailLogin uses the private
	 * overload to pass a reconnect delay.
	 */
	public void startConnecting(char trID, String login) {
		connectSingleTransport(trID, login, 0);
	}

	private void startConnecting(char trID, String login, int delay) {
		connectSingleTransport(trID, login, delay);
	}
	
	/**
	 * A sleep that fails or is interrupted is logged, and the connect still runs.
	 */
	private void connectSingleTransport(final char trID, final String login, final int delay) {
		new Thread("connect-one-tr") {
			public void run() {
				if (delay > 0) {
					Logger.d("Start sleep for the single Account connect tr: " + trID + ", lgn: " + login + ", delay: " + delay + " ms");
					try {
						sleep(delay);
					} catch (Throwable e) {
						Logger.w("Error while sleep connect-one-tr thread");
					}
				}
				Logger.d("Start connect single Account tr: " + trID + ", lgn: " + login + ", delay: " + delay + " ms");
				connect(trID, login, "connect-one-tr");
			}
		}.start();
	}

	/**
	 * Start connecting an account via command "Login"
	 *
	 * @param trID
	 *            transport id
	 * @param login
	 *            account login
	 * @param source
	 *            caller description for the log
	 */
	private synchronized void connect(char trID, String login, String source) {

		// The checks run in a fixed order: the account exists, its contacts are loaded from the
		// database, the network is present, 'F' and 'G' tokens exist, and a gate connection
		// exists. Only after these does the descriptor move to state 2 and the login go out.
		Logger.d("Call connect for tr: " + trID + ", lgn: " + login + ", source: " + source);
		// Moves only 0 to 1. checkAndChangeConnectionStatus advances the value further when the
		// gate answers.
		if (getConnectionLastChange() == 0) {
			setConnectionLastChange(1);
		}
		
		if (!hasAccount(trID, login)) {
			Logger.e("not found configured account for t:" + trID + " lgn:" + login);
			return;
		}

		// If loading fails, or the whole contact list is still empty afterwards, the stored
		// clehash is blanked. getLoginRequest then leaves clehash out of the Login command.
		final boolean wasLoaded = loadContactListElementsFromDB(trID, login);

		if (!wasLoaded) {
			Logger.w("Strange situation! contact list is not loaded from DB ");
			SettingsManager.setCleHash(getAccountKey(trID, login), "");
		} else if (IMplusApp.getContactList().size() == 0) {
			Logger.w("Empty contact list. Next connect ask server to send CL");
			SettingsManager.setCleHash(getAccountKey(trID, login), "");
		}

		IMplusApp.getContactList().setVisible(trID, login, true, false, false, false);

		final TransportDescriptor trDescriptor = getDescriptor(trID, login);

		if (trDescriptor != null) {
			// The roster and end-status markers are reset before the new login.
			// checkConnectivityStatus then refreshes connectivityAvailable through the receiver
			// before it is tested below.
			trDescriptor.setEndStatusReceived(false);
			trDescriptor.setRosterReceived(false);
			checkConnectivityStatus(false);

		} else {
			return;
		}

		// Without network, listeners hear connectivityStateChange(false) again and the descriptor
		// is parked in state 2 (connecting) rather than 0.
		if (!connectivityAvailable) {
			// notify listeners that there is no connectivity
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).connectivityStateChange(false);
			}

			setTransportDescriptorState(trDescriptor, (byte) 2);
			return;
		}

		// An 'F' account without a session token fails at once. Its contacts are hidden and
		// listeners get connectionFailed with code 0 and the localized error text.
		if (trID == 'F') {
			if (StringUtils.isEmpty(SettingsManager.getSessionTokenId(login))) {
				Logger.w("Connecting to FB account with no session key.");
				String errMsg = getFbConnectErrorMessage(trID, login);

				setTransportDescriptorState(trDescriptor, (byte) 0);

				IMplusApp.getContactList().setVisible(trID, login, false, true, false, true);

				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).connectionFailed(trID, login, errMsg, false, 0, null);
				}
				return;
			}
		}

		// A 'G' account without an access token fails with code 19, the same code processFail uses
		// for an invalid access token.
		if (trID == 'G') {
			if (StringUtils.isEmpty(SettingsManager.getAccesToken("gtalk_accestoken", login))) {
				Logger.w("Connecting to Google account with no token");

				setTransportDescriptorState(trDescriptor, (byte) 0);

				IMplusApp.getContactList().setVisible(trID, login, false, true, false, true);

				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).connectionFailed(trID, login, "", false, 19, null);
				}
				return;
			}
		}

		if (trID == 'K') {
			if (StringUtils.isNotEmpty(SettingsManager.getAccesToken("skype_accestoken", login))) {
				Logger.d("Connecting to Skype account with token -> need send feature option");
				sendFeatureForSkypeOauth(true, trID, login);
			}
		}

		// A missing poster starts a new gate connection. The Login is not sent here in that case,
		// because the session check below returns. loginToTransports sends Login later for every
		// descriptor left in state 2 once the Transp or Auth list ends.
		if (this.poster == null) {
			connect2Gate();
		}

		// Returning for state 2 avoids a second Login while one is pending. A 'B' account already
		// in state 1 passes the next check and logs in again; any other connected or in-progress
		// transport returns.
		if (trDescriptor.getState() == 2) {
			Logger.w("Trying to connect transport that is in CONNECTING state already, ignoring");
			return;
		}

		if (trDescriptor.isConnectedORInProgress()) {
			if (!(trDescriptor.getTrID() == 'B')) {
				return;
			}
		}

		Logger.d("startConnecting to:" + trID + "; lgn: " + login);

		// State 2 is set before the session check, so without a session loginToTransports picks
		// the account up later.
		setTransportDescriptorState(trDescriptor, (byte) 2);

		if (poster == null || !poster.isSessionEstablished()) {
			Logger.d("Session is not established");
			Logger.d("Failed request to login : " + trID + "; lgn: " + login);
			return;
		}

		// 'M', 'F', and 'Y' without japserveryahoo get their credentials through the helpers,
		// which take over the login. Every other case sends getLoginRequest at once.
		if (trID == 'M') {
			String psw = trDescriptor.getString("password");
			msnAuthorizationHelper.login(login, psw);
			return;
		} else if (trID == 'Y') {
			boolean japServer = trDescriptor.getBool("japserveryahoo");
			if (!japServer) {
				String psw = trDescriptor.getString("password");
				yahooAuthorizationHelper.login(login, psw);
				return;
			}
		}
		else if (trID == 'F') {
			facebookTokenHepler.login(login);
			return;
		}

		Logger.d("send request to login : " + trID + "; lgn: " + login);
		
		// A limit of -1 disables truncation in getGlobalStatusPsm, so the full message is sent.
		String url = getLoginRequest(trID, login, getGlobalStatus(), getGlobalStatusPsm(-1), null, null, null);
		
		sendSafeRequest(url);
	}

	/**
	 * Auto-connect to all accounts that are not disabled
	 */
	public void startAutoConnect() {
		startAutoConnect(false);
	}

	/**
	 * Runs on a thread named aConnect. If a master password is used but not yet entered, the
	 * thread blocks on its latch and then copies each stored password into the matching
	 * descriptor. It then holds the shared transport monitor and decides for each descriptor in
	 * order. 'B' connects only in beep state 9. Disabled accounts are skipped. An account with
	 * auth received and not in push is skipped. In-progress accounts reconnect. Push accounts
	 * reset to state 2 and connect. On startup, autoconn accounts connect unless any account is in
	 * push. Otherwise doRestoreConnection decides.
	 */
	public void startAutoConnect(final boolean connectOnStartUp) {

		Thread t = new Thread("aConnect") {
			public void run() {

				if (SettingsManager.getBooleanProperty("use_master_password", false) && !MasterPasswordManager.getInstance().isMasterPasswordSet()) {

					try {
						//Waiting for the master password
						MasterPasswordManager.getInstance().getCountDownLatch().await();

						ArrayList<Hashtable<String, String>> accounts = TransportSettings.getInstance().loadAllAcounts();

						for (Hashtable<String, String> params : accounts) {
							String password = params.get("password");

							//Accounts without a password are left unchanged
							if (password != null) {
								TransportDescriptor transport = transports.get(getAccountKey(params.get("tr").charAt(0), params.get("login")));
								transport.getParams().put("password", password);
							}
						}
					} catch (Exception ex) {
						Logger.e("Error updating passwords on autoconnect", ex);
					}
				}

				synchronized (IMplusApp.getTransport()) {
					// With no accounts there is nothing to do. Returning inside the synchronized
					// block releases the monitor.
					if (transports.isEmpty()) {
						return;
					}

					Enumeration<TransportDescriptor> enumeration = transports.elements();

					// Computed once before the loop, so the autoconn decision is the same for
					// every descriptor in this pass.
					boolean isAnyInPush = isAnyInPush();

					Logger.i("Start Auto Connect for " + transports.size() + " accounts, any in Push: " + isAnyInPush + ", connect on startup: " + connectOnStartUp);

					while (enumeration.hasMoreElements()) {

						TransportDescriptor transportDescriptor = enumeration.nextElement();

						if (transportDescriptor == null) {
							Logger.i("Descriptor is null - skip");
							continue;
						}

						Logger.i("Starting auto connect for " + transportDescriptor.getLogin());

						if (transportDescriptor.getTrID() == 'B') {
							// connect only in beep state 9
							if (transportDescriptor.getBeepState() == 9) {
								connect(transportDescriptor.getTrID(), transportDescriptor.getLogin(), "beep");
							}
							continue;
						}

						if (transportDescriptor.isDisable()) {
							Logger.i("Descriptor is disabled - skip");
							continue;
						}

						if ((transportDescriptor.isAuthWasReceived()) && !transportDescriptor.getIsInPush()) {
							Logger.i("Descriptor auth was received - skip");
							continue;
						}

						if (transportDescriptor.isInProgress()) {
							Logger.i("Descriptor is in progress");
							connect(transportDescriptor.getTrID(), transportDescriptor.getLogin(), "is-in-progress");
							continue;
						}

						// The push case sets state 2 directly, without storeState or
						// updateAccount, and turns off the conference rejoin flag. connect then
						// loads contacts and opens the gate if needed, but returns at its state-2
						// check. The actual Login comes from loginToTransports.
						if (transportDescriptor.getIsInPush()) {
							Logger.i("Descriptor is in push");
							transportDescriptor.setState((byte) 2);
							transportDescriptor.setNeedJoinToConference(false);
							fireTransportStateChangedEvent(transportDescriptor);
							connect(transportDescriptor.getTrID(), transportDescriptor.getLogin(), "in-push");
						} else if (!isAnyInPush && connectOnStartUp && transportDescriptor.getBool("autoconn")) {
							Logger.i("Descriptor need auto connect");
							connect(transportDescriptor.getTrID(), transportDescriptor.getLogin(), "autoconnect");
						} else if (transportDescriptor.doRestoreConnection()) {
							Logger.i("Descriptor need restore connect");
							connect(transportDescriptor.getTrID(), transportDescriptor.getLogin(), "restore");
						} else {
							Logger.i("Descriptor state undetermined");
						}
					}
				}
			}
		};

		t.start();
	}

	/**
	 * Does nothing without network or while exiting. Otherwise it replaces the poster and restarts
	 * the session, so calling it while a session is alive drops that session.
	 */
	private void connect2Gate() {
		if (!connectivityAvailable) {
			Logger.d("Connectivity not available, don't execute connect2Gate");
			return;
		}
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			Logger.d("App is about to exit, don't execute connect2Gate");
			return;
		}
		updateConnection();
		startGateSession();
	}

	/**
	 * Mark account as disabled
	 *
	 * @param trID
	 * @param lgn
	 */
	public void disable(char trID, String lgn) {
		// Changes only the descriptor's account status. A connected account stays connected until
		// disconnect is called.
		Logger.d("disable tr: " + trID + " lgn: " + lgn);
		TransportDescriptor trDesc = getDescriptor(trID, lgn);
		if (trDesc != null) {
			trDesc.setAccountStatus((byte) 5);
		}
	}

	/**
	 * Mark account as enabled
	 *
	 * @param trID
	 * @param lgn
	 */
	public void enable(char trID, String lgn) {
		Logger.d("enable tr: " + trID + " lgn: " + lgn);
		TransportDescriptor trDesc = getDescriptor(trID, lgn);
		if (trDesc != null) {
			trDesc.setAccountStatus((byte) 4);
		}
	}

	/**
	 * Removes cached UserInfo entries whose key contains both "tr=<trID>;" and "p=<login>", so it
	 * depends on the key format that ContactListElement.getCLEKey produces.
	 */
	private void clearUserInfo(char trID, String login) {
		Enumeration<String> keys = usersInfo.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (StringUtils.contains(key, "tr=" + trID + ";") && StringUtils.contains(key, "p=" + login)) {
				usersInfo.remove(key);
			}
		}
	}

	/**
	 * Disconnect account and send offline status
	 *
	 * @param trID
	 * @param lgn
	 */
	public void disconnect(char trID, String lgn) {
		disconnect(trID, lgn, true);
	}

	/**
	 * After the account is closed, every listener gets transportDisconnected. If no account
	 * remains connected or connecting, the whole gate session is shut down with
	 * disconnectAll(false). Otherwise only this account's dialogs (except unread ones) and
	 * contacts are hidden.
	 */
	public void disconnect(char trID, String lgn, boolean sendOffline) {
		Logger.d("disconnect tr: " + trID + " lgn: " + lgn);
		disconnectAccount(trID, lgn, sendOffline);

		for (int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i).transportDisconnected(trID, lgn);
		}

		if (!hasConnectedOrInProgress()) {
			disconnectAll(false);
		} else if (IMplusApp.getContactList().size() > 0) {
			DialogManager.removeDialogExceptUnread(trID, lgn);
			IMplusApp.getContactList().setVisible(trID, lgn, false, false, false, true);
		}
	}

	/**
	 * Disconnect account, optionally sending the offline status
	 */
	public void disconnectAccount(char trID, String lgn, boolean sendOffline) {
		// The status is set to 6 even when no descriptor exists. Only a descriptor that is not
		// already in state 0 is cleared, moved to state 0, optionally sent ChS with status 6, and
		// taken out of push. A second call for the same account therefore sends nothing.
		String key = getAccountKey(trID, lgn);
		currentStatuses.put(key, (byte) 6);

		TransportDescriptor transportDescriptor = getDescriptor(trID, lgn);

		if (transportDescriptor != null && transportDescriptor.getState() != 0) {
			clearUserInfo(trID, lgn);
			setTransportDescriptorState(transportDescriptor, (byte) 0);
			if (sendOffline) {
				sendChangeStatusCommand(trID, lgn, (byte) 6, null);
			}
			transportDescriptor.storeIsInPush(false, null, true);
		}
	}
	
	/**
	 * Отправка команды изменения статуса на сервер
	 * 
	 * @param trID
	 *            Транспорт
	 * @param lgn
	 *            Логин
	 * @param status
	 *            Статус
	 * @param psm
	 *            Психо статус
	 */
	private void sendChangeStatusCommand(char trID, String lgn, byte status, String psm) {
		// Формируем команду
		StringBuilder buf = new StringBuilder(100);

		// Example: trID 'J', status 6 and psm null give "ChS tr(J) lgn(<escaped login>)
		// st(<protocol text for 6>)". For 'B' only tr, lgn and psm remain.
		buf.append("ChS tr(").append(trID).append(")");
		if (StringUtils.isNotEmpty(lgn)) {
			buf.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")");
		}
		if (trID != 'B') { // для транспорта 'B' статус не передаётся
			buf.append(" st(").append(ContactListElement.getProtocolStatus(status)).append(")");
		}
		if (psm != null) {
			buf.append(" psm(").append(ProtocolCommand.escape(psm)).append(")");
		}

		sendSafeRequest(buf.toString());
	}	
	
	/**
	 * Метод выполняющий отключение всех транспортов с аккаунтов из соответствующей кнопки в UI.
	 */
	public void disconnectAllFromUI() {
		// Unlike the other entry points, this one also clears the push flag of accounts that are
		// already in state 0; see the isDisconnectFromUI branch in disconnectAll.
		disconnectAll(false, false, true);
	}

	/**
	 * Метод выполняющий отключение всех транспортов.
	 * 
	 * @param willReconnectTransports - true если нужно отключаться и подключаться заново, false если просто отключится.
	 */
	public void disconnectAll(boolean willReconnectTransports) {
		disconnectAll(willReconnectTransports, false, false);
	}

	/**
	 * Метод выполняющий отключение в соответствии со всеми параметрами.
	 * 
	 * @param willReconnectTransports - true если нужно отключаться и подключаться заново, false если просто отключится.
	 * @param isDisconnetedFromGate - true если отключение происходит из-за отключение клиента с гейта.
	 * @param isDisconnectFromUI - true если отключение происходит из-за того что пользователь нажал 'Disconnect All'.
	 */
	public void disconnectAll(boolean willReconnectTransports, boolean isDisconnetedFromGate, boolean isDisconnectFromUI) {
		Logger.d("disconnectAll; reconnect: " + willReconnectTransports + ", isDisconnetedFromGate: " + isDisconnetedFromGate + ", isDisconnectFromUI: " + isDisconnectFromUI);

		try {
			Enumeration<TransportDescriptor> transportEnum = transports.elements(); // берем все транспорты

			// Enabled non-'B' accounts not in state 0 get an offline ChS, unless the gate itself
			// dropped the client. They also lose cached user info, go to state 0 and leave push,
			// and listeners hear transportDisconnected. Disabled descriptors are not touched.
			if (!willReconnectTransports) { // если нужно отключить совсем, то используем эту ветку
				while (transportEnum.hasMoreElements()) {
					TransportDescriptor trDescriptor = transportEnum.nextElement();
					if (trDescriptor != null && !trDescriptor.isDisable()) {
						String login = trDescriptor.getLogin();
						char tr = trDescriptor.getTrID();
						if (trDescriptor.getState() != 0 && tr != 'B') {
							if (!isDisconnetedFromGate) {
								sendChangeStatusCommand(tr, login, (byte) 6, null);
							}
							clearUserInfo(tr, login);
							setTransportDescriptorState(trDescriptor, (byte) 0);
							trDescriptor.storeIsInPush(false, null, false);

							for (int i = 0; i < listeners.size(); i++) {
								listeners.elementAt(i).transportDisconnected(tr, login);
							}
						} else {
							if (isDisconnectFromUI) {
								trDescriptor.storeIsInPush(false, null, true);
							}
						}
					}
				}
			} else {
				// Reconnect mode keeps connected accounts in state 2, so loginToTransports sends
				// their Login again when the next session reaches the end of the transport list.
				while (transportEnum.hasMoreElements()) { // переключаем подключенные транспорты в промежуточное состояние
					TransportDescriptor trDescriptor = transportEnum.nextElement();
					if (trDescriptor != null
							&& trDescriptor.getState() == 1
							&& trDescriptor.getTrID() != 'B') {
						setTransportDescriptorState(trDescriptor, (byte) 2);
					}
				}
			}

			currentStatuses.clear(); // очищаем состояния

			if (IMplusApp.getContactList().size() > 0) { // если контакты еще не импортированы в список, не выполняем.
				IMplusApp.getContactList().setAllVisible(false); // на UI убираем все элементы
				// Remove all dialogs except unread ones.
				DialogManager.removeAllDialogsExceptUnreadByDisconnectAll();
			}

			Boolean shouldStop = true; // флаг того, нужно ли останавливать весь транспорт

			if (!isDisconnetedFromGate) {
				transportEnum = transports.elements(); // берем все транспорты опять
				while (transportEnum.hasMoreElements()) {
					TransportDescriptor trDescriptor = transportEnum.nextElement();
					if (trDescriptor != null) { // если транспорт 'B' подключен, транспорт не останавливаем
						if (trDescriptor.getState() == 1
								&& trDescriptor.getTrID() == 'B') {
							shouldStop = false;
						}
					}
				}
			}

			// The stop is skipped while a 'B' descriptor is in state 1, unless the gate
			// disconnected us. A gate disconnect stops at once on this thread; otherwise a new
			// thread waits 50 ms and then stops the poster taken from the manager here (a connect
			// meanwhile opens a new one) while holding the lock of IMplusApp.getTransport().
			if (shouldStop) {
				if (isDisconnetedFromGate) {
					stopTransport(false);
				} else {
					final Poster stopping;
					synchronized (this) {
						stopping = poster;
						poster = null;
					}
					new Thread("disconnect-all") {
						public void run() {
							try {
								sleep(50);
							} catch (InterruptedException e) {
							}
							synchronized (IMplusApp.getTransport()) {
								if (stopping != null) {
									stopping.stopPoster(true);
								}
							}
						}
					}.start();
				}
			}
		} catch (Exception ioe) {
			// Any exception ends the disconnect where it happened and is only logged, so later
			// steps such as stopping the poster may not run.
			Logger.w("disconnectAll Err-41. ", ioe);
		}
	}	
	
	public boolean isConnected(char trID, String login) {
		TransportDescriptor trDesc = getDescriptor(trID, login);
		return trDesc != null && trDesc.getState() == 1;
	}

	/**
	 * Is disabled account. Not active
	 * 
	 * @param trID protocol id
	 * @param login login account
	 */
	public boolean isDisabled(char trID, String login) {
		TransportDescriptor trDesc = getDescriptor(trID, login);
		return trDesc != null && trDesc.isDisable();
	}

	/**
	 * проверяет, что хотя бы одно соединение данного транспорта открыто
	 * @param trID
	 * @return
	 */
	public boolean isConnected(char trID) {
		
		// Reads the descriptors through IMplusApp.getTransport() instead of this.transports, and
		// uses the descriptor's own isConnected instead of the state value.
		for (Enumeration<TransportDescriptor> transportsList = IMplusApp.getTransport().getDescriptors().elements(); transportsList.hasMoreElements();) {
			TransportDescriptor tr_desc = transportsList.nextElement();
			if (tr_desc != null
					&& tr_desc.getTrID() == trID
					&& tr_desc.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * processAvatarHash sends the same AvatarReq when it sees a hash that is not in the avatar
	 * cache.
	 */
	public void requestAvatar(char tr, String id, String lgn) {
		sendSafeRequest("AvatarReq tr(" + tr + ") id(" + ProtocolCommand.escape(id) + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
	}

	/**
	 * Проверяет, идет ли подключение данного аккаунта
	 * 
	 * @param trID
	 *            ID транспорта
	 * @param login
	 *            Логин пользователя в даном транспорте
	 * @return true если соединяем и false в остальных случаях
	 */
	public boolean isConnecting(char trID, String login) {
		TransportDescriptor trDesc = getDescriptor(trID, login);
		return trDesc != null && trDesc.getState() == 2;
	}

	/**
	 * The poster reference is copied once so that a concurrent stopTransport clearing the field
	 * cannot cause a failure between the null check and isSessionEstablished. Without an
	 * established session the result is false even if descriptors still report state 1.
	 */
	public boolean hasConnectedTransports() {
		boolean result = false;

		Enumeration<TransportDescriptor> trList = transports.elements();

		final Poster posterLinkCopy = poster;
		final boolean sessionEstablished = posterLinkCopy != null && posterLinkCopy.isSessionEstablished();

		if (sessionEstablished) {
			while (trList.hasMoreElements()) {
				TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

				if (tr_desc != null && tr_desc.getState() == 1) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Disabled accounts do not count, even with autoconn set.
	 */
	public boolean hasAnyTransportsWithAutoconnect() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && tr_desc.getBool("autoconn") && !tr_desc.isDisable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * State 2 (connecting) counts as disconnected, because only state 1 is excluded. Disabled
	 * accounts are ignored.
	 */
	public boolean hasDisconnectedTransports() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && !tr_desc.isDisable() && tr_desc.getState() != 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * prefListener, disconnect and several failure paths use this to decide whether the whole gate
	 * session can be dropped. 'B' accounts count too.
	 */
	public boolean hasConnectedOrInProgress() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null
					&& (tr_desc.getState() == 1 || tr_desc.getState() == 2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Also true when the transports table is empty.
	 */
	public boolean alltransportsDisconnected() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && tr_desc.getState() != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True only when exactly one descriptor is in state 1 or 2 and it is 'B'. Example: a connected
	 * 'B' and a connected 'J' return false either way: if 'J' comes first the loop breaks with
	 * false, and if 'B' comes first the 'J' sets result to false.
	 */
	public boolean isOnlyBeepConnected() {
		Enumeration<TransportDescriptor> trList = transports.elements();

		int i = 0;
		boolean result = false;
		while (trList.hasMoreElements()) {
			TransportDescriptor tr_desc = (TransportDescriptor) trList.nextElement();

			if (tr_desc != null && (tr_desc.getState() == 1 || tr_desc.getState() == 2)) {
				i++;
				if (tr_desc.getTrID() == 'B') {
					result = true;
				} else {
					result = false;
					break;
				}
			}
		}

		if ((i != 1) || !result) {
			return false;
		}

		return true;
	}

	/**
	 * Возвращает текущий статус аккаунта
	 * 
	 * @param trType
	 *            Транспорт
	 * @param login
	 *            Логин
	 * @return Возвращает текущий статус аккаунта
	 */
	public byte getCurrentStatus(char trType, String login) {
		// 'B' accounts always report 1, since they carry no status (see sendChangeStatusCommand).
		// Other accounts read currentStatuses. An account without an entry reports 6, and that
		// includes every account right after a connectivity loss or disconnectAll empties the
		// table.
		if (trType == 'B') {
			return 1;
		}
		Byte value = currentStatuses.get(getAccountKey(trType, login));

		return value == null ? (byte) 6 : value.byteValue();
	}

	/**
	 * Установка статуса логина на транспорте
	 * 
	 * @param trType
	 *            Транспорт
	 * @param login
	 *            Логин
	 * @param newStatus
	 *            Статус
	 * @param psm
	 *            Психо статус
	 */
	public void setCurrentStatus(char trType, String login, byte newStatus, String psm) {
		// Send status change command
		// при статусе 5 отправляется последний сохраненный глобальный psm
		sendChangeStatusCommand(trType, login, newStatus,
				newStatus == 5 ? SettingsManager.getLastGlobalPsm("On Android with IM+") : psm);
	}

	/**
	 * Does nothing for transports other than 'K'. An empty or null topic still sends topic() with
	 * no value.
	 */
	public void setCurrentTopicForSkype(char trType, String login, String dialogId, String topic) {
		if (trType == 'K') {
			StringBuilder buf = new StringBuilder(100);
			buf.append("Chat tr(").append(trType).append(")");
			buf.append(" lgn(").append(ProtocolCommand.escape(login)).append(")");
			buf.append(" dlgid(").append(ProtocolCommand.escape(dialogId)).append(")");
			buf.append(" action(").append("setTopic").append(")");
			buf.append(" topic(");
			if (StringUtils.isNotEmpty(topic)) {
				buf.append(ProtocolCommand.escape(topic));
			}
			buf.append(")");
			sendSafeRequest(buf.toString());
		}
	}

	private int cleDBCount(char trType, String login) {
		return ContactListStore.getInstance().cleDBCount(trType, login);
	}

	/**
	 * Returns false when the account is unknown or the store returns null; an empty list still
	 * counts as loaded. Before import, avatar paths and blocked flags are filled in and the
	 * account's own avatar is cached on the descriptor. connect uses the result to decide whether
	 * to blank the clehash. processAuth calls this after a login that was not in progress when the
	 * stored hash matches.
	 */
	private boolean loadContactListElementsFromDB(char trType, String login) {
		boolean result = false;
		TransportDescriptor tr_descr = getDescriptor(trType, login);
		if (tr_descr != null) {
			ArrayList<ContactListElement> elements = ContactListStore.getInstance().getContactListElementsFromDB(trType, login);
			if (elements != null) {
				final String transportName = TransportManager.getTransportName(trType);
				long time = System.currentTimeMillis();
				Logger.i("Loaded CLE list from DB; transport = " + transportName + "; login = " + login + "; contactCount = " + elements.size() + "; time = "
						+ (System.currentTimeMillis() - time) + " ms");
				AvatarManager.getInstance().fillAvatarPaths(elements, trType);

				String avatar_path = (String) AvatarPathHelper.getAvatarPath(tr_descr.getLogin(), tr_descr.getTrID()).first;
				tr_descr.setAvatarPathAndCacheAvatar(avatar_path);

				MessageManager.getInstance().fillIsBlocked(elements);
				IMplusApp.getContactList().importContacts(trType, login, elements);
				Logger.i("All Contacts imported to contact list; transport = " + transportName + "; login = " + login + "; time = "
						+ (System.currentTimeMillis() - time) + " ms");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Status 6 is ignored here. The previous status and psm are saved before the new ones are
	 * stored. With doDispatch, each account in state 1 gets ChS with the new status, or with
	 * status 1 when it lacks support for invisible (5) or do not disturb (3). Listeners are
	 * notified from a copy of the vector, so they may add or remove listeners inside the callback.
	 */
	public void setGlobalStatus(byte newStatus, String psm, boolean doDispatch) {
		// статус 6 глобально не устанавливается
		if (newStatus != 6) {
			// Запоминаем старый статус и психо статус
			SettingsManager.setPrevGlobalPsm(currentGlobalStatusPsm);
			SettingsManager.setPrevGlobalStatus(currentGlobalStatus);

			currentGlobalStatus = newStatus;
			currentGlobalStatusPsm = psm;

			SettingsManager.setLastGlobalStatus(currentGlobalStatus);
			// Нельзя запоминать сообщение если статус Invisible
			if (currentGlobalStatus != 5) {
				SettingsManager.setLastGlobalPsm(currentGlobalStatusPsm);
			}

			if (doDispatch) {
				Enumeration<TransportDescriptor> elements = transports.elements();

				while (elements.hasMoreElements()) {
					TransportDescriptor tr_desc = (TransportDescriptor) elements.nextElement();
					if (tr_desc != null && tr_desc.getState() == 1) {
						if ((currentGlobalStatus == 5 && !tr_desc.isSupportInvisibleStatus())
								|| (currentGlobalStatus == 3 && !tr_desc.isSupportDNDStatus())) {
							// If status not support by this transport set ONLINE
							setCurrentStatus(tr_desc.getTrID(), tr_desc.getLogin(), (byte) 1, psm);
						} else {
							// Send status change command to transport
							setCurrentStatus(tr_desc.getTrID(), tr_desc.getLogin(), currentGlobalStatus, psm);
						}
					}
				}
			}

			// Оповещаем слушателей об изменении глобального статуса и psm
			for (@SuppressWarnings("unchecked")
			final Iterator<NetListener> it = ((Vector<NetListener>) listeners.clone()).iterator(); it.hasNext();) {
				NetListener listener = it.next();

				listener.globalStatusChanged(newStatus, psm);
			}
			Logger.i("Set global status: " + ContactListElement.status2str(currentGlobalStatus) + "(" + ContactListElement.getProtocolStatus(currentGlobalStatus) + ")"
					+ " psm: "
					+ (currentGlobalStatus != 7 ? currentGlobalStatusPsm : IMplusApp.getInstance().getString(R.string.st_iamhere))
					+ " doDispatch : " + doDispatch);
		}
	}

	public byte getGlobalStatus() {
		return currentGlobalStatus;
	}

	public String getGlobalStatusPsm() {
		return currentGlobalStatusPsm;
	}

	/**
	 * Возвращает глобальный психо статус, обрезанный до заданного количества символов
	 * 
	 * @param limit
	 *            максимальное количество символов; значения не больше 1 отключают обрезку
	 * @return возвращает строку либо с постфиксом "..." , либо целую
	 */
	public String getGlobalStatusPsm(int limit) {
		// Example: limit 10 and "Working from home" (17 characters) give "Working fr...". That is
		// 13 characters, because the suffix is added after the cut.
		String gloStat = getGlobalStatusPsm();

		if (limit > 1 && gloStat != null && gloStat.length() > limit) {
			gloStat = gloStat.substring(0, limit) + "...";
		}

		return gloStat;
	}

	/**
	 * Функция отправки подтверждения получения сообщения
	 * 
	 * @param tr
	 *            Номер транспорта
	 * @param lgn
	 *            Логин
	 * @param msgId
	 *            Идентификатор сообщения
	 */
	public void sendMsgAck(char tr, String lgn, String msgId) {
		// processMsgCommand sends this for every incoming Msg that carries msgId, once the offline
		// and outside-contact-list checks have passed.
		sendSafeRequest("MsgAck tr(" + tr + ") lgn(" + lgn + ") msgId(" + msgId + ")");
	}

	/**
	 * Функция отправки сообщения
	 * 
	 * @param user
	 *            Описание пользователя
	 * @param message
	 *            Текст
	 * @param dialogID
	 *            Идентификатор диалога
	 * @param msgId
	 *            Идентификатор сообщения
	 */
	public void sendMessage(ContactListElement user, String message, String dialogID, String msgId) {
		// The message goes into OutputMessagesBuffer before sending, and processMsgAck later
		// updates it by msgId. For 'A' and 'I', dlgid is sent only when the dialog is known and is
		// a conference. For other transports it is sent whenever the service supports conferences
		// and dialogID is not empty. Example: 'I' in a one-to-one dialog sends no dlgid.
		if (user != null) {
			char tr = user.getTransport();
			StringBuilder command = new StringBuilder("Msg tr(").append(tr).append(") id(").append(ProtocolCommand.escape(user.getID())).append(") text(");

			command.append(ProtocolCommand.escape(message)).append(") lgn(").append(ProtocolCommand.escape(user.getLgn())).append(") msgId(").append(msgId).append(")");

			// Добавляем сообщение в буфер
			OutputMessagesBuffer.addMessageToBuffer(user, message, dialogID, msgId);

			boolean sendDlgID = true;
			// для транспортов 'A' и 'I' ID диалога посылается только для конференций
			String dialogKey = DialogContent.generateDialogKey(tr, user.getLgn(), dialogID);
			if (dialogKey != null && !dialogKey.equals("") && (tr == 'A' || tr == 'I')) {
				DialogContent dlgContent = DialogManager.getDialogByKey(dialogKey);
				if (dlgContent != null && dlgContent.isConference()) {
					sendDlgID = true;
				} else {
					sendDlgID = false;
				}
			}

			if (TransportDescriptor.isServiceSupportConference(tr) && sendDlgID && StringUtils.isNotEmpty(dialogID)) {
				command.append(" dlgid(").append(ProtocolCommand.escape(dialogID)).append(")");
			}

			sendSafeRequest(command.toString());
		}
	}

	/**
	 * Функция отправки всех сообщений находящихся в буфере по определенному логину и транспорту
	 * 
	 * @param trID
	 *            Идентификатор транспорта
	 * @param login
	 *            Логин
	 */
	public void sendBuffer(char trID, String login) {
		// Each buffered message is sent through sendMessage with its original msgId. Thread.yield
		// between sends lets other threads run during a long resend.
		List<OutputMessage> messages = OutputMessagesBuffer.getMessageForSend(trID, login);
		for (OutputMessage msg : messages) {
			sendMessage(msg.getUser(), msg.getMessage(), msg.getDialogID(), msg.getMsgID());
			Thread.yield();
		}
	}

	/**
	 * Отправляет команду через poster; ошибки только логируются.
	 * 
	 * @param cmd - команда протокола
	 */
	public final void sendSafeRequest(final String cmd) {
		// Only checks that a poster exists, not that the session is established; whether an early
		// request is queued or dropped is up to Poster. Poster exceptions are logged and never
		// reach the caller, so callers cannot tell whether a command was sent.
		try {
			if (poster != null) {				
				poster.sendRequest(cmd);
			} else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: " + cmd);
			}
		} catch (Exception ioe) {
			Logger.d("error in sendSafeRequest()", ioe);
		}
	}

	/**
	 * Same contract as sendSafeRequest, but goes through Poster.sendCompressedRequest.
	 * sendBeepContactList uses it for the SyncCL command, whose size grows with the address book.
	 */
	public final void sendSafeCompressedRequest(final String cmd) {
		try {
			if (poster != null) {
				poster.sendCompressedRequest(cmd);
			} else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: " + cmd);
			}
		} catch (Exception ioe) {
			Logger.d("error in sendSafeCompressedRequest()", ioe);
		}
	}

	/*
	 * Переподключение
	 */
	public void relogon() {
		// disconnectAll(true) puts connected accounts into state 2 without sending offline, clears
		// the poster field and stops the old poster on a delayed thread. The auto-connect thread's
		// connect calls then find no poster and open the gate again.
		Logger.d("relogon()");
		disconnectAll(true);
		startAutoConnect(false);
	}

	/*
	 * Запуск сессии работы с гейтом
	 */
	public void startGateSession() {

		// Creates a poster if none exists, then picks the first command. AskGateOpt is sent when
		// there is no instance id. Id is sent when the installation is licensed or has no licence
		// key. UpdRg is sent when a key exists but the installation is not licensed. Any non-zero
		// CONNECT_VIA marks requests as redirected. The progress indicator started last is stopped
		// by processId or processErr.
		if (poster == null) {
			updateConnection();
		}

		Logger.d("Start Gate Session");

		final String instID = SettingsManager.getInstID();
		final String licence = SettingsManager.getLicence();

		final int connectViaFlags = SettingsManager.getIntProperty("CONNECT_VIA", 0);
		if (connectViaFlags != 0) {
			redirectedRequest = true;
		}

		// Отсылаем регистрационный реквест если Instantion ID не задан
		if (instID == null || instID.equals("")) {
			sendRegisterRequest();
		} else if (SettingsManager.isLicenced() || licence == null || licence.equals("")) {
			// Делаем логон на сервер
			logonToServer();
			// проверяем лицензию
			LicenseManager.checkLicenseIfNeeded();
		} else {
			// Отсылаем запрос обновления регистрации если InstantionID задан, есть лицензия, но пользователь не лицензирован
			sendUpdateRegisterRequest();
		}

		IMplusApp.getConnectionToGateManager().startConnectionToGateProgress();
	}

	/**
	 * Logon on poster
	 */
	public void logonToServer() {
		// Sends the Id command text built by generateIDGateCmd through the normal request path.
		sendSafeRequest(generateIDGateCmd().getText());
	}

	/**
	 * Builds the Id command that opens a session for a registered installation; the gate answers
	 * with an Id carrying sid (see processId). cleHashMap lists every account with a stored
	 * clehash, and extOpts carries this process's id.
	 */
	public Request generateIDGateCmd() {
		final String instID = SettingsManager.getInstID();
		final String imei = IMplusApp.device_imei;

		// Формируем идентификационное сообщение
		StringBuilder cmdBuf = new StringBuilder();
		cmdBuf.append("Id inst(").append(instID).append(")");
		cmdBuf.append(" imei(").append(ProtocolCommand.escape(imei)).append(") ");
		cmdBuf.append(Branch.getName());
		cmdBuf.append(" rdr(").append(redirectedRequest).append(")");
		cmdBuf.append(" cversion(").append(ProtocolCommand.escape(Utils.getApplicationVersion())).append(")");
		cmdBuf.append(" prtcl(").append("447").append(")");

		final String country = IMplusApp.getTelephonyManagerAssistant().getDeviceNetworkCountryIso();
		if (StringUtils.isNotEmpty(country)) {
			cmdBuf.append(" country(").append(Utils.urlEncoding(country)).append(")");
		}

		final String cleHashMap = createCLHashMap();
		if (StringUtils.isNotEmpty(cleHashMap)) {
			cmdBuf.append(" cleHashMap(").append(cleHashMap).append(")");
		}

		cmdBuf.append(" extOpts(pInfo=").append(android.os.Process.myPid()).append(")");

		return new Request(RequestType.STANDARD, cmdBuf.toString());
	}

	/**
	 * Called when the gate ends the Transp list (with the availability check) or the Auth list
	 * (without it). Only enabled descriptors in state 2 are logged in, so connect,
	 * disconnectAll(true) and the network-loss path all queue accounts by setting state 2. With
	 * the check on, an account whose transport the gate did not announce stays in state 2. 'M',
	 * 'F' and 'Y' are split off to the helpers as in connect.
	 */
	private void loginToTransports(boolean chechAvailability) {
		// Подключаемся к аккаунтам
		for (Enumeration<TransportDescriptor> t = transports.elements(); t.hasMoreElements();) {
			TransportDescriptor tr_desc = t.nextElement();
			if (tr_desc != null) {
				if (tr_desc.getState() == 2 && !tr_desc.isDisable()) {
					if (!chechAvailability || isTransportAvailable(tr_desc.getTrID())) {
						char tr = tr_desc.getTrID();
						String login = tr_desc.getLogin();

						if (tr == 'M') {
							String psw = tr_desc.getString("password");
							msnAuthorizationHelper.login(login, psw);
						} else if (tr == 'Y' && !tr_desc.getBool("japserveryahoo")) {
							String psw = tr_desc.getString("password");
							yahooAuthorizationHelper.login(login, psw);
						} else if (tr == 'F') {
							facebookTokenHepler.login(login);
						} else {
							Logger.d("send request to login : " + tr + "; lgn: " + login);
							sendSafeRequest(getLoginRequest(tr, login, getGlobalStatus(), getGlobalStatusPsm(-1), null, null, null));
						}
					}
				} else if (tr_desc.getState() == 1) {
				}
			}
		}
	}

	/*
	 * Update Process Update Command
	 */
	public void processUpdateAvailable(ProtocolCommand parsedCmd, boolean isUpdateFromPush) {
		// ulevel, uversion and uurl must all be present; a command missing any of them is ignored.
		if (parsedCmd.hasParam("ulevel") && parsedCmd.hasParam("uversion") && parsedCmd.hasParam("uurl")) {
			processUpdateCmd(parsedCmd, isUpdateFromPush);
		}
	}

    /**
     * ulevel sets how long must pass since the last shown update notification: 120 hours for 0, 48
     * for 1, 24 for 2. Other levels never show it. Example: ulevel 1 with the last show 50 hours
     * ago exceeds 172800000 ms, so the notification is scheduled. A version equal to
     * ignoreupdatetoversion is skipped entirely. Otherwise needUpdate and updateversion are set
     * even when no notification is shown.
     */
    private void processUpdateCmd(ProtocolCommand parsedCmd, boolean isUpdateFromPush) {
        Logger.d("processUpdateCmd: " + parsedCmd + ", isFromPush: " + isUpdateFromPush);
        boolean showUpdNotification = false;

        long lastUpdateShowTime = SettingsManager.getLongProperty("lastUpdShowTime", 0);
        long sinceNow = System.currentTimeMillis() - lastUpdateShowTime;
        int ulevel = parsedCmd.getIntParam("ulevel");

        Logger.d("NOW() - lastUpdateShowTime = " + sinceNow);

        switch (ulevel) {
            case 0:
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

        if (!uversion.equals(SettingsManager.getStringProperty("ignoreupdatetoversion", ""))) {
            if (showUpdNotification) {
                Logger.d("Scheduling IM+ update notification for version " + uversion);
                Informer.displayUpdateNotification(ulevel,
                        parsedCmd.hasParam("unote") ? parsedCmd.getStringParam("unote") : null,
                        parsedCmd.getStringParam("uurl"), uversion, isUpdateFromPush);
            }
            IMplusApp.getInstance().needUpdate();
            SettingsManager.setStringProperty("updateversion", uversion);
        }
    }

    /**
     * processAuth sends this on login for transports that support email notifications, using the
     * account's emailnotifications setting.
     */
    public void sendEmailNotificationFeature(TransportDescriptor tr_desc, boolean on) {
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

    /**
     * Stores the latest message id of a '8' account through TransportSettings. processMsgCommand
     * calls it for every acknowledged message on that transport.
     */
    public void updateMambaLastMsgId(String msgId, String login) {
        ContentValues contValues = new ContentValues();
        contValues.put("tr", String.valueOf('8'));
        contValues.put("login", login);
        contValues.put("mambalastmsgid", msgId);

        TransportSettings.getInstance().addOrUpdateAccount(contValues, null);
    }

    private void displayGotoNotification(final char trID, String login, String url) {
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

    /**
     * Common end of a failed account login. It stops the gate progress indicator, marks the
     * account offline, takes it out of push and sets state 0 through
     * setDisconnectedAndExitFromPush, hides its dialogs (except unread) and contacts, and reports
     * connectionFailed. A null descriptor is accepted and only the descriptor steps are skipped.
     * The flag passed to listeners is true for codes 4, 9 and 10.
     */
    public void onConnectionFailed(char tr, String login, TransportDescriptor td, byte code,
            String reason, String url) {
        // Stop connection view
        IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

        currentStatuses.put(getAccountKey(tr, login), (byte) 6);
        TransportManager.setDisconnectedAndExitFromPush(this, td);
        DialogManager.removeDialogExceptUnread(tr, login);
        IMplusApp.getContactList().setVisible(tr, login, false, true, false, true);

        for (int i = 0; i < listeners.size(); i++) {
            boolean z = code == 4
                    || code == 9
                    || code == 10;
            listeners.elementAt(i).connectionFailed(tr, login, reason, z, code, url);
        }
    }

    /**
     * Unhides the dialog in memory right away. For a conference, the hidden flag is written to
     * ConferenceStore on a new thread. A null dialog does nothing.
     */
    public static void updateDialogView(final DialogContent dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setHidden(false);
                    if (dialog.isConference()) {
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

    /**
     * Finds or creates the dialog through DialogManager.findDialog and unhides it. If the contact
     * is not yet a member and the transport supports conferences, a dialog that already has users
     * becomes a conference, and the contact joins unless its id equals the account login (ignoring
     * case). A message from the account itself into a non-XMPP dialog with no users returns null,
     * and callers then drop the message. Any conference is finally marked continuable.
     */
    public static DialogContent findAndUpdateDialogProperties(ContactListElement cle,
            String dialogID, Boolean isConference) {
        DialogContent dialog = DialogManager.findDialog(cle, dialogID, isConference);

        dialog.setHidden(false);

        String dialogID2 = dialog.getDialogID();

        if (!dialog.hasUser(cle) && TransportDescriptor.isServiceSupportConference(cle.getTransport())) {
            if (dialog.getUsers().size() > 0) {
                dialog.setConference(true);
            }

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
                    return null;
                }
            }
        }

        if (dialog.isConference() && !dialog.isContinueable()) {
            dialog.setContinuable(true);
        }
        return dialog;
    }

    public Poster getPoster() {
        return poster;
    }

    /**
     * Synchronized on this manager, so it does not interleave with connect or with disconnectAll's
     * handover of the poster. After it returns, sendSafeRequest only logs until a new poster is
     * created.
     */
    public void stopTransport(boolean waitForQueue) {
        Logger.d("Stop transport(waitForQueue=" + waitForQueue + ");");
        synchronized (this) {
            if (poster != null) {
                poster.stopPoster(waitForQueue);
                poster = null;
            }
        }
    }

    /**
     * grpid is added only for a non-empty group id. Exceptions while building or sending are
     * logged.
     */
    public void sendAddContact(char transport, String login, String contactID, String contactNick,
            String grpID) {
        try {
            final String CMD_ADD = "Add";
            String command =
                    CMD_ADD + " tr(" + transport + ") id("
                            + ProtocolCommand.escape(contactID) + ") lgn("
                            + ProtocolCommand.escape(login) + ") nick("
                            + ProtocolCommand.escape(contactNick) + ")";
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

    /**
     * Sends "Chat action(create) ... dlgid()" with an empty dialog id. processChat handles the
     * gate's create reply, builds the room and fires roomCreated. The room name is URL-encoded
     * with the platform default charset inside extOpts.
     */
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
        command.append(" ").append("dlgid").append("(").append(")");
        command.append(" ").append("extOpts").append("(");
        command.append("persistent").append("=").append(isPersistent);
        command.append("&");
        command.append("public").append("=").append(isPublic);

        if (StringUtils.isNotEmpty(name)) {
            command.append("&").append("name").append("=").append(URLEncoder.encode(name));
        }
        command.append(")");
        sendSafeRequest(command.toString());
    }

    /**
     * The gate's destroy reply is only logged in processChat.
     */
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

    /**
     * extOpts is added only when a password or a non-zero timestamp is given. Example: timestamp 5
     * and no password give "extOpts(lastMessageTimestamp=5)".
     */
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

    /**
     * limit is offset plus 100. Example: offset 200 gives "offset=200&limit=300"; offset 0 with no
     * name filter gives just "limit=100". Rooms come back in a Chat action(discover) command and
     * reach listeners through roomListReceived.
     */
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

    /**
     * The per-contact online notification is switched off before removal. remFromAddrBook is sent
     * only for 'Y'. Exceptions are logged.
     */
    public void sendDelContact(ContactListElement cle, boolean removeFromAddrBook) {
        try {
            if (cle != null && cle.hasOnlineNotification()) {
                sendFeaturesForContact(false, cle.getTransport(), cle.getLgn(), cle.getID());
            }

            final String CMD_REM = "Rem";
            String command =
                    CMD_REM + " tr(" + cle.getTransport() + ") "
                            + "lgn(" + ProtocolCommand.escape(cle.getLgn()) + ") "
                            + "id(" + ProtocolCommand.escape(cle.getID()) + ") ";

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

    /**
     * Answer to requests raised by AReq commands, which showAuthRequestNotification collects in
     * authRequests.
     */
    public void sendAuthResponse(String uid, String lgn, char trID, boolean allow) {
        sendSafeRequest("ARes tr(" + trID + ") id("
                + ProtocolCommand.escape(uid) + ") lgn("
                + ProtocolCommand.escape(lgn) + ") auth(" + allow + ")");
    }

    /**
     * delayedTasks is static while this lock is the instance. Adding and flushing share the lock,
     * so within one manager they do not overlap.
     */
    private synchronized void addToDelayedTasks(String cmd) {
        delayedTasks.add(cmd);
    }

    /**
     * Called when the Transp list ends. Commands are sent in insertion order and the queue is then
     * emptied; sendSafeRequest never throws, so every queued command has been passed on by then.
     */
    private synchronized void sendDelayedTasks() {
        for (int i = 0; i < delayedTasks.size(); i++) {
            sendSafeRequest(delayedTasks.get(i));
        }
        delayedTasks.clear();
    }

    /**
     * mode=always is added only when enabling. processCle sends the enable form for each contact
     * with online notification once the list ends, and sendDelContact sends the disable form.
     */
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

    /**
     * Sent right after the sid arrives (processId), before the Transp list. It enables alerts,
     * typing notifications per the current setting, client-side OAuth for 'G', and OTR.
     */
    private void sendFeatureOpts() {
        sendSafeRequest("Feature name(SimpleAlert) on(true)");
        sendTypingNotifRequest();
        sendSafeRequest("Feature tr(G) name(gtalkOAuth) on(true) extOpts(client=true)");

        sendSafeRequest("Feature name(otr) on(true)");
    }

    private void sendTypingNotifRequest() {
        sendSafeRequest("Feature name(typingNotif) on("
                + String.valueOf(SettingsManager.isTypingNotificationsEnabled())
                + ")");
    }

    /**
     * Requests PNG avatars at AvatarManager's big size. processTransp and processAuth send it when
     * their lists end.
     */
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

    /**
     * Push settings are included only when push is enabled, forcePushDisable is false and the
     * device token is not empty. Otherwise the gate gets onDisconnect(close) with an empty
     * devToken. The token is Base64-encoded. autoAway is -1 when disabled and 0 when enabled.
     * Example: with push off and an en_US locale the command is "Mode msgAck(true) pltime(152)
     * ignoreNonCLMsg(false) onDisconnect(close) devToken() loc(en_US)".
     */
    public void sendModeOpts(boolean forcePushDisable) {
        StringBuilder buf =
                new StringBuilder("Mode msgAck(true) pltime"
                        + "(" + 152 + ")");

        buf.append(" ignoreNonCLMsg(").append(
                SettingsManager.isBlockOutsideCLMessagesEnabled()).append(")");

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
            String replyText = "";
            if (SettingsManager.isPushAutoreplyEnabled()) {
                replyText = ProtocolCommand.escape(SettingsManager.getPushAutoreplyText());
            }
            buf.append(" autoReply(").append(replyText).append(")");
            String autoAway = "-1";
            String autoAwayText = "";
            if (SettingsManager.isAutoAwayEnabled()) {
                autoAway = "0";
                autoAwayText = ProtocolCommand.escape(SettingsManager.getPushAutoawayText());
            }

            buf.append(" autoAway(").append(autoAway).append(")");
            buf.append(" autoAwayMsg(").append(autoAwayText).append(")");
        } else {
            buf.append(" onDisconnect(close)");
            buf.append(" devToken()");
        }

        Locale locale = Locale.getDefault();
        buf.append(" loc(").append(locale.toString()).append(")");

        sendSafeRequest(buf.toString());
    }

    /**
     * Updates every descriptor's history setting, but tells the gate only for accounts in state 1.
     * Other accounts send it at their next Auth (see processAuth).
     */
    public void enableHistoryForAllAccounts(boolean flag) {
        Enumeration<TransportDescriptor> t = transports.elements();
        while (t.hasMoreElements()) {
            TransportDescriptor tr_d = t.nextElement();
            if (tr_d != null) {
                tr_d.setSaveHistory(flag);
                if (tr_d.getState() == 1) {
                    sendFeaturesForHistory(tr_d.getBool("savehistory"), tr_d.getTrID(),
                            tr_d.getLogin());
                }
            }
        }
    }

    /**
     * Re-applies state 1 to each connected account. setTransportDescriptorState then stores the
     * push flag when push is active, and refreshes the account otherwise.
     */
    private void activatePushForConnectedAccounts() {
        Enumeration<TransportDescriptor> t = transports.elements();
        while (t.hasMoreElements()) {
            TransportDescriptor tr_d = t.nextElement();
            if (tr_d != null && tr_d.getState() == 1) {
                setTransportDescriptorState(tr_d, (byte) 1);
            }
        }
    }

    /**
     * Sends Leave first. For conference-capable transports it then marks the dialog not
     * continuable and, on a new thread, clears its stored messages and drops it from
     * ConferenceStore. Exceptions are logged.
     */
    public void leaveConference(char trID, String login, String dlgID) {
        try {
            sendSafeRequest("Leave tr(" + trID + ") dlgid"
                    + "(" + ProtocolCommand.escape(dlgID) + ") lgn("
                    + ProtocolCommand.escape(login) + ")");

            if (TransportDescriptor.isServiceSupportConference(trID)) {
                String dialogKey = DialogContent.generateDialogKey(trID, login, dlgID);
                final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                dialog.setContinuable(false);
                final ContactListElement cle =
                        new ContactListElement(trID, login, login, false);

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

    /**
     * Example: 'J' "a@b" with stored hash h1 and 'G' "c" with none give "<url-encoded J;a@b>=h1".
     * Accounts without a hash are left out, pairs follow the table's order, and an empty result
     * makes generateIDGateCmd omit cleHashMap.
     */
    private String createCLHashMap() {
        StringBuilder buf = new StringBuilder();
        Enumeration<TransportDescriptor> t = transports.elements();
        boolean first = true;
        while (t.hasMoreElements()) {
            TransportDescriptor tr_desc = t.nextElement();
            if (tr_desc != null) {
                char trID = tr_desc.getTrID();
                String login = tr_desc.getLogin();
                String cle_hash =
                        SettingsManager.getCleHash(TransportManager.getAccountKey(trID, login));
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

    /**
     * Key format for transports, currentStatuses and the stored clehash values. Example: ('J',
     * "a@b") gives "J;a@b", while an empty or null login gives "J".
     */
    public static String getAccountKey(char trID, String login) {
        return StringUtils.isNotEmpty(login) ? trID + ";" + login : String.valueOf(trID);
    }

    /**
     * Returns null for accounts that are not configured.
     */
    public TransportDescriptor getDescriptor(char trID, String login) {
        return transports.get(getAccountKey(trID, login));
    }

    /**
     * One descriptor per stored account, keyed by getAccountKey. A later account with the same key
     * replaces the earlier one.
     */
    private void initTransportDescriptors() {
        ArrayList<Hashtable<String, String>> accounts =
                TransportSettings.getInstance().loadAllAcounts();

        for (Hashtable<String, String> params : accounts) {
            TransportDescriptor transport = new TransportDescriptor(params);
            transports.put(getAccountKey(transport.getTrID(), transport.getLogin()), transport);

            if (transport.getTrID() == 'B') {
                mBeepAccountExist = true;
            }
        }
    }

    /**
     * An existing descriptor is kept, with its connection state, and only gets new params;
     * otherwise a new one is added. params must contain a non-empty "tr".
     */
    public void addNewTransport(Hashtable<String, String> params) {
        char tr = params.get("tr").charAt(0);
        String login = params.get("login");
        String key = TransportManager.getAccountKey(tr, login);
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

    /**
     * Returns the live table, not a copy.
     */
    public Hashtable<String, TransportDescriptor> getDescriptors() {
        return transports;
    }

    /**
     * Disabled accounts are excluded. 'B' counts only in beep state 9. Any other account in push
     * counts whatever its state. The rest count in state 1, or in state 2 when includeInProgress
     * is set.
     */
    public Vector<TransportDescriptor> getConnectedAccounts(boolean includeInProgress) {
        Vector<TransportDescriptor> result = new Vector<TransportDescriptor>();

        Enumeration<TransportDescriptor> enumeration = transports.elements();

        while (enumeration.hasMoreElements()) {
            TransportDescriptor transportDescriptor = enumeration.nextElement();

            if (transportDescriptor != null && !transportDescriptor.isDisable()) {
                if (transportDescriptor.getTrID() == 'B') {
                    if (transportDescriptor.getBeepState() == 9) {
                        result.add(transportDescriptor);
                    }
                    continue;
                }

                if (transportDescriptor.getIsInPush()) {
                    result.add(transportDescriptor);
                    continue;
                }

                if (!(transportDescriptor.getState() == 1 || (includeInProgress && (transportDescriptor.getState() == 2)))) {
                    continue;
                }

                result.add(transportDescriptor);
            }
        }

        return result;
    }

    /**
     * List of connected transports
     *
     * @return Vector<String> of connected transports
     */
    public Vector<String> getConnectedDescriptors() {
        // Display names of descriptors in state 1, in table order.
        Vector<String> set = new Vector<>();
        for (Enumeration<TransportDescriptor> t = transports.elements(); t.hasMoreElements(); ) {
            TransportDescriptor tr_d = t.nextElement();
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
        // Builds platform Account objects with the login as name ("Account" when empty) and the
        // transport character as type. 'B' is left out.
        ArrayList<Account> list = new ArrayList<>();
        for (Enumeration<TransportDescriptor> enumeration = transports.elements(); enumeration.hasMoreElements(); ) {
            TransportDescriptor transportDescriptor = enumeration.nextElement();
            if (transportDescriptor != null && transportDescriptor.getTrID() != 'B') {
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
        // An empty login gives false, although getAccountKey would still build a key for it.
        return !StringUtils.isEmpty(login) && transports.containsKey(getAccountKey(tr, login));
    }

    /**
     * Requires a descriptor for the account, since its display name goes into the message.
     */
    private String getFbConnectErrorMessage(char trID, String login) {
        return IMplusApp.getInstance().getResources().getString(R.string.fb_conn_failed, getDescriptor(trID, login).getTransportDescriptorName());
    }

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
     * Central state change. Sets and stores the state. State 0 also records the disconnect time
     * and resets the roster, end-status and conference-join flags. State 1 with push active stores
     * the in-push flag; every other case refreshes the account with the optional widget bundle.
     * Listeners are told last. A null descriptor is ignored.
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

    /**
     * Iterates over a clone, so listeners may unregister during the callback. A listener removed
     * by an earlier callback in the same pass is skipped by the contains check.
     */
    private void fireTransportStateChangedEvent(TransportDescriptor trDesc) {
        NetListener listener;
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
        // Opens a gate connection first if none exists, then sends ChS with status 6. Handlers
        // call it when the gate names an account that has no descriptor.
        if (poster == null) {
            connect2Gate();
        }
        sendChangeStatusCommand(tr, login, (byte) 6, null);
    }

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
        // Only statuses 2, 3 and 5 are checked; any other value returns false. Example: status 5
        // with a connected account whose descriptor lacks invisible support returns true at that
        // account.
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
            if (tr_desc != null && ((isIncludeBeep) || tr_desc.getTrID() != 'B') && !tr_desc.isDisable()) {
                counter++;
            }
        }
        return counter;

    }

    /**
     * Counts enabled accounts in state 0. 'B' is included.
     */
    public int disconnectedEnabledAccounts() {
        int counter = 0;
        for (Enumeration<TransportDescriptor> trList = transports.elements(); trList.hasMoreElements(); ) {
            TransportDescriptor tr_desc = trList.nextElement();
            if (tr_desc != null && !tr_desc.isDisable() && tr_desc.getState() == 0) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Application transport typing mode for specified transport
     *
     * @return None if no mode is set, otherwise the stored mode
     */
    public TransportTypingMode getTrTypingSupport(char trId) {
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
        // Unlike the other stop paths, this passes waitForQueue true to stopPoster. Descriptor
        // states are not changed here.
        stopTransport(true);
    }

    /**
     * Acts only when there is no established gate session. With a live session the accounts are
     * left as they are.
     */
    public static void setAccountsDisconnetedOnPushExpired() {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null && (transportManager.poster == null || !transportManager.poster.isSessionEstablished())) {
            setAllConnectedAccountsDisconnected();
        }
    }

    /**
     * Changes only enabled non-'B' accounts in state 1. Each leaves push, goes to state 0 through
     * setTransportDescriptorState and is marked offline with 6.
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
     * Same as setAllConnectedAccountsDisconnected, but applies to every enabled non-'B' account
     * whatever its state.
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

    /**
     * One bundle is passed to both storeIsInPush and setTransportDescriptorState, so both steps
     * share the same widget bundle.
     */
    private static void setDisconnectedAndExitFromPush(TransportManager transportManager, TransportDescriptor transportDescriptor) {
        final Bundle widgetBundle = new Bundle();
        if (transportDescriptor != null) {
            transportDescriptor.storeIsInPush(false, widgetBundle, false);
            transportManager.setTransportDescriptorState(transportDescriptor, (byte) 0,
                    widgetBundle);
        }
    }

    /**
     * Invisible (5) and 7 always use fixed text. Other statuses use the global psm and fall back
     * to a status name when it is empty. A code with no case returns the empty or null psm
     * unchanged.
     */
    public String getStatusMessage() {
        byte st = getGlobalStatus();
        Resources resources = IMplusApp.getInstance().getResources();
        String strPsm;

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
        // Refreshes connectivity and opens the gate if needed. Reg is sent at once only when a
        // session is established; otherwise it waits in delayedTasks until the Transp list ends.
        // Example: reassign false and country "49" give "Reg tr(B) lgn(<escaped phone>)
        // extOpts(supportRereg=true&country=49)".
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
        // Unlike Reg, this Login goes to the poster directly, without the delayedTasks fallback,
        // after the same connectivity check and gate start.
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

        sendSafeRequest(buf.toString());
    }

    /**
     * Listeners get connectivityStateChange(false) every time the fresh check finds no network,
     * even if this was already reported.
     */
    private void checkConnectionAvailability() {
        checkConnectivityStatus(true);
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
        // Two guards skip incremental syncs. The first is an unchanged address-book count; a
        // stored count of -1 disables it. The second is an MD5 of the formatted contacts equal to
        // the last one sent. Example: incremental with 120 stored and 120 now returns at once. A
        // full sync always goes out, then hides the 'B' contacts and clears the stored Beep table
        // and data. The hash, count and dates are stored after the command is handed to the
        // poster.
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
        SettingsManager.setBeepLastSyncContactsCount(contactsCnt);
        Date currDate = new Date();
        SettingsManager.setLastBeepSyncCL(currDate);
        if (!incremental)
            SettingsManager.setLastBeepFullRefreshCLDate(currDate);
        // log action
        FlurryManager.logAction(incremental ? "beep-cl-update" : "beep-full-cl-refresh", flurrySource);

        // on full CL sync - clear before
        if (!incremental) {
            IMplusApp.getContactList().setVisible('B', login, false, false, true, false);
            ContactListStore.getInstance().clearBeepTable();
            DeviceContactsManager.getInstance().clearAllBeepData();
        }
    }

    /**
     * Produces " cl(id|nick=phone|name&...)" with both parts URL-encoded. A missing name becomes
     * the phone number, and contacts without a number are skipped. Example: "+491" named "Home"
     * gives " cl(id|nick=%2B491|Home)". deleteCharAt drops the trailing '&'; with no usable
     * contact it drops the '=' instead, giving " cl(id|nick)".
     */
    private String formatDeviceContacts(List<DeviceContact> contacts) {
        StringBuilder ret = new StringBuilder(contacts.size() * 40);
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
        // Looks only at the first 'B' descriptor. With none it returns false.
        final Vector<TransportDescriptor> trsList = IMplusApp.getTransport().getDescriptorsForTransport('B');
        return trsList.size() >= 1 ? trsList.firstElement().getBeepState() == 9 : false;
    }

    /**
     * Unregister Beep account
     */
    public void unregBeepAccount(char tr, String login) {
        // The account is closed locally and listeners are told before Unreg is sent. Without a
        // session, Unreg waits in delayedTasks. The final cleanup runs when UnregAck arrives
        // (unregackBeepAccount).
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
        // Clears device-contact Beep data, the account's dialogs and contacts, the stored account
        // and its descriptor, and the Beep table. If no account is left connected or connecting,
        // the gate session is closed too.
        DeviceContactsManager.getInstance().clearAllBeepData();

        if (IMplusApp.getContactList().size() > 0) {
            // delete all dialogs and subscription of Beep
            DialogManager.removeDialogExceptUnread(tr, login);
            // delete contacts and GUI items from contact list
            IMplusApp.getContactList().clear(tr, login);
        }

        // remove Beep account from TransportSettings storage
        if (TransportSettings.deleteAccount(tr, login)) {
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

    public boolean hasConnectedTransportsBesidesBeep() {
        Enumeration<TransportDescriptor> trList = transports.elements();
        while (trList.hasMoreElements()) {
            TransportDescriptor tr_desc = trList.nextElement();
            if (tr_desc != null && tr_desc.getTrID() != 'B' && tr_desc.getState() == 1) {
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

        // Transports without a case get 60000.
        int maxMessageLength;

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

    /**
     * Check if skype product is purchased
     */
    public void checkSkypePurchasedForLite() {
        // Throwable is caught, so a failing purchase store leaves the previous flag unchanged.
        try {
            isSkypePurchased = PurchaseStore.checkSkypePurchasedForLite();
        } catch (Throwable e) {
            Logger.e("Check Product Skype failed", e);
        }
    }

    /**
     * Check if beep product is purchased
     */
    public void checkBeepPurchased() {
        // Same pattern as checkSkypePurchasedForLite. A failure keeps the previous isBeepPurchased
        // value.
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
        // Each transport name appears once even with several accounts, because the result is
        // searched for the name before appending. The final ", " is cut off. Example: status 3
        // with unsupporting accounts on 'A' and 'Y' gives "<name of A>, <name of Y>" in table
        // order. With no match the result is empty.
        StringBuilder result = new StringBuilder();
        TransportDescriptor td;

        for (Enumeration<TransportDescriptor> elements = transports.elements(); elements.hasMoreElements(); ) {
            td = (TransportDescriptor) elements.nextElement();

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
        // ip, port, id and data are inserted without escape, so they must already fit the command
        // syntax. processProxy handles the gate's Proxy commands in the other direction.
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
        // Unlike enableHistoryForAllAccounts, this sends the history feature whatever the
        // account's state is.
        TransportDescriptor tr_d = getDescriptor(trID, login);

        if (tr_d != null) {
            tr_d.setSaveHistory(true);
            sendFeaturesForHistory(tr_d.getBool("savehistory"), tr_d.getTrID(), tr_d.getLogin());
        }
    }

    /**
     * Receives parsed gate commands, updates account, contact and dialog state, and notifies the
     * registered listeners.
     * Receives the Poster callbacks. redirect swaps in a fresh instance with each new Poster.
     */
    private class GateListener implements PosterListener {
    	
///////////////////////////////////////////////////////////////////////////////
//		Poster listener
///////////////////////////////////////////////////////////////////////////////
    	
    	public void gateConnected() {
    		
    		// Only advances the connection-change counter and refreshes the connecting message.
    		// Commands are sent from startGateSession and the later handlers.
    		Logger.d("Connected to GATE");
    		
    		checkAndChangeConnectionStatus();
		}

		/**
		 * Logs only; processId hands the sid to the poster.
		 */
		public void sidReceived() {
			Logger.i("SID received callback, SID: " + poster.getSessionID());
		}

		/**
		 * Code 21 closes everything. Code 23 closes everything and shows an error. Code 22 depends
		 * on whether any account was connected or connecting before: if not, everything closes
		 * with an error notification; if so, the poster stops, accounts in state 1 go back to
		 * state 2 with a disconnect time, and connect2Gate reconnects so loginToTransports logs
		 * them in again. Code 22 first saves the chat draft. Other codes only reset the timestamp
		 * and refresh the status-bar icon.
		 */
		public void gateConnectionFailed(byte errCode) {
			
			Logger.d("Gate Connection Failed: " + errCode);
			
			// Taken before any state change, because the branches below change descriptor states.
			final boolean wasConnected = hasConnectedOrInProgress();
			switch (errCode) {
				case 21:
					Logger.e("Gate connection canceled");
					disconnectAll(false);
					break;
				case 22:
					Logger.e("Gate connection failed");
					if (lastConnected2GateTimestamp > 0) {
						FlurryManager.logEvent("gate-reconnect", "conn-up-time", 
								Utils.getGraduatedTimeScale(System.currentTimeMillis() - lastConnected2GateTimestamp));
					}
					ChatFragment chatFragm = ChatFragment.getInstance();
					if (chatFragm != null) {
						chatFragm.saveMessage();
					}
					
					if (!wasConnected) {	
						disconnectAll(false);
						Informer.displayConnErrorNotification(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
					} else {
						stopTransport(false);
						for (Enumeration<TransportDescriptor> e = transports.elements(); e.hasMoreElements();) {
							final TransportDescriptor trDesc = e.nextElement();
							if (trDesc != null && trDesc.getState() == 1) {
								setTransportDescriptorState(trDesc, (byte) 2);
								trDesc.setLastDisconnectTime(System.currentTimeMillis()); 
							}	
						}
						
						connect2Gate();
					}
					break;
				case 23:
					Logger.e("Gate connection attempts limit");
					disconnectAll(false);
					Informer.displayConnErrorNotification(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
					break;
			}
			
			// Reset for every code, so the next failure reports no uptime unless a new sid arrives
			// first.
			lastConnected2GateTimestamp = 0;
			
			Informer.setIconInStatusBar();
			
			if (BeepConfActivity.isDisplayed() && BeepConfActivity.getLastVisualInstance() != null) {
				// show the connection error
				BeepConfActivity.getLastVisualInstance().setError(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
			}
		}	
		
		/**
		 * The alert activity receives the message and type as extras. Callers in this class pass
		 * types 2, 3 and 4.
		 */
		private void showGateConnErrorNotification(byte type, String error) {
			
			// Opens the gate connection error alert
			Intent notificationIntent = new Intent(IMplusApp.getInstance(), GateConnectErrorAlert.class);
			notificationIntent.putExtra("errmsg", error);
			notificationIntent.putExtra("errtype", type);
			
			Informer.displayConnErrorNotification(error, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, 4373);
			
		}
		
		/**
		 * A request with the same AuthRequest key as one already stored is ignored, so repeated
		 * AReq commands raise one notification. New requests are added to the static authRequests
		 * list, and a notification that opens AuthRequestActivity is posted through the main
		 * handler.
		 */
		private void showAuthRequestNotification(String fromUser, String account, char authType) {
			AuthRequest authRequest = new AuthRequest(fromUser, account, authType);
			Boolean wasAdded = false;
			final String key = authRequest.getKey();
			
			for (int i = authRequests.size()-1; i >= 0; i--) {
				if (authRequests.get(i) != null && StringUtils.equals(authRequests.get(i).getKey(), key)) {
					wasAdded = true;
					break;
				}
			}
			
			if (!wasAdded) {
				authRequests.add(authRequest);
				final String ticker = IMplusApp.getInstance().getResources().getString(R.string.ver6_authorization_request_text, String.valueOf(fromUser), String.valueOf(account));
				Intent notificationIntent = new Intent(IMplusApp.getInstance(), AuthRequestActivity.class);
 
				final PendingIntent contentIntent = PendingIntent.getActivity (IMplusApp.getInstance(), Informer.generateRandomRequestCode(), notificationIntent, 0);
				
				Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
				builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_auth_request);
				builder.setTicker(ticker);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentTitle(IMplusApp.APP_NAME);
				builder.setContentText(ticker);
				builder.setContentIntent(contentIntent);
				
				final Notification notif = builder.build();
				Informer.setSystemNotificationProperties(notif);
				
				IMplusApp.mHandler.post(new Runnable(){
					public void run() {
						Informer.notify(4374, notif);
					}
				});
				
				Informer.setIconInStatusBar();
			}
			
		}
	
		/**
		 * Filter order: first, messages for an account whose status is 6 are dropped. Next, when
		 * outside messages are blocked (except for 'B'), messages from contacts not in the list
		 * are dropped unless a dlgid comes with them. Then the ack is sent, and messages from
		 * blocked contacts are dropped. Incoming messages from unknown senders create a temporary
		 * contact that listeners receive. Outgoing ones always use a fresh element. The dialog is
		 * found or created, times are adjusted, OTR is applied, and listeners get messageReceived.
		 */
		private void processMsgCommand(ProtocolCommand parsedCmd) {

			ContactListElement cle;
			final char tr = parsedCmd.getTr();
			final String id = parsedCmd.getId();
			final String lgn = parsedCmd.getLgn();

			String dialogID = null;
			if (parsedCmd.hasParam("dlgid")) {
				dialogID = parsedCmd.getDlgID();
			}
			// Creating CLE
			String cleKey = ContactListElement.getCLEKey(tr, id, lgn);
			
			// Status 6 also covers accounts with no entry in currentStatuses, for example right
			// after disconnectAll.
			if (getCurrentStatus(tr, lgn) == 6) {
				Logger.i("Ignoring msg because account is offline, from cle: " + cleKey);
				return;
			}

			if (SettingsManager.isBlockOutsideCLMessagesEnabled() && tr != 'B') {
				ContactListElement fromCle = IMplusApp.getContactList().getElement(cleKey);
				// Example: an unknown sender with dlgid (a conference message) passes. An unknown
				// sender without dlgid, or a known contact not from the list, is skipped.
				if ( ((fromCle == null) && (!parsedCmd.hasParam("dlgid")))
						|| ((fromCle != null) && !fromCle.isFromCL()) 
					) {
					Logger.i("Skip message from outside CL lgn: " + lgn);
					return;
				}
			}					
			
			// The ack goes out before the blocked-contact and OTR checks, so the gate receives an
			// ack even for messages dropped later.
			if(parsedCmd.hasParam("msgId")) {
				sendMsgAck(tr,lgn,parsedCmd.getStringParam("msgId"));
				if (tr == '8') {
					updateMambaLastMsgId(parsedCmd.getStringParam("msgId"), lgn);
				}
			}
			
			boolean direction = parsedCmd.getDirection();
			if (direction) {
				// in msg
				if (!IMplusApp.getContactList().containsKey(cleKey)) {
					cle = new ContactListElement(tr, id, lgn, false);
					if (TransportDescriptor.isServiceSupportXMPPConference(tr)) {
						// parse name from the part after "/"
						try {
							// The part after the first '/' becomes the name. An id without '/'
							// keeps its full text, because indexOf gives -1 and substring starts
							// at 0.
							String name = id.substring(id.indexOf("/") + 1);
							cle.setName(name);
						} catch (Exception ex) {
							//parse error, use full name
							cle.setName(id);
						}
					} else {
						cle.setName(id);
					}
					String groupName = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);
					if (parsedCmd.hasParam("grpid")) {
						groupName = parsedCmd.getStringParam("grpid");
					}
					cle.setGroupID(groupName);
					cle.setFromCL(false);
					
					// A 'B' message from someone in the address book who is not yet in the contact
					// list starts a full contact sync.
					if (tr == 'B' && DeviceContactsManager.isContactExist(id)) {
						sendBeepContactList(lgn, false, "message-from-unknowncontact");
					}
					
					for (int i = 0; i < listeners.size(); i++) {
						listeners.elementAt(i).contactListElementReceived(cle);
					}
				} else {
					cle = IMplusApp.getContactList().get(cleKey);
				}
			} else {
				// out msg
				cle = new ContactListElement(tr, id, lgn, false);
			}
			
			// update name and display name provided by the gate
			if (cle != null) {
				if (parsedCmd.hasParam("nick")) {
					cle.setName(parsedCmd.getStringParam("nick"));
				}
				if (parsedCmd.hasParam("displayName")) {
					cle.setDisplayName(parsedCmd.getStringParam("displayName"));
				}
			}
			
			if (cle == null || cle.isBlocked()) {
				Logger.d("Message from blocked (or unknown) contact ignored, cle: " + cle);
				return;
			}
			
			DialogContent dialog = findAndUpdateDialogProperties(cle, dialogID);
			
			// Null here means the account's own message into a conference with no participants
			// (see findAndUpdateDialogProperties).
			if (dialog == null) {
				return;
			}
			
			dialogID = dialog.getDialogID();
			long msgTime = parsedCmd.getTime();
			Message msg;
			// A time of 0 means the gate sent none, so local time is used. Otherwise the gate time
			// is shifted by Utils.getGateDiff() into local time. Direction 0 is incoming and 1 is
			// outgoing.
			if (direction) {
				//in message
				msg = new Message(parsedCmd.getMsgId(), 
					(byte) 0, 
					cle.getKey(), 
					cle.getLgn(), 
					cle.getTransport(), 
					cle.getName(), 
					parsedCmd.getText(), 
					msgTime == 0 ? System.currentTimeMillis() : msgTime - Utils.getGateDiff(), 
					false,
					true);
			} else {
				//out message
				msg = new Message(parsedCmd.getMsgId(),
					(byte) 1, 
					cle.getKey(), 
					cle.getLgn(), 
					cle.getTransport(), 
					cle.getName(), 
					parsedCmd.getText(), 
					msgTime == 0 ? System.currentTimeMillis() : msgTime - Utils.getGateDiff(), 
					false,
					true);
			}
			
			// OTR messages are flagged saved and encrypted. Without an OTR purchase nothing is
			// decrypted and the message is dropped; OTR query messages are dropped too. Plain text
			// in an OTR-enabled dialog is shown with the unencrypted-message prefix.
			if (OTRManager.getInstance().isOTRMessage(dialog, msg.getText())) {
				msg.setSaved(true);
				msg.setEncrypted(true);
				
				final String decryptedText = OTRManager.getInstance().isOTRPurchased() ? OTRManager.getInstance().receiveMessage(dialog, msg) : null;
			
				if (decryptedText != null) {
					msg.setText(decryptedText);
				}
				if (OTRManager.getInstance().isOTRQuery(msg.getText()) || decryptedText == null) {
					return;
				}
			} else {				
				if (dialog.isOTREnabled()) {
					msg.setSaved(true);
					msg.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + msg.getText());
				}
			}
			
			try {		
				// In XMPP rooms, a message whose dialog id equals the sender id becomes a system
				// message. getDlgID throwing on a missing dlgid is absorbed by the empty catch.
				if (StringUtils.equals(parsedCmd.getDlgID(), id) && TransportDescriptor.isServiceSupportXMPPConference(tr)){
					msg.changeTypeToSystem();
				}
			} catch (Throwable e) {
				
			}
			
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.elementAt(i) != null) {
					listeners.elementAt(i).messageReceived(msg, tr, lgn, dialogID, false);
				}
			}
			
			updateDialogView(dialog);
			
		}

		/**
		 * 'F': both stored tokens are cleared, the account is closed with connectionFailed code 4,
		 * and the gate session ends when no account is left. '4': the url opens in the CAPTCHA
		 * activity. Other transports get a notification that opens the url.
		 */
		private void processGoTo(ProtocolCommand parsedCmd) throws Exception {
			String url,login;
			char trID = parsedCmd.getTr();
			login = parsedCmd.getLgn();
			if (trID == 'F') {
				// Client should clear fb.sessKey settings and disconnect without attempt to reconnect.
				SettingsManager.setSessionTokenId(login, "");
				SettingsManager.setFBLongLiveToken(login, "");
				
				TransportDescriptor td = getDescriptor(trID, login);
				if (td == null) {
					Logger.w("Transport Descriptor in NULL: " + parsedCmd);
					setTransportToOffline(trID, login);
					return;
				}
				String errMsg = getFbConnectErrorMessage(trID, login);
				
				currentStatuses.put(TransportManager.getAccountKey(trID, login), (byte) 6);
				setTransportDescriptorState(td, (byte) 0);

				IMplusApp.getContactList().clear(trID, login);
				
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).connectionFailed(trID, login, errMsg, false, 4, null);
				}
				
				if (!hasConnectedOrInProgress()) {
					disconnectAll(false);
				}
				
			} else if (trID == '4') {
				// Display info into WebView screen.
				Intent i = new Intent(IMplusApp.getInstance(), VKCAPTCHAActivity.class);
				i.setData(Uri.parse(parsedCmd.getStringParam("url")));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IMplusApp.getInstance().startActivity(i);
			}
			else
			{
				url = parsedCmd.getStringParam("url");
				displayGotoNotification(trID, login, url);
			}
		}
    	
		/**
		 * Only one kind of parameter is handled per command, checked in this order: sessionKey,
		 * then the access and refresh tokens, then imphToken. The token branch always writes the
		 * 'G' setting names, whatever tr the command carries. imphToken needs an existing
		 * descriptor.
		 */
		private void processParamsCommand(ProtocolCommand parsedCmd) throws Exception {
			if (parsedCmd.hasParam("sessionKey")) {
				String sessionKey = (String) parsedCmd.getParam("sessionKey");
				String login  = parsedCmd.getLgn();
				if(sessionKey != null) {
					SettingsManager.setStringProperty("FB_APPLICATION_KEY" + ":" + login + 
							":com.facebook.TokenCachingStrategy.Token", sessionKey);
				}
				Logger.d("processParamsCommand SessionKey received: " + (sessionKey != null));
			} else if (parsedCmd.hasParam("accessToken") || parsedCmd.hasParam("refreshToken")) {
				String accesToken = (String) parsedCmd.getParam("accessToken");
				String refreshToken = (String) parsedCmd.getParam("refreshToken");
				
				Logger.d("processParamsCommand accessToken received: " + StringUtils.isNotEmpty(accesToken)
						+ ", refreshToken received: " + StringUtils.isNotEmpty(refreshToken));
				
				String login  = parsedCmd.getLgn();
				if(StringUtils.isNotEmpty(accesToken)) {
					// Each token is stored only when non-empty, so a command carrying just one
					// token leaves the other as it was.
					SettingsManager.setAccesToken("gtalk_accestoken", login, accesToken);
				} if(StringUtils.isNotEmpty(refreshToken)) {
					SettingsManager.setRefreshToken("gtalk_refreshtoken", login, refreshToken);
				}
			} else if (parsedCmd.hasParam("imphToken")) {
				String historyToken = (String) parsedCmd.getParam("imphToken");
				Logger.d("processParamsCommand historyToken received: " + (historyToken != null));
				getDescriptor(parsedCmd.getTr(), parsedCmd.getLgn()).setHistoryToken(historyToken);
			}
		}
    	
		/**
		 * The name decides the effect. Missing name or on become "", which match no branch. Most
		 * handlers decode extOpts with Utils.decode before parseExtOpts splits it at '&' and '='.
		 */
		private void processFeatureCommand(ProtocolCommand parsedCmd) throws Exception {
			String name;
			String on;
			if (parsedCmd.hasParam("name")) {
				name = (String) parsedCmd.getParam("name");
			} else {
				name = "";
			}
			
			if (parsedCmd.hasParam("on")) {
				on = (String) parsedCmd.getParam("on");
			} else {
				on = "";
			}
			
			// fbConnect on(false) sets fbConnectAvailable to false, and no branch here sets it
			// back to true. The key values are stored whatever on says.
			if ("fbConnect".equalsIgnoreCase(name)) {
				if (on != null && on.equals("false")) {
					fbConnectAvailable = false;
				}
				String extOpt = Utils.decode( parsedCmd.getExtOpts());
				Hashtable<String,String> h = parseExtOpts( extOpt);
				String fbApiKey = h.get("apikey");
				String fbSecretKey = h.get("secret");
				SettingsManager.setStringProperty("FB_APPLICATION_KEY", fbApiKey );
				SettingsManager.setStringProperty("FB_SECRET_KEY", fbSecretKey );
				if(h.containsKey("fbAppId")){
					SettingsManager.setStringProperty("FB_APP_ID", h.get("fbAppId"));
				}
			}
			
			if ("writeReview".equalsIgnoreCase(name)) {
				if (on != null) {
					// The flag is inverted: on(true) stores ratedialog false, and any other value
					// stores true.
					SettingsManager.setBooleanProperty("ratedialog", !"true".equalsIgnoreCase(on));
				}
			}
			
			if ("clientStat".equalsIgnoreCase(name)) {
				final boolean statsEnabled = "true".equalsIgnoreCase(on);
				SettingsManager.setBooleanProperty("clientStatsEnabled", statsEnabled);
				FlurryManager.initFlurry(statsEnabled);
			}

			// The mode applies to every transport listed in the command. A typeNotif other than
			// withStop or withoutStop leaves earlier modes unchanged.
			if ("typingNotif".equalsIgnoreCase(name)) {
				final ArrayList<Character> trList = parsedCmd.getTrs();
				
				String extOpt = Utils.decode(parsedCmd.getExtOpts());
				Hashtable<String,String> h = parseExtOpts( extOpt);
				String tn = h.get("typeNotif");
				if ("withStop".equalsIgnoreCase(tn)) {
					for (Character tr : trList) {
						setTransportTypingSupport(tr, TransportTypingMode.WithStop);
					}
				} else if ("withoutStop".equalsIgnoreCase(tn)) {
					for (Character tr : trList) {
						setTransportTypingSupport(tr, TransportTypingMode.WithoutStop);
					}					
				}
			}
			

			if ("fetionAddBuddyUrl".equalsIgnoreCase(name)) {
				String extOpt = Utils.decode( parsedCmd.getExtOpts());
				Hashtable<String,String> h = parseExtOpts( extOpt);
				String url = h.get("url");
				SettingsManager.setFetionAddBuddyUrl(url);
			}
			
			/**
			 *  <c cmd="feature" 
			 *  name="gtalkOAuth" 
			 *  extOpts="scope:...,clientId:...,clientSecret:..."/>        
			 */			
			if ("gtalkOAuth".equalsIgnoreCase(name)) { 
				if (parsedCmd.hasParam("extOpts")) {
					String extOpt = Utils.decode(parsedCmd.getExtOpts());
					Hashtable<String, String> h = parseExtOpts(extOpt);
					
					String scope = h.get("scope");
					String clientId = h.get("clientId");
					String clientSecret = h.get("clientSecret");
					
					SettingsManager.setStringProperty("oauth2_scope", scope);
					SettingsManager.setStringProperty("oauth2_clientId", clientId);
					SettingsManager.setStringProperty("oauth2_clientSecret", clientSecret);
				}
			}
			
			// For 'K', the on value is stored as skype_oauth2. The three skype OAuth settings are
			// filled from extOpts when enabled and blanked otherwise. For '4', only vk_scopes and
			// vk_oauth2_clientId are written.
			if ("oauth".equalsIgnoreCase(name)){ //Skype or VK oAuth2 login
				if (on != null && parsedCmd.getTr() == 'K') {
					final boolean wlmLoginEnabled = "true".equalsIgnoreCase(on);
					SettingsManager.setBooleanProperty("skype_oauth2", wlmLoginEnabled);
					
					if (parsedCmd.hasParam("extOpts") && wlmLoginEnabled) {
						String extOpt = Utils.decode(parsedCmd.getExtOpts());
						Hashtable<String, String> h = parseExtOpts(extOpt);
						
						String scopes = h.get("scopes");
						String clientId = h.get("clientId");
						String redirectUrl = h.get("clientSecret");
						
						SettingsManager.setStringProperty("skype_oauth2_scope", scopes);
						SettingsManager.setStringProperty("skype_oauth2_clientId", clientId);
						SettingsManager.setStringProperty("skype_oauth2_redirect_url", redirectUrl);
					} else {
						SettingsManager.setStringProperty("skype_oauth2_scope", StringUtils.EMPTY);
						SettingsManager.setStringProperty("skype_oauth2_clientId", StringUtils.EMPTY);
						SettingsManager.setStringProperty("skype_oauth2_redirect_url", StringUtils.EMPTY);
					}
				}
				
				if (on != null && parsedCmd.getTr() == '4' && parsedCmd.hasParam("extOpts")) {
					String extOpt = Utils.decode(parsedCmd.getExtOpts());
					Hashtable<String, String> h = parseExtOpts(extOpt);
					
					String scopes = h.get("scopes");
					String clientId = h.get("clientId");
					String redirectUrl = h.get("clientSecret");
					
					SettingsManager.setStringProperty("vk_scopes", scopes);
					SettingsManager.setStringProperty("vk_oauth2_clientId", clientId);
				}
			}

			// Opens the given url with &flow=client appended in the CAPTCHA activity, as a new
			// task.
			if ("captchaUrl".equalsIgnoreCase(name)) {
				Intent i = new Intent(IMplusApp.getInstance(), VKCAPTCHAActivity.class);
				i.setData(Uri.parse(parsedCmd.getStringParam("url") + "&flow=client"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IMplusApp.getInstance().startActivity(i);
			}
		}
  	
		private void redirect(String ip, String port, boolean redirRequest) {
            String url = ip + ":" + port;
			redirect(url, redirRequest);
		}
		
		/**
		 * Stops the current poster, creates a new listener and a poster aimed at the given url,
		 * and restarts the registration logic. The new gate therefore receives AskGateOpt, Id or
		 * UpdRg as on a fresh start, and those commands carry rdr(true) when redirRequest is set.
		 */
		private void redirect(String url, boolean redirRequest) {
			redirectedRequest = redirRequest;
			stopTransport(false);
			gateListener = new GateListener();
	    	poster = new Poster(gateListener, url);
	    	poster.posterStart();
	    	startGateSession();
		}

        /**
         * A response may hold several commands separated by '\n' (character 10). Each line is
         * trimmed and processed in order, and a final line without a newline is processed too.
         * Example: "A x(1)\nB y(2)" gives two calls. Thread.yield between commands lets other
         * threads run during long batches.
         */
        @Override
        public void receiveResponse(String response) {
            int pos = 0;
            String cmd;
            int nextPos;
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

		/**
		 * Dispatches by command name. Every exception from parsing or handling is caught and
		 * logged, so one bad line does not stop the rest of the response. Commands for 'B' are
		 * ignored entirely while IMplusApp.isBelowMinimalBeepVersion() is true.
		 */
		private void processNextCommand(final String command) {
			try {
				ProtocolCommand parsedCmd = new ProtocolCommand(command);
				String cmdName = parsedCmd.getName();
				Logger.d("*cmd: " + parsedCmd);
				// Beep commands are skipped when the gate version is below the minimal Beep version
				if (IMplusApp.isBelowMinimalBeepVersion() && parsedCmd.hasParam("tr")
						&& parsedCmd.getTr() == 'B') {
					Logger.w("Get command from Gate with Beep transport for the version < 590");
				} else if ("Id".equals(cmdName)) {
					processId(parsedCmd);
				} else if ("Transp".equals(cmdName)) {
					processTransp(parsedCmd);
				} else if ("Auth".equals(cmdName)) {
					processAuth(parsedCmd);
				} else if ("Cle".equals(cmdName)) {
					processCle(parsedCmd);
				} else if ("St".equals(cmdName)) {
					processSt(parsedCmd);
				} else if ("Msg".equals(cmdName)) {
					processMsg(parsedCmd);
				} else if ("Rem".equals(cmdName)) {
					processRem(parsedCmd);
				} else if ("Err".equals(cmdName)) {
					processErr(parsedCmd);
				} else if ("Fail".equals(cmdName)) {
					processFail(parsedCmd);
				} else if ("AReq".equals(cmdName)) {
					processAuthRequest(parsedCmd);
				} else if ("Rdr".equals(cmdName)) {
					processRdr(parsedCmd);
				} else if ("UpdAvail".equals(cmdName)) {
					processUpdateAvailable(parsedCmd, false);
				} else if ("AvatarHash".equals(cmdName)) {
					processAvatarHash(parsedCmd);
				} else if ("AvatarReady".equals(cmdName)) {
					processAvatarReady(parsedCmd);
				} else if ("GoTo".equals(cmdName)) {
					processGoTo(parsedCmd);
				} else if ("Params".equals(cmdName)) {
					processParamsCommand(parsedCmd);
				} else if ("Feature".equals(cmdName)) {
					processFeatureCommand(parsedCmd);
				} else if ("SrvInfo".equals(cmdName)) {
					processSrvInfo(parsedCmd);
				} else if ("DlgSync".equals(cmdName)) {
					processDlgSync(parsedCmd);
				} else if ("Nop".equals(cmdName)) {
					// do nothing
				} else if ("Chat".equals(cmdName)) {
					processChat(parsedCmd);
				} else if ("Invite".equals(cmdName)) {
					processInvite(parsedCmd);
				} else if ("Join".equals(cmdName)) {
					processJoin(parsedCmd);
				} else if ("Bye".equals(cmdName)) {
					processBye(parsedCmd);
				} else if ("Typing".equals(cmdName)) {
					processTyping(parsedCmd);
				} else if ("CleHash".equals(cmdName)) {
					processCleHash(parsedCmd);
				} else if ("UserInfo".equals(cmdName)) {
					processUserInfo(parsedCmd);
				} else if ("RegAck".equals(cmdName)) {
					processBeepReg(parsedCmd);
				} else if ("MsgStatus".equals(cmdName)) {
					processMsgStatus(parsedCmd);
				} else if ("MsgAck".equals(cmdName)) {
					processMsgAck(parsedCmd);
				} else if ("UnregAck".equals(cmdName)) {
					processBeepUnreg(parsedCmd);
				} else if ("Alert".equals(cmdName)) {
					processAlert(parsedCmd);
				} else if ("ReqSyncCL".equals(cmdName)) {
					processReqSyncCL(parsedCmd);
				} else if ("Proxy".equals(cmdName)) {
					processProxy(parsedCmd);
				} else {
					Logger.e(" Unknown Command: " + command);
				}
			} catch (Exception ex) {
				Logger.e("Error parsing command: " + command, ex);
			}
		}

		/**
		 * Commands without lgn or tr are ignored. end(true) closes the proxied connection with
		 * that id; otherwise ProxySocketHelper makes a request to ip and port with the data.
		 */
		private void processProxy(ProtocolCommand parsedCmd) {
			if (parsedCmd.hasParam("lgn") && parsedCmd.hasParam("tr")) {
				String lgn = parsedCmd.getLgn();
				char tr = parsedCmd.getTr();
				String id = parsedCmd.getStringParam("id");
				if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
					proxyServerConnection.disconnect(id);
				} else {
					String proxyIp = parsedCmd.getStringParam("ip");
					String proxyPort = parsedCmd.getStringParam("port");
					String data = parsedCmd.getStringParam("data");
					proxyServerConnection.makeRequest(tr, lgn, proxyIp, proxyPort, id, data);
				}
			}
		}

		/**
		 * userOnline: on the main thread, for a contact in the list, a notification under the same
		 * id is posted, or an empty one when status-bar alerts are off; a toast is shown
		 * optionally. pushMail: a new-mail notification names the account's screen name when
		 * known. from is decoded with Utils.decode and fromName with URLDecoder.
		 */
		private void processAlert(ProtocolCommand parsedCmd) {

			final String event = parsedCmd.getStringParam("event");
			final String lgn = parsedCmd.getLgn();
			final char tr = parsedCmd.getTr();

			if (event != null && event.equals("userOnline")) {
				final String id = parsedCmd.getId();
				IMplusApp.mHandler.post(new Runnable() {

					@Override
					public void run() {
						ContactListElement existingCle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(tr, id, lgn));
						if (existingCle != null) {
							Drawable icon = AvatarManager.getAvatarForContact(existingCle);

							Notification sbnotif;
							if (SettingsManager.isOnlineNotificationsStatusBarEnabled()) {
								Intent showMainContentIntent = new Intent(IMplusApp.getInstance(), IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class);
								if (!IMplusApp.isTabletUI()) {
									showMainContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								} else {
									showMainContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
								showMainContentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								String tickerText = IMplusApp.getInstance().getResources().getString(R.string.contact_is_online, existingCle.getName());
								PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), showMainContentIntent, 0);

								Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
								builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_new_msg);
								builder.setTicker(tickerText);
								builder.setWhen(System.currentTimeMillis());
								builder.setContentIntent(contentIntent);
								String notifTitle = getDescriptor(tr, lgn).getTransportDescriptorName();
								builder.setContentTitle(notifTitle);
								builder.setContentText(tickerText);
								sbnotif = builder.build();
							} else { // just to cancel previous
								sbnotif = new Notification();
							}
							Informer.setOnlineNotificationProperties(sbnotif);
							Informer.notify(4384, sbnotif);

							if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
								Toast t = Informer.buildIMPLUSToastNotif(existingCle.getName(), IMplusApp.getInstance().getResources().getString(R.string.st_online), icon);
								t.show();
							}

						}
					}
				});

			} else if (event != null && event.equals("pushMail")) {
				Intent i = new Intent(Intent.ACTION_MAIN, null);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(), IMplusApp.isTabletUI() ? TabletMainActivity.class.getName() : PhoneMainActivity.class.getName());
				i.setComponent(cn);

				String from = null;
				String fromName = null;
				if (parsedCmd.getExtOpts() != null) {
					Hashtable<String, String> extOpts = parseExtOpts(parsedCmd.getExtOpts());
					if (StringUtils.isNotEmpty(extOpts.get("from"))) {
						from = Utils.decode(extOpts.get("from"));
					} else {
						from = null;
					}
					if (StringUtils.isNotEmpty(extOpts.get("fromName"))) {
						fromName = URLDecoder.decode(extOpts.get("fromName"));
					} else {
						fromName = null;
					}
				}
				// Falls back to the raw login when the account is unknown or has no screen name.
				String recipientName = lgn;
				if (hasAccount(tr, lgn)) {
					TransportDescriptor trD = getDescriptor(tr, lgn);
					if (trD != null && StringUtils.isNotEmpty(trD.getScreen())) {
						recipientName = trD.getScreen();
					}
				}

				PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), i, 0);
				Resources resources = IMplusApp.getInstance().getResources();
				String tickerText = resources.getString(R.string.email_notifications_new_email, recipientName == null ? "" : recipientName);
				String topic;
				if (parsedCmd.hasParam("msg")) {
					topic = parsedCmd.getStringParam("msg");
				} else {
					topic = "";
				}

				Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
				builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_new_msg);
				builder.setTicker(tickerText);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentIntent(contentIntent);
				builder.setContentTitle(tickerText);
				if (from != null) {
					topic = IMplusApp.getInstance().getResources().getString(R.string.email_notifications_from_and_topic, (fromName == null) ? from : fromName, topic);
				}
				builder.setContentText(topic);

				Notification sbnotif = builder.build();
				Informer.setSystemNotificationProperties(sbnotif);
				Informer.notify(4388, sbnotif);
			}
		}

		/**
		 * A gate-requested sync is always full, so the count and hash guards of
		 * sendBeepContactList do not apply.
		 */
		private void processReqSyncCL(ProtocolCommand parsedCmd) {
			Logger.d("ReqSyncCL->" + parsedCmd.toString());
			String lgn = parsedCmd.getLgn();
			sendBeepContactList(lgn, false, "processReqSyncCL");
		}

		/**
		 * Acks without lgn or tr only mark the buffered message with state 3. With both, the
		 * dialog id comes first from the output buffer. When st is given and the buffer has no
		 * dialog id, open dialogs and then stored messages are searched, and a message found
		 * nowhere is ignored. Listeners then get messageStatusReceived, or the status is written
		 * to the database when no dialog id is known.
		 */
		private void processMsgAck(ProtocolCommand parsedCmd) {
			Logger.d("MsgAck->" + parsedCmd.toString());
			String msgId = parsedCmd.getMsgId();

			if (!parsedCmd.hasParam("lgn") || !parsedCmd.hasParam("tr")) {
				OutputMessagesBuffer.processMessageState(msgId, 3);
			} else {
				String lgn = parsedCmd.getLgn();
				char tr = parsedCmd.getTr();
				String dialogId =  OutputMessagesBuffer.getDialogId(msgId);
				// 3 is used when the ack carries no st; otherwise Message.messageStatusFromString
				// converts the value.
				int msgStatus = 3;
				if(parsedCmd.hasParam("st")) {
					msgStatus = Message.messageStatusFromString(parsedCmd.getMsgSt());
					if(StringUtils.isNotEmpty(dialogId)) {
						OutputMessagesBuffer.processMessageState(msgId, 3);
					}else{
						//can still be in dialog buffer
						dialogId = DialogManager.getDialogId(tr, lgn, msgId);
						if (StringUtils.isEmpty(dialogId)) {
							//can be already in database
							dialogId = MessageManager.getDialogId(tr, lgn, msgId);
							if (StringUtils.isEmpty(dialogId)) {
								Logger.d("MsgAck - message with id " + msgId + " not found");
								return;
							}
						}
					}
				}else{
					OutputMessagesBuffer.processMessageState(msgId, 3);
				}
				if (StringUtils.isEmpty(dialogId)) {
					Logger.d("Can't find dialogID for msgAck, so will direct update msg in DB, " +
							"msgID: " + msgId + ", msgStatus: " + msgStatus);
					MessageManager.getInstance().setMessageStatus(tr, lgn, msgStatus, msgId);
				} else {
					String dialogKey = DialogContent.generateDialogKey(tr, lgn, dialogId);
					for (int i = 0; i < listeners.size(); i++) {
						(listeners.elementAt(i)).messageStatusReceived(msgId, dialogKey, msgStatus);
					}
				}
			}
		}

		private void processMsgStatus(ProtocolCommand parsedCmd) {
			Logger.d(parsedCmd.toString());
		}

		/**
		 * Runs the local cleanup, lets whichever Beep screen is showing react, refreshes the
		 * accounts fragment and clears mBeepAccountExist.
		 */
		private void processBeepUnreg(ProtocolCommand parsedCmd) {
			char tr = parsedCmd.getTr();
			String login = parsedCmd.getLgn();
			unregackBeepAccount(tr, login);

			if (BeepConfActivity.isDisplayed()) {
				BeepConfActivity.getLastVisualInstance().unregisterBeepAccount();
			} else if (BeepInfoActivity.isDisplayed()) {
				BeepInfoActivity.getLastVisualInstance().unregisterBeepAccount();
			}
			AccountsFragment accountsFragment = AccountsFragment.getInstance();
			if (accountsFragment != null) {
				accountsFragment.invalidateBeepAccountInfo();
			}
			mBeepAccountExist = false;
		}

		/**
		 * Passes the decoded realLogin, and whether extOpts contained an activated key, to the
		 * Beep confirmation screen when one exists. Device contacts are registered in either case.
		 */
		private void processBeepReg(ProtocolCommand parsedCmd) {
			String extOpt = Utils.decode(parsedCmd.getExtOpts());
			Hashtable<String, String> ret = parseExtOpts(extOpt);
			String realLogin = ret.get("realLogin");
			if (BeepConfActivity.getLastVisualInstance() != null) {
				BeepConfActivity.getLastVisualInstance().setRealLogin(Utils.decode(realLogin), ret.containsKey("activated"));
			}
			DeviceContactsManager.getInstance().register();
		}

		/**
		 * Only a non-empty hash that differs from the descriptor's current hash is stored and
		 * reported through cleHashReceived. For an unknown account, listeners receive a null
		 * descriptor.
		 */
		private void processCleHash(ProtocolCommand parsedCmd) {
			String newCleHash = parsedCmd.getStringParam("clehash");
			char tr = parsedCmd.getTr();
			String lgn = parsedCmd.getLgn();
			TransportDescriptor td = getDescriptor(tr, lgn);
			String curCleHash = null;
			if (td != null) {
				curCleHash = td.getCleHash();
			}
			if (newCleHash != null && !newCleHash.equals(curCleHash) && StringUtils.isNotEmpty(newCleHash)) {
				if (td != null) {
					td.setCleHash(newCleHash);
				}
				for (int i = 0; i < listeners.size(); i++) {
					(listeners.elementAt(i)).cleHashReceived(td);
				}
			}
		}

		/**
		 * dlgid and stop are optional. A getter that throws IllegalArgumentException leaves dlgID
		 * null and isFinished false. The dialog's typing state is updated first, then listeners
		 * get typingStarted or typingFinished.
		 */
		private void processTyping(ProtocolCommand parsedCmd) {
			char trID = parsedCmd.getTr();
			String id = parsedCmd.getId();
			String login = parsedCmd.getLgn();
			String dlgID = null;
			boolean isFinished = false;
			try {
				dlgID = parsedCmd.getDlgID();
			} catch (IllegalArgumentException e) {/**/}
			try {
				isFinished = parsedCmd.getStop();
			} catch (IllegalArgumentException e) {/**/}
			// propagate typing to the dialog
			String userCleKey = ContactListElement.getCLEKey(trID, id, login);
			String dialogKey = dlgID != null ? DialogContent.generateDialogKey(trID, login, dlgID) : null;
			DialogContent dlg = DialogManager.getDialog(userCleKey, dialogKey);
			if (dlg != null) {
				if (isFinished) {
					dlg.userStopTyping(userCleKey);
				} else {
					dlg.userStartTyping(userCleKey);
				}
			}
			if (isFinished) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).typingFinished(trID, login, id, dlgID);
				}
			} else {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).typingStarted(trID, login, id, dlgID);
				}
			}
		}

		/**
		 * Acts only for conference-capable transports with a dlgid, and ignores events about the
		 * account itself. An unknown participant is added as an offline contact that is not from
		 * the list, then joins the dialog, which becomes a conference; a missing dialog is created
		 * instead. wasBefore tells listeners whether the contact was already a member, and it
		 * stays true when the dialog had to be created.
		 */
		private void processJoin(ProtocolCommand parsedCmd) {
			try {
				char trID = parsedCmd.getTr();
				if (parsedCmd.hasParam("dlgid") && TransportDescriptor.isServiceSupportConference(trID)) {
					String id = parsedCmd.getId();
					String login = parsedCmd.getLgn();
					String nick = parsedCmd.getNick();
					if (StringUtils.equalsIgnoreCase(id, login)) {
						// skip events about the own account
						return;
					}
					String key = ContactListElement.getCLEKey(trID, id, login);
					ContactListElement cle = IMplusApp.getContactList().getElement(key);
					if (cle == null) {
						cle = new ContactListElement(trID, id, login, true);
						cle.setStatus((byte) 6, true);
						cle.setName(nick);
						cle.setFromCL(false);
						IMplusApp.getContactList().addElement(cle, true);
					}

					String dlgid = parsedCmd.getDlgID();
					String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
					DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
					boolean wasBefore = true;
					if (dialog != null) {
						wasBefore = dialog.hasUser(cle);
						dialog.addUser(cle.getKey());
						dialog.setConference(true);
						cle.addDialogToList(dialog.getDialogID(), dialog);
					} else {
						DialogManager.createDialog(cle, dlgid, true);
					}
					long time = parsedCmd.getTime();
					long eventTime = (time == 0L) ? System.currentTimeMillis() : time - Utils.getGateDiff();

					for (int i = 0; i < listeners.size(); i++) {
						(listeners.elementAt(i)).elementJoined(cle, dialogKey, wasBefore, eventTime);
					}
				}
			} catch (Exception e) {
				Logger.e("TransportManager Process Join error: ", e);
			}
		}

		/**
		 * An event for the account itself (id equals login exactly) marks the dialog not
		 * continuable. Another participant's event removes that participant from the dialog.
		 * Listeners get elementLeft in both cases, with a null contact when the participant is
		 * unknown.
		 */
		private void processBye(ProtocolCommand parsedCmd) throws Exception {
			try {
				char trID = parsedCmd.getTr();
				String id = parsedCmd.getId();
				if (parsedCmd.hasParam("dlgid") && TransportDescriptor.isServiceSupportConference(trID)) {
					String login = parsedCmd.getLgn();
					boolean kikedFromConf = login.equals(id);
					ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(trID, id, login));
					String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
					DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
					if (cle != null && !kikedFromConf && dialog != null) {
						dialog.userLeftConversation(cle);
					} else if (kikedFromConf && dialog != null) {
						dialog.setContinuable(false);
					}
					long time = parsedCmd.getTime();
					long eventTime = (time == 0L) ? System.currentTimeMillis() : time - Utils.getGateDiff();
					for (int i = 0; i < listeners.size(); i++) {
						(listeners.elementAt(i)).elementLeft(cle, dialogKey, kikedFromConf, eventTime);
					}
				}
			} catch (Exception e) {
				Logger.e("Process Bye error: ", e);
			}
		}

		/**
		 * Hands the gate's UTC time to Utils.setGateTime.
		 */
		private void processSrvInfo(final ProtocolCommand parsedCmd) {
			String timeUTC = parsedCmd.getTimeUTC();
			Utils.setGateTime(timeUTC);
		}

		/**
		 * Renames a client-created dialog id to the id the gate assigned. First the dialog in
		 * DialogManager's table under its old key is renamed, then the matching entry in each
		 * contact's own dialog table, for the users of every dialog who are in the contact list.
		 * Everything runs under DIALOG_SYNC_OBJECT.
		 */
		private void processDlgSync(final ProtocolCommand parsedCmd) {
			synchronized (DIALOG_SYNC_OBJECT) {
				String extOpt = Utils.decode(parsedCmd.getExtOpts());
				Hashtable<String, String> ret = parseExtOpts(extOpt);
				String clientDlgId = ret.get("clientDlgId");
				String gateDlgId = ret.get("gateDlgId");

				Hashtable<String, DialogContent> dlgs = DialogManager.getDialogs();
				String oldDialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), clientDlgId);
				mapDlgIdsByOldKey(dlgs, oldDialogKey, clientDlgId, gateDlgId);

				for (Enumeration<DialogContent> values = dlgs.elements(); values.hasMoreElements(); ) {
					DialogContent dialog = values.nextElement();
					Vector<String> users = dialog.getUsers();
					int len = users.size();
					for (int i = 0; i < len; i++) {
						if (IMplusApp.getContactList().containsKey(users.get(i))) mapDlgIds(((ContactListElement) IMplusApp.getContactList().get(users.get(i))).getDialogs(), clientDlgId, gateDlgId);
					}
				}
			}
		}
        /**
         * infoMap is "key=value&key=value" with URL-encoded values, read from the last pair to the
         * first. Example: "nick=Home%20PC&age=" stores nick "Home PC" and age "" with a warning. A
         * pair without '=', or starting with '=', is stored whole as a key with an empty value. An
         * empty infoMap caches an empty UserInfo and notifies listeners with null.
         */
        private void processUserInfo(ProtocolCommand parsedCmd) {
            try {
                String infoMapString = parsedCmd.getInfoMap();

                if (infoMapString != null) {
                    String contactKey = ContactListElement.getCLEKey(parsedCmd.getTr(), parsedCmd.getId(), parsedCmd.getLgn());
                    if (StringUtils.isNotEmpty(infoMapString)) {
                        UserInfo userInfo = new UserInfo(contactKey);
                        String[] data = infoMapString.split("&");
                        for (int i = data.length - 1; i >= 0; i--) {
                            String dataString = data[i];
                            int j = dataString.indexOf("=");
                            if (j > 0) {
                                String key = dataString.substring(0, j);
                                String value;
                                if (j + 1 < dataString.length()) {
                                    value = dataString.substring(j + 1, dataString.length());
                                    try {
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

        /**
         * The table is keyed by dialog id here. The remove and put happen under the table's own
         * lock, so readers that synchronize on it never see the dialog missing or under both ids.
         */
        private void mapDlgIds(Hashtable<String, DialogContent> dlgs, String clientDlgId, String gateDlgId) {
            DialogContent g = dlgs.get(clientDlgId);
            if (g != null) {
                g.setDialogID(gateDlgId);

                synchronized (dlgs) {
                    dlgs.remove(clientDlgId);
                    dlgs.put(gateDlgId, g);
                }
            }
        }

        /**
         * After setDialogID the dialog is put back under the key it now reports, and the pager's
         * key is replaced under the same lock.
         */
        private void mapDlgIdsByOldKey(Hashtable<String, DialogContent> dlgs, String oldDialogKey, String clientDlgId, String gateDlgId) {
            DialogContent g = dlgs.get(oldDialogKey);
            if (g != null) {
                g.setDialogID(gateDlgId);

                synchronized (dlgs) {
                    dlgs.remove(oldDialogKey);
                    dlgs.put(g.getDialogKey(), g);
                    DialogManager.replaceDialogKeysInPager(oldDialogKey, g.getDialogKey());
                }
            }
        }

        // parses "key=value" pairs separated by '&'
        private Hashtable<String, String> parseExtOpts(String s) {
            // Values are not decoded. Example: "scope=a&clientId=b=c" gives scope→a and
            // clientId→"b=c", because only the first '=' of a pair separates key and value. A
            // later duplicate key replaces an earlier one. Null or empty input gives an empty
            // table.
            Hashtable<String, String> h = new Hashtable<String, String>();

            if (s == null || "".equals(s)) {
                return h;
            }

            int pos = 0;
            int amp = s.indexOf('&', pos);

            do {
                String token = s.substring(pos, (amp == -1) ? s.length() : amp);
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

        /**
         * Invitations about the account itself are ignored. An unknown inviter becomes an offline
         * contact that is not from the list before listeners get the dialog id.
         */
        private void processInvite(ProtocolCommand parsedCmd) {
            char trID = parsedCmd.getTr();
            if (parsedCmd.hasParam("dlgid")
                    && TransportDescriptor.isServiceSupportConference(trID)) {
                String id = parsedCmd.getId();
                String login = parsedCmd.getLgn();
                String dlgid = parsedCmd.getDlgID();
                if (!StringUtils.equalsIgnoreCase(id, login)) {
                    String key = ContactListElement.getCLEKey(trID, id, login);
                    ContactListElement cle = IMplusApp.getContactList().getElement(key);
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

        /**
         * Dispatches on action. join from another participant works like processJoin but always
         * finds or creates a conference dialog; join whose id equals the login fires roomCreated.
         * kick and leave remove other participants. roster, dlgSync and rosterChanged are ignored.
         * setTopic applies only a changed, non-blank topic. create builds the XMPP room from the
         * persistent and name options. discover parses the room list. destroy is only logged.
         */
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
                                String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());
                                DialogContent dialog = DialogManager.findDialog(cle, parsedCmd.getDlgID(), true);

                                boolean wasBefore = dialog.hasUser(cle);

                                dialog.addUser(cle.getKey());
                                cle.addDialogToList(dialog.getDialogID(), dialog);

                                long time = parsedCmd.getTime();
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
                                ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(trID, id, login));

                                String dialogKey = DialogContent.generateDialogKey(parsedCmd.getTr(), parsedCmd.getLgn(), parsedCmd.getDlgID());

                                DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                                // kikedFromConf tells listeners whether the participant was kicked
                                // rather than leaving. Events about the account itself are ignored
                                // in this branch.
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
                        isPersistent = StringUtils.equals(h.get("persistent"), "true");
                        roomName = h.containsKey("name") ? URLDecoder.decode(h.get("name")) : null;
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

                    // ids has the form prefix=list, and everything after the first '=' goes to
                    // XMPPRoomParser. A parse failure leaves list null, which listeners receive as
                    // is. A missing ids gives an empty list.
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

        /**
         * Two forms. With inst it confirms registration: it stores the instance id, the licensed
         * flag and the branch, calls registrationSuccesful, and sends Id when no session exists
         * yet. With sid it starts the session: progress stops, the timestamp is taken, the sid
         * goes to the poster and the feature options are sent.
         */
        private void processId(ProtocolCommand parsedCmd) {
            if (parsedCmd.hasParam("inst")) {

                String instID = null;

                if (parsedCmd.hasParam("inst")) {
                    instID = parsedCmd.getInstId();
                }

                String licence = SettingsManager.getLicence();

                if (instID != null && !instID.equals("")) {
                    // The installation counts as licensed when a non-empty licence key is stored.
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

                if (poster != null && !poster.isSessionEstablished()) {
                    logonToServer();
                    LicenseManager.checkLicenseIfNeeded();
                }
            } else if (parsedCmd.hasParam("sid")) {
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();
                lastConnected2GateTimestamp = System.currentTimeMillis();
                poster.setSessionID(parsedCmd.getStringParam("sid"));
                sendFeatureOpts();
            }
        }

        /**
         * Each Transp line records one available transport. The line with end(true) then sends
         * Mode and avatar options, flushes delayed tasks, and logs in every account waiting in
         * state 2 whose transport the gate offered.
         */
        private void processTransp(ProtocolCommand parsedCmd) {
            availableTransportList.put(parsedCmd.getTr(), parsedCmd.getDesc());

            if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
                sendModeOpts();
                sendAvatarOpts();
                sendDelayedTasks();
                loginToTransports(true);
            }
        }

        /**
         * end(true) closes the Auth list. After a push-triggered offline request everything is
         * disconnected. Otherwise isKeepSelectedStatus is cleared, options are resent, state-2
         * accounts log in without the availability check, and the connection counter advances.
         * Per-account Auth lines are ignored while isSetOfflineFromPush is set.
         */
        private void processAuth(ProtocolCommand parsedCmd) {

            if (parsedCmd.hasParam("end") && parsedCmd.getEnd()) {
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

                // The history feature and the reconnect counters are handled before the state
                // check, so they also apply when the account was already in state 1.
                sendFeaturesForHistory(tr_desc.getBool("savehistory"), tr, lgn);

                tr_desc.resetReconnectCount();
                tr_desc.connectionRestored();
                tr_desc.setAuthWasReceived();

                if (tr_desc.getState() != 1) {
                    // An Auth for a disabled account is answered with an offline disconnect
                    // instead of being accepted.
                    if (tr_desc.isDisable()) {
                        Logger.w("Auth for disabled account received. Send disconnect");
                        disconnectAccount(tr, lgn, true);
                        return;
                    }
                    // State 0 before this Auth means no login was in progress here. With a
                    // matching hash the contacts are then loaded from the database below.
                    boolean connectedFromPush = tr_desc.getState() == 0;

                    setTransportDescriptorState(tr_desc, (byte) 1);

                    if (TransportDescriptor.isSupportEmailNotifications(tr)) {
                        // sending the user's email notification preference to gate
                        sendEmailNotificationFeature(tr_desc, tr_desc.getBool("emailnotifications"));
                    }

                    final String cleHash = parsedCmd.getStringParam("clehash");
                    final String storedCleHash = SettingsManager.getCleHash(accKey);
                    Logger.d("Process Auth, lgn: " + lgn + ", tr: " + tr + ", cleHash: " + cleHash + ", storedCleHash: " + storedCleHash);

                    // When the gate's clehash differs from the stored one, or either is missing,
                    // the stored list is treated as outdated. Non-'B' contacts are cleared from
                    // the database and hidden, and a non-empty new hash is stored with fresh
                    // tables that the following Cle lines fill. With matching hashes the stored
                    // list is kept.
                    if (cleHash == null || storedCleHash == null || !storedCleHash.equals(cleHash)) {
                        Logger.i("Contact List should be received from server");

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

                    // With isKeepSelectedStatus the global status and psm win over what the gate
                    // reports; otherwise the gate's st and psm are adopted. The status goes into
                    // currentStatuses at once. ChS and the global-status update run later on the
                    // main handler, and only if the account is still connected. The global status
                    // is left alone when the account lacks do-not-disturb or invisible support
                    // while it is 3 or 5, or when a 'B' account connects while it is not 1.
                    byte tmpStatus;
                    String tmpPsm = "";
                    byte status = ContactListElement.getInternalStatus(parsedCmd.getStStr(),
                            parsedCmd.hasParam("psm") ? parsedCmd.getPsm() : null);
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
                    currentStatuses.put(accKey, newStatus);
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tr_desc.isConnected()) {
                                setCurrentStatus(tr, lgn, newStatus, newPsm);
                                boolean doSetGlobalStatus = true;

                                if ((!tr_desc.isSupportDNDStatus() || !tr_desc.isSupportInvisibleStatus()) &&
                                        (currentGlobalStatus == 3 || currentGlobalStatus == 5)) {
                                    doSetGlobalStatus = false;
                                }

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
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).connectionSuccessful(tr, lgn, newStatus);
                    }
                }
            }
        }

        /**
         * Moves the counter from 0 or 1 to 2 and from 3 to 4; other values stay. The connecting
         * message is refreshed on the main handler.
         */
        private void checkAndChangeConnectionStatus() {
            int connectionLastChange = getConnectionLastChange();
            if (connectionLastChange == 0 ||
                    connectionLastChange == 1) {
                setConnectionLastChange(2);
            } else if (connectionLastChange == 3) {
                setConnectionLastChange(4);
            }
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().updateConnectingMessage();
                    }
                }
            });
        }
        /**
         * Ignored unless the account is connected or connecting. Each line with id builds a fresh
         * element, with displayName taking precedence over nick. Local settings are copied from
         * the in-memory element, or else from the old database table: online notification,
         * favorite, auto OTR and group, plus status and psm when the line lacks them. 'B' contacts
         * are always status 1, and grpids overrides the group. The end(true) line enables online
         * notifications per contact and fires contactListElementEndReceived.
         */
        private void processCle(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String login = cmd.getLgn();
            TransportDescriptor td = getDescriptor(tr, login);

            if (td == null) {
                Logger.w("Transport Descriptor in NULL: " + cmd);
                setTransportToOffline(tr, login);
            } else {
                if (td.isConnectedORInProgress()) {
                    if (cmd.hasParam("id")) {
                        ContactListElement cle = new ContactListElement(tr, cmd.getId(), login, true);

                        if (cmd.hasParam("id2")) {
                            cle.setID2(cmd.getId2());
                        }

                        String nick = null;

                        if (cmd.hasParam("displayName")) {
                            nick = cmd.getDisplayName();
                            cle.setDisplayName(nick);
                        } else if (cmd.hasParam("nick")) {
                            nick = cmd.getNick();
                        }

                        cle.setName(nick);

                        ContactListElement olderCle = null;
                        String gname = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);

                        olderCle = IMplusApp.getContactList().getElement(cle.getKey());

                        ContactListElement oldTableCle =
                                ContactListStore.getInstance().getContactListElementFromOldDB(td.getTrID(), td.getLogin(), cle.getID());

                        if (olderCle != null) {
                            gname = setOldClePropertiesToNewCleFromGate(cmd, cle, gname, olderCle);
                        } else if (oldTableCle != null) {
                            gname = setOldClePropertiesToNewCleFromGate(cmd, cle, gname, oldTableCle);
                        }

                        if (cle.getTransport() == 'B') {
                            cle.setStatus((byte) 1, true);
                        }

                        if (cmd.hasParam("grpids")) {
                            gname = URLDecoder.decode(cmd.getStringParam("grpids"));
                        }

                        cle.setGroupID(gname);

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

        private String setOldClePropertiesToNewCleFromGate(ProtocolCommand cmd, ContactListElement cle, String gname,
                                                           ContactListElement olderCle) {
            // preserve visual properties
            cle.setHasOnlineNotification(olderCle.hasOnlineNotification());
            cle.setIsFavorite(olderCle.getIsFavorite());
            cle.setAutoOTREnable(olderCle.isAutoOTREnable());

            // The previous group replaces the default undefined-group name, but grpids from the
            // gate still overrides it afterwards.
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

        /**
         * end(true) marks the account's status list as complete. Otherwise, for a connected or
         * connecting account, st and psm become an internal status; a missing st passes "UNKNOWN".
         * A status 8 (on mobile) becomes 6 when the account has showmobileasoffline. Listeners get
         * the contact key, and conn(true) sets the connected flag.
         */
        private void processSt(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String login = cmd.getLgn();
            TransportDescriptor tr_desc = getDescriptor(tr, login);
            if (tr_desc == null) {
                Logger.w("Transport Descriptor in NULL: " + cmd);
                setTransportToOffline(tr, login);
            } else {
                if (cmd.hasParam("end") && cmd.getEnd()) {
                    tr_desc.setEndStatusReceived(true);
                    for (int i = 0; i < listeners.size(); i++) {
                        NetListener listener = listeners.elementAt(i);
                        listener.endStatusListReceived(tr, login);
                    }
                } else {
                    if (tr_desc.isConnectedORInProgress()) {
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
                            listener.statusChanged(tr_desc, ContactListElement.getCLEKey(tr, cmd.getId(), login), status, psm,
                                    cmd.hasParam("displayName") ? cmd.getStringParam("displayName") : "", connected);
                        }
                    }
                }
            }
        }

        /**
         * Widgets refresh their unread count after every Msg, including messages that were
         * dropped.
         */
        private void processMsg(ProtocolCommand cmd) {
            processMsgCommand(cmd);

            Bundle bundle = new Bundle();
            bundle.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().updateAllWidgets(bundle);
        }

        /**
         * Only forwards the removal to listeners; no local state changes here.
         */
        private void processRem(ProtocolCommand cmd) {
            for (int i = 0; i < listeners.size(); i++) {
                NetListener listener = listeners.elementAt(i);
                listener.contactDeleted(cmd.getTr(), cmd.getId(), cmd.getLgn());
            }
        }

        /**
         * Stops the progress indicator for every error code, then dispatches. Session loss
         * reconnects. Registration and licence errors reset flags and inform listeners. Overload,
         * denial, another session, unregistered login and code 115 disconnect from the gate
         * without sending offline. Unknown codes show the gate's text.
         */
        private void processErr(ProtocolCommand cmd) throws Exception {
            try {
                byte errorCode = cmd.getCode();
                Logger.e(">>> Gate ERROR received. Code " + (int) errorCode + " Description: " + cmd.getDesc());
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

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
                        // The second argument marks the disconnect as coming from the gate, so no
                        // offline ChS is sent and the poster stops at once.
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
                Logger.e("Process Err command: ", e);
            }
        }

        /**
         * Without an instance id, the next startGateSession sends AskGateOpt and the client
         * registers again.
         */
        private void handleErrInvalidInstId() {
            disconnectAll(true);
            SettingsManager.setInstID(null);
            connect2Gate(); // connect to Gate again with a new instance ID
        }

        private void handleErrConnectionDenied() {
            Logger.e("Connection denied (Not allowed IP)");
            disconnectAll(false, true, false); // disconnect from Gate
            showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources()
                    .getString(R.string.not_allowed_ip));
        }

        /**
         * The gate's description becomes the notification text.
         */
        private void handleErrAnotherSessionDetected(ProtocolCommand cmd) {
            Logger.w("Another session detected");
            disconnectAll(false, true, false);
            Informer.displayConnErrorNotification(cmd.getDesc());
        }

        /**
         * Stored TRIAL_EXPIRED flag, then a gate-only disconnect, then every listener gets the
         * localized trial message.
         */
        private void handleErrTrialExpired() {
            Logger.e("TRIAL EXPIRED ERROR");
            SettingsManager.setBooleanProperty("TRIAL_EXPIRED", true);
            disconnectAll(false, true, false); // disconnect only from Gate
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).registrationErrorOccured(IMplusApp.getInstance().getString(R.string.trial_expired_msg));
            }
        }

        /**
         * Resets the instance id and the licensed flag. A new registration is requested at once
         * only when the session was not yet established.
         */
        private void handleErrLoginForbidden() {
            String s = "TO SUPPORT : RECEIVE LOGIN NOT ALLOWED FOR USER, reset instID";
            if (SettingsManager.isLicenced())
                s += " , reset licenced installation";
            else
                s += " , reset TRIAL installation";

            Logger.e(s);
            SettingsManager.setInstID(null);
            SettingsManager.setLicenced(false);
            if (poster != null && !poster.isSessionEstablished()) // connecting process failed
            {
                sendRegisterRequest();
            }
        }

        /**
         * Codes 22, 37, 28 and 29 replace the gate's text with a localized message; other codes
         * pass the gate's description to registrationErrorOccured. The gate session is closed only
         * while it was still being set up.
         */
        private void handleErrRegistration(ProtocolCommand cmd) {
            Logger.e("!!GATE REGISTRATION ERROR");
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

            if (poster != null && !poster.isSessionEstablished()) // connecting process failed
                disconnectAll(false, true, false);

            String errMsg = cmd.getDesc(); // default server-given text error msg
            if (overrideTextError)
                errMsg = IMplusApp.getInstance().getResources().getString(errTextId);

            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).registrationErrorOccured(errMsg);
            }
        }

        /**
         * Clears the licensed flag, so the next startGateSession sends UpdRg when a licence key is
         * stored. The session is closed only while it was still being set up.
         */
        private void handleErrLicense(ProtocolCommand cmd) {
            Logger.e("TO SUPPORT: !!! Receive license exp error and reset licenced flag");
            Logger.e("USED LICENSE: " + SettingsManager.getLicence());

            SettingsManager.setLicenced(false);

            if (poster != null && !poster.isSessionEstablished()) // connecting process failed
                disconnectAll(false, true, false);

            String errMsg = cmd.getDesc(); // default server-given text error msg

            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).registrationErrorOccured(errMsg);
            }
        }

        /**
         * An empty description is used when the gate sent none; the alert type is 3.
         */
        private void handleErrLoginUnregistered(ProtocolCommand cmd) {
            disconnectAll(false, true, false); // disconnect from Gate
            String description = ""; // if no description is present in Gate`s error command
            if (cmd.hasParam("desc")) {
                description = cmd.getDesc();
            }

            showGateConnErrorNotification((byte) 3, description);
        }

        private void handleErrUnknownCommand(ProtocolCommand cmd) {
            String desc = "";
            if (cmd.hasParam("desc")) {
                desc = cmd.getDesc();
            } // if no description is present in Gate`s error command

            showGateConnErrorNotification((byte) 4, desc);
        }

        /**
         * Keeps accounts in state 2 (reconnect mode), marks the drop as coming from the gate so no
         * offline ChS is sent, and stops the poster at once. The new gate connection's Transp end
         * then logs the accounts in again.
         */
        private void handleErrSidLost() {
            disconnectAll(true, true, false); // disconnect from Gate
            connect2Gate();
        }

        /**
         * Each code leads to one of three outcomes: a full account failure through
         * onConnectionFailed, a gate-wide disconnect, or just an alert. After the switch, the gate
         * session is closed when no account is left connected or connecting, unless codes 8, 43 or
         * 44 cleared disconnetedFromGate. A missing descriptor is answered with an offline ChS,
         * except for 'B'.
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
            boolean disconneted = false;
            boolean disconnetedFromGate = true;
            // Example: code 3 for 'J' fails the account with the gate's reason. If it was the only
            // account, disconnectAll then ends the gate session.
            switch (code) {
                case 2:
                    disconneted = true;
                    reason = IMplusApp.getInstance().getResources()
                            .getString(R.string.another_device_signedin, getTransportName(cmd.getTr()));
                    break;
                case 3:
                    // Access denied, wrong Login Password pair
                    disconneted = true;
                    if (tr == 'F' && reason != null
                            && reason.indexOf("Authorization failed, please check your login/password") != -1) {
                        SettingsManager.setSessionTokenId(login, "");
                        SettingsManager.setFBLongLiveToken(login, "");
                        reason = IMplusApp.getInstance().getResources().getString(R.string.autorization_failed);
                    }
                    break;
                case 4:
                    // Code 4 first tries an automatic reconnect while the descriptor's reconnect
                    // count is below 3. Only after that does it count as a failure.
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
                    // Informational codes: the alert is shown and the account is left as it is,
                    // except while the Beep setup screen is showing for 'B'.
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
                    // Code 48 only sets state 0, without onConnectionFailed, and may then close
                    // the gate session below.
                    setTransportDescriptorState(td, (byte) 0);
                    break;
                case 57:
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

        /**
         * Below three reconnects, it computes the next delay, marks the account offline, sets
         * state 0, clears its contacts and schedules connect on a new thread after
         * getReconnectDelay milliseconds. processAuth resets the count on success.
         */
        private boolean handleFailLogin(char tr, String login, TransportDescriptor transportDescriptor) {
            // reconnect the transport while below the reconnect limit
            boolean result = false;
            if (transportDescriptor.getReconnectCount() < 3) {
                transportDescriptor.countReconnectDelay();
                currentStatuses.put(getAccountKey(tr, login), (byte) 6);
                setTransportDescriptorState(transportDescriptor, (byte) 0);
                IMplusApp.getContactList().clear(tr, login);
                startConnecting(tr, login, transportDescriptor.getReconnectDelay());
                result = true;
            }
            return result;
        }

        /**
         * For 'I', with ICQBLOCKAUTHMESSAGE on (the default), requests from contacts that are
         * unknown or not from the list are dropped.
         */
        private void processAuthRequest(ProtocolCommand cmd) {
            final String uid = cmd.getId();
            char trID = cmd.getTr();
            String lgn = cmd.getLgn();

            if (trID == 'I') {
                ContactListElement exists = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(trID, uid, lgn));
                if (SettingsManager.getBooleanProperty("ICQBLOCKAUTHMESSAGE", true) && (exists == null || !exists.isFromCL())) {
                    Logger.i("Ignoring auth requst not from CL for ICQ: " + lgn + ", id: " + uid);
                    return;
                }
            }

            showAuthRequestNotification(uid, lgn, trID);
        }

        /**
         * Clears the remembered last gate, then reconnects to the given ip and port, with
         * rdr(true) on later registration commands.
         */
        private void processRdr(ProtocolCommand cmd) {
            SettingsManager.setLastGateConnected("", 0);
            redirect(cmd.getStringParam("ip"), cmd.getStringParam("port"), true);
        }

        /**
         * A non-empty hash that the avatar cache lacks triggers a request, but only when compact
         * mode is disabled. An empty hash removes the cached avatar.
         */
        private void processAvatarHash(ProtocolCommand cmd) {
            String hash = cmd.getStringParam("hash");
            char tr = cmd.getTr();
            String id = cmd.getId();
            String lgn = cmd.getLgn();

            if (StringUtils.isNotEmpty(hash)) {
                if (!AvatarManager.hasAvatar(id, tr, hash) && SettingsManager.isCompactModeDisabled()) {
                    sendSafeRequest("AvatarReq tr(" + tr + ") id(" + ProtocolCommand.escape(id) + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
                }
            } else // deleting avatar from cache
            {
                AvatarManager.removeAvatar(lgn, id, tr);
            }
        }

        /**
         * Uses the poster's base url without its port as the download host. Example: "h:80" gives
         * "h". The listeners vector is passed on so AvatarDownloader can notify them.
         */
        private void processAvatarReady(ProtocolCommand cmd) {
            String host = poster.getBaseUrl();

            if (host.indexOf(':') >= 0)
                host = host.substring(0, host.indexOf(':'));

            AvatarDownloader.loadAvatar(host, poster.getSessionID(), cmd, listeners);
        }

        /**
         * Always returns false for every response.
         */
        @Override
        public boolean handleError(String response) {
            return false;
        }
    }
}
