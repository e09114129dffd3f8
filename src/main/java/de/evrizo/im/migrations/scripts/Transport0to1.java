/*
 * Creates the TRANSPORT_SETTINGS table that the other Transport migrations extend with ALTER
 * TABLE; all nine columns, port and flags included, are VARCHAR, so values are stored as text.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Transport0to1 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 1;
	}
	
	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();

			String cmd = "CREATE TABLE IF NOT EXISTS TRANSPORT_SETTINGS"
					+ " (tr VARCHAR, "
					+ "login VARCHAR, "
					+ "name VARCHAR, "
					+ "password VARCHAR, "
					+ "autoconn VARCHAR, "
					+ "encoding VARCHAR, "
					+ "host VARCHAR, "
					+ "port VARCHAR, "
					+ "ssl VARCHAR) ";

			DBManager.execSQL(myDB, cmd);
		} catch(Exception e){
			// A failure is logged and swallowed; IF NOT EXISTS keeps a repeated run from failing
			// on an existing table.
			Logger.w("Transport update error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
