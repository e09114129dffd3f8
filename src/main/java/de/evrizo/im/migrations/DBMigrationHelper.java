/*
 * Runs versioned migration scripts separately for each migration code (the type) and records the
 * version reached in the MIGRATION_VERSIONS table. The constructor creates that table if needed
 * and loads the stored versions into a static map. execute builds class names from the stored
 * version up to the target, loads each class by reflection, keeps those newer than the stored
 * version, runs them, and writes each new version back. A script class must sit in the scripts
 * package, be named type, from-version, "to", to-version, implement IMigrationScript and have an
 * accessible no-argument constructor.
 */
package de.evrizo.im.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DBMigrationHelper
{
	// scripts package
	private static final String SCRIPTS_PACKAGE =
			"de.evrizo.im.migrations.scripts";

	/**
	 * Maps each migration code to the version read from the table at construction. updateDbVersion
	 * writes only to the table, so this map keeps the versions loaded at construction.
	 */
	private static final Hashtable<String, Integer> oldVersions = new Hashtable<String, Integer>();

	private static DBMigrationHelper instance;
	private int newVersion;

	/**
	 * Creates the shared instance on first call, which creates and reads the versions table at
	 * that point.
	 */
	public static DBMigrationHelper getInstance()
	{
		if (instance == null) instance = new DBMigrationHelper();
		return instance;
	}

	public DBMigrationHelper()
	{
		{
			// The table is created and its handle closed before getCurrentVersions opens a
			// readable one. A failure here is logged, and loading is still attempted.
			SQLiteDatabase myDB = null;
			try
			{
				myDB = DBManager.openWritableDB();
				String cmd =
						"CREATE TABLE IF NOT EXISTS MIGRATION_VERSIONS (MIGRATION_CODE VARCHAR, VERSION VARCHAR)";
				DBManager.execSQL(myDB, cmd);
			} catch (Exception e)
			{
				Logger.e("create migrations table error. DB: MIGRATION_VERSIONS",
						e);
			} finally
			{
				DBManager.safeClose(myDB);
			}
		}

		getCurrentVersions();
	}

	private void getCurrentVersions()
	{
		SQLiteDatabase myDB = null;
		Cursor cursor = null;

		try
		{
			myDB = DBManager.openReadableDB();

			String query =
					SQLUtils.createQuery((byte) 0, "MIGRATION_VERSIONS",
							null);
			cursor = DBManager.rawQuery(myDB, query, null);

			if (cursor == null)
			{
				return;
			}

			int columns = cursor.getColumnCount();
			while (cursor.moveToNext())
			{
				// Copies each row into a map keyed by column name and skips null values, so a
				// missing column becomes a null lookup below.
				Hashtable<String, String> hash = new Hashtable<String, String>();
				for (int i = 0; i < columns; i++)
				{
					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);
					if (value != null && key != null)
					{
						hash.put(key, value);
					}
				}
				// A row with a null VERSION makes parseInt throw, which ends the loop, and later
				// rows stay unloaded. If one code appears in several rows, the last row read wins.
				oldVersions.put(hash.get("MIGRATION_CODE"),
						Integer.parseInt(hash.get("VERSION")));
			}
		} catch (Exception ex)
		{
			Logger.e("Can't get current versions for migrations.", ex);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Scripts run in ascending version order. Each successful script records its version straight
	 * away, so earlier steps stay recorded if a later one fails. A failing script is logged and
	 * no later script runs, so the failed step is tried again next time.
	 */
	public void execute(SQLiteDatabase database, String type, int upgradeToVersion)
	{
		List<IMigrationScript> scripts;
		try
		{
			// Must be set before listing, because listScriptsFromDirectory generates names up to
			// this version.
			newVersion = upgradeToVersion;
			scripts = listMigrationScripts(type);
			for (IMigrationScript ms : scripts)
			{
				String className = ms.getClass().getName();
				// Shortens the name for logging. For example,
				// "de.evrizo.im.migrations.scripts.Contacts1to2" becomes "Contacts1to2", which is
				// logged as "Contacts1to2: 1 -> 2".
				className = className.substring(className.lastIndexOf(".") + 1);
				Logger
						.d("\t" + className + ": " + (ms.getDBVersion() - 1) + " -> " + ms.getDBVersion());

				try
				{
					ms.run();

					updateDbVersion(type, ms.getDBVersion());
				} catch (Throwable ex)
				{
					Logger.e("Migration failed", ex);
					break;
				}
			}
		} catch (Exception e)
		{
			// Reached when any class in the chain cannot be loaded or created, because loading is
			// all-or-nothing. In that case no script of this type runs.
			Logger.e("Failed to load migrations", e);
		}
	}

	/**
	 * Inserts a row for the code when none exists. Otherwise it updates every row carrying that
	 * code, so the stored version becomes the given number either way.
	 */
	public void updateDbVersion(String type, int version)
	{
		SQLiteDatabase myDB = null;
		Cursor c = null;

		try
		{
			ContentValues contValues = new ContentValues();
			contValues.put("VERSION", version);
			contValues.put("MIGRATION_CODE", type);

			myDB = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("MIGRATION_CODE", type);
			c =
					DBManager.rawQuery(myDB, SQLUtils.createQuery(
							(byte) 0, "MIGRATION_VERSIONS", where), null);
			if (c.getCount() == 0)
			{
				DBManager.insertOrThrow(myDB, "MIGRATION_VERSIONS", "", contValues);
				Logger.i("New migration code added to DB, code:" + type + "; version:"
						+ version);
			} else
			{
				String wheree = "MIGRATION_CODE='" + type + "'";

				DBManager.update(myDB, "MIGRATION_VERSIONS", contValues, wheree, null);

				Logger.i("Migration code updated in DB, code:" + type + "; version:"
						+ version);
			}
		} catch (Exception e)
		{
			Logger.e("Add migration code error :", e);
		} finally
		{
			if (c != null)
			{
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	public List<IMigrationScript> listMigrationScripts(String type)
			throws Exception
	{
		List<IMigrationScript> loadedScripts = loadMigrationScripts(type);
		return filterMigrationScripts(loadedScripts, type);
	}

	/**
	 * Keeps scripts whose version is above the stored one, or above 0 when there is none. With
	 * stored 1, Contacts0to1 (1) is dropped and Contacts1to2 (2) is kept.
	 */
	protected List<IMigrationScript> filterMigrationScripts(
			List<IMigrationScript> scriptsList, String type)
	{
		List<IMigrationScript> result = new ArrayList<IMigrationScript>();

		for (IMigrationScript ms : scriptsList)
		{
			if (ms.getDBVersion() > (oldVersions.containsKey(type) ? oldVersions
					.get(type).intValue() : 0))
			{
				result.add(ms);
			}
		}

		return result;
	}

	/**
	 * Creates one instance per name in the order listed. The first failure propagates, so no
	 * partial list is returned.
	 */
	public List<IMigrationScript> loadMigrationScripts(String type)
			throws Exception
	{
		List<String> nameList = listScriptNames(type);
		List<IMigrationScript> migrationScripts =
				new ArrayList<IMigrationScript>();
		for (String className : nameList)
		{
			migrationScripts.add(loadMigrationScript(className));
		}
		return migrationScripts;
	}

	public List<String> listScriptNames(String type) throws Exception
	{
		List<String> nameList = new ArrayList<String>();

		String[] scriptNames = listScriptsFromDirectory(type);

		if (scriptNames != null && scriptNames.length > 0)
		{
			Logger.d("Migration for " + type + " [" + scriptNames.length + " files]");
			for (String className : scriptNames)
			{
				nameList.add(className);
			}
		} else
		{
			Logger.d("Migration for " + type + " [no files]");
		}

		return nameList;
	}

	/**
	 * Reads no directory and generates names instead. For type "Contacts", stored 1 and newVersion
	 * 3, it yields "...scripts.Contacts1to2" and "...scripts.Contacts2to3" in ascending order. A
	 * stored version at or above newVersion yields an empty array.
	 */
	protected String[] listScriptsFromDirectory(String type)
	{

		ArrayList<String> result = new ArrayList<String>();
		int i = 0;

		if (oldVersions.containsKey(type)) i = oldVersions.get(type).intValue();

		for (; i < newVersion; i++)
		{
			result.add(SCRIPTS_PACKAGE + "." + type + i + "to" + (i + 1));
		}

		String[] scripts = new String[result.size()];

		return result.toArray(scripts);
	}

	/**
	 * The generic cast is unchecked. A class that does not implement IMigrationScript fails only
	 * at the cast in loadMigrationScript, with a ClassCastException.
	 */
	protected Class<? extends IMigrationScript> loadClass(String className)
			throws ClassNotFoundException
	{
		return (Class<? extends IMigrationScript>) getClass().getClassLoader()
				.loadClass(className);
	}

	protected IMigrationScript loadMigrationScript(String className)
			throws Exception
	{
		// newInstance needs an accessible no-argument constructor. Its exceptions propagate and
		// abort the whole run in execute.
		IMigrationScript result =
				(IMigrationScript) loadClass(className).newInstance();
		return result;
	}

}
