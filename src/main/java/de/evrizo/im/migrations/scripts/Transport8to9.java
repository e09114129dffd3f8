/*
 * Migration step for schema version 9: run adds an emailnotifications column to
 * TRANSPORT_SETTINGS, logging instead of propagating any error, and closes the handle.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
 * Add to 'transport_settings' table field that indicates that user want to receive to the email notifications
 */
 public class Transport8to9 implements IMigrationScript
 {
     public int getDBVersion()
     {
         return 9;
     }


     public void run() throws Exception
     {
         SQLiteDatabase myDB = null;
         try
         {
             myDB = DBManager.openWritableDB();
             // SQLite accepts BOOLEAN as a declared type and gives it numeric affinity, so the
             // values are stored as integers such as 0 and 1.
             DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN emailnotifications BOOLEAN");
         }
         catch (Exception e)
         {
             // The exception is swallowed after logging, so run does not rethrow despite its
             // throws clause.
             Logger.w("Transport update error.", e);
         }
         finally
         {
             DBManager.safeClose(myDB);
         }
     }
 }
