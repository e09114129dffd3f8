/*
 * Adds a japserveryahoo BOOLEAN column to TRANSPORT_SETTINGS and, when a row's tr value starts
 * with 'Y', writes 'false' into it.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport3to4 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 4;
	}
	
	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
					+ " ADD COLUMN japserveryahoo BOOLEAN");
			c = DBManager.rawQuery(myDB, "SELECT * FROM TRANSPORT_SETTINGS", null);
			if (c != null) {
				int trIndex = c.getColumnIndex("tr");
				while (c.moveToNext()) {
					// An empty or null tr value throws here, which ends the loop in the catch
					// below with the column already added.
					if (c.getString(trIndex).charAt(0) == 'Y') {
						// SQLite gives a BOOLEAN column numeric affinity, but the text 'false'
						// cannot be converted to a number, so it is stored as text.
						DBManager.execSQL(myDB, "UPDATE TRANSPORT_SETTINGS"
								+ " SET japserveryahoo='false'");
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
