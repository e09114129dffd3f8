/*
 * Migration to contacts version 2, which adds an isFavorite INTEGER column to each CL_ table found
 * by Contacts0to1.listTables. Errors are logged as warnings only.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts1to2 implements IMigrationScript
{
	@Override
	public int getDBVersion()
	{
		return 2;
	}

	@Override
	public void run() throws Exception
	{
		SQLiteDatabase dataBase = null;
		final ArrayList<String> tableList = Contacts0to1.listTables();

		try
		{
			dataBase = DBManager.openWritableDB();

			for (int i = 0; i < tableList.size(); i++)
			{
				String tableName = tableList.get(i);

				if (SQLUtils.existsTable(tableName))
				{
					// An exception on one table ends the loop and leaves later tables unaltered.
					// It is only logged, so version 2 is recorded regardless.
					DBManager.execSQL(dataBase, "ALTER TABLE " + tableName
							+ " ADD COLUMN isFavorite INTEGER");
				}
			}

		} catch (Exception e)
		{
			Logger.w("contacts update error.", e);
		} finally
		{
			DBManager.safeClose(dataBase);
		}
	}
}
