/*
 * Creates the markethistory and marketpurchased tables, keyed by _orderid and by _id respectively,
 * unless markethistory already exists.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Purchase0to1 implements IMigrationScript {
	
	@Override
	public int getDBVersion() {
		return 1;
	}
	
	@Override
	public void run() throws Exception {
		// Only markethistory is checked; when it exists, marketpurchased is not created here even
		// if it is missing.
		if (!SQLUtils.existsTable("markethistory")) {
			SQLiteDatabase myDB = null;
			
			try {
				myDB = DBManager.openWritableDB();

				DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS "
						+ "markethistory"
						+ "(" 
						+ "_orderid" + " TEXT PRIMARY KEY, " 
						+ "orderstate" + " INTEGER, " 
						+ "orderproductId" + " TEXT, " 
						+ "developerPayload" + " TEXT, "
						+ "orderpurchaseTime" + " INTEGER" 
						+ ")");
				Logger.i("Creating sqlite table: " + "markethistory");

				// If the first CREATE throws, control jumps to the catch and this second table is
				// not created.
				DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS " 
						+ "marketpurchased" 
						+ "(" 
						+ "_id" + " TEXT PRIMARY KEY, "
						+ "quantity" + " INTEGER" 
						+ ")");
				Logger.i("Creating sqlite table: " + "marketpurchased");
			} catch(Exception e){
				Logger.w("Purchase create tables error.", e);
			} finally {
				DBManager.safeClose(myDB);
			}
		}
	}
}
