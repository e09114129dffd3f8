/*
 * Read-only content provider that answers five query URIs from the app's SQLite database and its
 * push preferences. onCreate registers the paths in a static UriMatcher. query opens the database,
 * picks a branch by the matched code and returns the cursor that branch built. It returns null
 * when the branch built none or an exception was caught. The table-based branches take a table
 * name in the selection argument and use it only after isExistingTable finds it in sqlite_master.
 * Insert, update, delete and getType do nothing and return null or 0.
 */
package de.evrizo.implusfull;

import lib.text.common.util.StringUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.Database;
import de.evrizo.im.util.common.PushPreferences;

import java.util.Hashtable;

public class DataContentProvider extends ContentProvider {

    /**
     * Shared by all instances and filled in onCreate. Any URI not added there matches NO_MATCH and
     * falls to the default branch of query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes returned by uriMatcher.match. They only need to be distinct; their numeric order
     * has no effect on the switch.
     */
    private static final int GET_TABLE = 1;
    private static final int GET_TABLE_COUNT = 2;
    private static final int GET_PASSWORD_STATUS = 4;
    private static final int GET_MESSAGE_TABLES = 5;
    private static final int GET_MISSED_MIGRATIONS = 3;

    @Override
    public boolean onCreate() {
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider",
                "get_table", GET_TABLE);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider",
                "get_count", GET_TABLE_COUNT);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider",
                "migrations", GET_MISSED_MIGRATIONS);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider",
                "masterpassword", GET_PASSWORD_STATUS);
        uriMatcher.addURI("de.evrizo.impluslite.DataContentProvider",
                "message_tables", GET_MESSAGE_TABLES);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
        String selection, String[] selectionArgs, String sortOrder) {

        Logger.debug("CONTENT PROVIDER RECEIVED INFO " + uri.toString() + " matched Uri:" + uriMatcher.match(uri));

        Cursor cur = null;
        try {
            SQLiteDatabase db = Database.open();
            switch (uriMatcher.match(uri)) {
                case GET_TABLE:
                    // Here selection carries a table name, not a WHERE clause. An empty name, or
                    // one not found in sqlite_master, leaves cur null, so the caller gets null.
                    if (StringUtils.hasText(selection) && isExistingTable(db, selection)) {
                        String tableName = selection;
                        Logger.debug("DataContenProvider: table query, tableName = " + tableName);
                        String newQuery = StringUtils.buildSelectQuery((byte) 0, tableName, null);
                        cur = Database.rawQuery(db, newQuery, (String[]) null);
                    }
                    break;
                case GET_TABLE_COUNT:
                    if (StringUtils.hasText(selection) && isExistingTable(db, selection)) {
                        String tableName = selection;
                        Logger.debug("DataContenProvider: count query, tableName = " + tableName);
                        // The name is concatenated straight into the SQL, so only names that
                        // passed the isExistingTable check above reach this statement.
                        cur = Database.rawQuery(db, "SELECT COUNT(*) FROM " + tableName, (String[]) null);
                    }
                    break;
                case GET_MISSED_MIGRATIONS: {
                    if (StringUtils.hasText("MIGRATION_VERSIONS")) {
                        Logger.debug("DataContenProvider: migrations query, selection: MIGRATION_CODE=" + selection);
                        // The selection becomes the value stored under MIGRATION_CODE in the
                        // filters given to buildSelectQuery. A null selection makes Hashtable.put
                        // throw NullPointerException, which the catch below logs, so the query
                        // returns null.
                        Hashtable filters = new Hashtable();
                        filters.put("MIGRATION_CODE", selection);
                        String newQuery = StringUtils.buildSelectQuery((byte) 0, "MIGRATION_VERSIONS", filters);
                        cur = Database.rawQuery(db, newQuery, (String[]) null);
                    }
                    break;
                }
                case GET_PASSWORD_STATUS:
                    Logger.debug("DataContenProvider: masterpassword query");
                    // This branch does not read the opened database; its cursor comes from the
                    // preference store.
                    cur = PushPreferences.getSettingCursor("use_master_password");
                    break;
                case GET_MESSAGE_TABLES:
                    Logger.debug("DataContenProvider: message_tables query");
                    cur = Database.rawQuery(db, "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'MSG_%' ORDER BY name", (String[]) null);
                    break;
                default:
                    Logger.debug("DataContenProvider: unknown query");
                    // The exception is thrown inside the try, so the catch below logs it. An
                    // unknown URI therefore ends in a null result rather than an exception
                    // reaching the caller.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            Database.close(db);
        } catch (Exception e) {
            Logger.logError("Try query DataContentProvider", e);
        }
        return cur;
    }

    private static boolean isExistingTable(SQLiteDatabase db, String tableName) throws Exception {
        // COLLATE NOCASE makes the lookup case-insensitive, so "msg_1" finds a table named MSG_1.
        // The name is bound as a parameter here, not concatenated.
        Cursor c = Database.rawQuery(db, "SELECT name FROM sqlite_master WHERE type='table' AND name = ? COLLATE NOCASE", new String[]{tableName});
        if (c == null) {
            return false;
        }
        try {
            // moveToFirst is true only when at least one row matched. The finally block closes the
            // cursor in every case, including when moveToFirst throws.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;

    }

}
