package de.evrizo.implusfull;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.b.a_2;

import com.google.android.c2dm.C2DMBaseReceiver;

import de.evrizo.im.base.AppPreferences;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Contact;
import de.evrizo.im.model.Message;
import de.evrizo.im.protocol.Command;
import de.evrizo.im.net.Connection;
import de.evrizo.im.net.MessageListener;
import de.evrizo.im.net.Network;
import de.evrizo.im.net.ServerHost;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.dialogs.Dialog;
import de.evrizo.im.util.Log;
import de.evrizo.im.util.storage.Settings;
import de.evrizo.im.util.storage.Storage;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/*
 * C2DM receiver, which receives the push notifications.
 */
public class C2DMReceiver extends C2DMBaseReceiver
{
	/**
	 * Shared by all instances. Within this class it is only emptied, by clearCache.
	 */
	static Hashtable cache = new Hashtable();

	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	/**
	 * Starts false in every process and is set by the registration callbacks and registerDevice.
	 * register relies on it matching the real registration state; a stale value makes register
	 * skip the needed action.
	 */
	private static boolean registered = false;
	
	/**
	 * Use this method to register or unregister push
	 */
	public static void register() {
		// Acts only when the flag and the setting disagree: flag false with push on registers,
		// flag true with push off unregisters, and when they agree nothing happens.
		if (!registered && Settings.isPushEnabled())
			registerDevice(IMplusApp.getInstance());
		else if (registered && !Settings.isPushEnabled()) {
			Context c = IMplusApp.getInstance();

			// unregister device at C2DM GTalk server
			Intent unregistrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregistrationIntent.setPackage("com.google.android.gsf");
			// The "app" extra carries a PendingIntent that identifies this application to the
			// service. The outcome arrives later through bF, which clears the flag and token.
			unregistrationIntent.putExtra("app", PendingIntent.getBroadcast(c, 0, new Intent(), 0));
			c.startService(unregistrationIntent);
		}
	}
	
	public C2DMReceiver() {
		// C2DM sender account
	    super("c2dm-sender@mail.example");
	}
	
	@Override
 	public final void J(String registrationId) {
		Log.info("C2DM >>> ", "Registered with C2DM service");
		registered = true;
		Settings.setString("c2dm_device_token", registrationId);
		Preferences.fireSettingsChanged("push_enabled");
	}
	
	@Override
	public final void bF() {
		Log.info("C2DM >>> ", "Unregistered with C2DM service!");
		registered = false;
		Settings.setString("c2dm_device_token", "");
		Preferences.fireSettingsChanged("push_enabled");
	}
	
	@Override
	public final void I(String errorId) {
		Log.error("C2DM >>> ", "Service error: " + errorId);
		registered = false;
		Settings.setString("c2dm_device_token", "");
		Preferences.fireSettingsChanged("push_enabled");
	}
	
	/**
	 * Resets the connection matching the command's transport and login by setting status and state
	 * to 0 and calling updateConnection(false, …). Exceptions are logged, not thrown, so a bad
	 * command cannot abort message handling.
	 */
	private static void handleFailedCommand(Command cmd) {
		try {
			char tr = cmd.getTransport();
			String lgn = cmd.getLogin();
			if (a_2.m(lgn)) {
				Connection con = IMplusApp.getNetwork().getConnection(tr,lgn);
				if (con != null) {
					con.setStatus((byte) 0);
					con.setConnectionState((byte) 0, null);
					con.updateConnection(false, null, false);
				}
			}
		} catch (Exception e) {
			Log.logError("Error processing connection failed cmd in push", e);
		}
	}
	
