/*
 * Creates the persist_dialogs table with six VARCHAR columns when it does not yet exist; a failure
 * while creating it is logged, not thrown.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Dialogs0to1 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 1;
	}
	
	@Override
	public void run() throws Exception {
		// The existence check avoids opening the database at all when the table is already there;
		// IF NOT EXISTS in the statement covers the same case again.
		if (!SQLUtils.existsTable("persist_dialogs")) {
			SQLiteDatabase myDB = null;
			try {
				myDB = DBManager.openWritableDB();

				String cmd = "CREATE TABLE IF NOT EXISTS persist_dialogs"
						+ " (dialogid VARCHAR, "
						+ "contactid VARCHAR, "
						+ "contactname VARCHAR, "
						+ "topic VARCHAR, "
						+ "login VARCHAR, "
						+ "tr VARCHAR)";
				Logger.i("Creating sqlite table: persist_dialogs");
				DBManager.execSQL(myDB, cmd);
			} catch (Exception e) {
				Logger.w("ConferenceStore create tables error. DB: persist_dialogs", e);
			} finally {
				DBManager.safeClose(myDB);
			}
		}
	}
}
