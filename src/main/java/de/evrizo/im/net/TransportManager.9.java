package de.evrizo.im.net;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.AuthRequestActivity;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.GateConnectErrorAlert;
import de.evrizo.im.newvisual.VKCAPTCHAActivity;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/**
 * Tracks gate transports per account, their statuses and listeners, and turns commands from the
 * gate into contact list, dialog, settings and notification updates.
 */
public class TransportManager {

	/**
	 * Typing-notification mode per transport, set from the "typingNotif" feature command by its
	 * "typeNotif" option.
	 */
	public static enum TransportTypingMode {
		None,
		WithStop,
		WithoutStop;
	}	
	
	/**
	 * Static, so pending authorization requests are shared by every manager instance; it is used
	 * to show one notification per request key.
	 */
	private static final Vector<AuthRequest> authRequests = new Vector<AuthRequest>(5);
	
	private Vector<NetListener> listeners = new Vector<NetListener>();
	/**
	 * Keyed by account key; a value of 6 is what processMsgCommand treats as an offline account.
	 */
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
	private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();
	
	private Poster poster = null;
	private boolean redirectedRequest = false;
	private boolean fbConnectAvailable = true;
	
	private long lastConnected2GateTimestamp = 0;
	
	private GateListener gateListener;
	
	/**
	 * Receives the Poster callbacks. redirect swaps in a fresh instance with each new Poster.
	 */
	private class GateListener implements PosterListener {
    	
///////////////////////////////////////////////////////////////////////////////
//		Poster listener
///////////////////////////////////////////////////////////////////////////////
    	
    	public void gateConnected() {
    		
    		Logger.d("Connected to GATE");
    		
    		checkAndChangeConnectionStatus();
		}

		public void sidReceived() {
			Logger.i("SID received callback, SID: " + poster.getSessionID());
		}

		public void gateConnectionFailed(byte errCode) {
			
			Logger.d("Gate Connection Failed: " + errCode);
			
			// Read before the switch, because disconnectAll and stopTransport change the state
			// this decides on.
			final boolean wasConnected = hasConnectedOrInProgress();
			switch (errCode) {
				case 21:
					Logger.e("Gate connection canceled");
					disconnectAll(false);
					break;
				case 22:
					Logger.e("Gate connection failed");
					// Up-time is logged only once a connection time has been recorded; a zero
					// timestamp means none.
					if (lastConnected2GateTimestamp > 0) {
						FlurryManager.logEvent("gate-reconnect", "conn-up-time", 
								Utils.getGraduatedTimeScale(System.currentTimeMillis() - lastConnected2GateTimestamp));
					}
					// The open chat is saved before any transport is stopped or disconnected.
					ChatFragment chatFragm = ChatFragment.getInstance();
					if (chatFragm != null) {
						chatFragm.saveMessage();
					}
					
					// With nothing connected or in progress there is nothing to restore, so give
					// up and show the error. Otherwise mark each state-1 descriptor as state 2,
					// stamp its disconnect time and reconnect to the gate.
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
			
			// Cleared for every error code, unknown ones included, so the next up-time measures
			// only the next connection.
			lastConnected2GateTimestamp = 0;
			
			Informer.setIconInStatusBar();
			
			if (BeepConfActivity.isDisplayed() && BeepConfActivity.getLastVisualInstance() != null) {
				// show the connection error
				BeepConfActivity.getLastVisualInstance().setError(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
			}
		}	
		
		private void showGateConnErrorNotification(byte type, String error) {
			
			// Opens the gate connection error alert
			Intent notificationIntent = new Intent(IMplusApp.getInstance(), GateConnectErrorAlert.class);
			notificationIntent.putExtra("errmsg", error);
			notificationIntent.putExtra("errtype", type);
			
			// The fixed id 4373 makes a newer gate error replace the earlier notification instead
			// of stacking.
			Informer.displayConnErrorNotification(error, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, 4373);
			
		}
		
		private void showAuthRequestNotification(String fromUser, String account, char authType) {
			AuthRequest authRequest = new AuthRequest(fromUser, account, authType);
			Boolean wasAdded = false;
			final String key = authRequest.getKey();
			
			// Requests are matched by key; a repeat of a pending request adds nothing and shows no
			// new notification.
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
				
				// Posted to the main handler; 4374 is a fixed id, so a later request replaces the
				// visible notification.
				IMplusApp.mHandler.post(new Runnable(){
					public void run() {
						Informer.notify(4374, notif);
					}
				});
				
				Informer.setIconInStatusBar();
			}
			
		}
	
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
			
			// Messages for an offline account are dropped before any acknowledgement is sent.
			if (getCurrentStatus(tr, lgn) == 6) {
				Logger.i("Ignoring msg because account is offline, from cle: " + cleKey);
				return;
			}

			// Transport 'B' is exempt. An unknown sender gets through only with a "dlgid"
			// parameter; a known contact that is not from the contact list is always dropped.
			if (SettingsManager.isBlockOutsideCLMessagesEnabled() && tr != 'B') {
				ContactListElement fromCle = IMplusApp.getContactList().getElement(cleKey);
				if ( ((fromCle == null) && (!parsedCmd.hasParam("dlgid")))
						|| ((fromCle != null) && !fromCle.isFromCL()) 
					) {
					Logger.i("Skip message from outside CL lgn: " + lgn);
					return;
				}
			}					
			
			// The acknowledgement goes out before the blocked-contact, dialog and OTR checks, so
			// messages dropped by those are still acknowledged.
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
							// With no "/", indexOf gives -1 and substring(0) keeps the whole id.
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
			
			if (dialog == null) {
				return;
			}
			
			// Listeners get the dialog's own id, even when the command carried no "dlgid".
			dialogID = dialog.getDialogID();
			// Zero means no gate time, so the local clock is used; otherwise the gate offset is
			// subtracted, e.g. 10000 - 2000 = 8000.
			long msgTime = parsedCmd.getTime();
			Message msg;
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
			
			// Encrypted messages are flagged saved and encrypted. Without the OTR purchase nothing
			// is decrypted and the message is dropped; OTR query messages are dropped after
			// decryption too.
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
				// Plain text in an OTR-enabled dialog is kept but prefixed with a warning.
				if (dialog.isOTREnabled()) {
					msg.setSaved(true);
					msg.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + msg.getText());
				}
			}
			
