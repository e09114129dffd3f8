/*
 * Migration to avatar version 1. It creates the avatars table and its (id, tr) index if they are
 * absent, empties the table, and then starts a thread that removes avatar files from the
 * filesystem. Database exceptions are logged and not rethrown, so execute records version 1 even
 * when this step fails.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DBManager;

public class AvatarManager0to1 implements IMigrationScript
{
	@Override
	public int getDBVersion()
	{
		return 1;
	}

	@Override
	public void run() throws Exception
	{
		SQLiteDatabase myDB = null;

		try
		{
			myDB = DBManager.openWritableDB();

			String cmd =
					"CREATE TABLE IF NOT EXISTS avatars (id VARCHAR, tr CHAR(1), path TEXT, hash VARCHAR, storage BOOLEAN);";
			DBManager.execSQL(myDB, cmd);

			cmd = "CREATE INDEX IF NOT EXISTS idx_multikey ON avatars (id, tr);";
			DBManager.execSQL(myDB, cmd);

			// Clears rows left in a table that already existed.
			cmd = "DELETE FROM avatars";
			DBManager.execSQL(myDB, cmd);

		} catch (Exception e)
		{
			Logger.e("Init Avatar DB Err-84. ", e);
		} finally
		{
			DBManager.safeClose(myDB);
		}

		/**
		 * getting rid of avatar files
		 */
		{
			// File removal runs on its own thread, so run returns, and version 1 is recorded,
			// before the files are gone.
			Thread t = new Thread("removing-avatar-files")
			{
				public void run()
				{
					AvatarManager.removeAllAvatarsFromFilesystem();
				}
			};
			t.start();
		}
	}

}
