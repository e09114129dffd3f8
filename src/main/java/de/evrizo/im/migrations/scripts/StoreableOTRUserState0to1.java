/*
 * Creates OTR_USERSTATE_KEYS, with account_name and protocol text columns beside private_key and
 * public_key BLOBs, if the table does not exist.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class StoreableOTRUserState0to1 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 1;
	}
	
	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String cmd = "CREATE TABLE IF NOT EXISTS OTR_USERSTATE_KEYS"
					+ " (account_name VARCHAR, "  
					+ "protocol VARCHAR, "
					+ "private_key BLOB, "
					+ "public_key BLOB)";
			DBManager.execSQL(myDB, cmd);
		} catch(Exception ex){
			// Errors are logged at error level and not rethrown.
			Logger.e("UserState DB update error.",ex);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
