/*
 * Adds a showmobileasoffline BOOLEAN column to TRANSPORT_SETTINGS; existing rows get NULL in it
 * since no default is given.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport10to11 implements IMigrationScript {

	@Override
	public int getDBVersion() {
		return 11;
	}

	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
					+ " ADD COLUMN showmobileasoffline BOOLEAN");
		} catch (Exception e) {
			// If the ALTER fails, for example because the column already exists, the error is
			// logged and run() still returns normally.
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
