/*
 * Adds an integer isAutoOTREnable column to each table named by Contacts0to1.listTables() that
 * currently exists, logging failures inside the loop rather than throwing them.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts3to4 implements IMigrationScript {

	@Override
	public int getDBVersion() {
		return 4;
	}
	
	@Override
	public void run() throws Exception {	
		SQLiteDatabase dataBase = null;
		ArrayList<String> tableList = Contacts0to1.listTables();

		try {
			dataBase = DBManager.openWritableDB();			
			for (int i = 0; i < tableList.size(); i++) {
				String tableName = tableList.get(i);
				// Absent tables are skipped; an exception from any ALTER jumps to the catch below,
				// so later tables in the list are left unaltered.
				if (SQLUtils.existsTable(tableName)) {
					DBManager.execSQL(dataBase, "ALTER TABLE " + tableName + " ADD COLUMN isAutoOTREnable INTEGER");
				}
			}
		}
		catch(Exception e){
			Logger.w("contacts update error.", e);
		} finally {
			DBManager.safeClose(dataBase);
		}
	}
}
