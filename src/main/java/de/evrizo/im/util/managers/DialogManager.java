/*
 * Keeps one process-wide Hashtable of open chat dialogs, keyed by dialog key, and routes opening,
 * finding, renaming, merging, closing and saving of those dialogs through it. findDialog looks
 * first in the table, then in ConferenceStore or DialogStore, and as a last step creates a dialog
 * attached to the contact. removeDialog detaches a dialog from its users' contacts and drops it
 * from the table, while the bulk methods walk the table's enumerations to close, save or filter
 * dialogs by transport and login. The table is static, but the listener list belongs to each
 * instance.
 */
package de.evrizo.im.util.managers;

import android.os.Bundle;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatViewPage;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the app-wide table of open dialogs, keyed by dialog key. Static methods lock
 * DialogManager.class, while blocks that lock the table use the table's own monitor.
 */
public class DialogManager {

	/**
	 * A Vector, so add and remove are synchronized. The contains check in addDialogListener keeps
	 * each listener once, comparing with equals.
	 */
	private Vector<DialogListener> listeners = new Vector<>();
	
	/**
	 * Shared by every caller. Hashtable rejects null keys and values, so every put needs a
	 * non-null dialog key.
	 */
	private static final Hashtable<String, DialogContent> dialogs = new Hashtable<>();



	/**
	 * An inner, non-static class, so an instance needs an enclosing DialogManager. The callbacks
	 * are empty, so subclasses override only the ones they need.
	 */
	public class DialogListener {
		public void dialogAdded(DialogContent dialog) {}
		public void dialogRemoved(DialogContent dialog) {}
		public void dialogChanged(DialogContent dialog) {}
	}


	public enum OTRSystemMessageType {
		OTRStarting, OTRStarted, OTRFinished, SMPStarting, SMPSucceded, ContactSMPSucceded, SMPFailed,
		FingerprintAuthenticated, FingerprintDeauthenticated
	}

	/**
	 * Returns the live table, not a copy, so changes made through it skip the locking used by this
	 * class.
	 */
	public static Hashtable<String, DialogContent> getDialogs() {
		return dialogs;
	}

	/**
	 * Hashtable.get throws NullPointerException on a null key, so a null key is answered with null
	 * here.
	 */
	public static DialogContent getDialogByKey(String dialogKey) { return (dialogKey != null) ? dialogs.get(dialogKey) : null; }

	public static boolean hasDialogByKey(String dialogKey) {
		return dialogKey != null && dialogs.containsKey(dialogKey);
	}

	/**
	 * Returns whichever dialog the Hashtable enumerates first, which follows hash buckets rather
	 * than insertion or time. Returns null when the table is empty.
	 */
	public static DialogContent first() {
		if (dialogs.size() > 0) {
			Enumeration<DialogContent> e = dialogs.elements();
			if (e.hasMoreElements()) {
				return e.nextElement();
			}
		}
		return null;
	}

	/**
	 * Add the listener, that will be notified, when Dialogs states changed.
	 * Dialog states: Deleted, inserted and so on.
	 *
	 * @param newListener New listener. Don't add null or the same listener twice.
	 */
	public void addDialogListener(DialogListener newListener) {
		if (!listeners.contains(newListener)) {
			listeners.add(newListener);
		}
	}

	/**
	 * Remove listener from listeners list.
	 *
	 * @param listener listener to remove.
	 */
	public void removeDialogListener(DialogListener listener) {
		listeners.remove(listener);
	}


	/**
	 * Switches MainActivity to the chat tab with the dialog key under "DIALOG_ID". With no
	 * activity it still returns the key, but nothing is shown.
	 */
	public static synchronized String showDialog(final DialogContent dlg) {
        if (dlg == null) {
            Logger.d("showDialog - try to open null dialog");
			return "";
		}

		Bundle bundle = new Bundle();
		bundle.putString("DIALOG_ID", dlg.getDialogKey());

		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().setTab("chat", bundle);
		}

