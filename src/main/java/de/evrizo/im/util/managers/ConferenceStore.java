/*
 * Stores group-chat dialogs and their participants in two SQLite tables, conf_dialogs and
 * conf_parts, keyed by dialog id, transport character and login. One instance is created lazily,
 * and its constructor runs the schema migration. Read methods rebuild DialogContent objects, reuse
 * dialogs already open in DialogManager, add unknown participants to the app contact list, and
 * link each participant to its dialog. Every public data method opens its own database handle and
 * closes it in finally, or delegates to a method that does. Private helpers use the caller's
 * handle and close it only when asked. Errors are logged, and callers get false, null or the list
 * built so far.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ConferenceStore {
	
	private static ConferenceStore instance = null;

	/**
	 * Runs the migration for the "Conferences" schema at version 2. A failure is only logged, so
	 * the instance is still created and returned.
	 */
	private ConferenceStore() {
		SQLiteDatabase myDB = null;
		try {
			IMplusApp.getMigrationHelper().execute(myDB, "Conferences", 2);	
		} catch (Exception e) {
			Logger.e("Create conferense table error.", e);
			return;
		} finally {
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances or run the migration
	 * twice.
	 */
	public synchronized static ConferenceStore getInstance() {
        if (instance == null){
                instance = new ConferenceStore();
        }
        return instance;
	}

	/**
	 * Saves one dialog row, inserting it or updating it, then adds its participants using the same
	 * handle. Returns true only if both steps finish without an exception.
	 */
	public boolean saveDialog(DialogContent dialog) {
		SQLiteDatabase myDB = null;
		Cursor c = null;
		String tr = String.valueOf(dialog.getTransport());
		ContentValues values = new ContentValues();
		values.put("dialogID", dialog.getDialogID());
		values.put("continuable", dialog.isContinueable());
		// An empty topic is left out of the values, so an update keeps the stored topic.
		if(!dialog.getTopic().equals(""))
			values.put("topic", dialog.getTopic());
		
		values.put("hidden", (dialog.isHidden() ? 1 : 0));
		values.put("login", dialog.getLogin());
		values.put("tr", tr);
		values.put("lastmodified", dialog.getLastModified());
		try {
			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("dialogID", dialog.getDialogID());
			where.put("tr", tr);
			where.put("login", dialog.getLogin());
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "conf_dialogs", where), null);
			// A row already matching the dialog id, transport and login means update; otherwise
			// insert.
			if (c.getCount() == 0)
				DBManager.insert(myDB, "conf_dialogs", null, values);
			else
				DBManager.update(myDB, "conf_dialogs", values, "dialogID=? AND tr=? AND login=?", new String[] { dialog.getDialogID(),tr, dialog.getLogin() });
			Vector<String> cleKeys = dialog.getUsers();
			// closeDB is false because the finally block below closes this handle.
			saveParticipants(cleKeys, dialog.getDialogID(),myDB,false);
			return true;
		} catch (Exception e) {
			Logger.w("Save dialog error :", e);
		} finally {
			if (c != null)
				c.close();

			DBManager.safeClose(myDB);
		}
		return false;
	}
	
	/**
	 * Rethrows any error so that saveDialog reports false. A null id or a null or empty key list
	 * is only logged. Transport, login and contact id are parsed from each contact key.
	 */
	private void saveParticipants(Vector<String> cleKeys, String confDialogID, SQLiteDatabase myDB, boolean closeDB) throws Exception{
		if (confDialogID == null || cleKeys == null || cleKeys.size() == 0) {
			Logger.w("saveParticipants() called with: cleKeys = " + cleKeys + ",  confDialogID = " + confDialogID);
			return;
		}	
		try {
			if (myDB == null)
				myDB = DBManager.openWritableDB();

			// Column indices are resolved once and then bound for each row inside the loop.
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDB,
					"conf_parts");
			myDB.beginTransaction();
			final int dlgidIndx = ih.getColumnIndex("dialogID");
			final int trIndx = ih.getColumnIndex("tr");
			final int lgnIndx = ih.getColumnIndex("login");
			final int contactIdIndx = ih.getColumnIndex("contact_id");
			
			for (int i = 0; i < cleKeys.size(); i++) {
				String cleKey = cleKeys.get(i);
				String tr = String.valueOf(ContactListElement.getTrFromContactKey(cleKey));
				String lgn = ContactListElement.getLoginFromContactKey(cleKey);
				String contactId = ContactListElement.getIdFromContactKey(cleKey);
				ih.prepareForInsert();
				ih.bind(dlgidIndx, confDialogID);
				ih.bind(trIndx, tr);
				ih.bind(lgnIndx, lgn);
				ih.bind(contactIdIndx, contactId);
				// A row that fails to insert is logged and the loop continues, so the transaction
				// still commits the other rows.
				if (ih.execute() == -1) {
					Logger.w("Error occurred while saving participant cle: " + cleKey + "; tr: " + tr + "; login: " + lgn);
				}
			}
			ih.close();
			// Reached only if the loop finishes. An exception skips this line, so ending the
			// transaction in finally rolls back every insert.
			myDB.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e("Error in saveParticipants()", e);
			throw e;
		} finally {
			DBManager.safeEndTransaction(myDB);
			if (closeDB)
				DBManager.safeClose(myDB);
		}

	}

	/**
	 * Loads a single dialog by its key triple, and only the first matching row is used. Returns
	 * null when no row matches or an error occurs.
	 */
	public DialogContent getGroupChatDialog(char tr, String login, String dialogID) {
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String,String> where = new Hashtable<String,String>();
			where.put("dialogID", dialogID);
			where.put("tr", String.valueOf(tr));
			where.put("login", login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "conf_dialogs", where), null);
			if (c == null)
				return null;

			if (c.moveToNext()) {
				DialogContent content = new DialogContent(null,tr,login,dialogID,"getGroupChatDialog("+dialogID+")");
				content.setConference(true);
				content.setContinuable(c.getInt(c.getColumnIndex("continuable")) == 1);
				content.setTopic(c.getString(c.getColumnIndex("topic")));
				content.setHidden(c.getInt(c.getColumnIndex("hidden"))==1);
				content.setLastModified(c.getLong(c.getColumnIndex("lastmodified")));
				// Participants are read on the same open handle; closeDB is false so this method's
				// finally closes it.
				ArrayList<ContactListElement> partc = getParticipants(tr, login, dialogID, myDB, false);
				for (int i = 0, size = partc.size(); i < size; i++) {
					ContactListElement cle = partc.get(i);
					if(!IMplusApp.getContactList().contains(cle))
					{
						// A contact found only through a group chat is marked as not from the
						// contact list before it is added.
						cle.setFromCL(false);
						IMplusApp.getContactList().addElement(cle,true);
					}
					if (!content.hasUser(cle)) {
						content.addUser(cle.getKey());
						cle.addDialogToList(dialogID, content);
					}
				}
				// The dialog was just loaded from the database, so it is marked as unmodified.
				content.setModifided(false);
				return content;
			}

		} catch (Exception e) {
			Logger.w("Error getDialog. ", e);

		} finally {
			if (c != null)
				c.close();

			DBManager.safeClose(myDB);
		}
		return null;
	}

	public List<DialogContent> getAllGroupChatDialogs(char tr, String login){
		return getGroupChatDialogs(tr, login, true);
	}

	public List<DialogContent> getVisibleGroupChatDialogs(char tr, String login){
		return getGroupChatDialogs(tr, login, false);
	}

	/**
	 * Builds every dialog stored for the account. An already-open dialog from DialogManager is
	 * updated in place rather than duplicated. The hidden filter is applied only after each dialog
	 * has been loaded and wired to its participants.
	 */
	public List<DialogContent> getGroupChatDialogs(char tr, String login, boolean includeHiddenChats){
		List<DialogContent> dialogs = new ArrayList<DialogContent>();
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("tr", String.valueOf(tr));
			where.put("login", login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "conf_dialogs", where), null);
			if(c != null) {
				final int dialogIdIdx = c.getColumnIndex("dialogID");
				final int topicIdx = c.getColumnIndex("topic");
				final int lmIdx = c.getColumnIndex("lastmodified");
				final int continuableIndx = c.getColumnIndex("continuable");
				final int hiddenIdx = c.getColumnIndex("hidden");
				while (c.moveToNext()) {
					String dlgID = c.getString(dialogIdIdx);
					String dialogKey = DialogContent.generateDialogKey(tr, login,
							dlgID);

					boolean loaded = false;
					DialogContent dialog;

					if (DialogManager.isOpen(dialogKey)) {
						dialog = DialogManager.getDialogByKey(dialogKey);
						loaded = true;
					} else {
						dialog = new DialogContent(null, tr, login, dlgID,
								"getGroupChatDialog(" + dlgID + ")");
					}
					dialog.setTopic(c.getString(topicIdx));
					dialog.setConference(true);
					dialog.setContinuable(c.getInt(continuableIndx) == 1);
					dialog.setTopic(c.getString(topicIdx));
					dialog.setHidden(c.getInt(hiddenIdx) == 1);
					if(!loaded || dialog.getLastModified() < c.getLong(lmIdx))
					  dialog.setLastModified(c.getLong(lmIdx));
					dialog.setLastModified(c.getLong(lmIdx));
					// Participants from the conf_parts table are added only when the dialog does
					// not already have them, so an open dialog's existing users stay.
					ArrayList<ContactListElement> partc = getParticipants(tr, login, dlgID, myDB, false);
					for (int i = 0, size = partc.size(); i < size; i++) {
						ContactListElement cle = partc.get(i);
						if(!IMplusApp.getContactList().contains(cle)) {
							cle.setFromCL(false);
							IMplusApp.getContactList().addElement(cle,true);
						}
						if (!dialog.hasUser(cle)) {
							dialog.addUser(cle.getKey());
							cle.addDialogToList(dlgID, dialog);
						}
					}
					dialog.setModifided(false);
					// The dialog is kept when it is not hidden, or when hidden chats are included.
					// For example, a hidden dialog with includeHiddenChats false is skipped.
					if(!dialog.isHidden() || (dialog.isHidden() && includeHiddenChats))
						dialogs.add(dialog);
				}
			}
		} catch (Exception e) {
			Logger.w("Error getDialog. ", e);
		} finally {
			if (c != null)
				c.close();
			DBManager.safeClose(myDB);
		}
		return dialogs;
	}

	/**
	 * Creates a new ContactListElement for each contact_id row, using the dialog's transport and
	 * login. Returns an empty list when the cursor is null or has no rows. Errors are logged and
	 * rethrown to the caller.
	 */
	private ArrayList<ContactListElement> getParticipants(char tr, String login, String dialogID, SQLiteDatabase myDB, boolean closeDB) throws Exception {
		ArrayList<ContactListElement> list = new ArrayList<ContactListElement>();
		Cursor c = null;
		try {
			if (myDB == null)
				myDB = DBManager.openReadableDB();
			Hashtable<String,String> where = new Hashtable<String,String>();
			where.put("dialogID", dialogID);
			where.put("tr", String.valueOf(tr));
			where.put("login", login);
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "conf_parts", where), null);
			if (c == null)
				return list;

			final int idIndx = c.getColumnIndex("contact_id");
			while (c.moveToNext()) {
				String id = c.getString(idIndx);
				ContactListElement cle = new ContactListElement(tr,id,login,false);
				list.add(cle);
			}
		} catch (Exception e) {
			Logger.w("Error getParticipants(). ", e);
			throw e;
		} finally {
			if (c != null)
				c.close();
			if (closeDB)
				DBManager.safeClose(myDB);
		}
		return list;
	}

	/**
	 * The SQL query already limits rows to hidden=0 and continuable=1. For a dialog that is
	 * already open, the in-memory continuable and hidden flags are kept, and only dialogs built
	 * here get them set.
	 */
	public List<DialogContent> getNotHiddenGroupChats(String login, char tr) {
		List<DialogContent> dialogs = new ArrayList<DialogContent>();
		Cursor c = null;
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openReadableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("hidden", Integer.toString(0));
			where.put("continuable", Integer.toString(1));
			where.put("login", login);
			where.put("tr", String.valueOf(tr));
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "conf_dialogs", where), null);
			if (c != null) {
				final int dialogIdIdx = c.getColumnIndex("dialogID");
				final int continuableIdx = c.getColumnIndex("continuable");
				final int topicIdx = c.getColumnIndex("topic");
				final int lmIdx = c.getColumnIndex("lastmodified");
				while (c.moveToNext()) {
					String dlgid = c.getString(dialogIdIdx);
					
					String dialogKey = DialogContent.generateDialogKey(tr, login,
							dlgid);

					boolean loaded = false;
					DialogContent dialog;

					if (DialogManager.isOpen(dialogKey)) {
						dialog = DialogManager.getDialogByKey(dialogKey);
						loaded = true;
					} else {
						dialog = new DialogContent(null, tr, login, dlgid, "getNotHiddenGroupChats(" + login + ", "  + tr + ")"); 
						dialog.setContinuable(c.getInt(continuableIdx) == 1);
						dialog.setHidden(false);
					}
					dialog.setConference(true);
					dialog.setTopic(c.getString(topicIdx));
					long lastModified = c.getLong(lmIdx);
					// For an open dialog, lastModified only moves forward. With 2000 in memory and
					// 1500 in the row, it stays 2000.
					if(!loaded || dialog.getLastModified() < lastModified)
						dialog.setLastModified(lastModified);
					ArrayList<ContactListElement> partc = getParticipants(tr, login, dlgid, myDB, false);
					for (int i = 0, size = partc.size(); i < size; i++) {
						ContactListElement cle = partc.get(i);
						if(!IMplusApp.getContactList().contains(cle))
						{
							cle.setFromCL(false);
							IMplusApp.getContactList().addElement(cle,true);
						}
						if (!dialog.hasUser(cle)) {
							dialog.addUser(cle.getKey());
							cle.addDialogToList(dlgid, dialog);
						}
					}
					// An already-open dialog keeps its modified flag; only a newly built dialog is
					// marked unmodified.
					if(!loaded)
						dialog.setModifided(false);
					dialogs.add(dialog);
				}
			}
		} catch (Exception e) {
			Logger.w("Error getNotHiddenDialogs(). ", e);
		} finally {
			if (c != null)
				c.close();
			DBManager.safeClose(myDB);
		}
		return dialogs;
	}

	/**
	 * Sets hidden to 1 or 0 on the matching row. If no row matches, nothing changes.
	 */
	public void updateHiddenField(String dialogId, char tr, String login,
			boolean hide) {
		SQLiteDatabase myDB = null;
		ContentValues values = new ContentValues();
		try {
			myDB = DBManager.openWritableDB();
			values.put("hidden", hide ? 1 : 0);
			DBManager.update(myDB, "conf_dialogs",
					values,
					"dialogID=? AND tr=? AND login=?",
					new String[] { dialogId, String.valueOf(tr), login });

		} catch (Exception e) {
			Logger.w("Error updateHiddenField(). ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	public void dropDialog(DialogContent dialog) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			// Both deletes share these arguments, which follow the placeholder order in q.
			String[] s = {dialog.getDialogID(), String.valueOf(dialog.getTransport()), dialog.getLogin() };
			String q = "dialogID=? AND tr=? AND login=?";
			DBManager.delete(myDB, "conf_dialogs", q, s);
			DBManager.delete(myDB, "conf_parts", q, s);
		} catch (Exception e) {
			Logger.w("Drop dialog error :", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	public void dropAccount(String login, char tr) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			// The argument order login then transport matches the placeholders used in both
			// deletes.
			String[] s = {login,""+tr};
			DBManager.delete(myDB, "conf_dialogs", "login=? AND tr=?",s);
			DBManager.delete(myDB, "conf_parts", "login=? AND tr=?",s);
		} catch (Exception e) {
			Logger.w("Drop account error :", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
	
	/**
	 * Renames a dialog's id in conf_dialogs. With old id "a" and new id "b": if a "b" row already
	 * exists, the "a" row is deleted; otherwise the "a" row is renamed to "b". If there is no "a"
	 * row, nothing happens. Only conf_dialogs is changed.
	 */
	public void replaceDialogId(DialogContent dlg, String oldId, String newId) {
		SQLiteDatabase myDB = null;
		Cursor cursor1 = null;
		Cursor cursor = null;
		try {
			myDB = DBManager.openWritableDB();			
			String[] s1 = new String[] {
					       newId,
					       Character.toString(dlg.getTransport()), 
					       dlg.getLogin()
			};	
			
			cursor1 = DBManager.rawQuery(myDB, "select * from conf_dialogs where " + 
					"dialogID" + " = ? and " + "tr" + " = ? and "  + "login" + " = ?", s1);
			
			boolean isNewTableExists = cursor1.getCount() > 0;
			
			String[] s = new String[] {
					       oldId,
					       Character.toString(dlg.getTransport()), 
					       dlg.getLogin()
			};			
			cursor = DBManager.rawQuery(myDB, "select rowid from conf_dialogs where " + 
			                                   "dialogID" + " = ? and " + "tr" + " = ? and " + "login" + " = ?", s);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The rowid comes from this query, not from the caller, and is used to target
				// exactly that row in the write below.
				String rowid = cursor.getString(0);
				
				// a row with the new id already exists, so the old one is dropped instead of renamed
				if (isNewTableExists) {
					final String wheree = "rowid" + "="+rowid;
					DBManager.delete(myDB, "conf_dialogs",  wheree, null);
				} else {
					final String wheree = "rowid" + "="+rowid;
					ContentValues values = new ContentValues();
					values.put("dialogID", newId);
					DBManager.update(myDB, "conf_dialogs", values, wheree, null);
				}
			}
		} catch (Exception e) {
			Logger.w("DialogStore.replaceDialogID error", e);
		} finally {
			if(cursor != null)
				cursor.close();
			if(cursor1 != null)
				cursor1.close();
			DBManager.safeClose(myDB);
		}
	}
}
