/*
 * Adds a historytoken VARCHAR column to TRANSPORT_SETTINGS; existing rows get NULL since no
 * default is given.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport15to16 implements IMigrationScript {

	@Override
	public int getDBVersion() {
		return 16;
	}

	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			
			DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
					+ " ADD COLUMN historytoken VARCHAR");
		} catch(Exception e){
			// Errors are logged and swallowed, so run() completes even when the column could not
			// be added.
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
