/*
 * Gives read-only access to the app's SQLite data through a content provider: onCreate registers
 * five path codes, and query maps the matched code to a whole-table query, a row count, a
 * migration lookup, the master-password setting or a list of message tables, returning that
 * cursor. The table name or migration code arrives in the selection argument, not in the
 * projection or selection arguments. Insert, delete, update and getType do nothing. Any exception
 * inside query, including an unknown URI, is logged and the caller gets null.
 */
package de.evrizo.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.Hashtable;

public class DataContentProvider extends ContentProvider {

    /**
     * Static and empty until onCreate adds the paths, so before that every URI gives NO_MATCH and
     * reaches the default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        // Only URIs with exactly this authority and one of these paths match; anything else is
        // reported as unknown.
        String authority = "de.evrizo.implusfullprovider.DataContentProvider";
        uriMatcher.addURI(authority, "get_table", 1);
        uriMatcher.addURI(authority, "get_count", 2);
        uriMatcher.addURI(authority, "migrations", 3);
        uriMatcher.addURI(authority, "masterpassword", 4);
        uriMatcher.addURI(authority, "message_tables", 5);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The match here only feeds the log line; the switch below matches the URI again.
        Logger.d("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + uriMatcher.match(uri));
        Cursor mCur = null;

        try {
            // Opened for every branch, although the masterpassword branch never uses it.
            SQLiteDatabase database = DBManager.openReadableDB();
            switch (uriMatcher.match(uri)) {
                case 1: {
                    // The table name is checked first, so a name of a missing table leaves the
                    // cursor null instead of raising an SQL error.
                    if (SQLUtils.existsTable(selection)) {
                        Logger.d("DataContenProvider: table query, tableName = " + selection);
                        mCur = DBManager.rawQuery(database, SQLUtils.createQuery((byte) 0, selection, null), null);
                    }
                    break;
                }
                case 2: {
                    if (SQLUtils.existsTable(selection)) {
                        Logger.d("DataContenProvider: count query, tableName = " + selection);
                        // Gives a one-row, one-column cursor holding the row count.
                        mCur = DBManager.rawQuery(database, "SELECT COUNT(*) FROM " + selection, null);
                    }
                    break;
                }
                case 3: {
                    if (SQLUtils.existsTable("MIGRATION_VERSIONS")) {
                        Logger.d("DataContenProvider: migrations query, selection: MIGRATION_CODE=" + selection);

                        // The selection string becomes the value for MIGRATION_CODE in the
                        // argument map that createQuery receives.
                        Hashtable<String, String> args = new Hashtable<String, String>();
                        args.put("MIGRATION_CODE", selection);
                        mCur = DBManager.rawQuery(database, SQLUtils.createQuery((byte) 0, "MIGRATION_VERSIONS", args), null);
                    }
                    break;
                }
                case 4: {
                    Logger.d("DataContenProvider: masterpassword query");
                    // This cursor comes from SettingsManager, not from the database opened above.
                    mCur = SettingsManager.getCheckSettingValueCursor("use_master_password");
                    break;
                }
                case 5: {
                    Logger.d("DataContenProvider: message_tables query");
                    // Returns one row per table whose name starts with MSG_, sorted by name.
                    mCur = DBManager.rawQuery(database, "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name", null);
                    break;
                }
                default: {
                    Logger.d("DataContenProvider: unknown query");
                    // The catch below swallows this, so an unknown URI returns null rather than
                    // propagating.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
            }
            // Reached only when no exception occurred.
            DBManager.safeClose(database);
        } catch (Exception e) {
            Logger.e("Try query DataContentProvider", e);
        }
        // Null for unknown URIs, missing tables or any failure.
        return mCur;
    }

    @Override
    public String getType(Uri uri) {
        return null;    // not supported
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;    // not supported
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        // Returning 0 reports that no rows were affected.
        return 0;        // not supported
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s,
                      String[] as) {
        return 0;        // not supported
    }


}
