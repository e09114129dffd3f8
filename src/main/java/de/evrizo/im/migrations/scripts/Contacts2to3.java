/*
 * Migration to contacts version 3, which adds lastStatus INTEGER and psm VARCHAR columns to each
 * CL_ table found by Contacts0to1.listTables. Errors are logged as warnings only.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts2to3 implements IMigrationScript
{
	@Override
	public int getDBVersion()
	{
		return 3;
	}

	@Override
	public void run() throws Exception
	{
		SQLiteDatabase dataBase = null;
		final ArrayList<String> tableList = Contacts0to1.listTables();

		try
		{
			dataBase = DBManager.openWritableDB();

			// The size is read once, which is fine because the list does not change inside the
			// loop.
			for (int i = 0, lenght = tableList.size(); i < lenght; i++)
			{
				String tableName = tableList.get(i);

				if (SQLUtils.existsTable(tableName))
				{
					DBManager.execSQL(dataBase, "ALTER TABLE " + tableName + " ADD COLUMN lastStatus INTEGER");
					// The two columns need separate statements because SQLite's ADD COLUMN adds
					// one column at a time. If adding psm fails, lastStatus stays added, and the
					// remaining tables are skipped.
					DBManager.execSQL(dataBase, "ALTER TABLE " + tableName + " ADD COLUMN psm VARCHAR");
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
