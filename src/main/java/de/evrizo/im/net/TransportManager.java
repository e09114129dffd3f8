package de.evrizo.im.net;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.authhelpers.FacebookLongLiveTokenHelper;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.ProxySocketHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

public class TransportManager {
    
    public static final Object DIALOG_SYNC_OBJECT = new Object();

    private Map<Character, TransportTypingMode> trSupportTypingMode = 
        new Hashtable<Character, TransportTypingMode>();

    /**
     * None sends no typing notices, WithStop sends start and stop, WithoutStop sends start only
     * (see sendTyping).
     */
    public enum TransportTypingMode {
        None, WithStop, WithoutStop
    }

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
     * -1 means no network reported yet, so the first real type always differs from it.
     */
    private int networkType = -1;

    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Whether the register request is redirected
     */
    private boolean redirectedRequest = false;

    /**
     * Flag showing that Facebook connection is available
     */
    private boolean fbConnectAvailable = true;

    private boolean isSkypePurchased = false;

    private boolean mBeepAccountExist;

    private boolean isBeepPurchased = false;

    private byte currentGlobalStatus = 1;
    private String currentGlobalStatusPsm;
    private boolean startedByPush = false;

    private long lastConnected2GateTimestamp = 0l;

    private int connectionLastChange = 0;

    private Hashtable<String, AlertDialog> gotoAlertDialogs = new Hashtable<String, AlertDialog>();

    private YahooAuthorizationHelper yahooAuthorizationHelper = new YahooAuthorizationHelper(this);

    private MSNAuthorizationHelper msnAuthorizationHelper = new MSNAuthorizationHelper(this);

    private ProxySocketHelper proxyServerConnection = new ProxySocketHelper(this);

    private FacebookLongLiveTokenHelper facebookTokenHepler = new FacebookLongLiveTokenHelper(this);

    /**
     * Resends the gate options when one of the related settings changes
     */
    private final PreferencesListener prefListener = new PreferencesListener() {
        private String[] keys = {"compactmode", "blockmessages", "push_enabled", "push_timeout", "push_expiry",
                "push_other_locations", "push_autoreply", "push_autoreply_text", "push_autoaway", "push_autoaway_text"};

        @Override
        public void settingsChanged(String key) {
            // Gate options are resent only for the listed keys, and only while an account is
            // connected or connecting. Typing and push changes below are handled even without a
            // connection.
            if (ArrayUtils.contains(keys, key) && hasConnectedOrInProgress()) {
                enableAvatars(SettingsManager.isCompactModeDisabled());
                sendModeOpts();
            }
            if (key.equals("typingnotifs")) {
                sendTypingNotifRequest();
            }
            if (key.equals("push_enabled")) {
                activatePushForConnectedAccounts();
            }
        }
    };

    public TransportManager(boolean fromService) {
        // Beep is always listed as available, whatever the server reports.
        availableTransportList.put('B', "Beep");

        currentGlobalStatus = SettingsManager.getLastGlobalStatus((byte) 1);
        // A saved status of 6 is never restored; it falls back to 1 with the default message.
        if (currentGlobalStatus == 6) {
            currentGlobalStatus = 1;
            currentGlobalStatusPsm = "On Android with IM+";
        } else {
            // When created from the service, the default message is used if none was saved; from
            // the UI it defaults to empty.
            currentGlobalStatusPsm = SettingsManager.getLastGlobalPsm(fromService ? "On Android with IM+" : "");
        }

        Preferences.addPreferencesListener(prefListener);

        // Transport descriptors are set up here only when not created from the service.
        if (!fromService) {
            initTransportDescriptors();
        }
        if (BuildConfig.useBeep) {
            checkBeepPurchased();
        }
    }

    public Vector<NetListener> getListeners() {
        return listeners;
    }

