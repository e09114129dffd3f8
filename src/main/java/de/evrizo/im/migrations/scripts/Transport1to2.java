/*
 * Adds resource and priority VARCHAR columns to TRANSPORT_SETTINGS, then reads every row and,
 * whenever a tr value starts with 'J', writes fixed resource and priority values.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport1to2 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 2;
	}
	
	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
					+ " ADD COLUMN resource VARCHAR");
			DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
					+ " ADD COLUMN priority VARCHAR");
			c = DBManager.rawQuery(myDB, "SELECT * FROM TRANSPORT_SETTINGS", null);
			if (c != null) {
				int trIndex = c.getColumnIndex("tr");
				while (c.moveToNext()) {
					// An empty tr value throws from charAt(0) and a null one throws from the call
					// on it; either ends the migration in the catch below with both columns
					// already added.
					if (c.getString(trIndex).charAt(0) == 'J') {
						DBManager.execSQL(myDB, "UPDATE TRANSPORT_SETTINGS"
								+ " SET resource='IM+ Android', "
								+ "priority='5'");
					}
				}
			}
		} catch(Exception e){
			Logger.w("Transport update error.", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}
}
