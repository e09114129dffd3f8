/*
 * Adds a nullable VARCHAR column named screen to TRANSPORT_SETTINGS; existing rows read NULL in
 * it.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport5to6 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 6;
	}
	
	@Override
	public void run() throws Exception {
     	SQLiteDatabase myDB = null;
     	try {
     		myDB = DBManager.openWritableDB();
         
     		DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS"
     				+ " ADD COLUMN screen VARCHAR");
     	} catch(Exception e){
     		// Errors from the ALTER are logged as warnings and swallowed, leaving run() to return
     		// normally.
     		Logger.w("Transport update error.", e);
     	} finally {
     		DBManager.safeClose(myDB);
     	}
	}
}