			try {		
				// In an XMPP conference a message whose dialog id equals the sender id becomes a
				// system message; errors here are ignored so delivery goes on.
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
					// Without a descriptor the account is only set offline; no listeners are told
					// and the contact list is left as is.
					setTransportToOffline(trID, login);
					return;
				}
				String errMsg = getFbConnectErrorMessage(trID, login);
				
				currentStatuses.put(TransportManager.getAccountKey(trID, login), (byte) 6);
				setTransportDescriptorState(td, (byte) 0);

				IMplusApp.getContactList().clear(trID, login);
				
				for (int i = 0; i < listeners.size(); i++) {
					// Listeners are told with false, after the status is set to 6 and the
					// account's contacts are cleared.
					listeners.elementAt(i).connectionFailed(trID, login, errMsg, false, 4, null);
				}
				
				// Everything is disconnected only when no other account is connected or still
				// connecting.
				if (!hasConnectedOrInProgress()) {
					disconnectAll(false);
				}
				
			} else if (trID == '4') {
				// Display info into WebView screen.
				Intent i = new Intent(IMplusApp.getInstance(), VKCAPTCHAActivity.class);
				i.setData(Uri.parse(parsedCmd.getStringParam("url")));
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IMplusApp.getInstance().startActivity(i);
			}
			else
			{
				url = parsedCmd.getStringParam("url");
				displayGotoNotification(trID, login, url);
			}
		}
    	
		private void processParamsCommand(ProtocolCommand parsedCmd) throws Exception {
			// Only one branch runs per command; "sessionKey" takes precedence over the token
			// parameters and "imphToken".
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
    	
		private void processFeatureCommand(ProtocolCommand parsedCmd) throws Exception {
			String name;
			String on;
			if (parsedCmd.hasParam("name")) {
				name = (String) parsedCmd.getParam("name");
			} else {
				// A missing "name" or "on" becomes an empty string, which matches no feature and
				// no "true".
				name = "";
			}
			
			if (parsedCmd.hasParam("on")) {
				on = (String) parsedCmd.getParam("on");
			} else {
				on = "";
			}
			
			if ("fbConnect".equalsIgnoreCase(name)) {
				// Only "false" changes the flag; this method never sets it back to true.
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
					// Stored inverted: "on=true" sets "ratedialog" to false.
					SettingsManager.setBooleanProperty("ratedialog", !"true".equalsIgnoreCase(on));
				}
			}
			
			if ("clientStat".equalsIgnoreCase(name)) {
				// A missing or non-"true" value turns statistics off.
				final boolean statsEnabled = "true".equalsIgnoreCase(on);
				SettingsManager.setBooleanProperty("clientStatsEnabled", statsEnabled);
				FlurryManager.initFlurry(statsEnabled);
			}

			if ("typingNotif".equalsIgnoreCase(name)) {
				final ArrayList<Character> trList = parsedCmd.getTrs();
				
				String extOpt = Utils.decode(parsedCmd.getExtOpts());
				Hashtable<String,String> h = parseExtOpts( extOpt);
				String tn = h.get("typeNotif");
				// Any other "typeNotif" value leaves the transports' modes unchanged.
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
			
			if ("oauth".equalsIgnoreCase(name)){ //Skype or VK oAuth2 login
				// For 'K', the OAuth settings are stored only when the feature is on and extOpts
				// are given; otherwise they are reset to empty.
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

			if ("captchaUrl".equalsIgnoreCase(name)) {
				Intent i = new Intent(IMplusApp.getInstance(), VKCAPTCHAActivity.class);
				// "&flow=client" is appended directly, so the URL is expected to already carry a
				// query string.
				i.setData(Uri.parse(parsedCmd.getStringParam("url") + "&flow=client"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IMplusApp.getInstance().startActivity(i);
			}
		}
  	
		private void redirect(String ip, String port, boolean redirRequest) {
            String url = ip + ":" + port;
			redirect(url, redirRequest);
		}
		
		private void redirect(String url, boolean redirRequest) {
			// Set before the old transport is stopped and the new session is started.
			redirectedRequest = redirRequest;
			stopTransport(false);
			gateListener = new GateListener();
	    	// The new Poster gets the fresh listener and is started before the gate session
	    	// begins.
	    	poster = new Poster(gateListener, url);
	    	poster.posterStart();
	    	startGateSession();
		}
	}

}
