/*
 * Migration to conferences version 2. It adds a lastmodified column to conf_dialogs and fills
 * every row with the current time in milliseconds. Errors are logged as warnings only.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

public class Conferences1to2 implements IMigrationScript
{
    @Override
    public int getDBVersion()
    {
        return 2;
    }

    @Override
    public void run() throws Exception
    {
        SQLiteDatabase myDB = null;
        Cursor c = null;
        try
        {
            myDB = DBManager.openWritableDB();
            // No type is given, so SQLite adds the column without a declared type.
            DBManager.execSQL(myDB, "ALTER TABLE conf_dialogs ADD lastmodified");
            c = DBManager.rawQuery(myDB, "SELECT * FROM conf_dialogs", null);
            if (c != null)
                while (c.moveToNext())
                    DBManager.execSQL(myDB, "UPDATE conf_dialogs SET lastmodified='"+System.currentTimeMillis()+"'");
        }
        catch (Exception e)
        {
            Logger.w("Conference update error. DB: conf_dialogs", e);
        }
        finally
        {
            if (c != null) c.close();
            DBManager.safeClose(myDB);
        }
    }
}
