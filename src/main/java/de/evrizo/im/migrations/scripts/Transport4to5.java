/*
 * Adds a NOT NULL INTEGER state column to TRANSPORT_SETTINGS; DEFAULT '0' fills existing rows and
 * is required by SQLite for a NOT NULL column added by ALTER TABLE.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport4to5 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 5;
	}
	
	@Override
	public void run() throws Exception {
     	SQLiteDatabase myDB = null;
     	try {
     		myDB = DBManager.openWritableDB();
         
     		DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
     				+ " ADD COLUMN state INTEGER NOT NULL DEFAULT '0'");
     	} catch(Exception e){
     		// A failure, such as on a database that already has the column, is only logged.
     		Logger.w("Transport update error.", e);
     	} finally {
     		DBManager.safeClose(myDB);
     	}
	}
}
