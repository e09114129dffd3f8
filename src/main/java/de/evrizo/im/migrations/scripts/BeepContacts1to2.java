/*
 * Migration to version 2 for BeepContacts. It adds an id2 column when that table exists, and does
 * nothing when the table is missing. A failing ALTER is logged as a warning and not rethrown, so
 * execute still records version 2.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

public class BeepContacts1to2 implements IMigrationScript
{
    @Override
    public int getDBVersion()
    {
        return 2;
    }

    @Override
    public void run() throws Exception
    {
        // A missing table returns before any database handle is opened.
        if (SQLUtils.existsTable("BeepContacts") == false) return;

        SQLiteDatabase myDB = null;
        try
        {
            myDB = DBManager.openWritableDB();
            DBManager.execSQL(myDB, "ALTER TABLE BeepContacts ADD COLUMN id2 VARCHAR");
        }
        catch (Exception e)
        {
            Logger.w("beep contacts update error.", e);
        }
        finally
        {
            DBManager.safeClose(myDB);
        }
    }

}
