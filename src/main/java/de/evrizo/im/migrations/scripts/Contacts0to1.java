/*
 * Migration to contacts version 1, which adds an onlineNotif INTEGER column to every table whose
 * name matches CL_%. listTables is public and static, and the later contact scripts reuse it to
 * find the same tables.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts0to1 implements IMigrationScript
{
    public int getDBVersion()
    {
        return 1;
    }

    /**
     * Returns table names from sqlite_master sorted by name. It returns an empty list when the
     * query fails, because the error is only logged.
     */
    public static ArrayList<String> listTables()
    {
        final ArrayList<String> tableList = new ArrayList<String>();

        // In LIKE, "_" matches any single character, so "CL_%" also matches names such as
        // "CLX...".
        final String getAllCLTables = "SELECT name FROM sqlite_master WHERE type='table' " +
                                                                          "AND name LIKE 'CL_%' " +
                                                                          "ORDER BY name";

        SQLiteDatabase myDB = null;
        try
        {
            myDB = DBManager.openReadableDB();
            Cursor cursor = DBManager.rawQuery(myDB,getAllCLTables, null);
            // collect the names of all CL_ tables
            for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext())
            {
                tableList.add(cursor.getString(0));
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Logger.w("contacts update error.", e);
        }
        finally
        {
            DBManager.safeClose(myDB);
        }
        return tableList;
    }

    public void run() throws Exception
    {
        SQLiteDatabase myDB = null;
        // Read before the writable handle opens, because listTables opens and closes a readable
        // handle of its own.
        final ArrayList<String> tableList = listTables();

        try
        {
            myDB = DBManager.openWritableDB();

            for (int i = 0; i < tableList.size(); i++)
            {
                String tableName = tableList.get(i);

                if (SQLUtils.existsTable(tableName))
                {
                    // An ALTER that fails, for example because the column already exists, ends the
                    // loop for all later tables. It is only logged, so version 1 is still
                    // recorded.
                    DBManager.execSQL(myDB, "ALTER TABLE " + tableName + " ADD COLUMN onlineNotif INTEGER");
                }
            }
        }
        catch (Exception e)
        {
            Logger.w("contacts update error.", e);
        }
        finally
        {
            DBManager.safeClose(myDB);
        }
    }
}
