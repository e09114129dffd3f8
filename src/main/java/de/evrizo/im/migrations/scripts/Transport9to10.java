package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
 * Add to 'transport_settings' table field that indicates that user want to receive to the emails with the earlier messages
 */
  public class Transport9to10 implements IMigrationScript
  {
      public int getDBVersion()
      {
          return 10;
      }


      public void run() throws Exception
      {
          SQLiteDatabase myDB = null;
          try
          {
              myDB = DBManager.openWritableDB();
              // Existing rows get NULL for the new column because no DEFAULT is given. Failures
              // are logged and not rethrown, so run() returns normally.
              DBManager.execSQL(myDB, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN earliermessages BOOLEAN");
          }
          catch (Exception e)
          {
              Logger.w("Transport update error.", e);
          }
          finally
          {
              DBManager.safeClose(myDB);
          }
      }
  }
