package de.evrizo.im.net;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.authhelpers.FacebookLongLiveTokenHelper;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.utils.Base64;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/**
 * Manager for all networks connections control and str sending, receiving
 *
 */
public class TransportManager {

	/**
	 * Container for listeners
	 */
	private Vector<NetListener> listeners = new Vector<NetListener>();

	/**
	 * Storage for status for each account (account key ==> Byte(status))
	 */
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();

	/**
	 * Storage for description of transport settings (account key ==> TransportDescriptor)
	 */
	private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();

	/**
	 * Storage for additional information for users
	 */
	private static final Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();

	/**
	 * Connection for send / receive cmds
	 */
	private Poster poster = null;

	/**
	 * Connectivity availability status
	 */
	private boolean connectivityAvailable = false;

	/**
	 * Facebook connect availability
	 */
	private boolean fbConnectAvailable = true;

	private YahooAuthorizationHelper yahooAuthorizationHelper = new YahooAuthorizationHelper(this);

	private MSNAuthorizationHelper msnAuthorizationHelper = new MSNAuthorizationHelper(this);

	private FacebookLongLiveTokenHelper facebookTokenHepler = new FacebookLongLiveTokenHelper(this);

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
			if (resource != null && resource.length() > 0) {
				command.append(" extOpts(resource=")
						.append(ProtocolCommand.escape(Utils.urlEncoding(resource)))
						.append(")");
			}
		} else if (trID == 'G') {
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
			String lastReceievedMessageId = t.getMambaLastMsgId();
			
			if (lastReceievedMessageId != null && !lastReceievedMessageId.equals("")) {
				command.append(" extOpts(key=").append(lastReceievedMessageId).append(")");
			}
			
		} else if (trID == 'A') {
			boolean recieveAolSystemMsg = t.getBool("recieveaolsystemmsg");
			command.append(" extOpts(showSystemMsg=").append(String.valueOf(recieveAolSystemMsg)).append(")");
			
		} else if (trID == 'M') {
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

	public void startConnecting(char trID, String login) {
		connectSingleTransport(trID, login, 0);
	}

	private void startConnecting(char trID, String login, int delay) {
		connectSingleTransport(trID, login, delay);
	}
	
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

		Logger.d("Call connect for tr: " + trID + ", lgn: " + login + ", source: " + source);
		if (getConnectionLastChange() == 0) {
			setConnectionLastChange(1);
		}
		
		if (!hasAccount(trID, login)) {
			Logger.e("not found configured account for t:" + trID + " lgn:" + login);
			return;
		}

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
			trDescriptor.setEndStatusReceived(false);
			trDescriptor.setRosterReceived(false);
			checkConnectivityStatus(false);

		} else {
			return;
		}

		if (!connectivityAvailable) {
			// notify listeners that there is no connectivity
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).connectivityStateChange(false);
			}

			setTransportDescriptorState(trDescriptor, (byte) 2);
			return;
		}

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

		if (this.poster == null) {
			connect2Gate();
		}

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

		setTransportDescriptorState(trDescriptor, (byte) 2);

		if (poster == null || !poster.isSessionEstablished()) {
			Logger.d("Session is not established");
			Logger.d("Failed request to login : " + trID + "; lgn: " + login);
			return;
		}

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
		
		String url = getLoginRequest(trID, login, getGlobalStatus(), getGlobalStatusPsm(-1), null, null, null);
		
		sendSafeRequest(url);
	}

	/**
	 * Auto-connect to all accounts that are not disabled
	 */
	public void startAutoConnect() {
		startAutoConnect(false);
	}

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
					if (transports.isEmpty()) {
						return;
					}

					Enumeration<TransportDescriptor> enumeration = transports.elements();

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

}
