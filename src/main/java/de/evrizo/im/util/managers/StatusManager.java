/*
 * Keeps status entries (a one-byte status code plus a text) in the SQLite "statuses" table and
 * reads them back as StoredStatus objects. The constructor creates the table, and every method
 * then opens its own handle through DBManager and closes it in finally, so callers need only
 * getInstance before any other call. updateStatus falls back to storeStatus when no row has the
 * given id. addDefaultStatus combines getStatusesFromDB, storeStatus and a stored setting so the
 * default entry is only written while that setting is false. Database errors are logged or
 * dropped, not thrown to callers.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.newvisual.model.StatusAdapter;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;

public class StatusManager {
    /**
     * The constructor assigns this, so the first getInstance call both builds and publishes the
     * single instance.
     */
    private static StatusManager instance = null;
    static final public String STATUSES_TABLE_NAME = "statuses";
    static public int startposBuiltInStatusesParam = 0;
    static public int countBuiltInStatusesParam = 0;
    private final StatusAdapter statusAdapter;

    private StatusManager() {
        instance = this;

        initStatusDB();
        statusAdapter = new StatusAdapter();
    }


    public static StatusManager getInstance() {
        // Later calls return the stored object because the constructor has already set instance.
        return instance == null ? new StatusManager() : instance;
    }

    /**
     * creates the statuses table
     */
    private void initStatusDB() {
        SQLiteDatabase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            // IF NOT EXISTS leaves an existing table and its rows untouched on each construction;
            // id INTEGER PRIMARY KEY receives a new value whenever an insert omits it.
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS " + STATUSES_TABLE_NAME
                    + " (id INTEGER PRIMARY KEY, status INTEGER, text VARCHAR);");
        } catch (Exception ex) {
        } finally {
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }
    }

    public boolean storeStatus(StoredStatus status) {
        boolean ret = false;
        SQLiteDatabase myDB = null;
        // -1 is the StoredStatus default for an unset code, so such an entry is never written and
        // false is returned.
        if (status == null || status.getStatus() == -1) {
            return ret;
        }

        try {
            myDB = DBManager.openWritableDB();

            StringBuilder sql = new StringBuilder();
            // id is left out of the column list, so SQLite assigns a new row id and the object's
            // own id is never stored; appendValueToSql quotes and escapes each value.
            sql.append("INSERT INTO ").append(STATUSES_TABLE_NAME).append(" (status, text) VALUES (");
            DatabaseUtils.appendValueToSql(sql, status.getStatus());
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, status.getText());
            sql.append(")");

            DBManager.execSQL(myDB, sql.toString());
            ret = true;

        } catch (SQLException ex) {
        	Logger.w("store status Err-97. ", ex);

        } finally {
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }

        return ret;
    }

    public void updateStatus(final long id, Byte status, String psm) {
    	Logger.d("UpdateStatus: id=" + id + ", status=" + status + ", new psm=" + psm);
        if (status == null || status == -1) {
            return;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DBManager.openWritableDB();
            String idClause = "ID=?";
            String[] whereClauseArgs = new String[]{Long.toString(id)};
            // The row is looked up first to decide between updating it and inserting a new one.
            String sql = "SELECT * FROM " + STATUSES_TABLE_NAME + " WHERE " + idClause;
            c = DBManager.rawQuery(db, sql, whereClauseArgs);
            if (c != null && c.getCount() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("text", psm);
                // The byte goes in as a decimal string, for example 3 becomes "3", and the INTEGER
                // affinity of the column stores it as a number.
                cv.put("status", Byte.toString(status));
                DBManager.update(db, STATUSES_TABLE_NAME, cv, idClause, whereClauseArgs);
                Logger.d("Successfully update in DB status with id " + id + " to new psm: " + psm);
            } else {
                // The -1 id is not written by storeStatus, so the new row gets a database-assigned
                // id rather than the requested one.
                storeStatus(new StoredStatus(-1, status, psm));
            }
        } catch (SQLException ex) {
        	Logger.w("Update status DB exception", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                DBManager.safeClose(db);
            }
        }
    }

    public ArrayList<StoredStatus> getStatusesFromDB() {
        ArrayList<StoredStatus> statuses = new ArrayList<StoredStatus>();
        SQLiteDatabase myDB = null;
        Cursor c = null;

        try {
            myDB = DBManager.openReadableDB();
            String sql = "SELECT * FROM " + STATUSES_TABLE_NAME;
            c = DBManager.rawQuery(myDB, sql, null);
            int idIdx = c.getColumnIndex("id");
            int statusIdx = c.getColumnIndex("status");
            int textIdx = c.getColumnIndex("text");

            if (c != null) {
                while (c.moveToNext()) {
                    Long id = c.getLong(idIdx);
                    // The column is read as a short and narrowed to a byte, so a stored 1 comes
                    // back as 1 and values outside -128 to 127 wrap around.
                    Byte status = (byte) c.getShort(statusIdx);
                    String text = c.getString(textIdx);
                    StoredStatus storedStatus = new StoredStatus(id, status, text);
                    statuses.add(storedStatus);
                }
            }
        } catch (Exception ex) {
        	Logger.w("get status Err-98. ", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }

        // After an exception the list holds only the rows read before it, possibly none.
        return statuses;
    }

    public void removeStatus(long id) {
        SQLiteDatabase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            // id is a long, so the concatenated condition contains only digits.
            String sql = "DELETE FROM " + STATUSES_TABLE_NAME + " where id=" + id;
            DBManager.execSQL(myDB, sql);
        } catch (Exception ex) {
        	Logger.w("removeStatus Err-99", ex);
        } finally {
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }
    }

    public void removeAllStatuses() {
        SQLiteDatabase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            String sql = "DELETE FROM " + STATUSES_TABLE_NAME;
            DBManager.execSQL(myDB, sql);
        } catch (Exception ex) {
        	Logger.w("removeStatus Err-99", ex);
        } finally {
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }
    }

    public void addDefaultStatus() {
        // The flag lives in settings, so the default is considered once per stored flag value
        // rather than on every call.
        boolean defaultStatusesIsAdded = SettingsManager.getBooleanProperty("ADDDEFAULTSTATUS", false);
        if (!defaultStatusesIsAdded) {
        	Logger.i("Add default status to DB");
            StoredStatus status = new StoredStatus((byte)1, "On Android with IM+");
            ArrayList<StoredStatus> list = getStatusesFromDB();
            // indexOf relies on StoredStatus.equals, which matches text and code only, so any row
            // with the same pair blocks a second copy whatever its id.
            if (list.indexOf(status) == -1)
                storeStatus(status);
            // The flag is set whether or not an insert was needed or succeeded.
            SettingsManager.setBooleanProperty("ADDDEFAULTSTATUS", true);
        }
    }

    public StatusAdapter getStatusAdapter() {
        return statusAdapter;
    }
}
