/*
 * Creates the OTR_AUTHORIZED_FINGERPRINTS table, pairing a dialog_key string with a fingerprint
 * BLOB, if it is absent.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class OTRManager0to1 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 1;
	}
	
	@Override
	public void run() throws Exception {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			String cmd = "CREATE TABLE IF NOT EXISTS OTR_AUTHORIZED_FINGERPRINTS"
					+ " (dialog_key VARCHAR, "
					+ "fingerprint BLOB)";
			DBManager.execSQL(myDB, cmd);
		} catch (Exception ex) {
			// Errors are logged at error level and swallowed, so run() returns normally and its
			// caller gets no exception when the table could not be created.
			Logger.e("OTRManager DB update error.",ex);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
