/*
 * Gives callers read-only access to the app database through one query method. It can return rows
 * for a table named in the selection, a row count for such a table, migration version rows, the
 * master-password setting, or the names of the message tables. onCreate registers the five paths,
 * and query picks the case by match code. delete, insert, update and getType do nothing. Any
 * failure, including an unknown URI, is logged, and the cursor built so far is returned, which is
 * null in that case.
 */
package de.evrizo.implustest;

import a.a.a.a.f;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.storage.PushPreferences;
import de.evrizo.im.util.storage.Database;

import java.util.Hashtable;

public class DataContentProvider extends ContentProvider {
    
    /**
     * Filled in onCreate rather than in the static block, so lookups match only after the provider
     * has been created.
     */
    private static final UriMatcher uriMatcher;
    
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }
    
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "get_table", 1);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "get_count", 2);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "migrations", 3);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "masterpassword", 4);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider", "message_tables", 5);
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // A match code of -1 in this log line means the URI was not recognised.
        Logger.log("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + uriMatcher.match(uri));
        String query;
        Hashtable params;
        Cursor dbb = null;
        try {
            SQLiteDatabase db = Database.getReadableDatabase();
            switch (uriMatcher.match(uri)) {
                case 1: {
                    // The selection string s is the table name; nothing is queried unless f.i
                    // accepts it, and the result then stays null.
                    if (f.i(s)) {
                        Logger.log("DataContenProvider: table query, tableName = " + s);
                        query = f.a((byte) 0, s ,null);
                        dbb = Database.rawQuery(db,query ,(String[]) null);
                    }
                    break;
                }
                case 2: {
                    if (f.i(s)) {
                        Logger.log("DataContenProvider: count query, tableName = " + s);
                        // Double quotes in the name are doubled and the whole name is quoted, so
                        // a"b becomes "a""b" and is read as one identifier.
                        query = "SELECT COUNT(*) FROM \"" + s.replace("\"", "\"\"") + "\"";
                        dbb = Database.rawQuery(db, query, (String[]) null);
                    }
                    break;
                }
                case 3: {
                    if (f.i("MIGRATION_VERSIONS")) {
                        Logger.log("DataContenProvider: migrations query, selection: MIGRATION_CODE=" + s);
                        params = new Hashtable();
                        // For migrations the selection string is the migration code, passed to f.a
                        // as the MIGRATION_CODE entry of params.
                        params.put("MIGRATION_CODE", s);
                        query = f.a((byte) 0, "MIGRATION_VERSIONS", params);
                        dbb = Database.rawQuery(db, query, (String[]) null);
                    }
                    break;
                }
                case 4: {
                    Logger.log("DataContenProvider: masterpassword query");
                    // Answered by PushPreferences instead of the handle opened above.
                    dbb = PushPreferences.querySetting("use_master_password");
                    break;
                }
                case 5: {
                    Logger.log("DataContenProvider: message_tables query");
                    // Returns one row per table whose name matches MSG_%, sorted by name.
                    query = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name";
                    dbb = Database.rawQuery(db, query, (String[]) null);
                    break;
                }
                default: {
                    Logger.log("DataContenProvider: unknown query");
                    // This exception is caught below like any other, so the caller gets null
                    // rather than the exception.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
            }
            Database.close(db);
        } catch (Exception e) {
            Logger.error("Try query DataContentProvider", e);
        }
        return dbb;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
    
}