        return dlg.getDialogKey();
    }

	/**
	 * With a null ID, findDialog skips the stores and either returns the contact's one-to-one
	 * dialog or creates one. The empty-string branch is therefore only reached for a null contact,
	 * where createDialog returns null.
	 */
	public static synchronized String showDialogFor(ContactListElement cle) {
        DialogContent dlg = findDialog(cle, null);

		return (dlg == null) ? "" : showDialog(dlg);
	}


	public static DialogContent createDialog(ContactListElement cle, String dialogID) {
		return createDialog(cle, dialogID, false);
	}


	public static DialogContent createDialog(ContactListElement cle, String dialogID, boolean conference) {
		DialogContent dlg = null;
		if (cle != null) {
			// A null or empty ID falls back to the contact key, so a contact keyed "k" gets a
			// dialog with ID "k".
			String dlgID = StringUtils.isEmpty(dialogID) ? cle.getKey() : dialogID;
			dlg = new DialogContent(cle.getKey(), dlgID,
					"createDialog(" + cle + "," + dlgID + "," + conference + ")");

			// The dialog is registered on the contact under the contact's lock, then in the table
			// under the table's monitor. The conference flag is set afterwards.
			synchronized (cle) {
				cle.addDialogToList(dlgID, dlg);
			}

			synchronized (DialogManager.dialogs) {
				dialogs.put(dlg.getDialogKey(), dlg);
			}

			dlg.setConference(conference);
		}
		return dlg;
	}

	/**
	 * Locks DialogManager.class; the nested call re-enters the same lock.
	 */
	public static synchronized DialogContent findDialog(ContactListElement cle, final String dialogID) {
		return findDialog(cle, dialogID, null);
	}

	/**
	 * A null isConference means a conference whenever a dialog ID is given: any non-null ID is
	 * tried first as a group chat. A null ID or contact skips the stores and goes straight to the
	 * lookup by contact.
	 */
	public static synchronized DialogContent findDialog(ContactListElement cle, final String dialogID, Boolean isConference) {
		// For example, findDialog(cle, "room1") with a null flag searches as a conference, while
		// findDialog(cle, null) does not.
		boolean conference = (isConference != null) ? isConference : dialogID != null;
		if (dialogID != null && cle != null) {
			String dialogKey = DialogContent.generateDialogKey(cle, dialogID);
			if (dialogs.containsKey(dialogKey)) {
				return dialogs.get(dialogKey);
			}
			DialogContent ret = null;

			// When a conference lookup misses, the code clears the flag and tries DialogStore, so
			// a dialog created at the end is one-to-one.
			if (conference) {
				ret = ConferenceStore.getInstance().getGroupChatDialog(cle.getTransport(), cle.getLgn(), dialogID);
				if (ret != null)
					ret.setHidden(false);
				if (ret == null) {
					conference = false;
					ret = DialogStore.getInstance().getDialog(cle.getTransport(), cle.getLgn(), dialogID);
				}
			} else {
				ret = DialogStore.getInstance().getDialog(cle.getTransport(), cle.getLgn(), dialogID);
			}

			if (ret != null) {
				// A dialog found in a store is put into the table, so the next call with the same
				// key is answered by containsKey.
				dialogs.put(ret.getDialogKey(), ret);
				return ret;
			}
		}

		// Reached with a null ID or contact, or when neither store has the dialog. getDialogByCle
		// returns only non-conference dialogs and returns null for a null contact.
		final DialogContent dlg = getDialogByCle(cle);

		// Dialog is found
		if (dlg != null) {
			// Check, if Dialog needs rename.
			if (dialogID != null && !dialogID.equals(dlg.getDialogID())) {
				// Dialog need rename.
				final String oldDialogID = dlg.getDialogID();
				// The key is read before setDialogID so that the table entry and the pager pages
				// under the old key can still be found afterwards.
				final String oldDialogKey = dlg.getDialogKey();
				dlg.setDialogID(dialogID);
				// Update state in the contactList.
				Vector<String> users = dlg.getUsers();
				// Every contact of the dialog's users swaps the old ID for the new one in its own
				// list.
				for (final String user : users) {
					ContactListElement userCLE = IMplusApp.getContactList().getElement(user);
					if (userCLE != null) {
						userCLE.updateDialogs(oldDialogID, dialogID);
					}
				}

				// Holding the table's monitor blocks other Hashtable calls between remove and put,
				// so no reader sees the dialog under neither key. The pager is renamed inside the
				// same block.
				synchronized (dialogs) {
					dialogs.remove(oldDialogKey);
					dialogs.put(dlg.getDialogKey(), dlg);
					replaceDialogKeysInPager(oldDialogKey, dlg.getDialogKey());
				}

				// The searched contact is re-registered explicitly, whether or not it is one of
				// the dialog's users.
				cle.removeDialogByID(oldDialogID);
				cle.addDialogToList(dialogID, dlg);

				final String fromDialog = oldDialogID;
				final String toDialog = dialogID;
				final DialogContent d = dlg;
				// Stored history and messages move on a background thread, so findDialog returns
				// before the database update and message transfer have finished.
				new Thread("transfer dialog") {
					@Override
					public void run() {
						// Update Chat story
						if (d.isConference()) {
							ConferenceStore.getInstance().replaceDialogId(d, fromDialog, toDialog);
						} else {
							DialogStore.getInstance().replaceDialogIdInDB(d, fromDialog, toDialog);
						}
						MessageManager.getInstance()
								.transferMessagesToDialog(d.getTransport(), d.getLogin(), fromDialog, toDialog);
					}
				}.start();

			}
		} else {
			// Creates a dialog under the given ID, or under the contact key when the ID is null.
			return createDialog(cle, dialogID, conference);
		}

		return dlg;
	}

	/**
	 * A dialog key takes precedence. The contact key is used only when no dialog key is given, and
	 * then yields that contact's one-to-one dialog.
	 */
	public static DialogContent getDialog(String cleKey, String dlgKey) {
		if (dlgKey != null) {
			return getDialogByKey(dlgKey);
		} else {
			ContactListElement cle = IMplusApp.getContactList().get(cleKey);
			return getDialogByCle(cle);
		}
	}



	/**
	 * A linear scan that resolves each dialog's user through the contact list and compares it with
	 * equals. Conferences are skipped even when the user matches, so the first matching
	 * non-conference dialog in enumeration order is returned.
	 */
	public static DialogContent getDialogByCle(ContactListElement cle) {
		if (cle != null) {
			Enumeration<DialogContent> elements = dialogs.elements();
			while (elements.hasMoreElements()) {
				DialogContent dlg = elements.nextElement();
				if (dlg.getDialogUser() != null) {
					ContactListElement dlgUser = IMplusApp.getContactList().get(dlg.getDialogUser());
					if (dlgUser != null && dlgUser.equals(cle)) {
						// found it
						if (!dlg.isConference()) {
							return dlg;
						}
					}
				}
			}
			return null;
		}
		return null;
	}


	/**
	 * Hashtable enumerations are not fail-fast, so closing dialogs during the walk does not throw
	 * ConcurrentModificationException.
	 */
	public static void removeAllDialogsByExitApp() {
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			DialogContent dlg = en.nextElement();
			if (dlg != null) {
				// remove all dialogs
				dlg.onCloseDialog(true);
			}
		}
	}

	public static void removeAllDialogsExceptUnreadByDisconnectAll() {
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			DialogContent dlg = en.nextElement();
			// Dialogs with unread messages stay open.
			if (dlg != null && dlg.getNewMessageCount() == 0) {
				// remove only dialogs wo unread messages
				dlg.onCloseDialog(true);
			}
		}

		// remove tab for the last one
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().onChatClosed(null);
		}
	}

	/**
	 * Messages are saved before the dialog is detached, and the notification is cancelled by
	 * dialog key. The dialog is then removed from each user's contact by dialog ID and from the
	 * table by key. Only one-to-one dialogs are dropped from DialogStore; conferences are left in
	 * ConferenceStore.
	 */
	public static void removeDialog(DialogContent dialog, boolean saveToDB) {
		if (dialog == null) {
			return;
		}

		if (saveToDB) {
			// Save messages from operating memory to file.
			dialog.saveMessages();
		}

		// cancel notification from dialog
		Informer.getInformer().cancelMessageNotif(4371, dialog.getDialogKey());

		// Users no longer in the contact list are skipped.
		Vector<String> users = dialog.getUsers();
		for (String user : users) {
			if (IMplusApp.getContactList().containsKey(user)) {
				IMplusApp.getContactList().get(user).removeDialogByID(dialog.getDialogID());
			}
		}

		DialogManager.dialogs.remove(dialog.getDialogKey());

		if (! dialog.isConference()) {
			DialogStore.getInstance().dropDialog(dialog);
		}
	}


	/**
	 * Matches dialogs of one account, by transport character and login, that have no unread
	 * messages, and closes each.
	 */
	public static void removeDialog(char tr, String login) {
		Enumeration<DialogContent> it = dialogs.elements();
		while (it.hasMoreElements()) {
			DialogContent dlg = it.nextElement();
			if (dlg != null && tr == dlg.getTransport() && dlg.getLogin().equals(login)
					&& dlg.getNewMessageCount() == 0) {
				dlg.onCloseDialog(true);
			}
		}
	}


	/**
	 * Uses the same filter as removeDialog(char, String).
	 */
	public static void removeDialogExceptUnread(char tr, String login) {
		Enumeration<DialogContent> it = dialogs.elements();
		while (it.hasMoreElements()) {
			DialogContent dlg = it.nextElement();
			if (dlg != null && tr == dlg.getTransport() && dlg.getLogin().equals(login)
					&& dlg.getNewMessageCount() == 0) {
				dlg.onCloseDialog(true);
			}
		}
	}

	/**
	 * An existing entry under the same key is kept, never replaced.
	 */
	private static void addDialog(DialogContent dialog) {
		if (!dialogs.containsKey(dialog.getDialogKey())) {
			dialogs.put(dialog.getDialogKey(), dialog);
		}
	}


	/**
	 * Return count of active dialogs.
	 */
	public static int getOpenedDialogsCount() {
		return dialogs.size();
	}

	public static boolean isOnlyOneDialogOpenedNow() {
		return dialogs.size() == 1;
	}

	/**
	 * Copies the keys, so later changes to the table do not show in the returned list.
	 */
	public static ArrayList<String> getOpenedDialogKeys() {

		ArrayList<String> list = new ArrayList<>();
		Enumeration<String> en = dialogs.keys();
		while (en.hasMoreElements()) {
			list.add(en.nextElement());
		}
		return list;
	}

	/**
	 * Return keys of dialogs with unread messages.
	 */
	public static ArrayList<String> getOpenedDialogsIdsWithUnread() {
		ArrayList<String> list = new ArrayList<>();
		Enumeration<String> en = dialogs.keys();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			// Each key is looked up again to read the dialog's unread count.
			DialogContent dlg = dialogs.get(id);
			if (dlg.getNewMessageCount() > 0) {
				list.add(id);
			}
		}
		return list;
	}

	/**
	 * Touches only dialogs of the contact's account. The contact's key is removed from each such
	 * dialog's users, and the dialog's unread count is lowered by what the contact held for that
	 * dialog key. A dialog left with no users is closed through MessageManager, and the unread
	 * counter view is refreshed at the end.
	 */
	public static void deleteContact(ContactListElement cle) {
		Enumeration<String> en = dialogs.keys();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			if (id != null) {
				DialogContent dlg = dialogs.get(id);
				if (dlg != null && cle.getTransport() == dlg.getTransport()
						&& dlg.getLogin().equals(cle.getLgn())) {
					boolean removed = dlg.getUsers().remove(cle.getKey());
					if (removed) {
						dlg.decDlgNewMessageCount(cle.getNewMessagesCount(id));
						if (dlg.getUsers().size() == 0) {
							// close dialog - all users removed
							MessageManager.getInstance().closeDialog(dlg);
						}
					}
				}
			}
		}
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().updateCounterView();
		}
	}

	public static boolean isOpen(String dialogKey) {
		return hasDialogByKey(dialogKey);
	}

	/**
	 * Returns false at once for transports without conference support.
	 */
	public static boolean hasConference(char transport, String login) {
		if (TransportDescriptor.isServiceSupportConference(transport)) {
			Enumeration<String> en = dialogs.keys();
			while (en.hasMoreElements()) {
				DialogContent dlg = dialogs.get(en.nextElement());
				if (dlg != null && dlg.isConference()
						&& StringUtils.equals(dlg.getLogin(), login)
						&& dlg.getTransport() == transport) return true;
			}
		}
		return false;
	}

	public static void leaveMSNConferences(char transport, String login) {
		Enumeration<String> en = dialogs.keys();
		while (en.hasMoreElements()) {
			DialogContent dlg = dialogs.get(en.nextElement());
			// Each matching conference is left first and then closed.
			if (dlg.isConference() && dlg.getLogin().equals(login) && dlg.getTransport() == transport) {
				dlg.leaveConference();
				MessageManager.getInstance().closeDialog(dlg);
			}
		}
	}


	/**
	 * Picks the unread dialog with the largest lastModified; ties keep the first one seen. Given
	 * A(100, 2 unread), B(250, none) and C(200, 1), A sets the maximum to 100, B is skipped for
	 * having no unread messages, and C raises it to 200, so C's key is returned. Because the
	 * maximum starts at 0, a dialog with lastModified 0 or less is never chosen.
	 */
	public static String getLastDialogWithUnread() {
		long lmodified = 0;
		String lastDialog = null;
		Enumeration<String> en = dialogs.keys();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			DialogContent dlg = dialogs.get(id);
			if (lmodified < dlg.getLastModified() && dlg.getNewMessageCount() > 0) {
				lmodified = dlg.getLastModified();
				lastDialog = dlg.getDialogKey();
			}
		}
		return lastDialog;
	}

	public static void addOrMergeDialog(DialogContent dialog) {
		DialogContent dlg = null;
		// ---- check dialog by key
		String dialogKey = dialog.getDialogKey();
		// A match by key wins over a match by the dialog user's contact.
		if (dialogKey != null && dialogs.containsKey(dialogKey)) {
			dlg = dialogs.get(dialogKey);
		}
		if (dlg == null) {
			// ---- check dialog by user
			ContactListElement dlgUser = null;
			String dialogUser = dialog.getDialogUser();
			if (dialogUser != null) {
				dlgUser = IMplusApp.getContactList().get(dialogUser);
			}
			// A dialog with no resolvable user gives a null contact, so getDialogByCle returns
			// null and the dialog is added.
			dlg = getDialogByCle(dlgUser);
		}

		if (dlg == null) {
			addDialog(dialog);
		} else {
			// Passing a dialog object that is already in the table changes nothing.
			if (dlg != dialog) {
				dlg.mergeData(dialog);
			}
		}
	}


	/**
	 * Search for last opened dialog in chat tab
	 *
	 * @return DialogContent object of last opened dialog
	 */

	public static DialogContent getLastDialog() {
		// This local list shadows the static table, which is why getDialogs() is used to read it.
		// Hidden dialogs are left out, and after sorting with DialogContent's comparator the first
		// element is returned.
		ArrayList<DialogContent> dialogs = new ArrayList<>();
		Enumeration<DialogContent> it = getDialogs().elements();
		while (it.hasMoreElements()) {
			DialogContent content = it.nextElement();
			if (content != null && !content.isHidden()) {
				dialogs.add(content);
			}
			Thread.yield();
		}

		Collections.sort(dialogs, DialogContent.getComparator());
		return !dialogs.isEmpty() ? dialogs.get(0) : null;
	}


	/**
	 * Returns the ID of the first dialog of the given account that holds a message with msgId, or
	 * an empty string if none does.
	 */
	public static String getDialogId(char tr, String login, String msgId) {
		String dialogId = "";
		Enumeration<DialogContent> it = getDialogs().elements();
		while (it.hasMoreElements()) {
			DialogContent content = it.nextElement();
			if (content != null && content.getTransport() == tr && content.getLogin().equals(login)
					&& content.hasDialogMessageWithMsgId(msgId)) {
				dialogId = content.getDialogID();
				break;
			}

		}

		return dialogId;
	}

	public static boolean hasDialogWithUnreadMessages() {
		return !getOpenedDialogsIdsWithUnread().isEmpty();
	}

	/** Dialogs with unread messages, most recently modified first. */
	public static List<DialogContent> getSortedDialogsWithUnread() {
		ArrayList<DialogContent> list = new ArrayList<>();
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			DialogContent dlg = en.nextElement();
			if (dlg.getNewMessageCount() > 0) {
				list.add(dlg);
			}
		}
		safeDialogsSort(list);
		return list;
	}

	/** Sorts with DialogContent's comparator; times that change while sorting only get logged. */
	public static void safeDialogsSort(ArrayList<DialogContent> list) {
		try {
			Collections.sort(list, DialogContent.getComparator());
		} catch (Exception e) {
			Logger.w("safeDialogsSort error", e);
		}
	}

	public static void saveDialogsToLog() {
		Logger.d("Opened dialogs: " + dialogs.size());
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			Logger.d(" - " + en.nextElement());
		}
	}

	/** Stores the messages of all open dialogs, and the one-to-one dialogs themselves. */
	public static void storeDialogsWithUnreadInfo() {
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			DialogContent dlg = en.nextElement();
			dlg.saveMessages();
			if (!dlg.isConference()) {
				DialogStore.getInstance().saveDialog(dlg);
			}
		}
	}

	/** Stores the conferences that can be rejoined, as MessageManager does on going to background. */
	public static void storeConferencesBeforeGoinToPush() {
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			DialogContent dlg = en.nextElement();
			// A conference is stored when its transport supports continuous conferences and it is
			// continuable, or when its transport supports XMPP conferences and it is persistent.
			if (dlg.isConference() && ((TransportDescriptor.isServiceSupportContinousConference(dlg.getTransport()) && dlg.isContinueable())
					|| (TransportDescriptor.isServiceSupportXMPPConference(dlg.getTransport()) && dlg.isPersistent()))) {
				ConferenceStore.getInstance().saveDialog(dlg);
			}
		}
	}

	public static void finishAllOTRSessions() {
		Enumeration<DialogContent> en = dialogs.elements();
		while (en.hasMoreElements()) {
			DialogContent dlg = en.nextElement();
			if (dlg.isOTREnabled()) {
				OTRManager.getInstance().finish(dlg);
			}
		}
	}

	/** Opens the dialog of a room the gate reports as created. */
	public static void createXMPPRoom(char tr, String login, String dialogID, String roomName, boolean continuable, boolean persistent) {
		// The key is built from transport, login and room ID, so a repeated report updates the
		// existing dialog's flags instead of adding a second one.
		String dialogKey = DialogContent.generateDialogKey(tr, login, dialogID);
		DialogContent dlg = getDialogByKey(dialogKey);
		if (dlg == null) {
			dlg = new DialogContent(null, tr, login, dialogID, "createXMPPRoom(" + dialogID + ")");
			dialogs.put(dialogKey, dlg);
		}
		dlg.setConference(true);
		dlg.setContinuable(continuable);
		dlg.setPersistent(persistent);
		dlg.setHidden(false);
		// An empty room name keeps the current topic.
		if (StringUtils.isNotEmpty(roomName)) {
			dlg.setTopic(roomName);
		}
	}

	/**
	 * A "DIALOG_ID" extra that names no open dialog is taken as a dialog ID of the account of the
	 * "CLE_ID" contact and replaced with that dialog's key.
	 */
	public static void replaceDialogKeyInExtras(Bundle extras) {
		String dlgKey = extras.getString("DIALOG_ID");
		String cleKey = extras.getString("CLE_ID");
		if (dlgKey != null && !hasDialogByKey(dlgKey) && cleKey != null) {
			String key = DialogContent.generateDialogKey(ContactListElement.getTrFromContactKey(cleKey),
					ContactListElement.getLoginFromContactKey(cleKey), dlgKey);
			// The extras change only when the built key names an open dialog; otherwise they are
			// left as they were.
			if (hasDialogByKey(key)) {
				extras.putString("DIALOG_ID", key);
			}
		}
	}

	/** Renames the chat pages open under oldKey. */
	public static void replaceDialogKeysInPager(String oldKey, String newKey) {
		ChatFragment cf = ChatFragment.getInstance();
		if (cf != null && cf.getChatPagerAdapter() != null) {
			// Every page with the old key is renamed, not just the first one found.
			for (int i = 0; i < cf.getChatPagerAdapter().getCount(); i++) {
				ChatViewPage page = cf.getChatPagerAdapter().getItem(i);
				if (page != null && StringUtils.equals(page.getDialogKey(), oldKey)) {
					page.replaceDialogKey(newKey);
				}
			}
		}
	}

	/** A system line about the OTR state of the dialog, added to it; null when it is not added. */
	public static Message getOTRSystemMessage(OTRSystemMessageType type, String value, DialogContent dialog) {
		if (dialog == null) {
			return null;
		}
		int resId;
		switch (type) {
			case OTRStarting: resId = R.string.otr_starting_message; break;
			case OTRStarted: resId = R.string.otr_started_message; break;
			case OTRFinished: resId = R.string.otr_finished_message; break;
			case SMPStarting: resId = R.string.otr_smp_starting_message; break;
			case SMPSucceded: resId = R.string.otr_smp_succeeded_message; break;
			case ContactSMPSucceded: resId = R.string.otr_contact_smp_succeeded_message; break;
			case SMPFailed: resId = R.string.otr_smp_failed_message; break;
			case FingerprintAuthenticated: resId = R.string.otr_fingerprint_authenticated_message; break;
			// The default branch covers FingerprintDeauthenticated.
			default: resId = R.string.otr_fingerprint_deauthenticated_message; break;
		}
		long time = System.currentTimeMillis();
		String text = IMplusApp.getInstance().getString(resId, value);
		// The message ID is the type name followed by the current time in milliseconds. The value
		// is passed to the string resource as its format argument.
		Message msg = new Message(type.name() + time, (byte) 2, dialog.getCleOwnerDialog(), dialog.getLogin(),
				dialog.getTransport(), "", text, time, true, true);
		return dialog.addMessage(msg) ? msg : null;
	}
}
