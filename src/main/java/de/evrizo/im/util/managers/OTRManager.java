/*
 * Runs OTR encryption for one-to-one chats as a singleton that is also the OTR library's callback
 * object. Public calls such as sendMessage, receiveMessage, finish and the SMP methods look up the
 * dialog's account, protocol and contact. They then enter a block synchronized on the shared user
 * state and record the dialog under an "account:protocol:recipient" key in the dialogs map before
 * calling the library. The library's callbacks find the dialog again by that key, queue encrypted
 * output for sending, and post state changes to registered listeners on the main handler. Contact
 * fingerprints are cached in memory and their authorized state is stored in the database.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Window;
import android.view.WindowManager;

import ca.galdanex.crysp.otr.OTRException;
import ca.galdanex.crysp.otr.UserState;
import ca.galdanex.crysp.otr.iface.OTRCallbacks;
import ca.galdanex.crysp.otr.iface.OTRContext;
import ca.galdanex.crysp.otr.iface.OTRInterface;
import ca.galdanex.crysp.otr.iface.StringTLV;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.StoreableOTRUserState;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.inappbilling.PurchaseStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

public class OTRManager implements OTRCallbacks {

	/**
	 * Built once, when the class is initialized, from an app string resource, so the application
	 * instance must already exist. receiveMessage returns it in place of text that failed to
	 * decrypt.
	 */
	public static final String UNREADABLE_MESSAGE = "***" + IMplusApp.getInstance().getString(R.string.otr_unreadable_message) + "***";

	/**
	 * Created eagerly, so the constructor, the database read and the purchase check run on the
	 * first touch of the class.
	 */
	private static final OTRManager instance = new OTRManager();

	public static OTRManager getInstance() {
		return instance;
	}

	/**
	 * Starts out from updateOTRPurchased in the constructor. setOTRPurchased can overwrite it
	 * later. isOTRMessage only logs a warning when this is false and does not change its answer.
	 */
	private boolean isOTRPurchased;
	private final UserState userState;
	/**
	 * Holds the message being encrypted, only for the length of one messageSending call. It lets
	 * injectMessage reuse that message's ID for the encrypted output.
	 */
	private Message currentMessage;
	/**
	 * Maps a dialog key to the dialog a library call is acting on. Callbacks read it to turn the
	 * library's account, protocol and recipient strings back into a dialog. Sending, receiving and
	 * finishing remove their entry again after the call. The SMP calls leave theirs until
	 * handleSmpEvent sees a final success or failure.
	 */
	private HashMap<String, DialogContent> dialogs;
	/**
	 * Records who started a running SMP. Set to 0 for a shared secret and 1 for a question, either
	 * by the local initiate calls or by a peer's request for the shared secret. handleSmpEvent
	 * reads it on success to tell a reverse authentication apart.
	 */
	private HashMap<String, Integer> smpTypes;
	/**
	 * Holds, per dialog key, OTR data received so far that is not yet complete, waiting for the
	 * next pieces to be appended.
	 */
	private HashMap<String, String> otrMessages;
	/**
	 * Holds the last fingerprint seen per dialog key, plus whether the user has authorized it.
	 * Filled from the database at start-up and from newFingerprint afterwards.
	 */
	private HashMap<String, OTRFingerprint> fingerprints;
	/**
	 * Two levels: the outer key is the dialog key, and the inner key is the dialog key plus "_"
	 * and a caller-chosen source. Each screen can therefore register and remove its own listener
	 * for a dialog.
	 */
	private HashMap<String, HashMap<String, OnOTRStateChangedListener>> otrStateListeners;

	/**
	 * The maps must exist before loadFingerprints runs, because it fills the fingerprints map.
	 */
	private OTRManager() {
		IMplusApp.getMigrationHelper().execute(null, OTRManager.class.getSimpleName(), 1);
		userState = StoreableOTRUserState.getInstance();
		fingerprints = new HashMap<String, OTRFingerprint>();
		otrStateListeners = new HashMap<String, HashMap<String, OnOTRStateChangedListener>>();
		dialogs = new HashMap<String, DialogContent>();
		smpTypes = new HashMap<String, Integer>();
		otrMessages = new HashMap<String, String>();

		loadFingerprints();
		updateOTRPurchased();
	}

	/**
	 * Reads every stored row into the cache with its authorized flag set to true. A database error
	 * is logged and leaves the cache partly filled or empty.
	 */
	private void loadFingerprints() {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DBManager.openReadableDB();
			cursor = DBManager.rawQuery(db, "SELECT * FROM OTR_AUTHORIZED_FINGERPRINTS", null);
			if (cursor != null && cursor.moveToFirst()) {
				int keyIndex = cursor.getColumnIndex("dialog_key");
				int fingetpreintIndex = cursor.getColumnIndex("fingerprint");
				do {
					String key = cursor.getString(keyIndex);
					byte[] bytes = cursor.getBlob(fingetpreintIndex);
					fingerprints.put(key, new OTRFingerprint(bytes, true));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Logger.e("Error loading OTR fingerprints", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DBManager.safeClose(db);
		}
	}

	/**
	 * Debug setting 0 asks the purchase store, 1 forces true and 2 forces false. Any other value
	 * keeps the true set on the first line.
	 */
	public void updateOTRPurchased() {
		isOTRPurchased = true;
		switch (SettingsManager.getIntProperty("otr_purchased_debug", 0)) {
			case (0):
				isOTRPurchased = PurchaseStore.checkOTRPurchased();
				break;
			case (1):
				isOTRPurchased = true;
				break;
			case (2):
				isOTRPurchased = false;
				break;
		}
	}

	public boolean isOTRPurchased() {
		return isOTRPurchased;
	}

	public void setOTRPurchased(boolean value) {
		this.isOTRPurchased = value;
	}

	/**
	 * Callback set for OTR and SMP state changes of one dialog. The manager calls it through the
	 * main handler.
	 */
	public static interface OnOTRStateChangedListener {
		void onOTRStarting(DialogContent dialog);

		void onOTRStarted(DialogContent dialog);

		void onOTRFinished(DialogContent dialog);

		void onSMPRequested(DialogContent dialog, int type, String question);

		void onSMPRequesting(DialogContent dialog);

		void onSMPFailed(DialogContent dialog);

		void onSMPSucceeded(DialogContent dialog, boolean reverseAuth);

		void onFingerprintAuthenticated(DialogContent dialog);

		void onFingerprintDeauthenticated(DialogContent dialog);
	}

	/**
	 * For example, account "me", protocol "J" and recipient "you" give "me:J:you". The OTR
	 * callbacks build this same form from the context's strings.
	 */
	private static String getDialogKey(String accName, String prot, String rec) {
		return accName + ":" + prot + ":" + rec;
	}

	/**
	 * Resolves the dialog's contact to build the key. It returns null when the dialog, its owner
	 * or the contact is missing, and it swallows any exception the same way.
	 */
	private static String getDialogKey(DialogContent dialogContent) {
		String result = null;
		try {
			if (dialogContent != null && dialogContent.getCleOwnerDialog() != null) {
				ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
				if (cle == null) {
					Logger.w("OTRManager.getDialogKey: cle is null");
				} else {
					String accountName = cle.getLgn();
					String recepientName = cle.getID();
					String protocol = String.valueOf(dialogContent.getTransport());
					result = OTRManager.getDialogKey(accountName, protocol, recepientName);
				}
			} else {
				Logger.w("OTRManager.getDialogKey: dialogContent is invalid: " + dialogContent);
			}
		} catch (Exception ignored) {}
		return result;
	}

	/**
	 * Asks the user state for the OTR context of the dialog's account, protocol and contact. It
	 * returns null under the same missing-data cases as getDialogKey.
	 */
	private OTRContext getContext(DialogContent dialogContent) {
		OTRContext context = null;
		if (dialogContent != null && dialogContent.getCleOwnerDialog() != null) {
			ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
			if (cle == null) {
				Logger.w("OTRManager.getDialogKey: cle is null");
			} else {
				String accountName = cle.getLgn();
				String recepientName = cle.getID();
				String protocol = Character.toString(dialogContent.getTransport());
				context = userState.getContext(accountName, protocol, recepientName);
			}
		} else {
			Logger.w("OTRManager.getContext: dialogContent is invalid: " + dialogContent);
		}
		return context;
	}

	private Collection<OnOTRStateChangedListener> getListeners(String key) {
		HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(key);
		return listeners != null ? listeners.values() : null;
	}

	/**
	 * Conference dialogs and dialogs without a key are ignored. If a listener is already
	 * registered for the same source, the first one is kept and the new one is dropped.
	 */
	public void addOnOTRStateChangedListener(DialogContent dialogContent, OnOTRStateChangedListener listener, String source) {
		if (dialogContent != null && !dialogContent.isConference()) {
			String key = getDialogKey(dialogContent);
			if (key != null) {
				HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(key);
				if (listeners == null) {
					listeners = new HashMap<String, OnOTRStateChangedListener>();
					otrStateListeners.put(key, listeners);
				}
				// Derives the inner key from the dialog key, for example "me:J:you_chat".
				key += "_" + source;
				if (!listeners.containsKey(key)) {
					listeners.put(key, listener);
				}
			}
		}
	}

	public void removeOnOTRStateChangedListener(DialogContent dialogContent, String source) {
		String key = getDialogKey(dialogContent);
		if (key != null) {
			HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(key);
			key += "_" + source;
			if (listeners != null) {
				listeners.remove(key);
			}
		}
	}

	/**
	 * Clears the inner map but keeps it in otrStateListeners, so later registrations reuse it.
	 */
	public void removeAllOnOTRStateChangedListener(DialogContent dialogContent) {
		String key = getDialogKey(dialogContent);
		if (key != null) {
			HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(key);
			if (listeners != null) {
				listeners.clear();
			}
		}
	}

	/**
	 * Starts a session by sending an "?OTRv" query text through sendMessage, so the library
	 * handles it like any outgoing message. Listeners get onOTRStarting right away; onOTRStarted
	 * follows later from goneSecure or stillSecure.
	 */
	public void start(final DialogContent dialogContent) {
		if (dialogContent == null || dialogContent.isConference()) {
			Logger.w("Error: OTR is not supported in conference, dialog: " + dialogContent);
			return;
		}
		String cleOwner = dialogContent.getCleOwnerDialog();
		if (cleOwner == null) {
			Logger.w("Can't start otr session with null cleOwner");
			return;
		}
		ContactListElement cle = IMplusApp.getContactList().getElement(cleOwner);
		if (cle == null) {
			Logger.w("Can't start otr session with null cle");
		} else {
			// The message ID comes from the output buffer for this contact. injectMessage will
			// reuse it for whatever the library emits.
			Message msg = new Message(OutputMessagesBuffer.getMsgID(cle), (byte) 1, cle.getKey(), cle.getLgn(), cle
					.getTransport(), cle.getName(), "?OTRv", System.currentTimeMillis(), true, true);
			sendMessage(dialogContent, msg);
			String key = getDialogKey(dialogContent);
			if (key != null) {
				final Collection<OnOTRStateChangedListener> listeners = getListeners(key);
				if (listeners != null && !listeners.isEmpty()) {
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (OnOTRStateChangedListener l : listeners) {
								l.onOTRStarting(dialogContent);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Registering the dialog around disconnect lets the goneUnsecure callback, fired during that
	 * call, find the dialog and notify listeners.
	 */
	public void finish(DialogContent dialogContent) {
		try {
			OTRContext connContext = getContext(dialogContent);
			if (connContext != null) {
				synchronized (userState) {
					String key = getDialogKey(dialogContent);
					if (key != null) {
						dialogs.put(key, dialogContent);
						connContext.disconnect(this);
						dialogs.remove(key);
					}
				}
			}
		} catch (Exception ex) {
			Logger.e("Error finishing OTR session", ex);
		}
		// Runs even when there is no context or the disconnect throws, so the dialog always ends
		// up marked as not encrypted.
		dialogContent.setOTREnabled(false);
	}

	/**
	 * The encrypted result leaves through the library's callbacks, injectMessage or
	 * injectFragmentMessage, not through a return value. Those callbacks depend on the dialog and
	 * currentMessage set here. The message is flagged as encrypted before the call.
	 */
	public void sendMessage(DialogContent dialogContent, Message msg) {
		try {
			ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
			if (cle == null) {
				Logger.w("Can't send otr message to null cle");
			} else {
				String accountName = cle.getLgn();
				String recepientName = cle.getID();
				String protocol = Character.toString(dialogContent.getTransport());
				// Smileys are replaced with their URL form before encryption, so the peer receives
				// the replaced text.
				String text = SmileysManager.replaceRageFaces2Urls(msg.getText());
				// One lock on the user state covers every call into the library, so dialogs and
				// currentMessage belong to one operation at a time.
				synchronized (userState) {
					String key = getDialogKey(dialogContent);
					dialogs.put(key, dialogContent);
					currentMessage = msg;
					currentMessage.setEncrypted(true);
					userState.messageSending(accountName, protocol, recepientName, text, null, 0, this);
					currentMessage = null;
					dialogs.remove(key);
				}
			}
		} catch (Exception ex) {
			Logger.e("Error sending OTR message", ex);
		}
	}

	/**
	 * Returns the decrypted text, or null when there is nothing to show: the data is buffered, the
	 * payload is a protocol message with empty text, the dialog is missing, or another error
	 * occurs. Only an OTRException ends the session and returns UNREADABLE_MESSAGE.
	 */
	public String receiveMessage(DialogContent dialogContent, Message msg) {
		if (dialogContent == null || dialogContent.getCleOwnerDialog() == null) {
			Logger.w("Can't receive otr message from null dialog: " + dialogContent);
			return null;
		}
		try {
			ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
			if (cle == null) {
				Logger.w("Can't receive otr message from null cle");
				return null;
			} else {
				String accountName = cle.getLgn();
				String senderName = cle.getID();
				String protocol = Character.toString(dialogContent.getTransport());
				StringTLV stlv = null;
				synchronized (userState) {
					String key = getDialogKey(dialogContent);
					// Pieces are joined in arrival order. For example, buffered "?OTR:AAMG" plus
					// "xyz." gives "?OTR:AAMGxyz.", which ends with a dot and is passed on. A new
					// "?OTR:AB" with no end mark is stored instead.
					String otrMessage = msg.getText();
					String previousOTRMessage = otrMessages.get(key);
					if (previousOTRMessage != null) {
						otrMessage = previousOTRMessage + otrMessage;
					}
					// Only OTR data and fragment messages are buffered; a trailing dot or comma marks them complete
					if (!(otrMessage.startsWith("?OTR:") || otrMessage.startsWith("?OTR,")) || otrMessage.endsWith(".") || otrMessage.endsWith(",")) {
						dialogs.put(key, dialogContent);
						otrMessages.remove(key);
						stlv = userState.messageReceiving(accountName, protocol, senderName, otrMessage, this);
						dialogs.remove(key);
					} else {
						otrMessages.put(key, otrMessage);
					}
				}
				// An empty decrypted text is treated like no text, and the method falls through to
				// return null.
				if (stlv != null && stlv.msg.length() > 0) {
					return stlv.msg;
				}
			}
		} catch (OTRException ex) {
			Logger.e("Error decrypting OTR message", ex);
			finish(dialogContent);
			return UNREADABLE_MESSAGE;
		} catch (Exception ex) {
			Logger.e("Error receiveing OTR message", ex);
		}
		return null;
	}

	/**
	 * Counts a message as OTR if it starts with "?OTR", contains either of two fixed whitespace
	 * sequences, or arrives while data for this dialog is still buffered. That last rule makes
	 * later pieces of split data count as OTR even without a prefix.
	 */
	public boolean isOTRMessage(DialogContent dialogContent, String message) {
		boolean result = false;
		if ((message.startsWith("?OTR")) || (message.contains(" \t  \t\t\t\t \t \t \t  ")) || (message.contains("  \t\t  \t "))) {
			result = true;
		}
		if (!result) {
			String key = getDialogKey(dialogContent);
			if (key != null && otrMessages.get(key) != null) {
				result = true;
			} else {
				result = false;
			}
		}
		if (result && !isOTRPurchased()) {
			Logger.w("OTR-package isn't purchased, but find OTR-message: " + message);

		}
		return result;
	}

	/**
	 * Only the two query prefixes match; data messages starting with "?OTR:" do not.
	 */
	public boolean isOTRQuery(String message) {
		return message.startsWith("?OTRv") || message.startsWith("?OTR?");
	}

	@Override
	public int getOtrPolicy(OTRContext conn) {
		return 59;
	}

	/**
	 * Reports every contact as logged in, whatever names are passed.
	 */
	@Override
	public int isLoggedIn(String accountname, String protocol, String recipient) {
		return 1;
	}

	/**
	 * Uses only the first character of the protocol string. For example, 'M' gives 400, and any
	 * unlisted character gives 1000.
	 */
	@Override
	public int maxMessageSize(OTRContext conn) {
		switch (conn.getProtocol().charAt(0)) {
			case '3':
			case 'B':
			case 'G':
			case 'J':
			case 'K':
			case 'R':
			case 'X':
				return 16000;
			case '4':
			case 'V':
				return 4000;
			case 'A':
			case 'I':
				return 2400;
			case 'M':
				return 400;
			case 'O':
				return 3000;
			case 'Y':
				return 800;
			default:
				return 1000;
		}
	}

	@Override
	public String errorMessage(OTRContext conn, int err_code) {
		return null;
	}

	/**
	 * The file store is not used; fingerprints are saved through updateFingerprintInDB when their
	 * authorization changes.
	 */
	@Override
	public void writeFingerprints() {}

	/**
	 * Queues library output for the dialog registered under the same key and flushes the queue if
	 * the account is connected. During sendMessage it reuses the pending message's ID; otherwise,
	 * for example during the handshake, it takes a fresh ID.
	 */
	@Override
	public void injectMessage(final String accName, final String prot, final String rec, final String msg) {
		DialogContent currentDialog = dialogs.get(getDialogKey(accName, prot, rec));
		if (currentDialog != null && currentDialog.getCleOwnerDialog() != null) {
			ContactListElement user = IMplusApp.getContactList().getElement(currentDialog.getCleOwnerDialog());
			String msgID = null;
			if (currentMessage != null) {
				msgID = currentMessage.getMsgId();
			} else {
				if (user != null) {
					msgID = OutputMessagesBuffer.getMsgID(user);
				}
			}
			if (msgID != null && user != null) {
				OutputMessagesBuffer.addToSendBuffer(user, msg, currentDialog.getDialogID(), msgID);
				if (IMplusApp.getTransport().isConnected(user.getTransport(), user.getLgn())) {
					IMplusApp.getTransport().sendBuffer(user.getTransport(), user.getLgn());
				}
			} else {
				Logger.w("Can't inject otr message! msgID: " + msgID + ", user: " + user);
			}
		} else {
			Logger.w("Can't inject OTR message - Dialog is null. " + "dialog: " + currentDialog + ", accName: " + accName + ", prot: "
					+ prot + "rec: " + rec);
		}
	}

	/**
	 * Same path as injectMessage, but every fragment takes a fresh message ID and currentMessage
	 * is never read.
	 */
	@Override
	public void injectFragmentMessage(final String accName, final String prot, final String rec, final String msg) {
		DialogContent currentDialog = dialogs.get(getDialogKey(accName, prot, rec));
		if (currentDialog != null && currentDialog.getCleOwnerDialog() != null) {
			ContactListElement user = IMplusApp.getContactList().getElement(currentDialog.getCleOwnerDialog());
			String msgID = OutputMessagesBuffer.getMsgID(user);
			if (msgID != null && user != null) {
				OutputMessagesBuffer.addToSendBuffer(user, msg, currentDialog.getDialogID(), msgID);
				if (IMplusApp.getTransport().isConnected(user.getTransport(), user.getLgn())) {
					IMplusApp.getTransport().sendBuffer(user.getTransport(), user.getLgn());
				}
			} else {
				Logger.w("Can't inject otr message! msgID: " + msgID + ", user: " + user);
			}
		} else {
			Logger.w("Can't inject OTR message - Dialog is null. " + "dialog: " + currentDialog + ", accName: " + accName + ", prot: "
					+ prot + "rec: " + rec);
		}
	}

	@Override
	public void updateContextList() {}

	/**
	 * If the bytes match the cached entry, that entry and its authorized flag stay. Otherwise it
	 * is replaced by a new object built without the authorized argument. Nothing is written to the
	 * database here.
	 */
	@Override
	public void newFingerprint(OTRInterface us, String accountname, String protocol, String username, byte[] fingerprint) {
		String key = getDialogKey(accountname, protocol, username);
		byte[] savedFingerPrint = null;
		OTRFingerprint otrFingerprint = fingerprints.get(key);
		if (otrFingerprint != null) {
			savedFingerPrint = otrFingerprint.bytes;
		}
		if (savedFingerPrint == null || !Arrays.equals(savedFingerPrint, fingerprint)) {
			OTRFingerprint newOTRFingerprint = new OTRFingerprint(fingerprint);
			fingerprints.put(key, newOTRFingerprint);
		}
	}

	/**
	 * The dialog is read now, while the calling operation still has it in dialogs. The UI work
	 * runs later on the main handler: it enables OTR on the dialog, keeps the active window's
	 * screen on, and notifies listeners.
	 */
	private void onOTRStarted(OTRContext context) {
		String dialogKey = getDialogKey(context.getAccountName(), context.getProtocol(), context.getRecipient());
		final DialogContent currentDialog = dialogs.get(dialogKey);
		if (currentDialog != null) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					currentDialog.setOTREnabled(true);
					Activity a = IMplusApp.getActiveActivity();
					if (a != null) {
						Window w = a.getWindow();
						if (w != null) {
							w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
					final Collection<OnOTRStateChangedListener> listeners = getListeners(getDialogKey(currentDialog));
					if (listeners != null && !listeners.isEmpty()) {
						for (OnOTRStateChangedListener l : listeners) {
							l.onOTRStarted(currentDialog);
						}
					}
				}
			});
		}
	}

	/**
	 * goneSecure and stillSecure are handled the same way, so a refreshed session notifies
	 * listeners again.
	 */
	@Override
	public void goneSecure(OTRContext conn) {
		Logger.d("Gone Secure");
		onOTRStarted(conn);
	}

	@Override
	public void stillSecure(OTRContext conn, int is_reply) {
		Logger.d("Still Secure");
		onOTRStarted(conn);
	}

	/**
	 * Mirrors onOTRStarted: it disables OTR on the dialog, clears keep-screen-on, and sends
	 * onOTRFinished. Any exception while notifying is swallowed.
	 */
	@Override
	public void goneUnsecure(OTRContext conn) {
		Logger.d("Gone Unsecure");
		String dialogKey = getDialogKey(conn.getAccountName(), conn.getProtocol(), conn.getRecipient());
		final DialogContent currentDialog = dialogs.get(dialogKey);
		if (currentDialog != null) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					currentDialog.setOTREnabled(false);
					Activity a = IMplusApp.getActiveActivity();
					if (a != null) {
						Window w = a.getWindow();
						if (w != null) {
							w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
					String currentDialogKey = getDialogKey(currentDialog);
					if (currentDialogKey != null) {
						try {
							final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(currentDialogKey).values();
							if (listeners != null && !listeners.isEmpty()) {
								for (OnOTRStateChangedListener l : listeners) {
									l.onOTRFinished(currentDialog);
								}
							}
						} catch (Exception ignored) {}
					}
				}
			});
		}
	}

	/**
	 * The dialog and its listeners are resolved before the switch, using the dialog registered by
	 * the operation in progress. Events not listed below are only logged.
	 */
	@Override
	public void handleSmpEvent(int smp_event, OTRContext context, int progress_percent, String question) {
		Logger.d("SMP event: " + Integer.toString(smp_event));
		Logger.d("SMP progress: " + Integer.toString(progress_percent));
		Logger.d("SMP question: " + question);
		String dialogKey = getDialogKey(context.getAccountName(), context.getProtocol(), context.getRecipient());
		final DialogContent currentDialog = dialogs.get(dialogKey);
		final Collection<OnOTRStateChangedListener> listeners = getListeners(getDialogKey(currentDialog));
		switch (smp_event) {
			// SMP failed, errored, was cheated or aborted
			case (1):
			case (2):
			case (3):
			case (8):
				if (listeners != null && !listeners.isEmpty()) {
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (OnOTRStateChangedListener l : listeners) {
								l.onSMPFailed(currentDialog);
							}
						}
					});
				}
				// The dialogs and smpTypes entries are cleared even when no listener exists, which
				// ends the SMP state for this dialog.
				dialogs.remove(dialogKey);
				smpTypes.remove(dialogKey);
				break;

			// SMP succeeded
			case (7):
				if (listeners != null && !listeners.isEmpty()) {
					// No recorded type means this side neither started the SMP nor was asked for
					// the shared secret; it only answered a question. The fingerprint is then not
					// authorized locally, and listeners are told it was a reverse authentication.
					Integer smpType = smpTypes.get(dialogKey);
					final boolean isReverseAuthentication = smpType == null;
					if (!isReverseAuthentication) {
						authenticateFingerprint(currentDialog);
					}
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (OnOTRStateChangedListener l : listeners) {
								l.onSMPSucceeded(currentDialog, isReverseAuthentication);
							}
						}
					});
				}
				dialogs.remove(dialogKey);
				smpTypes.remove(dialogKey);
				break;

			// peer asks a question to answer
			case (4):
				if (listeners != null && !listeners.isEmpty()) {
					final String fQuestion = question;
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (OnOTRStateChangedListener l : listeners) {
								l.onSMPRequested(currentDialog, 1, fQuestion);
							}
						}
					});
				}
				break;

			// peer asks for the shared secret
			case (5):
				smpTypes.put(dialogKey, 0);
				if (listeners != null && !listeners.isEmpty()) {
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (OnOTRStateChangedListener l : listeners) {
								l.onSMPRequested(currentDialog, 0, null);
							}
						}
					});
				}
				break;
		}
	}

	/**
	 * Event 2 restarts the session by sending a new query through start, which logs and returns if
	 * no dialog is registered.
	 */
	@Override
	public void handleMsgEvent(int msg_event, OTRContext context, String message) {
		Logger.d("OTR Message Event:" + msg_event + " " + message);
		if (msg_event == 2) {
			DialogContent currentDialog = dialogs.get(getDialogKey(context.getAccountName(), context.getProtocol(),
					context.getRecipient()));
			start(currentDialog);
		}
	}

	/**
	 * Checks for an existing row with the same dialog key. If one exists, an authorized
	 * fingerprint updates it and an unauthorized one deletes it. If none exists, only an
	 * authorized fingerprint is inserted. Returns false only when an exception occurs.
	 */
	private boolean updateFingerprintInDB(OTRFingerprint fingerprint, String dialogKey) {
		SQLiteDatabase myDB = null;
		Cursor c = null;
		boolean succes = false;
		try {
			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("dialog_key", dialogKey);
			ContentValues values = new ContentValues();
			values.put("dialog_key", dialogKey);
			values.put("fingerprint", fingerprint.bytes);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "OTR_AUTHORIZED_FINGERPRINTS", where),
					null);
			if (c != null && c.getCount() != 0) {
				String wheree = "dialog_key=?";
				String[] whereArgs = new String[] { dialogKey };
				if (fingerprint.isAuthorized) {
					DBManager.update(myDB, "OTR_AUTHORIZED_FINGERPRINTS", values, wheree, whereArgs);
				} else {
					DBManager.delete(myDB, "OTR_AUTHORIZED_FINGERPRINTS", wheree, whereArgs);
				}
				Logger.d("Fingerprint updated for " + dialogKey);
			} else {
				if (fingerprint.isAuthorized) {
					DBManager.insertOrThrow(myDB, "OTR_AUTHORIZED_FINGERPRINTS", "", values);
					Logger.d("New fingerprint added for " + dialogKey);
				}
			}
			succes = true;
		} catch (Exception ex) {
			Logger.e("Error updating fingerprint", ex);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
		return succes;
	}

	/**
	 * Needs a cached fingerprint and at least one listener. The flag change, the database write
	 * and the notification all run later on the main handler.
	 */
	public void authenticateFingerprint(final DialogContent dialogContent) {
		final String dialogKey = getDialogKey(dialogContent);
		if (dialogKey != null) {
			final OTRFingerprint fingerprint = fingerprints.get(dialogKey);
			if (fingerprint != null) {
				final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey).values();
				if (listeners != null && !listeners.isEmpty()) {
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							fingerprint.isAuthorized = true;
							updateFingerprintInDB(fingerprint, dialogKey);
							for (OnOTRStateChangedListener l : listeners) {
								l.onFingerprintAuthenticated(dialogContent);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Same path as authenticateFingerprint, but it clears the flag, so updateFingerprintInDB
	 * deletes the stored row.
	 */
	public void deauthenticateFingerprint(final DialogContent dialogContent) {
		final String dialogKey = getDialogKey(dialogContent);
		if (dialogKey != null) {
			final OTRFingerprint fingerprint = fingerprints.get(dialogKey);
			if (fingerprint != null) {
				final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey).values();
				if (listeners != null && !listeners.isEmpty()) {
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							fingerprint.isAuthorized = false;
							updateFingerprintInDB(fingerprint, dialogKey);
							for (OnOTRStateChangedListener l : listeners) {
								l.onFingerprintDeauthenticated(dialogContent);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Reads only the in-memory cache, which loadFingerprints seeded from the database.
	 */
	public boolean isFingerprintAuthenticated(DialogContent dialogContent) {
		boolean result = false;
		String key = getDialogKey(dialogContent);
		if (key != null) {
			OTRFingerprint fingerprint = fingerprints.get(key);
			if (fingerprint != null && fingerprint.isAuthorized) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns this side's own fingerprint as hex, looked up by the account and protocol only, so
	 * every contact on that account shows the same value.
	 */
	public String userFingerprint(DialogContent dialogContent) {
		String result = null;
		String owner = null;
		if (dialogContent != null) {
			owner = dialogContent.getCleOwnerDialog();
		}
		if (owner == null) {
			return result;
		}
		ContactListElement cle = IMplusApp.getContactList().getElement(owner);
		if (cle == null) {
			Logger.w("Can't return user fingerprint for null cle, dialog: " + dialogContent);
		} else {
			String accountName = cle.getLgn();
			String protocol = Character.toString(dialogContent.getTransport());
			byte[] fingerprint = userState.getFingerprint(accountName, protocol);
			if (fingerprint != null) {
				result = Utils.asHex(fingerprint);
			}
		}
		return result;
	}

	/**
	 * Returns the hex of the cached fingerprint, whether or not it is authorized.
	 */
	public String contactFingerprint(DialogContent dialogContent) {
		String key = getDialogKey(dialogContent);
		if (key != null) {
			OTRFingerprint fingerprint = fingerprints.get(key);
			if (fingerprint != null) {
				return Utils.asHex(fingerprint.bytes);
			}
		}
		return null;
	}

	/**
	 * Records type 0 before calling the library, so a later success in handleSmpEvent counts as
	 * local authentication. The dialog stays registered until the SMP ends.
	 */
	public void initiateSharedSecretSMP(final DialogContent dialogContent, String secret) {
		OTRContext context = getContext(dialogContent);
		String key = getDialogKey(dialogContent);
		if (key != null && context != null) {
			try {
				synchronized (userState) {
					dialogs.put(key, dialogContent);
					smpTypes.put(key, 0);
					context.initiateSmp(secret, this);

					final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(key).values();
					if (listeners != null && !listeners.isEmpty()) {
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								for (OnOTRStateChangedListener l : listeners) {
									l.onSMPRequesting(dialogContent);
								}
							}
						});
					}
				}
			} catch (Exception ex) {
				Logger.e("Error inititating shared secret SMP", ex);
			}
		}
	}

	/**
	 * Same flow as initiateSharedSecretSMP, but with a question and answer, and type 1 is
	 * recorded.
	 */
	public void initiateQASMP(final DialogContent dialogContent, String question, String answer) {
		OTRContext context = getContext(dialogContent);
		String key = getDialogKey(dialogContent);
		if (key != null && context != null) {
			try {
				synchronized (userState) {
					dialogs.put(key, dialogContent);
					smpTypes.put(key, 1);
					context.initiateSmp_q(question, answer, this);

					final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(key).values();
					if (listeners != null && !listeners.isEmpty()) {
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								for (OnOTRStateChangedListener l : listeners) {
									l.onSMPRequesting(dialogContent);
								}
							}
						});
					}
				}
			} catch (Exception ex) {
				Logger.e("Error inititating Q&A SMP", ex);
			}
		}
	}

	/**
	 * Does not touch smpTypes. The type set by a peer's shared-secret request, or its absence
	 * after a question, decides what success means.
	 */
	public void respondSMP(DialogContent dialogContent, String answer) {
		try {
			OTRContext connContext = getContext(dialogContent);
			if (connContext != null) {
				synchronized (userState) {
					String key = getDialogKey(dialogContent);
					dialogs.put(key, dialogContent);
					connContext.respondSmp(answer, this);
				}
			}
		} catch (Exception ex) {
			Logger.e("Error responding SMP", ex);
		}
	}

	/**
	 * The library reports the abort through handleSmpEvent, which clears the dialog's SMP entries.
	 */
	public void abortSMP(DialogContent dialogContent) {
		try {
			OTRContext connContext = getContext(dialogContent);
			if (connContext != null) {
				synchronized (userState) {
					String key = getDialogKey(dialogContent);
					if (key != null) {
						dialogs.put(key, dialogContent);
						connContext.abortSmp(this);
					}
				}
			}
		} catch (Exception ex) {
			Logger.e("Error aborting SMP", ex);
		}
	}
}