    /**
     * Callers iterate the clone so listeners can be added or removed meanwhile. If cloning fails,
     * the live list is returned instead.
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

            // Disabled and null descriptors are ignored. The first enabled descriptor in push ends
            // the search.
            if (td != null && !td.isDisable() && td.getIsInPush()) {
                res = true;
                break;
            }
        }

        return res;
    }

    public void startConnectivityReceiver() {
        if (!ExitApplicationProcessor.getInstance().isExitState()) {
            if (connectivityReceiver == null) {
                // Assigned before registering, so even if registration throws,
                // checkConnectivityStatus below still finds a receiver.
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
     * Nothing is unregistered in exit state. The field is cleared only when unregistering
     * succeeds.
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
     * With no receiver yet, this starts one, which calls back here with init true. The receiver
     * field is set before registration, so the second call takes the else branch and does not
     * recurse.
     */
    private synchronized void checkConnectivityStatus(boolean init) {
        if (connectivityReceiver == null) {
            startConnectivityReceiver();
        } else {
            // The intent is built here and handed straight to onReceive rather than broadcast.
            // isInit tells the receiver whether this is the initial check.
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

        // Previous values are captured before being overwritten so the branches below can compare
        // old and new state.
        int oldNetworkType = this.networkType;
        boolean oldStatus = connectivityAvailable;
        connectivityAvailable = status;
        this.networkType = networkType;

        // Listeners hear only about availability flipping. A change of network type while still
        // connected is not reported to them.
        if (oldStatus != connectivityAvailable) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).connectivityStateChange(connectivityAvailable);
            }
        }

        // On losing the network, the poster is stopped and each descriptor in state 1 moves to
        // state 2. Every descriptor not in state 0 gets a disconnect time, and the cached statuses
        // are dropped.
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
            // Auto-connect runs only for a real change, not the initial check (init). It is also
            // skipped when the app was started by push.
            if (!init && !startedByPush) {
                ContactList.changeReceivedFirstEnd();
                Logger.d("Found network, start connection startedByPush=" + startedByPush);
                startAutoConnect();
            } else {
                Logger.d("Not started connection startedByPush=" + startedByPush);
            }
        } else if (oldStatus && connectivityAvailable && oldNetworkType != networkType) {
            if (!init && !startedByPush) {
                ContactList.changeReceivedFirstEnd();
                Logger.d("Network type changed, start connection startedByPush=" + startedByPush);
                startAutoConnect();
            } else {
                Logger.d("Not started connection after network type change, startedByPush=" + startedByPush);
            }
        }
    }

    private void enableAvatars(boolean enable) {
        TransportDescriptor tr_desc;
        Enumeration<TransportDescriptor> trList = transports.elements();
        if (trList != null) {
            while (trList.hasMoreElements()) {
                tr_desc = trList.nextElement();
                // A single AvatarOpt request covers all transports. It is sent once if any
                // descriptor is in state 1, and not at all otherwise.
                if (tr_desc != null && tr_desc.getState() == 1) {
                    sendSafeRequest("AvatarOpt enable(" + enable + ")");
                    Logger.d("TransportManager.enableAvatars() params: " + enable);
                    break;
                }
            }
        }
    }

    /**
     * The old poster is aborted before a new one starts, so only one poster sends requests. Each
     * poster gets a fresh GateListener.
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

    public void addNetListener(NetListener listener) {
        // Null and duplicate listeners are ignored.
        if (!listeners.contains(listener) && listener != null)
            listeners.addElement(listener);
    }

    public void removeNetListener(NetListener listener) {
        listeners.removeElement(listener);
    }

    public static String getTransportName(char trsp) {
        // Unknown transport IDs yield "?".
        String trspName = String.valueOf('?');
        int trspNameRes = getDisplayableTransportNameRes(trsp);
        if (trspNameRes != -1) {
            trspName = IMplusApp.getInstance().getResources().getString(trspNameRes);
        }

        return trspName;
    }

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
        UserInfo ui = null;
        String key = ContactListElement.getCLEKey(trID, id, lgn);

        // Cached info is returned unless forceLoad is set. Otherwise a request is sent and null is
        // returned, so callers must handle null.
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
        // Null or unrecognised text yields '?'. Only these eight services can be resolved from
        // text.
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
        // Only transports present in availableTransportList count; the constructor always adds
        // Beep.
        return availableTransportList.get(trID) != null;
    }

    // Send registration request to the server with license.
    public void sendRegisterRequest() {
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
        buf.append(Branch.getName());
        buf.append("imei(").append(ProtocolCommand.escape(IMplusApp.device_imei)).append(") ");
        buf.append("ver(1.1) ");
        buf.append("clrs(256000) ");
        buf.append("conf(").append(ProtocolCommand.escape(Utils.buildDeviceStr())).append(") ");
        String profile = "phone";
        // Google TV is checked first, so a Google TV device reports googleTV even if the tablet UI
        // is active.
        if (IMplusApp.isGoogleTV) {
            profile = "googleTV";
        } else if (IMplusApp.isTabletUI()) {
            profile = "tablet";
        }
        buf.append("prf(" + profile + ") ");
        buf.append("enc(-) ");
        buf.append("plt(ANDROID) ");
        buf.append("pltime(").append(152).append(") ");
        // rdr tells the server whether this register request follows a redirect.
        buf.append("rdr(").append(redirectedRequest).append(") ");
        buf.append("loc(").append(locale.toString()).append(")");

        sendSafeRequest(buf.toString());
    }

    /**
     * Sends a "Typing" notification if the transport supports it; a stop
     * notification is only sent to transports that support it.
     */
    public void sendTyping(char trID, String login, String id, String dlgId, boolean stop) {
        // None sends nothing; WithoutStop sends start notices but drops stop ones.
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
        // dlgid is optional and omitted when null.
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
        String lckey = SettingsManager.getLicence();
        Logger.i("Update Register Request.");

        String imei = IMplusApp.device_imei;
        StringBuilder buf = new StringBuilder();

        // UpdRg carries its own protocol version, separate from the ver(1.1) sent with AskGateOpt.
        buf.append("UpdRg ver(1.6) lckey(").append(ProtocolCommand.escape(lckey)).append(")");
        buf.append(" inst(").append((SettingsManager.getInstID())).append(")");
        buf.append(" imei(").append(ProtocolCommand.escape(imei)).append(") ");
        buf.append(Branch.getName());
        buf.append(" rdr(").append(redirectedRequest).append(")");

        sendSafeRequest(buf.toString());
    }

    private static final Vector<String> delayedTasks = new Vector<String>();

}
