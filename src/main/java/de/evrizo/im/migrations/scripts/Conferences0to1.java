/*
 * Migration to conferences version 1, which sets up the conf_dialogs and conf_parts tables. If the
 * old CONFERENCE_DIALOGS table exists, it and CONFERENCE_PARTC are dropped and the new tables are
 * created. If neither the old table nor conf_dialogs exists, the new tables are created. If only
 * conf_dialogs exists, nothing happens. Errors are logged as warnings only.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class Conferences0to1 implements IMigrationScript
{
    @Override
    public int getDBVersion()
    {
        return 1;
    }

    @Override
    public void run() throws Exception
    {
        if (SQLUtils.existsTable("CONFERENCE_DIALOGS")) updateOldConfTable();
        else if (SQLUtils.existsTable("conf_dialogs") == false) createConfTables();
    }

    private void updateOldConfTable()
    {
        SQLiteDatabase myDB = null;
        try
        {
            myDB = DBManager.openWritableDB();
            // Dropping discards the old conference rows, and none are copied into the new tables.
            SQLUtils.dropTable("CONFERENCE_DIALOGS", myDB);
            SQLUtils.dropTable("CONFERENCE_PARTC", myDB);
            // Runs while myDB is still open. createConfTables opens and closes a handle of its
            // own.
            createConfTables();
        }
        catch (Exception e)
        {
            Logger.w("ConferenceStore update old tables error. DB: conf_dialogs", e);
        }
        finally
        {
            DBManager.safeClose(myDB);
        }
    }

    private void createConfTables()
    {
        SQLiteDatabase myDB = null;
        try
        {
            myDB = DBManager.openWritableDB();
            // New dialogs default to hidden 0 and an empty topic when inserts leave those columns
            // out.
            String cmd = "CREATE TABLE IF NOT EXISTS conf_dialogs (dialogID VARCHAR, continuable BOOLEAN, " +
                                                                  "hidden NUMERIC DEFAULT 0, " +
                                                                  "topic VARCHAR DEFAULT '',"+
                                                                  "login VARCHAR,tr VARCHAR)";
            Logger.i("Creating sqlite table: conf_dialogs");
            DBManager.execSQL(myDB, cmd);

            // conference participants
            cmd = "CREATE TABLE IF NOT EXISTS conf_parts ( dialogID VARCHAR, " +
                                                          "tr VARCHAR, "+
                                                          "login VARCHAR, " +
                                                          "contact_id VARCHAR, " +
                                                          "PRIMARY KEY (dialogID, tr, login, contact_id) ON CONFLICT REPLACE)";
            // The composite key uses ON CONFLICT REPLACE, so inserting the same participant for a
            // dialog again replaces the row instead of failing.
            Logger.i("Creating sqlite table: conf_parts");
            DBManager.execSQL(myDB, cmd);
        }
        catch (Exception e)
        {
            Logger.w("ConferenceStore create tables error. DB: conf_dialogs", e);
        }
        finally
        {
            DBManager.safeClose(myDB);
        }
    }
}