	 @Override
	 protected final void a(Intent intent) {
	 	Log.info("C2DM >>> ", "C2DM service onMessage called");

	 	Network net = IMplusApp.getNetwork();
	 		
	 	// Application wasn't running
	 	boolean appWasRunningAlready = false;
	 		
	 	try {
	 			
	 		// app is active
	 		if (IMplusApp.getMainActivity() != null) {
	 			appWasRunningAlready = true;
	 		} else { // app wasn't running before
	 			// net was fetched before startApp, so the forced connect below uses the network
	 			// that existed before startup and is skipped if that was null.
	 			IMplusApp.startApp("C2DMReceiver->onMessage");
	 			
	 			if(Storage.getInstance() != null){
	 				Storage.getInstance().cancelReconnectTimer("C2DM.onMessage()");
	 			}
	 			if (net != null && !net.isConnected()) {
	 				// force connection
	 				net.connect(true);
	 			}
	 		}
	 	} catch (Throwable t) {
	 		// Any startup failure is only logged; processing of the push continues regardless.
	 		Log.logError("Error canceling reconnect delay timer at C2DMReceiver", t);
	 	}
	 			
	 	Bundle extra = intent.getExtras();
	 	if (extra == null) {
	 		Log.warn("C2DM >>> ", "received push message with empty extras in intent, skipping");
	 		return;
	 	}

	 	ContentValues cv = new ContentValues();
	 	StringBuilder logString = new StringBuilder(512);
	 	logString.append("C2DM >>> ");

	 	// Every extra is copied as a String. A null value is kept with putNull, so containsKey
	 	// still reports the key.
	 	for (String key : extra.keySet()) {
	 		String value = extra.getString(key);
	 		if (value == null) {
	 			cv.putNull(key);
	 		} else {
	 			cv.put(key, value);
	 		}
	 		logString.append(key);

	 		if (a_2.equals("body", key)) {
	 			// The message body is never logged; its hash stands in for it, for example "hi"
	 			// logs as 3329 and a null body as 0.
	 			logString.append(":*hidden:").append(value == null ? 0 : value.toString().intern().hashCode()).append("*");
	 			
	 		} else {
	 			logString.append(": ").append(value);
	 		}
	 		logString.append(", ");
	 	}

	 	Log.logVerbose(logString.toString());
	 			
	 	Command cmd = null;
	 	if (cv.containsKey("cmd")) {
		    cmd = new Command(extra.getString("cmd"));
	 	}
	 	// process error codes
	 	if (cmd != null) {	
	 		String name = cmd.getName();
	 		// Err codes fall into three groups: resetting the matching connection, resetting the
	 		// session, or reporting a gate error. Any other code is only logged.
	 		if (a_2.equals("Err", name)) {
	 			try {
	 				byte err = cmd.getCode();
	 				Log.warn("C2DM >>> ", "Gate ERROR received. " +  "Code " + err 
	 					                                 +  " Description: " + cmd.getErrorDescription());
	 				switch (err) {
	 			
	 					case 1:
	 					case 12:
	 					case 23:
	 					case 28:
	 					case 30:
	 					case 31:
	 					case 102:
	 						handleFailedCommand(cmd);
	 						break;
	 			
	 					case 32:
	 					case 117:
	 						Network.resetSession();
	 						// After the session reset, the push_session_expired preference is
	 						// cleared to false.
	 						AppPreferences.getInstance().setBoolean("push_session_expired", false);
	 						break;
					   
	 					case 33:
	 					case 34:
	 					case 37:
	 					case 41:
	 					case 48:
	 						Network.onGateError();
	 						break;
	 					default:
	 						break;
	 				}
	 			} catch (Exception e) {
	 				Log.logError("Process Err command: ", e);
	 			}
	 		
	 		} else if (a_2.equals("Fail", name)) {
	 			try {
	 				// Fail uses its own code lists with the same actions; exceptions from reading
	 				// the code are logged and skipped.
	 				byte failCode = cmd.getCode();
	 				Log.warn("C2DM >>> ", "Gate FAIL received. Code " + failCode + " Description: " + cmd.getFailDescription());
	 				switch (failCode) {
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
	 						handleFailedCommand(cmd);
	 						break;
	 					case 5:
	 					case 6:
	 					case 7:
	 						Network.onGateError();
	 						break;
	 					default:
	 						break;
	 				}
	 			} catch (Exception e) {
	 				Log.logError("Process Err command: ", e);
	 			}
	 		// check if gate server has an update for us
	 		} else if (a_2.equals("UpdAvail", name)) {
	 			if (net != null)
	 				Network.processUpdateAvailable(cmd, true);
	
	 		// check if this is the "send NOP acknowledgment" command
	 		} else if (a_2.equals("Nop", name)) {
	 			// Only a "back" parameter equal to "true" triggers the feedback request. Otherwise
	 			// Nop is ignored.
	 			boolean callback = cmd.hasParam("back") && a_2.equals(cmd.getParam("back"), "true");
	 			if (callback) {
	
	 				String msgID = null;
	 				if (cmd.hasParam("msgId"))
	 					msgID = cmd.getParam("msgId");
	 				String instID = Settings.getInstallId();
	
	 				StringBuilder destinationURL = new StringBuilder(100);
	 				destinationURL.append("http://feedback.vendor.example/feedback/android/");
	 				destinationURL.append("?instId=").append(URLEncoder.encode(instID));
	 				if (a_2.m(msgID)) {
	 					// msgId is appended only when it passes the check, for example
	 					// "?instId=abc&msgId=42" versus just "?instId=abc".
	 					destinationURL.append("&msgId=").append(URLEncoder.encode(msgID));
	 				}
	 				HttpURLConnection connection = null;
	 				try {
	 					URL url = new URL(destinationURL.toString());
	 					// We open the URL connection to send request. This is where we connect.
	 					connection = (HttpURLConnection) url.openConnection();
	 					InputStream in = new BufferedInputStream(connection.getInputStream());
	 					// Reading one byte forces the request to complete before the response code
	 					// is read. Errors are logged and never rethrown, and the connection is
	 					// always released in finally.
	 					in.read();
	 					int responseCode = connection.getResponseCode();
	 					if (responseCode == 200) {
	 						Log.debug("C2DM >>> ", "push-nop-back are sent for msgID: " + msgID);
	 					} else {
	 						Log.warn("C2DM >>> ", "strange push-nop-back response code: " + responseCode + ", url: " + destinationURL.toString());
	 					}
	 				} catch (Exception ioe) {
	 					Log.warn("C2DM >>> ", "Can't post push-nop-back, URL: " + destinationURL.toString());
	 					Log.logException("C2DM >>> ", ioe);
	 				} finally {
	 					if (connection != null)
	 						try {
	 							connection.disconnect();
	 						} catch (Exception e) {
	 							Log.logError("C2DM >>> Can't close HTTP connection for push-nop-back", e);
	 						}
	 				}
	 			}// end of "back" processing
	 		}// end of processing Nop commands
	 		
	 	} // end of cmd processing
	 			
	 	// if this message is alert, process it
	 	if (cv.containsKey("alert")) {
	 		String alertText = cv.getAsString("alert");
	 		IMplusApp.mHandler.post(new AlertRunnable(alertText, cmd));

	 	} else if (cv.containsKey("body")) {		// process it as a message

	 		String tr = cv.getAsString("tr");
	 		final String lgn = cv.getAsString("login");

	 		// check if this is the correct login and protocol (not another user's account)
	 		if (a_2.m(tr) && (!a_2.m(lgn) || (net == null || net.hasAccount(tr.charAt(0), lgn)))) {
	 		    final String encodedID = cv.getAsString("contactId");
	 			final Contact contact = new Contact(tr.charAt(0), encodedID, lgn,false);

	 			// fetch the display name
	 			final String alias = getSenderName(cv);

	 			// check if this user is not blocked
	 			if (contact.isBlocked()) {
	 				// Blocked contacts are dropped entirely: no storing, no acknowledgement and no
	 				// unread refresh.
	 				Log.logInfo("Skipping PUSH Message from blocked contact " + contact.getKey());

	 			} else {
	 				final String cKey = contact.getKey();
	 			
	 				// construct the message
	 				final Message m = new Message("", (byte) 0, cKey, lgn, contact.getTransport(), alias, cv.getAsString("body"), System.currentTimeMillis(), true, false);
	 				m.setMessageId(cv.getAsString("msgId"));

	 				// find the dialog for this message
	 				Dialog d = Network.findDialog(contact, cv.getAsString("dialogId"));
	 				
	 				// With the app already running, no notification is raised. The message reaches
	 				// listeners only if its dialog is found; otherwise it is stored for later.
	 				if (appWasRunningAlready) {
	 					m.setNotify(false);
	 					
	 					if (d != null) {
	 						String dialogName = d.getName();
		 					
		 					if (net != null) {
		 						Vector listeners = net.getMessageListeners();
		 						for (int i = 0; i < listeners.size(); i++) {
		 							if (listeners.elementAt(i) != null)
		 								((MessageListener) listeners.elementAt(i)).onMessageReceived(m, tr.charAt(0), lgn, dialogName);
		 						}
		 					}
		 					
		 					Network.notifyDialogUpdated(d);
	 					} else {
	 						Storage.storePushMessage(cv);
	 					}
	 					
	 				} else {
	 					// With the app started by this push, the notification depends on the
	 					// setting, but the message is always stored.
	 					if(Settings.isNotificationEnabled()) {
		 					IMplusApp.mHandler.post(new MessageRunnable(cv, d, m));
	 					}
	 					
	 					Storage.storePushMessage(cv);
	 				}
	 				
	 				// acknowledge the message to the gate
	 				char gateProtocol = contact.getTransport();
	 				String lastGateLogin = contact.getLogin();
	 			
	 				String lastGateContactID = contact.getID();
	 				String messageID = m.getMessageId();
	 				
	 				// Only transport 'B' gets a delivery acknowledgement. The last gate is used,
	 				// falling back to the default gate host.
	 				if (gateProtocol == 'B') {
	 					String gateHost = Settings.getLastGate();
	 					
	 					// fall back to the default gate host
	 					if (a_2.l(gateHost)) {
	 						gateHost = ServerHost.getGateHost(false);
	 					}
	 					
	 					if (! a_2.l(gateHost)) {
	 						int colonIndex = gateHost.indexOf(":");
	 						if (colonIndex > 0) {
	 							// Drops a port, for example "gate.example:8080" becomes
	 							// "gate.example". A colon at index 0 is left in place.
	 							gateHost = gateHost.substring(0, colonIndex);
	 						}
	 						StringBuilder destURLstr = new StringBuilder(150);
	 						destURLstr.append("http://").append(gateHost).append("/gate/msgAck");
	 						destURLstr.append("?tr=").append(gateProtocol);
	 						destURLstr.append("&lgn=").append(URLEncoder.encode(lastGateLogin));
	 						destURLstr.append("&id=").append(URLEncoder.encode(lastGateContactID));
	 						destURLstr.append("&msgId=").append(URLEncoder.encode(messageID));
	 						
	 						HttpURLConnection connection = null;
	 						try {
	 							URL url = new URL(destURLstr.toString());
	 							// We open the URL connection to send request. This is where we connect. 
	 							connection = (HttpURLConnection) url.openConnection();
	 							InputStream in = new BufferedInputStream(connection.getInputStream());
	 							in.read();
	
	 							int rCode = connection.getResponseCode();
	 							if (rCode == HttpURLConnection.HTTP_OK) {
	 								Log.debug("C2DM >>> ", "MsgAck sent for msgID: " + messageID + " to gate: " + gateHost);
	 							} else {
	 								Log.warn("C2DM >>> ", "strange msgAck response code: " + rCode + ", url: " + destURLstr.toString());
	 							}
	 						} catch (Exception ioe) {
	 							// Acknowledgement failures are logged as a warning only, and
	 							// processing continues to the unread refresh.
	 							Log.warn("C2DM >>> ", "Can't post msgAck, URL: " + destURLstr.toString());
	 						} finally {
	 							if (connection != null)
	 								try {
	 									connection.disconnect();
	 								} catch (Exception e) {
	 									Log.logError("C2DM >>> Can't close HTTP connection for msgAck", e);
	 								}
	 						}
	 					} else { // gate host is null
	 						Log.warn("C2DM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + messageID);
	 					}
	 				}
	 				// refresh unread count
	 				Bundle mBundle = new Bundle();
	 				// Runs for every accepted, unblocked chat message, whether or not the
	 				// acknowledgement succeeded.
	 				mBundle.putBoolean("forceUpdateUnreadCount", true);
	 				IMplusApp.getInstance().notifyUi(mBundle);
	 			}// end of if

	 		} else {
	 			// Messages whose transport or login fail the account check are logged and dropped.
	 			Log.logWarning("A message received for a nonexistent account tr:" + tr + ", lgn: " + lgn + ", msgID: " + cv.getAsString("msgId"));
	 		}

	 	}// end of body processing
 	}
	 
	/**
	 * Precedence is nick, then display, then contactId. For example, {display:"Ann", nick:"annie"}
	 * gives "annie" and {contactId:"42"} gives "42". Null or empty input returns null.
	 */
	public static String getSenderName(ContentValues msgData) {
		if (msgData == null || msgData.size() == 0)
			return null;

		String dName = msgData.containsKey("display") ?
				msgData.getAsString("display") : 
				msgData.getAsString("contactId");

		if (msgData.containsKey("nick")) 
		    dName = msgData.getAsString("nick");

		return dName;
	}
	
	public static void registerDevice(Context context) {
		// check if we have saved device token
	 	SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", 0);
	 	// A token saved under "dm_registration" is reused without contacting the service, and no
	 	// settings change is fired in that case.
	 	String deviceToken = prefs.getString("dm_registration", "");
	 			
	 	// if device token is saved, remember it
	 	if (a_2.m(deviceToken)) {
	 		Log.info("C2DM >>> ", "Already registered, using stored registrationId");
	 		registered = true;
	 		Settings.setString("c2dm_device_token", deviceToken);
	 	} else {
	 		// if device token is not saved, we waiting to receive it from C2DM Gtalk server
	 		Log.info("C2DM >>> ", "No existing registrationId. Registering...");
	 		try {
	 			// register in C2DM Gtalk server
	 			com.google.android.c2dm.C2DMessaging.register(context, "c2dm-sender@mail.example");
	 			
	 		} catch (Exception e) {
	 			// If the request itself throws, the token is cleared and preferences are told to
	 			// refresh, as in the error callback.
	 			Log.logError("Error while registering in C2DM service: ", e);
	 			registered = false;
	 			Settings.setString("c2dm_device_token", "");
	 			// Tell Preferences to refresh
	 			Preferences.fireSettingsChanged("push_enabled");
	 		}
	 	}
	}
	
	/*
	 * contains the list of keys from push message
	 */
	public static final String[] KEYS = new String[] {"topic", "nick", "display", "contactId"};
	
	/**
	 * Clears {@link #cache}
	 */
	public static void clearCache() {
		// Empties the shared static cache for all instances.
		cache.clear();
	}
	


}
