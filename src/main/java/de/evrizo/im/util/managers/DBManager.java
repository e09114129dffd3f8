/*
 * Wraps the app's single SQLite database, which is opened when the class initializes, and offers
 * static helpers that retry failing operations. openReadableDB and openWritableDB return the same
 * shared handle and raise a usage count, safeClose lowers that count, and finish waits for it to
 * reach zero before closing. Each data helper first checks that the handle is non-null and open.
 * It then tries the operation up to five times, pausing 100 ms after every SQLiteException. It
 * returns null or 0 when the database is closed or missing.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

public class DBManager {
    /**
     * Eager instance: the private constructor runs during class initialization, so the first use
     * of any static member opens the database. The db field has no initializer of its own, so it
     * keeps the value that the constructor assigned.
     */
    private static final DBManager instance = new DBManager();
    /**
     * Stays null if opening failed. The open methods then return null, and every helper skips its
     * work.
     */
    private static SQLiteDatabase db;
    
    /**
     * Number of handles given out and not yet returned through safeClose. finish closes the
     * database only when this count is zero.
     */
    private static volatile int refCounter = 0; 
    
    private DBManager() {
        try {
            Logger.d("Initializing database");
            // Mode 0 is the private file mode, and null means the default cursor factory.
            db = IMplusApp.getInstance().openOrCreateDatabase("IMPLUS_DB", 0, null);
        } catch (Exception ex) {
            Logger.w("Exception when we try initializing database: ", ex);
        }
    }
    
    public static DBManager getInstance() {
        return instance;
    }
    
    /**
     * Neither open method opens anything: both hand out the shared handle. Each call has to be
     * paired with safeClose, or finish will keep waiting.
     */
    public static SQLiteDatabase openReadableDB() {
        refCounter++;
        return db;
    }
    
    public static SQLiteDatabase openWritableDB() {
        refCounter++;
        return db;
    }
    
    /**
     * Only a non-null argument lowers the count. A caller that got null from an open method and
     * passes it back leaves the count raised.
     */
    public static void safeClose(SQLiteDatabase db) {
        if( db != null ) {
            refCounter--;
        }
    }
    
    /**
     * Waits at most 20 × 750 ms, which is 15 seconds, for outstanding handles. If any remain after
     * that, the database stays open.
     */
    public static void finish() {
        if (db == null) {
            Logger.d("method DBManager.finish() called while db is already NULL, returning");
            return;
        }
        if( refCounter > 0 ) {
            for( int i=0; i<20 && refCounter > 0; i++ ) {
                try {
                    Logger.d("Wait database operations finished, refCounter: " + refCounter);
                    // An interrupt is swallowed, so the wait keeps going until the count drops or
                    // the 20 rounds end.
                    Thread.sleep( 750 );
                } catch( InterruptedException ex ) {
                }
            }
        }
        if( refCounter > 0 ) {
            Logger.w("Can't wait anymore to correctly finish() DBManager, leaving it as is, refCounter: " + refCounter);
        } else {
            if (db != null) {
                Logger.d("Closing database, inTransaction: " + db.inTransaction());
                try {
                    db.close();
                    // Clearing the field makes later finish calls return early and makes the open
                    // methods return null.
                    db = null;
                } catch (Throwable t) {
                    Logger.e("Can't close database connection", t);
                }
            }
        }
    }

    /**
     * Pattern shared by the helpers below. isOpen is checked again on every attempt because
     * another thread may close the database during a pause. When the fifth attempt fails (i == 4),
     * the exception is rethrown to the caller.
     */
    public static void execSQL(SQLiteDatabase _db, String stmt) {
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed execSQL: " + Utils.getCurrentCallStack());
                    return;
                }

                try {
                    _db.execSQL(stmt);
                    break;
                } catch (SQLiteException e) {
                    Logger.e("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Returns null when the handle is missing or closed. Otherwise the caller owns the cursor and
     * must close it.
     */
    public static Cursor rawQuery (SQLiteDatabase _db, String sql, String[] selectionArgs) {
        Cursor cursor = null;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed rawQuerry: " + Utils.getCurrentCallStack());
                    return null;
                }

                try {
                    cursor = _db.rawQuery(sql, selectionArgs);
                    break;
                } catch (SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Returns the number of affected rows, or 0 when the database is not available.
     */
    public static int update(SQLiteDatabase _db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        int result = 0;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed update: " + Utils.getCurrentCallStack());
                    return 0;
                }

                try {
                    result = _db.update(table, values, whereClause, whereArgs);
                    break;
                } catch (SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the number of deleted rows, or 0 when the database is not available.
     */
    public static int delete(SQLiteDatabase _db, String table, String whereClause, String[] whereArgs) {
        int result = 0;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed delete: " + Utils.getCurrentCallStack());
                    return 0;
                }

                try {
                    result = _db.delete(table, whereClause,  whereArgs);
                    break;
                } catch (SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which reports an insert failure as -1. A
     * result of 0 means the database was not available.
     */
    public static long insert(SQLiteDatabase _db, String table, String nullColumnHack, ContentValues values) {
        long result = 0;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed insert: " + Utils.getCurrentCallStack());
                    return 0;
                }

                try {
                    result = _db.insert(table, nullColumnHack, values);
                    break;
                } catch (SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 5) {
                        throw e;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the row id from SQLiteDatabase.replace, which inserts or overwrites by unique key
     * and reports failure as -1. A result of 0 means the database was not available.
     */
    public static long replace(SQLiteDatabase _db, String table, String nullColumnHack, ContentValues values) {
        long result = 0;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed replace: " + Utils.getCurrentCallStack());
                    return 0;
                }

                try {
                    result = _db.replace(table, nullColumnHack, values);
                    break;
                } catch (SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 5) {
                        throw e;
                    }
                }
            }
        }

        return result;
    }

    /**
     * SQLiteConstraintException is a subclass of SQLiteException, so constraint violations are
     * also retried five times before being rethrown.
     */
    public static long insertOrThrow(SQLiteDatabase _db, String table, String nullColumnHack, ContentValues values) {
        long result = 0;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed insertOrThrow: " + Utils.getCurrentCallStack());
                    return 0;
                }

                try {
                    result = _db.insertOrThrow(table, nullColumnHack, values);
                    break;
                } catch (SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Compiles once without any retry, and returns null for a missing or closed handle.
     */
    public static SQLiteStatement compileStatement(SQLiteDatabase _db, String sql) {
        return (_db != null && _db.isOpen()) ? _db.compileStatement(sql) : null;
    }

    /**
     * Same name as the raw SQL overload, but it builds the statement from its parts through
     * SQLiteDatabase.query.
     */
    public static Cursor rawQuery(SQLiteDatabase _db, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        if (_db != null && _db.isOpen()) {
            for (int i = 0; i < 5; ++i) {
                if (!_db.isOpen()) {
                    Logger.e("db already closed rawQuery: " + Utils.getCurrentCallStack());
                    return null;
                }

                try {
                    cursor = _db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
                    break;
                } catch(SQLiteException e) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", e);
                    try { Thread.sleep(100); } catch (InterruptedException e1) { }
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Ends only an active transaction and logs errors instead of throwing them, so finally blocks
     * can call it whether or not beginTransaction succeeded.
     */
    public static void safeEndTransaction(SQLiteDatabase _db) {
        try {
            if (_db != null && _db.inTransaction()) {
                _db.endTransaction();
            }
        } catch (Exception e) {
            Logger.e("Can't end transaction", e);
        }
    }
}
