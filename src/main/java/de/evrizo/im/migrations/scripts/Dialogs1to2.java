/*
 * Adds a lastmodified column to persist_dialogs and fills it with the current time in
 * milliseconds, written as a quoted string.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Dialogs1to2 implements IMigrationScript {
	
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
			DBManager.execSQL(myDB, "ALTER TABLE persist_dialogs ADD lastmodified");
			c = DBManager.rawQuery(myDB, "SELECT * FROM persist_dialogs", null);
			if (c != null) {
				while (c.moveToNext()) {
					DBManager.execSQL(myDB, "UPDATE persist_dialogs SET lastmodified='"
							+ System.currentTimeMillis() + "'");
				}
			}
		} catch (Exception e) {
			Logger.w("Dialogs update error. DB: persist_dialogs", e);
		} finally {
			// The cursor is closed before the database handle so no open cursor outlives its
			// connection; both steps run even when the ALTER or the query throws.
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}
}
