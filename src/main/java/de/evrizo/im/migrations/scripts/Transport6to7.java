/*
 * Migration step for schema version 7: run opens a writable database, adds an integer column
 * beepstate and a text column reallogin to TRANSPORT_SETTINGS, then closes the handle.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
 * Add 'beepstate' and 'reallogin' fields to 'transport_settings' table (DB version 7)
 */
public class Transport6to7 implements IMigrationScript
{
    public int getDBVersion()
    {
        return 7;
    }


    public void run() throws Exception
    {
        SQLiteDatabase myDB = null;
        try{
            // Both ALTER statements share one try block, so if the first throws, the second is
            // never attempted.
            myDB = DBManager.openWritableDB();
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN beepstate INTEGER");
            DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN reallogin VARCHAR");
        }catch (Exception e) {
            // The error is logged as a warning and not rethrown, so run returns normally even when
            // a column was not added.
            Logger.w("Transport update error.", e);
        }
        finally{
            // This runs on success or failure; myDB is still null here if opening the database
            // threw.
            DBManager.safeClose(myDB);
        }
    }
}
