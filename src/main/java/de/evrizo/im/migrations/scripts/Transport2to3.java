/*
 * Adds a NOT NULL INTEGER status column to TRANSPORT_SETTINGS; SQLite requires a default for a NOT
 * NULL column added by ALTER TABLE, and DEFAULT '4' gives every existing row the value 4.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport2to3 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 3;
	}
	
	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();

			DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
					+ " ADD COLUMN status INTEGER NOT NULL DEFAULT '4'");			
		} catch(Exception e){
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
