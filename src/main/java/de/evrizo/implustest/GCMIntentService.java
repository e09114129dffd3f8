/*
 * Handles GCM push traffic for the app. Each incoming push's extras are copied into ContentValues,
 * and a "cmd" extra becomes a GateCommand that can disconnect accounts, expire the session, report
 * gate failure, announce an update or trigger a feedback request. A "body" extra becomes a
 * Message: it goes to the account listeners when an activity is showing, and is otherwise stored
 * offline with an optional notification. For transport 'B' the gate is then sent a msgAck request.
 * The static registered flag, kept in step by saveDeviceToken and clearDeviceToken, combines with
 * the push preference to decide whether registerOrUnregisterPush registers, unregisters or only
 * logs.
 */
package de.evrizo.implustest;

import a.a.a.a.f;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import de.evrizo.im.base.AppPreferences;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.gate.GateCommand;
import de.evrizo.im.model.Contact;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.AccountListener;
import de.evrizo.im.net.ConnectionManager;
import de.evrizo.im.net.GateResolver;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.chat.Dialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.AccountUtils;
import de.evrizo.im.util.common.MessageFilter;
import de.evrizo.im.util.common.OfflineStorage;
import de.evrizo.im.util.common.PushPreferences;
import de.evrizo.implusfull.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public class GCMIntentService extends GCMBaseIntentService {
	
    public static final String[] CONTACT_KEYS = {
        "topic",
        "nick",
        "display",
        "contactId"
    };

    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    static Hashtable cache = new Hashtable();
    
    /**
     * Shared by all service instances: saveDeviceToken sets it, clearDeviceToken resets it, and
     * registerOrUnregisterPush reads it to choose between registering and unregistering.
     */
    private static boolean registered = false;
    
    private static PushStore pushStore = new PushStore();
    
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ACCOUNT");
    }

    /**
     * Logs the id and hands it to saveDeviceToken, which sets registered and stores the id only if
     * it differs from the stored token.
     */
    @Override
    public final void z(String registrationId) {
    	Logger.logInfo("GCM >>> ", "Registered with GCM service, key: " + registrationId);
        saveDeviceToken(registrationId);
    }

    /**
     * The token is cleared first so registered is false; the following registerOrUnregisterPush
     * call then registers again while the push preference is on, and only logs when it is off.
     */
    @Override
    public final void A(String registrationId) {
    	Logger.logInfo("GCM >>> ", "Unregistered with GCM service! " + registrationId);
        clearDeviceToken();
        
        // register if needed
        registerOrUnregisterPush();
    }

    /**
     * Only logs and clears the token; unlike A, it does not try to register again.
     */
    @Override
    public final void y(String errorId) {
    	Logger.logError("GCM >>> ", "Service error: " + errorId);
        clearDeviceToken();
    }

    /**
     * Handles one push in fixed order: wake and reconnect if needed, copy the extras, act on any
     * gate command, then handle either an alert or a message body. The body path ends with the
     * offline or listener delivery, an optional msgAck and an unread-count refresh.
     */
    @Override
    protected final void a(Intent intent) {
    	Logger.logInfo("GCM >>> ", "GCM service onMessage called");
        // Remembered here because it later decides between live listener delivery and offline
        // storage plus notification.
        boolean activeActivity = false;
        ConnectionManager cm = IMplusApp.getConnectionManager();
        try {
            // With no activity showing, the app is woken, any pending reconnect delay is cancelled
            // and a reconnect is forced so the connection comes back for this push.
            if (IMplusApp.getActiveActivity() == null) {
                IMplusApp.wakeUp("GCMReceiver->onMessage");
                if (OfflineStorage.getInstance() != null) {
                    OfflineStorage.getInstance().cancelReconnectDelay("GCM.onMessage()");
                }
                // An ongoing reconnect is left alone rather than started again.
                if (cm != null && !cm.isReconnecting()) {
                    // Reconnect if it is not in reconnect state
                    cm.reconnect(true);
                }
            } else {
                // active activity found
                activeActivity = true;
            }
        } catch (Throwable t) {
            // Any failure while waking up is only logged, so the push is still parsed below.
            Logger.logException("Error canceling reconnect delay timer at GCMReceiver", t);
        }
        Bundle bundle = intent.getExtras();
        // Without extras there is nothing to parse, so no gate command, alert or message is
        // handled.
        if ( bundle == null) {
        	Logger.logWarning("GCM >>> ", "received push message with empty extras in intent, skipping");
        	return;
        }
        ContentValues values = new ContentValues();
        StringBuilder sb = new StringBuilder(512);
        sb.append("GCM >>> ");
        for (String key : bundle.keySet()) {
        	// Bundle.getString gives null for values that are not Strings, so those keys are kept
        	// with a null value rather than dropped.
        	String value = bundle.getString(key);
        	if(value != null) {
        		values.put(key, value);
        	} else {
        		values.putNull(key);
        	}
            sb.append(key);
            // message body is hidden in logs
            if (f.equals("body", key)) {
            	// The body text never reaches the log, only its hash code (0 when null), so two
            	// log lines can still be matched to the same body.
            	sb.append(":*hidden:" + (value == null ? 0 : value.toString().intern().hashCode()) + "*");
            } else {
            	sb.append(": ").append(value);
            }
            sb.append(", ");
        }
        Logger.info(sb.toString());
        
        // cmd means there is a gate command in push
        GateCommand gateCommand = null;
        // The raw command string is read from the bundle and parsed by GateCommand; any other
        // command name falls through all branches below and is ignored.
        if (values.containsKey("cmd")) {
        	String gateCmdValue = bundle.getString("cmd");
        	gateCommand = new GateCommand(gateCmdValue);
        }
        
        if(gateCommand != null) {
        	String gateCmd = gateCommand.getName();
        	if(f.equals("Err", gateCmd)) {
        		// gate error
                try {
                	byte errorCode = gateCommand.getCode();
                	String description = gateCommand.getErrorDescription();
                	Logger.logWarning("GCM >>> ", "Gate ERROR received. Code " + errorCode + " Description: " + description);
            		// Each code group gets its own reaction; codes not listed are only logged.
            		switch(errorCode) {
    	            case 1:
    	            case 12:
    	            case 23:
    	            case 28:
    	            case 30:
    	            case 31:
    	            // For these codes the account named in the command is disconnected; the false
    	            // argument stops an automatic reconnect.
    	            case 102: {
	                	try {
	                    	char tr = gateCommand.getTransport();
	                    	String lgn = gateCommand.getLogin();
	                    	if (f.m(lgn)) {
	                    		// performing disconnect, but will not reconnect if account has been removed
	                    		IMplusApp.getConnectionManager().disconnect(tr, lgn, false);
	                    	}
	                    } catch (Exception ex) {
	                        Logger.logException("Error processing connection error cmd in push", ex);
	                    }
            			break;
    	            }
    	            case 32:
    	            case 117: {
    	        		// The session-expiry handling runs first, then the push_session_expired
    	        		// preference is written as false.
    	        		ConnectionManager.onSessionExpired();
    	        		AppPreferences.getInstance().putBoolean("push_session_expired", false);
    	        		break;
    	            }
    	            
    	            case 33:
    	            case 34:
    	            case 37:
    	            case 41:
    	            case 48: {
    	        		// This code group is passed to the gate-failure handling with no account
    	        		// details.
    	        		ConnectionManager.onGateFailure();
            			break;
    	            }

    	            }
            	} catch (Exception e) {
            		Logger.logException("Process Err command: ", e);
            	}
        	} else if (f.equals("Fail", gateCmd)) {
        		try {
                	byte failCode = gateCommand.getCode();
                	String description = gateCommand.getFailDescription();
                	Logger.logWarning("GCM >>> ", "Gate FAIL received. Code " + failCode + " Description: " + description);
            		// Connection-failure codes go to handleConnectionFailed, which also resets the
            		// account and notifies listeners; 5 to 7 report gate failure.
            		switch(failCode) {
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
                		handleConnectionFailed(gateCommand);
                		break;
                	case 5:
    	            case 6:
    	            case 7:
            			ConnectionManager.onGateFailure();
            			break;
                	}
        		} catch (Exception e) {
            		Logger.logException("Process Err command: ", e);
            	}
        	} else if (f.equals("UpdAvail", gateCmd)) {
                // mobile gate update available
                if (cm != null) {
                	// Only called when a ConnectionManager exists; the command is passed on whole.
                	ConnectionManager.onUpdateAvailable(gateCommand, true);
                }
            } else if (f.equals("Nop", gateCmd)) {
        		// A Nop asks for a reply only when its back parameter matches "true" under
        		// f.equals; every other Nop does nothing.
        		boolean sendPushNopBack = false;
            	if(gateCommand.hasParam("back") && f.equals(gateCommand.getParam("back"), "true")) {
            		sendPushNopBack = true;
            	}

            	// Sending request for push-nop-back
            	if(sendPushNopBack) {
            		String msgId = null;
                	if(gateCommand.hasParam("msgId")) {
                		msgId = gateCommand.getParam("msgId");
                	}
                	
		        	// The request carries this install's push instance id and, when f.m accepts
		        	// it, the message id, both URL-encoded.
		        	final String gcmInstanceId = PushPreferences.getInstanceId();
	            	StringBuilder urlB = new StringBuilder(100);
	            	urlB.append("http://feedback.example/feedback/android/");
	            	urlB.append("?").append("instId=").append(URLEncoder.encode(gcmInstanceId));
	            	if(f.m(msgId)) {
	            		urlB.append("&").append("msgId=").append(URLEncoder.encode(msgId));
	            	}
	                HttpURLConnection urlConnection = null;
	                try {
	                	String url = urlB.toString();
            			URL urlObject = new URL(url);
                		urlConnection = (HttpURLConnection) urlObject.openConnection();
                		// Opening the input stream sends the GET; a status of 400 or more makes it
                		// throw, so only lower codes reach the check below.
                		InputStream in = urlConnection.getInputStream();
                		BufferedInputStream bIn = new BufferedInputStream(in);                		
                		// read
                		bIn.read();
                		// A single byte is read before the status is checked; a code other than
                		// 200 is only logged.
                		int code = urlConnection.getResponseCode();
                		if(code == 200) {
                			Logger.logDebug("GCM >>> ", "push-nop-back are sent for msgID: " + msgId);
                		} else {
                			Logger.logWarning("GCM >>> ", "strange push-nop-back response code: " + code + ", url: " + urlB.toString());
                		}
	                } catch (Exception e) {
	                	Logger.logWarning("GCM >>> ", "Can't post push-nop-back, URL: " + urlB.toString());
	                	Logger.logStackTrace("GCM >>> ", e);
	                } finally {
	                	// The connection is released in finally so it is freed on success and on
	                	// failure alike.
	                	if(urlConnection != null) {
		                	try {
		                		urlConnection.disconnect();
		                	} catch (Exception ex) {
		                		Logger.logException("GCM >>> Can't close HTTP connection for push-nop-back", ex);
		                	}
	                	}
	                }
        		}
            }
        }
        
        // An alert push is shown on the main thread through IMplusApp.mHandler; the body branch is
        // then skipped even if a body is present.
        if(values.containsKey("alert")) {
        	// text to display as an alert
        	String alertText = values.getAsString("alert");
        	IMplusApp.mHandler.post(new PushAlertRunnable(alertText, gateCommand));
        } else if (values.containsKey("body")) {
        	// A push that names a transport and login for which the ConnectionManager has no
        	// account is dropped before any storage, notification or ack.
        	String tr = values.getAsString("tr");
        	String login = values.getAsString("login");
            if (f.m(tr)
            		&& f.m(login)
            		&& cm != null
            		&& !cm.hasAccount(tr.charAt(0), login)) {
            	// do not handle message from nonexistent account
            	Logger.warn("A message received for a nonexistent account tr:" + tr + ", lgn: " + login
    					+ ", msgID: " + values.getAsString("msgId"));
                return;
            }
            
            // Without a transport the first character cannot be taken on the next line, so such
            // pushes are dropped here.
            if (f.l(tr)) {
            	Logger.warn("A message received without transport, msgID: " + values.getAsString("msgId"));
            	return;
            }
            char tr1 = tr.charAt(0);
            String contactId = values.getAsString("contactId");
            // Always false here, so the block check treats the sender as a plain contact.
            boolean conferenceMessage = false;

            // create empty contact for block check
            Contact blockcheck = new Contact(tr1, contactId, login, conferenceMessage);
            // check for the block
            if (blockcheck.isBlocked()) {
                Logger.debug("Skipping PUSH Message from blocked contact " + blockcheck.getKey());
                return;
            }
            
            // The sender key and transport come from the Contact built above, so the Message and
            // the block check share the same identity.
            String srcLgn = blockcheck.getKey();
            char accountTr = blockcheck.getTransport();
            String id = null;
            if (values.size() == 0) {
            	id = null;
            } else {
                // A nick wins over a display name, and a display name wins over the contact id:
                // with display "Ann" and nick "annie" the id is "annie"; with only contactId "42"
                // it is "42".
                if (values.containsKey("display")) {
                    id = values.getAsString("display");
                } else {
                	id = values.getAsString("contactId");
                }
                if (values.containsKey("nick")) {
                    id = values.getAsString("nick");
                }
            }
            String body = values.getAsString("body");
            // The timestamp is the local receive time; no time extra from the push is used.
            long date = System.currentTimeMillis();
            Message msg = new Message("", (byte) 0, srcLgn, login, accountTr, id, body, date, false, false);
            // setting msgId
            String msgId = values.getAsString("msgId");
            msg.setMessageId(msgId);
            
            // The dialog is found from the contact and dialogId; it counts as a conference only
            // when the conference extra is exactly "1".
            Dialog dialog = ConnectionManager.getDialog(blockcheck, values.getAsString("dialogId"),
                    Boolean.valueOf("1".equals(values.get("conference"))));
            boolean processNotification = true;
            boolean notifyListeners;
            // An OTR message is marked for storage and decrypted when possible; if its text is
            // still encrypted the method returns, so no delivery, notification, msgAck or unread
            // refresh follows.
            if (MessageFilter.getInstance().isOtrMessage(dialog, msg.getText())) {
                msg.markForStorage();
                if(MessageFilter.getInstance().canDecrypt()) {
                	// try to decrypt the message
                	String decryptedMsgText = MessageFilter.getInstance().decrypt(dialog, msg);
                    if (decryptedMsgText != null) {
                    	// decrypted
                        msg.setText(decryptedMsgText);
                    }
                }
                if(MessageFilter.isEncrypted(msg.getText())) {
                	// message is encrypted, show no notification
                	return;
                }
                // A readable OTR message is neither notified nor passed to listeners; with an
                // activity showing, only the dialog is updated.
                processNotification = false;
                notifyListeners = false;
            } else {
                // Plain text arriving in a dialog with OTR active is prefixed with a warning
                // string and delivered without a notification.
                if (dialog != null && dialog.isOtrActive()) {
                    // mark an unencrypted message in an OTR dialog
                    processNotification = false;
                    msg.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + msg.getText());
                }
                notifyListeners = true;
            }
            
            if(activeActivity) {
            	// activity is active and new message has come
            	msg.setSilent(!processNotification);
                if (dialog != null) {
                    String lastGate = dialog.getLastGate();
                    // Each non-null listener receives the message with the dialog's last gate; the
                    // final true is passed unchanged to onMessageReceived.
                    if (cm != null && notifyListeners) {
                        Vector listeners = cm.getListeners();
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.elementAt(i) != null)
                                ((AccountListener) listeners.elementAt(i)).onMessageReceived(msg, tr.charAt(0), login, lastGate, true);
                        }
                    }
                    ConnectionManager.updateDialog(dialog);
                } else {
                    // Without a dialog the listeners cannot be told, so the raw values are stored
                    // offline instead.
                    Logger.debug("Strange case with dialog = null, store data and no sound and notification");
                    OfflineStorage.store(values);
                }
            } else {
            	// no active activity
                OfflineStorage.store(values);
                if (dialog != null) {
                    if (PushPreferences.isNotificationEnabled()) {
                        IMplusApp.mHandler.post(new PushNotificationRunnable(values, dialog, msg));
                    }
                    char dialogTr = dialog.getTransport();
                    String dialogLogin = dialog.getLogin();
                    String dialogId1 = dialog.getDialogId(); 
                    // Counts how many dialogs have sent messages in a row while no activity is
                    // showing. For example, with count 0 the else branch records dialog D1 and
                    // writes 1; while D1 is stored and the first branch sees D1 again, nothing
                    // changes; a message from D2 clears the stored dialog and writes 2.
                    int relatedDialogsCount = PushPreferences.getRelatedDialogsCount();
                    String ldi = PushPreferences.getLastDialogId();
                    if (f.m(ldi)) {
                        // dialog was set already
                        if (!f.equals(ldi, dialogId1)) {
                            // here we have a new dialog
                            // resetting
                            PushPreferences.setLastDialogId(null);
                            PushPreferences.setLastDialogTransport(null);
                            PushPreferences.setLastDialogLogin(null);
                            // increasing
                            PushPreferences.setRelatedDialogsCount(relatedDialogsCount + 1);
                        }
                    } else {
                        // The dialog is recorded only for the first dialog in a row; later passes
                        // through this branch just raise the count.
                        if (relatedDialogsCount == 0) {
                            // message from first dialog in a row
                            // set that dialog
                            PushPreferences.setLastDialogId(dialogId1);
                            PushPreferences.setLastDialogTransport(String.valueOf(dialogTr));
                            PushPreferences.setLastDialogLogin(dialogLogin);
                        }
                        relatedDialogsCount++;
                        PushPreferences.setRelatedDialogsCount(relatedDialogsCount);
                    }
                }
            }
            
            // telling the gate's /gate/msgAck that the message was received
            // url:
            // http://[gate]/gate/msgAck?tr=B&lgn=__&id=__&msgId=__
            char type = blockcheck.getTransport();
            String lgn = blockcheck.getLogin();
            // id
            String id1 = blockcheck.getID();
            // msgId
            String msgIdF = msg.getMessageId();
    		// Only transport 'B' messages are acknowledged; the ack uses the login and id of the
    		// block-check contact and the message id from the push.
    		if(type == 'B') {
        		String gate = PushPreferences.getLastGate();
        		// If f.l holds for the last gate stored in PushPreferences, GateResolver supplies
        		// an address; if it still holds, no ack is sent.
        		if(f.l(gate)) {
        			// fall back to another gate address
        			gate = GateResolver.getGateAddress(false);
        		}
        		if(f.l(gate)) {
        			Logger.logWarning("GCM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgIdF);
        		} else {
        			// getting only host without port
        			int x = gate.indexOf(":");
        			// Any port is dropped so the request goes to the default HTTP port:
        			// "gate.host:8080" becomes "gate.host", while a string that starts with ":" is
        			// kept whole.
        			gate = x > 0 ? gate.substring(0, x) : gate;
	            	StringBuilder urlB = new StringBuilder(150);
	            	urlB.append("http://").append(gate).append("/gate/msgAck");
	            	urlB.append("?").append("tr=").append(type);
	            	urlB.append("&").append("lgn=").append(URLEncoder.encode(lgn));
	            	urlB.append("&").append("id=").append(URLEncoder.encode(id1));
	            	urlB.append("&").append("msgId=").append(URLEncoder.encode(msgIdF));
	                HttpURLConnection urlConnection = null;
	                try {
	                	String url = urlB.toString();
            			URL urlObject = new URL(url);
                		urlConnection = (HttpURLConnection) urlObject.openConnection();
                		// As with the feedback request, the GET is sent on opening the stream and
                		// one byte is read before the status is checked; failures are only logged.
                		InputStream in = urlConnection.getInputStream();
                		BufferedInputStream bIn = new BufferedInputStream(in);                		
                		// read
                		bIn.read();
                		int code = urlConnection.getResponseCode();
                		if(code == 200) {
                			Logger.logDebug("GCM >>> ", "MsgAck sent for msgID: " + msgIdF + " to gate: " + gate);
                		} else {
                			Logger.logWarning("GCM >>> ", "strange msgAck response code: " + code + ", url: " + urlB.toString());
                		}
	                } catch (Exception e) {
	                	Logger.logWarning("GCM >>> ", "Can't post msgAck, URL: " + urlB.toString());
	                } finally {
	                	if(urlConnection != null) {
		                	try {
		                		urlConnection.disconnect();
		                	} catch (Exception ex) {
		                		Logger.logException("GCM >>> Can't close HTTP connection for msgAck", ex);
		                	}
	                	}
	                }
        		}
    		}
    		
            // Reached only on the body path when nothing above returned early; the flag asks the
            // app to recount unread messages.
            Bundle extras = new Bundle();
            extras.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().notifyUpdate(extras);
        }
    }

	/**
	 * Disconnects the account named in a Fail command without auto-reconnect, resets it and
	 * updates it through the account controller, then reports onConnectionFailed to every
	 * listener.
	 */
	private static void handleConnectionFailed(GateCommand gateCommand) {
		try {
        	char tr = gateCommand.getTransport();
        	String lgn = gateCommand.getLogin();
        	// The reason text defaults to an empty string when the command carries no rsn
        	// parameter.
        	String msg = gateCommand.hasParam("rsn") ? gateCommand.getParam("rsn") : "";
        	if (gateCommand.hasParam("url")) {
            	gateCommand.getParam("url");
        	}
        	// The code is read only when a code parameter is present; otherwise 0 is passed to
        	// listeners.
        	byte errorCode = 0;
        	if(gateCommand.hasParam("code")) {
        		errorCode = gateCommand.getCode();
        	}
        	if (f.m(lgn)) {
        		try {
        			IMplusApp.getConnectionManager().disconnect(tr, lgn, false);
        			AccountUtils.resetAccount(tr, lgn);
            		IMplusApp.getAccountController().updateAccount(tr, lgn, false, true, false, true);
        		} catch (Throwable t) {
        			// A failure in the account actions is logged but does not stop the listener
        			// notification below.
        			Logger.logHandledException("Can't perform actions for account" + lgn, t);
        		}
                // notify connection listeners in order to update ui information
                Vector listeners = IMplusApp.getConnectionManager().getListeners();
                // Listeners are told after the account has been updated, so they see its new
                // state.
                for (int i = 0; i < listeners.size(); i++)
                    ((AccountListener) listeners.elementAt(i)).onConnectionFailed(tr, lgn, msg, false, errorCode);
        	}
        } catch (Exception e) {
    		Logger.logException("Error processing connection failed cmd in push", e);
        }
		
	}
    
    /**
     * Returns true only when both GCMRegistrar checks return without throwing; any Throwable
     * counts as unsupported.
     */
    private static boolean isGcmSupported(Context context) {
        boolean supported = false;
        
        try {
            com.google.android.gcm.GCMRegistrar.i(context);
            com.google.android.gcm.GCMRegistrar.j(context);
            supported = true;
        } catch (Throwable t) {
        }
        
        return supported;
    }
    
    /**
     * Marks the service registered even when the token is unchanged; the preference is written and
     * a push_enabled change is fired only when the new token differs from the stored one.
     */
    private static void saveDeviceToken(String token) {
        registered = true;
        if (!f.equals(PushPreferences.getDeviceToken(), token)) {
            PushPreferences.putString("gcm_device_token", token);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }
    
    /**
     * Stores an empty string instead of removing the key; it writes and fires the change only when
     * f.m accepts the stored token.
     */
    private static void clearDeviceToken() {
        registered = false;
        if (f.m(PushPreferences.getDeviceToken())) {
            PushPreferences.putString("gcm_device_token", "");
            Preferences.fireSettingsChanged("push_enabled");
        }
    }
    
    /**
     * Acts on the pair of registered flag and push preference: not registered with push on starts
     * registration, registered with push off unregisters, and every other pair is only logged.
     */
    private static void registerOrUnregisterPush() {
    	boolean pushEnabled = PushPreferences.isPushEnabled();
        try {
            if (!registered && pushEnabled) {
                final Context context = IMplusApp.getInstance();
                // Devices where the GCMRegistrar checks fail are skipped and stay unregistered.
                if (!GCMIntentService.isGcmSupported(context)) {
                    Logger.warn("GCM service is not available on this device");
                    return;
                }
                final String registrationId = com.google.android.gcm.GCMRegistrar.n(context);
                // An empty id from GCMRegistrar.n starts a new registration; an existing id is
                // saved straight away through saveDeviceToken.
                if (registrationId.equals("")) {
                	Logger.logInfo("GCM >>> ", "No existing registrationId. Registering...");
                	try {
                        com.google.android.gcm.GCMRegistrar.register(context, new String[] {"YOUR_GCM_PROJECT_NUMBER"});
                	} catch (Exception ex) {
                		Logger.logException("Error while registering in GCM service: ", ex);
                        // A failed register call also clears the stored token, so registered stays
                        // false.
                        clearDeviceToken();
					}
                } else {
                	Logger.logInfo("GCM >>> ", "Already registered. registrationId is " + registrationId);
                    // already registered, skip this step
                	saveDeviceToken(registrationId);
                }
            } else if (registered && !pushEnabled) {
            	// Only calls GCMRegistrar.k here; the registered flag is not changed in this
            	// branch.
            	com.google.android.gcm.GCMRegistrar.k(IMplusApp.getInstance());
            } else {
            	Logger.logDebug("GCM >>> ", "Ignoring call of registerOrUnregisterPush(), isRegistered: "
            			+ registered + ",  isPushEnabled: " + pushEnabled);
            }
        } catch (Throwable ex) {
        	Logger.logException("Can't register/unregister in GCM Push service, pushEnabled: " + pushEnabled + ", isRegistered: " + registered, ex);
        }
    }

}
