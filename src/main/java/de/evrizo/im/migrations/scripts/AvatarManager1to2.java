/*
 * Migration to avatar version 2, in three phases. First it collects the avatar file path stored
 * for each account's login and transport id. Next it deletes those accounts' avatar rows. Last it
 * deletes each file and its variant path from AvatarPathHelper.modifyFilePath(1, path). Paths are
 * read before their rows are deleted. Exceptions are logged and not rethrown.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class AvatarManager1to2 implements IMigrationScript
{
	@Override
	public int getDBVersion()
	{
		return 2;
	}

	private static String AVATARS_TABLE = "avatars";

	@Override
	public void run() throws Exception
	{
		try
		{
			SQLiteDatabase myDB = null;

			ArrayList<Hashtable<String, String>> accounts =
					TransportSettings.getInstance().loadAllAcounts();

			Vector<String> pathToRemove = new Vector<String>();

			for (Hashtable<String, String> params : accounts)
			{
				TransportDescriptor transport = new TransportDescriptor(params);

				Cursor c = null;
				try
				{
					// A handle is opened and closed for each account. A failed lookup is logged,
					// and the loop moves on to the next account.
					myDB = DBManager.openWritableDB();

					// tr is matched as the string form of the transport id. For example, login "a"
					// with id 3 matches rows where id='a' and tr='3'.
					String[] whereArgs =
							{ transport.getLogin(), String.valueOf(transport.getTrID()) };
					c = DBManager.rawQuery(myDB, "select * from avatars where id=? AND tr=?", whereArgs);

					// Only the path in the first matching row is collected for each account.
					if (c.moveToFirst())
					{
						int ind = c.getColumnIndex("path");

						pathToRemove.add(c.getString(ind));
					}
				} catch (Exception e)
				{
					Logger.w("Error get avatar path for account", e);
				} finally
				{
					if (c != null) c.close();

					DBManager.safeClose(myDB);
				}
			}

			Logger.i("AvatarManager1to2 path to remove cnt " + pathToRemove.size());

			/**
			 * at this point obtain list of files to remove. Remove all records for
			 * each account
			 */
			try
			{
				myDB = DBManager.openWritableDB();

				for (Hashtable<String, String> params : accounts)
				{
					TransportDescriptor transport = new TransportDescriptor(params);

					String[] whereArgs =
							{ transport.getLogin(), String.valueOf(transport.getTrID()) };
					// Deletes every row for the account. One failure ends the loop, and later
					// accounts keep their rows.
					myDB.delete(AVATARS_TABLE, "id = ? and tr = ?", whereArgs);
				}
			} catch (Exception e)
			{
				Logger.w("Error cleaning avatars tabl", e);
			} finally
			{
				DBManager.safeClose(myDB);
			}

			/**
			 * Now remove files and their modified versions
			 */
			if (pathToRemove.size() > 0)
			{
				for (String path : pathToRemove)
				{
					Logger.i("AvatarManager1to2 removing " + path);
					try
					{
						File fileToRemove = new File(path);
						if (fileToRemove.exists())
						{
							fileToRemove.delete();
						}

						// Each file is deleted only if it exists, and the result of delete is
						// ignored. An error on one path is logged, and the loop continues with the
						// next path.
						path = AvatarPathHelper.modifyFilePath(1, path);

						fileToRemove = new File(path);
						if (fileToRemove.exists())
						{
							fileToRemove.delete();
						}
					} catch (Exception e)
					{
						Logger.e("Error removing file : ");
					}
				}
			}
		} catch (Exception e)
		{
			Logger.e("Error cleaning avatars", e);
		}
	}
}
