/*
 * Replaces settings_tbl with an empty table and copies each entry of the IMPLUS_PREFS shared
 * preferences into it through SqlLitePersistentDictionary. run() calls extractOldSettings(), which
 * prepares the table before copying so the copied rows land in a fresh table. Failures while
 * dropping or creating the table are only logged, but an exception thrown while copying leaves
 * run() through its throws clause.
 */
package de.evrizo.im.migrations.scripts;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.managers.DBManager;

import java.util.Map;

public class Preferences0to1 implements IMigrationScript {

	@Override
	public int getDBVersion() {
		return 1;
	}

	@Override
	public void run() throws Exception {
		extractOldSettings();
	}
	
    /**
     * Recreates the settings table and moves old settings to DB storage
     */
    private static void extractOldSettings() {
       // Order matters: copying first would have its rows removed by the drop.
       prepareTable();
       copySharedPreferences();
    }

	/**
     * Extract data from old shared preferences file and migrate it to DB storage
     */
    private static void copySharedPreferences(){
    	Logger.i("PREFERENCES_MIGRATION_", "Start coping preferesces from SharedPreferences to DB storage");
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = IMplusApp.getInstance().getSharedPreferences("IMPLUS_PREFS", 0);
		Map<String, ?> allSettings = prefs.getAll();
		SqlLitePersistentDictionary sqlStorage = new SqlLitePersistentDictionary("settings_tbl", false);
		sqlStorage.init();
		int cnt = 0;
		
		for(String key: allSettings.keySet()){
			Object value = allSettings.get(key);
			// Null entries are logged and skipped and do not count toward cnt.
			if(value == null){
				Logger.w("PREFERENCES_MIGRATION_", "Null value in settings. Key=" + key);
			}
			else{
				Logger.d("PREFERENCES_MIGRATION_", "red SharedPreferences key="+ key + " type=" + value.getClass().getSimpleName() + " value=" + value);
				// Only String, Long, Integer and Boolean values are written; a value of any other
				// type, such as a Float, is logged and counted but not stored.
				if(value instanceof String) sqlStorage.putString(key, (String)value);
				if(value instanceof Long) sqlStorage.putLong(key, (Long)value);
				if(value instanceof Integer) sqlStorage.putInt(key, (Integer)value);
				if(value instanceof Boolean) sqlStorage.putBoolean(key, (Boolean)value);
				
				cnt += 1;
			}
		}
		
		Logger.i("PREFERENCES_MIGRATION_", Integer.toString(cnt) + " properties extracted from SharedPreferences");
    }

    private static void prepareTable(){
    	SQLiteDatabase myDB = null;
        try {
            Logger.i("PREFERENCES_MIGRATION_", "trying to drop settings table if exists");
            myDB = DBManager.openWritableDB();
            // If the drop fails, the catch logs it and execution still moves on to create the
            // table.
            SQLUtils.dropTable("settings_tbl", myDB);
        } catch (Exception e) {
            Logger.w("PREFERENCES_MIGRATION_Unable to drop settings table", e);
        } finally {
            DBManager.safeClose(myDB);
        }
        
		try {
			Logger.i("PREFERENCES_MIGRATION_", "trying to create settings table if not exists");
            // myDB was closed in the previous finally, so a new handle is opened here.
            myDB = DBManager.openWritableDB();
            String cmd = "CREATE TABLE IF NOT EXISTS settings_tbl"
					+ " (key VARCHAR, "
					+ "type VARCHAR, "
					+ "value VARCHAR)";
			Logger.i("Creating sqlite table: settings_tbl");
			DBManager.execSQL(myDB, cmd);
		} catch (Exception e) {
			Logger.w("PREFERENCES_MIGRATION_" +
					"ConferenceStore create tables error. DB: conf_dialogs", e);
		} finally {
			DBManager.safeClose(myDB);
		}
    }
}
