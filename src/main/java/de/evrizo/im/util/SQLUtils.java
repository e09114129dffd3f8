package de.evrizo.im.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.managers.DBManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * Small SQL helpers over the shared database. createQuery builds a SELECT (kind 0) or DELETE
 * (kind 1) on a table, its where-values joined by AND and quoted as SQL string literals.
 */
public class SQLUtils {

	public static String createQuery(byte kind, String table, Hashtable<String, String> where) {
		StringBuilder sql = new StringBuilder(kind == 1 ? "DELETE FROM " : "SELECT * FROM ").append(table);
		if (where != null && !where.isEmpty()) {
			String sep = " WHERE ";
			for (Map.Entry<String, String> e : where.entrySet()) {
				sql.append(sep).append(e.getKey()).append('=').append(DatabaseUtils.sqlEscapeString(e.getValue()));
				sep = " AND ";
			}
		}
		return sql.toString();
	}

	public static boolean existsTable(String table) {
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
			return c != null && c.getCount() > 0;
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	public static void dropTable(String table) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			dropTable(table, myDB);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	public static void dropTable(String table, SQLiteDatabase myDB) {
		DBManager.execSQL(myDB, "DROP TABLE IF EXISTS " + table);
	}

	public static void renameTable(String table, String newName) {
		if (!existsTable(table)) {
			return;
		}
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.execSQL(myDB, "ALTER TABLE " + table + " RENAME TO " + newName);
		} finally {
			DBManager.safeClose(myDB);
		}
	}
}
