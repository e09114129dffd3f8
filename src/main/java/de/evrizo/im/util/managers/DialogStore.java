/*
 * Stores chat dialog metadata in the SQLite table persist_dialogs, one row per dialog id plus
 * transport, login, owning contact, topic and last-modified time. saveDialog inserts or updates a
 * row from a DialogContent. getDialog and getDialogs rebuild DialogContent objects from rows, make
 * sure a matching ContactListElement exists in the app contact list, and link dialog and contact
 * both ways. dropDialog, dropAccount and replaceDialogIdInDB delete or rename rows. Each method
 * opens its own database handle and closes it in finally; errors are logged rather than thrown.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DialogStore {

	/** Singleton instance **/
	private static DialogStore instance;

	/** Singleton **/
	private DialogStore() {
		// Runs the migration helper for the Dialogs table once, when the singleton is built. A
		// failure is only logged, so the instance is still created and later calls go straight to
		// the table.
		SQLiteDatabase myDB = null;
		try {
			IMplusApp.getMigrationHelper().execute(myDB, "Dialogs", 2);
		} catch (Exception e) {
			Logger.w("Create dialogs table error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Gets instance of DialogStore
	 * 
	 * @return DialogStore
	 */
	public static synchronized DialogStore getInstance() {
		// Lazy creation inside a synchronized method, so the constructor and its migration run at
		// most once even with concurrent first callers.
		if (instance == null) {
			instance = new DialogStore();
		}
		return instance;
	}

	/**
	 * Saves Dialog into DB
	 * 
	 * @param dialog
	 * @return success
	 */
	public boolean saveDialog(DialogContent dialog) {
		if (dialog == null)
			return false;

		SQLiteDatabase myDB = null;
		Cursor c = null;

		ContentValues values = new ContentValues();

		// dlgID (key for search)
		String dlgId = dialog.getDialogID();
		// The dialog id is the lookup key for both the existence check and the update, so a row
		// cannot be saved without it.
		if (dlgId == null) {
			Logger.w("dlgID is NULL, skip saving dialog: " + dialog);
			return false;
		}
		values.put("dialogid", dlgId);

		// cleOwner
		String cleOwnerDialog = dialog.getCleOwnerDialog();
		if (StringUtils.isEmpty(cleOwnerDialog)) {
			Logger.w("cleOwner is NULL, skip saving dialog: " + dialog);
			return false;
		}
		ContactListElement cle = IMplusApp.getContactList().get(cleOwnerDialog);
		// The owner must already be present in the app contact list, because the contact id and
		// name columns are copied from that element, not from the dialog.
		if (cle == null) {
			Logger.w("cle is NULL, skip saving dialog: " + dialog);
			return false;
		}
		// topic
		String topic = dialog.getTopic();
		// Topic is written only when non-empty. On an update an absent key leaves the stored
		// column untouched, so an empty topic never erases a saved one.
		if (StringUtils.isNotEmpty(topic)) {
			values.put("topic", topic);
		}

		// contactID
		values.put("contactid", cle.getID());
		// contactName
		values.put("contactname", cle.getName());
		// login
		values.put("login", dialog.getLogin());
		// tr
		values.put("tr", String.valueOf(dialog.getTransport()));

		values.put("lastmodified", dialog.getLastModified());
		try {
			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();

			where.put("dialogid", dlgId);
			// The existence check matches dialogid alone, not transport or login, so a dialog id
			// already stored under another account is updated rather than duplicated.
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "persist_dialogs", where), null);
			// A null cursor falls into the update branch, the same as when a row exists.
			if (c != null && c.getCount() == 0) {
				DBManager.insert(myDB, "persist_dialogs", null, values);
			} else {
				String wheree = "dialogid=?";
				DBManager.update(myDB, "persist_dialogs", values, wheree, new String[] { dlgId });
			}
			// The finally block still closes the cursor and database before true reaches the
			// caller.
			return true;
		} catch (Exception e) {
			Logger.w("Save dialog error: ", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
		return false;
	}

	/**
	 * Tries to get dialog from db
	 * 
	 * @param tr
	 * @param login
	 * @param dialogID
	 * @return if not found - returns null
	 */
	public DialogContent getDialog(char tr, String login, String dialogID) {
		DialogContent dialog;
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("dialogid", dialogID);
			where.put("tr", String.valueOf(tr));
			where.put("login", login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "persist_dialogs", where), null);
			if (c != null) { // query ok
				// Only the first matching row is read; further rows with the same id, transport
				// and login are ignored.
				if (c.moveToNext()) { // dialog exists
					// find needed columns
					int contactIdIdx = c.getColumnIndex("contactid");
					int contactNameIdx = c.getColumnIndex("contactname");
					int lmIdx = c.getColumnIndex("lastmodified");
					// get data
					String contactId = c.getString(contactIdIdx);
					String contactName = c.getString(contactNameIdx);

					// create dialog
					dialog = new DialogContent(null, tr, login, dialogID, "getDialog(" + dialogID + ")");
					dialog.setTopic(c.getString(c.getColumnIndex("topic")));
					dialog.setLastModified(c.getLong(lmIdx));

					// at least create new CLE
					ContactListElement cle = new ContactListElement(tr, contactId, login, contactName, (byte) 6,
							null, false, false);
					if (!IMplusApp.getContactList().contains(cle)) {
						cle.setFromCL(false);
						IMplusApp.getContactList().addElement(cle, true);
					}
					// add to this User
					if (!dialog.hasUser(cle)) {
						dialog.addUser(cle.getKey());
						cle.addDialogToList(dialogID, dialog);
					}
					dialog.setCleOwnerDialog(cle);
					// A freshly loaded dialog matches its row, so it is marked unmodified.
					dialog.setModifided(false);
					return dialog;
				} else { // dialog not found
					return null;
				}
			}
		} catch (Exception e) {
			Logger.w("Can't read dialog from DB ", e);
		} finally {
			try {
				if (c != null) {
					c.close();
				}
				DBManager.safeClose(myDB);
			} catch (Exception e) {
				Logger.w("Can't read dialog from DB ", e);
			}
		}
		// Reached when the query returned no cursor or an exception was logged, so callers cannot
		// tell an error from "not found".
		return null;
	}

	/**
	 * Get list of saved dialogs for login and transport
	 * 
	 * @param login
	 * @param tr
	 * @return List of dialogs, empty list if no dialogs
	 */
	public static List<DialogContent> getDialogs(String login, char tr) {
		List<DialogContent> dialogs = new ArrayList<DialogContent>();
		Cursor c = null;
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("login", login);
			where.put("tr", String.valueOf(tr));

			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "persist_dialogs", where), null);
			if (c != null) {
				int dialogIdIdx = c.getColumnIndex("dialogid");
				int contactIdIdx = c.getColumnIndex("contactid");
				int contactNameIdx = c.getColumnIndex("contactname");
				int topicIdx = c.getColumnIndex("topic");
				int lmIdx = c.getColumnIndex("lastmodified");
				while (c.moveToNext()) {

					String dlgid = c.getString(dialogIdIdx);

					// The key from transport, login and dialog id is used to reuse a dialog that
					// is already open, so callers get the same object the UI holds.
					String dialogKey = DialogContent.generateDialogKey(tr, login, dlgid);

					boolean loaded = false;

					// check if dialogs are loaded
					DialogContent dialog;
					if (DialogManager.isOpen(dialogKey)) {
						dialog = DialogManager.getDialogByKey(dialogKey);
						loaded = true;
					} else {
						dialog = new DialogContent(null, tr, login, dlgid, "getDialogs(" + login
								+ ", " + tr + ")");
					}
					dialog.setTopic(c.getString(topicIdx));
					// keep the newer modification time of an already loaded dialog
					long lastModified = c.getLong(lmIdx);
					// For an open dialog the newer time wins. Held 2000 and row 1500 keeps 2000;
					// row 2500 sets 2500. A newly built dialog always takes the row value.
					if (!loaded || (dialog.getLastModified() < lastModified)) {
						dialog.setLastModified(lastModified);
					}

					// at least create new CLE
					String contactId = c.getString(contactIdIdx);
					String contactName = c.getString(contactNameIdx);
					ContactListElement cle = new ContactListElement(tr, contactId, login, contactName,
							(byte) 6, null, false, false);
					if (!IMplusApp.getContactList().contains(cle)) {
						IMplusApp.getContactList().addElement(cle, true);
					}

					// check for User
					if (!dialog.hasUser(cle)) {
						// add to this User
						dialog.addUser(cle.getKey());
						cle.addDialogToList(dlgid, dialog);
					}
					dialog.setCleOwnerDialog(cle);
					// Only newly built dialogs are marked unmodified; an open dialog keeps its
					// flag so its unsaved changes still count.
					if (!loaded) {
						dialog.setModifided(false);
					}

					dialogs.add(dialog);
				}
			}
		} catch (Exception e) {
			// On error the list holds whatever rows were read before the failure, never null.
			Logger.w("Error getDialogs(). ", e);
		} finally {
			try {
				DBManager.safeClose(myDB);

				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				Logger.w("getDialogs(), try close db connections.", e);
			}
		}
		return dialogs;
	}

	/**
	 * Delete from Dialog table exact dialog with dlgID
	 * 
	 * @param dialog
	 */
	public void dropDialog(DialogContent dialog) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String[] s = new String[] { dialog.getDialogID() };
			// Deletes every row with this dialog id, whatever its transport or login.
			DBManager.delete(myDB, "persist_dialogs", "dialogid=?", s);
		} catch (Exception e) {
			Logger.w("Drop dialog error: ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
		Logger.d("Dialog with dlgId: " + dialog.getDialogID() + " was remove from DB");
	}

	/**
	 * Delete from Dialog table all dialogs of the account
	 * 
	 * @param login
	 * @param tr
	 */
	public void dropAccount(String login, char tr) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			// Transport is bound as a one-character string, the same form saveDialog stores with
			// String.valueOf.
			String[] s = new String[] { login, "" + tr };
			DBManager.delete(myDB, "persist_dialogs", "login=? AND tr=?", s);
		} catch (Exception e) {
			Logger.w("Drop account error: ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Copies Messages association from one dialog to other
	 * 
	 * @param fromDialog
	 * @param toDialog
	 */
	public void transferMessages(DialogContent fromDialog, DialogContent toDialog) {
		// Moves message associations using the source dialog's transport and login; neither dialog
		// row is changed here.
		MessageManager.getInstance().transferMessagesToDialog(fromDialog.getTransport(), fromDialog.getLogin(),
				fromDialog.getDialogID(), toDialog.getDialogID());
	}

	/**
	 * Replace old DialogID with new one. If dialog with newID already exists->
	 * simply delete first one.
	 * 
	 * @param dlg
	 * @param oldId
	 * @param newId
	 */
	public void replaceDialogIdInDB(DialogContent dlg, String oldId, String newId) {

		SQLiteDatabase myDB = null;
		Cursor cursor = null;
		Cursor cursor1 = null;
		boolean isNewTableExists = false;
		try {
			myDB = DBManager.openWritableDB();
			// check if new table exists
			String[] s1 = new String[] { newId, Character.toString(dlg.getTransport()), dlg.getLogin() };
			cursor1 = DBManager.rawQuery(myDB,
					"select * from persist_dialogs where dialogid = ? and tr = ? and login = ?", s1);

			// Records whether a row with the new id already exists for this transport and login,
			// which decides delete versus rename below.
			if (cursor1.getCount() > 0) {
				isNewTableExists = true;
			}

			String[] s = new String[] { oldId, Character.toString(dlg.getTransport()), dlg.getLogin() };
			cursor = DBManager.rawQuery(myDB,
					"select rowid from persist_dialogs where dialogid = ? and tr = ? and login = ?", s);

			// If no row has the old id, nothing is changed; otherwise only the first matching row
			// is handled, addressed by its rowid.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String row = cursor.getString(0);
				if (isNewTableExists) {
					// new dialog exists -> drop old one
					String wheree = "rowid=" + row;
					// The target id already exists, so the old row is deleted rather than renamed,
					// leaving one row for newId. For example, with old "a" and new "b": if "b"
					// exists, "a" is removed; otherwise "a" becomes "b".
					DBManager.delete(myDB, "persist_dialogs", wheree, null);
				} else {
					// new dialog doesn't exists -> replace
					// old->new
					String wheree = "rowid=" + row;
					ContentValues values = new ContentValues();
					values.put("dialogid", newId);
					DBManager.update(myDB, "persist_dialogs", values, wheree, null);
				}
			}
		} catch (Exception e) {
			Logger.w("DialogStore.replaceDialogID error", e);
		} finally {
			// Both cursors are closed before the database handle, and each is null-checked because
			// an exception may come before it is assigned.
			if (cursor != null) {
				cursor.close();
			}
			if (cursor1 != null) {
				cursor1.close();
			}

			DBManager.safeClose(myDB);
		}
	}
}
