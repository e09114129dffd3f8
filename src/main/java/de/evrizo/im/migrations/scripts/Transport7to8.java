/*
 * Migration step for schema version 8 that adds a text column countrycode to TRANSPORT_SETTINGS
 * through a writable handle it always closes.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
* Add 'countrycode' field to 'transport_settings' table (DB version 8)
*/
public class Transport7to8 implements IMigrationScript
{
   public int getDBVersion()
   {
       return 8;
   }


   public void run() throws Exception
   {
       SQLiteDatabase myDB = null;
       try
       {
           myDB = DBManager.openWritableDB();
           DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN countrycode VARCHAR");
       }
       catch (Exception e)
       {
           // The failure is only logged, so callers see run complete normally whether or not the
           // column exists afterwards.
           Logger.w("Transport update error.", e);
       }
       finally
       {
           // This runs after success or failure; myDB is null if openWritableDB threw.
           DBManager.safeClose(myDB);
       }
   }
}
