/*
 * Persists each account's contact list in SQLite and reads it back as ContactListElement objects.
 * Each transport and login pair gets its own table: the 'B' transport uses one fixed table, and
 * every other pair gets a name derived from a hash. The NetListener, registered when the singleton
 * is built, marks accounts that received contact-list elements. Hash, end and status events then
 * make a per-descriptor StoreScheduler post a debounced job to the app handler, which either
 * rewrites the whole table and saves the cle hash or saves only the hash. Single-column edits go
 * through updateContact on a separate thread, which cancels any pending rewrite, writes the row
 * and reposts the rewrite. Rows loaded before the first end marker also record the keys of
 * contacts that are not offline in a shared static list.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;

public class ContactListStore {
    
    /**
     * Static fields initialize in textual order, so this constructor runs while
     * cleWithNonOfflineStatuses is still null; the constructor must keep away from that list.
     * Loading the class also calls IMplusApp.getTransport(), so the transport has to exist by
     * then.
     */
    private final static ContactListStore instance = new ContactListStore();

    /**
     * Holds one StoreScheduler per TransportDescriptor, created lazily by
     * getStoreScheduler(TransportDescriptor); lookups depend on TransportDescriptor's equals and
     * hashCode.
     */
    Map<TransportDescriptor, StoreScheduler> storeSchedulersMap = new Hashtable<TransportDescriptor, ContactListStore.StoreScheduler>();

    /**
     * Static and shared by every account; nothing in this class removes entries, and the getter
     * hands out this same list.
     */
    private static final List<String> cleWithNonOfflineStatuses = new ArrayList<String>();

    // updating thread
    private Thread updateContactThread;

    private ContactListStore() {
        SQLiteDatabase myDB = null;

        try {
            // Migrations run table by table; an exception in either is only logged, so the
            // listener below is still registered.
            IMplusApp.getMigrationHelper().execute(myDB, "BeepContacts", 2);
            IMplusApp.getMigrationHelper().execute(myDB, "Contacts", 4);
        } catch (Exception e) {
            Logger.e("Contacts migration error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }

        // Instance field initializers run before the constructor body, so netListener is already
        // set here even though it is declared further down.
        IMplusApp.getTransport().addNetListener(netListener);
    }

    public static ContactListStore getInstance() {
        return instance;
    }

    private final NetListener netListener = new NetListener() {

        // Account keys whose list has received at least one element with isFromCL since the last
        // scheduled rewrite; a key is removed once a rewrite is posted or the transport
        // disconnects.
        private final HashSet<String> updatedLists = new HashSet<String>();

        @Override
        public void contactListElementReceived(ContactListElement cle) {
            String accKey = TransportManager.getAccountKey(cle.getTransport(), cle.getLgn());
            // Elements without isFromCL never mark the account, so they alone never trigger a
            // table rewrite.
            if (cle.isFromCL() && !updatedLists.contains(accKey)) {
                updatedLists.add(accKey);
            }
        }

        @Override
        public void cleHashReceived(TransportDescriptor td) {
            char tr = td.getTrID();
            String login = td.getLogin();
            String accKey = TransportManager.getAccountKey(tr, login);
            // Creates the scheduler on first use for this descriptor, so this returns null only in
            // the null branch handled below.
            StoreScheduler storeScheduler = getStoreScheduler(td);
            if (storeScheduler == null) {
                Logger.e("cleHashReceived unable to get StoreScheduler");
            } else if (updatedLists.contains(accKey)) {
                storeScheduler.postDelayedStoreCles();
                updatedLists.remove(accKey);
            } else {
                storeScheduler.postDelayedStoreCleHash();
            }
        }

        @Override
        public void contactListElementEndReceived(TransportDescriptor td) {
            char tr = td.getTrID();
            String login = td.getLogin();
            String accKey = TransportManager.getAccountKey(tr, login);
            // With no marked elements nothing is posted here, because cleHashReceived already
            // covers the hash-only case. If both events fire for a marked account, the first one
            // removes the key and posts.
            if (updatedLists.contains(accKey)) {
                StoreScheduler storeScheduler = getStoreScheduler(td);
                if (storeScheduler == null) {
                    Logger.e("cleHashReceived unable to get StoreScheduler");
                } else {
                    storeScheduler.postDelayedStoreCles();
                    updatedLists.remove(accKey);
                }
            }
        }

        @Override
        public void statusChanged(TransportDescriptor td, String cleKey, byte status, String psm, String displayName, boolean connected) {
            if (td == null) {
                Logger.e("TransportDescriptor is null");
            } else if (td.getTrID() == 'B') {
                StoreScheduler storeScheduler = getStoreScheduler(td);
                if (storeScheduler == null) {
                    Logger.e("cleHashReceived unable to get StoreScheduler");
                } else {
                    storeScheduler.postDelayedStoreCles();
                }
            }
        }

        @Override
        public void transportDisconnected(char tr, String login) {
            String accKey = TransportManager.getAccountKey(tr, login);
            // Drops the mark so that elements from a session that ended do not turn a later hash
            // event for this account into a full rewrite.
            if (updatedLists.contains(accKey)) {
                updatedLists.remove(accKey);
            }
        }

        @Override
        public void contactDeleted(char trID, String id, String login) {
            // Deletes the row right away on the calling thread, bypassing the scheduler; the next
            // full rewrite stores whatever the in-memory list then holds.
            removeContactFromDB(trID, id, login);
        }
    };

    public void updateContactOnlineNotifType(ContactListElement cle, int onlineNotifTypeValue) {
        ContentValues cv = new ContentValues();
        // Each of these setters builds a one-column ContentValues. The column name has to match
        // the schema in createCLTable, and updateContactInDB adds the column if an older table
        // lacks it.
        cv.put("onlineNotif", onlineNotifTypeValue);
        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), cv);
    }

    public void updateContactIsFavorite(ContactListElement cle, boolean isFavorite) {
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0 because readers treat only 1 as true.
        cv.put("isFavorite", isFavorite ? 1 : 0);
        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), cv);
    }

    public void updateContactStatus(ContactListElement cle) {
        ContentValues contentValues = new ContentValues();
        // Stored as an integer; readers cast it back to byte and map -1, or a missing column, to
        // 6.
        contentValues.put("lastStatus", cle.getStatus());

        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), contentValues);
    }

    public void updateContactPSM(ContactListElement cle) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("psm", cle.getPsm());

        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), contentValues);
    }

    /**
     * StringUtils.isEmpty is true for "" as well as null, so an empty login or id also throws
     * NullPointerException.
     */
    public void updateContact(char trId, String lgn, String id, ContentValues args) {
        if (StringUtils.isEmpty(lgn)) {
            throw new NullPointerException("lgn");
        } else if (StringUtils.isEmpty(id)) {
            throw new NullPointerException("id");
        } else if (args == null) {
            throw new NullPointerException("args");
        }
        StoreScheduler storeScheduler = getStoreScheduler(trId, lgn);
        // A null scheduler means no descriptor is known for this pair, and the update is dropped
        // after the error is logged.
        if (storeScheduler != null) {
            storeScheduler.updateContact(id, args);
        }
    }

    /**
     * First scans the existing keys for a descriptor with this transport id and login, so an
     * existing scheduler is reused. Failing that, it asks the transport for the descriptor and
     * creates a scheduler for it.
     */
    private StoreScheduler getStoreScheduler(char trId, String lgn) {
        StoreScheduler storeScheduler = null;
        for (TransportDescriptor transportDescriptor : storeSchedulersMap.keySet()) {
            if (transportDescriptor.getTrID() == trId && transportDescriptor.getLogin().equals(lgn)) {
                storeScheduler = getStoreScheduler(transportDescriptor);
                break;
            }
        }
        if (storeScheduler == null) {
            TransportDescriptor transportDescriptor = IMplusApp.getTransport().getDescriptor(trId, lgn);

            if (transportDescriptor == null) {
                Logger.e("Transport descriptor is null " + trId + "  " + lgn);
            } else {
                storeScheduler = getStoreScheduler(transportDescriptor);
            }
        }
        return storeScheduler;
    }

    private StoreScheduler getStoreScheduler(TransportDescriptor transportDescriptor) {
        if (transportDescriptor == null) {
            throw new NullPointerException();
        }
        // The check and the put happen under one lock so that two threads cannot each create a
        // scheduler, and with it a separate executor, for the same descriptor.
        synchronized (storeSchedulersMap) {
            if (!storeSchedulersMap.containsKey(transportDescriptor)) {
                storeSchedulersMap.put(transportDescriptor, new StoreScheduler(transportDescriptor));
            }
        }
        return storeSchedulersMap.get(transportDescriptor);
    }

    public void createBeepTable() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // The 'B' table carries idInDeviceCLStore and id2 in place of the per-account status
            // columns. ON CONFLICT REPLACE makes an insert with an existing id replace that row.
            String query = "CREATE TABLE IF NOT EXISTS " + "BeepContacts" +
                " (id VARCHAR, name VARCHAR, groupId VARCHAR, " +
                "psm VARCHAR, " +
                "idInDeviceCLStore INTEGER, id2 VARCHAR, PRIMARY KEY (id) ON CONFLICT REPLACE);";
            DBManager.execSQL(myDB, query);
            Logger.i("Creating sqlite table: " + "BeepContacts");
            DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS " + "BeepContacts" + "_indx ON " + "BeepContacts" + " (id);");
            Logger.i("Creating sqlite index: " + "BeepContacts" + "_indx");
            // Reached only if both statements succeeded, so the recorded version 2 means the table
            // exists.
            IMplusApp.getMigrationHelper().updateDbVersion("BeepContacts", 2);
        } catch (Exception e) {
            Logger.e("Create beep contact list table error.", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public void createCLTableIfNotExists(char transport, String login) {
        String tableName = getTableName(transport, login);
        // For 'B' this calls createCLTable, which does nothing; that table comes from
        // createBeepTable.
        if (!SQLUtils.existsTable(tableName))
            createCLTable(transport, login);
    }

    public void createCLTable(char transport, String login) {
        if (transport == 'B') {
            // do nothing. BEEP table already exists;
            Logger.i("Creating of CL table for BEEP is skipped, it should be created by default");
        } else {
            SQLiteDatabase myDB = null;
            String tableName = getTableName(transport, login);
            try {
                myDB = DBManager.openWritableDB();
                StringBuilder sql = new StringBuilder();
                // The columns must match what storeContacts binds and what the readers look up;
                // the primary key on id makes a duplicate id replace the earlier row.
                sql.append("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName)
                    .append("(id VARCHAR, name VARCHAR, groupId VARCHAR, onlineNotif INTEGER, isFavorite INTEGER,")
                    .append("lastStatus INTEGER, psm VARCHAR, isAutoOTREnable INTEGER, PRIMARY KEY (id) ON CONFLICT REPLACE );");
                DBManager.execSQL(myDB, sql.toString());
                DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS " + tableName + "_indx ON " + tableName + " (id);");
            } catch (Exception e) {
                // A failure is only logged, and later reads find no table and return empty
                // results.
                Logger.w("Can't create table " + tableName + ", error: " + e.toString());
            } finally {
                DBManager.safeClose(myDB);
            }
        }
    }

    public static String getTableName(char transport, String login) {
        String tableName;
        if (transport == 'B') {
            tableName = "BeepContacts";
        } else {
            // A char concatenated with a String gives text such as "X;alice". String.hashCode is
            // fixed by the Java spec, so the same pair always maps to the same table.
            int hash = (transport + ";" + login).hashCode();
            String suffix = String.valueOf(hash);
            // A minus sign is not legal in an unquoted SQL name, so a negative hash is written
            // with an underscore instead: for a hash of -123 the name is "CL__123", and for 456 it
            // is "CL_456".
            if (hash < 0)
                suffix = "_" + (hash * -1);

            tableName = "CL_" + suffix;
        }
        return tableName;
    }

    private void updateContactInDB(char trId, String login, String contactId, ContentValues args) {
        SQLiteDatabase myDB = null;
        DatabaseUtils.InsertHelper inserter = null;
        String tableName = getTableName(trId, login);
        try {
            myDB = DBManager.openWritableDB();

            // Returns without writing when the table is missing; the finally block still runs.
            if (!SQLUtils.existsTable(tableName))
                return;

            // The helper is used here only to probe columns: InsertHelper.getColumnIndex throws
            // IllegalArgumentException for a column the table lacks.
            inserter = new DatabaseUtils.InsertHelper(myDB, tableName);

            // The column additions and the update share one transaction, so they commit together
            // or not at all.
            myDB.beginTransaction();
            // add columns missing in tables created by older versions
            try {
                // Each probe adds its column with ALTER TABLE when missing. This lets the update
                // work on tables from older schemas, including BeepContacts, which has none of
                // these columns except psm.
                inserter.getColumnIndex("isFavorite");
            } catch (Throwable t) {
                Logger.d("ContactListStore, updateContactInDB, column isFavorite is not present");
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN isFavorite INTEGER";
                DBManager.execSQL(myDB, sql);
            }
            try {
                inserter.getColumnIndex("onlineNotif");
            } catch (Throwable t) {
                Logger.d("ContactListStore, updateContactInDB, column onlineNotif is not present");
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN onlineNotif INTEGER";
                DBManager.execSQL(myDB, sql);
            }
            try {
                inserter.getColumnIndex("lastStatus");
            } catch (Throwable t) {
                Logger.d("ContactListStore, updateContactInDB, column lastStatus is not present");
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN lastStatus INTEGER";
                DBManager.execSQL(myDB, sql);
            }
            try {
                inserter.getColumnIndex("psm");
            } catch (Throwable t) {
                Logger.d("ContactListStore, updateContactInDB, column psm is not present");
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN psm VARCHAR";
                DBManager.execSQL(myDB, sql);
            }
            try {
                inserter.getColumnIndex("isAutoOTREnable");
            } catch (Throwable t) {
                Logger.d("ContactListStore, updateContactInDB, column isAutoOTREnable is not present");
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN isAutoOTREnable INTEGER";
                DBManager.execSQL(myDB, sql);
            }

            // Matches by bound id. When no stored row has that id, zero rows change and no row is
            // inserted.
            DBManager.update(myDB, tableName, args, "id=?", new String[] { contactId });
            myDB.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e("Error in updateContactsInDB()", e);
        } finally {
            if (inserter != null)
                inserter.close();
            DBManager.safeEndTransaction(myDB);
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Replaces the whole table in one transaction: delete every row, then insert each isFromCL
     * element. An exception rolls everything back and leaves the old rows in place. A missing
     * table makes the DELETE fail, so nothing is stored.
     */
    public void storeContacts(ArrayList<ContactListElement> contactListElements, char trId, String lgn) {
        Logger.i("storeContacts: size = " + contactListElements.size());
        SQLiteDatabase myDB = null;
        DatabaseUtils.InsertHelper inserter = null;
        try {
            myDB = DBManager.openWritableDB();
            myDB.beginTransaction();
            String tableName = getTableName(trId, lgn);
            DBManager.execSQL(myDB, "DELETE FROM " + tableName);

            inserter = new DatabaseUtils.InsertHelper(myDB, tableName);

            for (ContactListElement cle : contactListElements) {
                if (cle.isFromCL()) {
                    inserter.prepareForInsert(); // prepareForInsert before each
                                                 // new insert
                    inserter.bind(inserter.getColumnIndex("id"), cle.getID());
                    inserter.bind(inserter.getColumnIndex("name"), cle.getName());
                    inserter.bind(inserter.getColumnIndex("groupId"), cle.getGroupID());
                    inserter.bind(inserter.getColumnIndex("psm"), cle.getPsm());
                    // For 'B' only the extra columns are written; status columns stay unbound, and
                    // readers assign 'B' contacts status 1 regardless.
                    if (trId == 'B') {
                        // beep extras
                        inserter.bind(inserter.getColumnIndex("idInDeviceCLStore"), cle.getIdInDeviceCLStore());
                        inserter.bind(inserter.getColumnIndex("id2"), cle.getID2());
                    } else {
                        inserter.bind(inserter.getColumnIndex("onlineNotif"), cle.hasOnlineNotification() ? 1 : 0);
                        inserter.bind(inserter.getColumnIndex("isFavorite"), cle.getIsFavorite() ? 1 : 0);
                        inserter.bind(inserter.getColumnIndex("lastStatus"), cle.getStatus());
                        inserter.bind(inserter.getColumnIndex("isAutoOTREnable"), cle.isAutoOTREnable() ? 1 : 0);
                    }
                    // A single failed row is only logged, and the transaction still commits
                    // without that row.
                    if (inserter.execute() == -1) {
                        Logger.w("Error occurred while storing contact cle: " + cle.getKey() + "; tr: " + cle.getTransport() + "; login: " + cle.getLgn());
                    }
                }
            }
            myDB.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e("Error in storeContacts()", e);
        } finally {
            if (inserter != null) {
                inserter.close();
            }
            DBManager.safeEndTransaction(myDB);
            DBManager.safeClose(myDB);
        }
    }

    public int cleDBCount(char tr, String login) {
        // An empty where clause counts all rows.
        return cleDBCount(tr, login, "");
    }

    /**
     * where is appended straight after the table name, so it needs a leading space. For example, "
     * WHERE isFavorite=1" gives "SELECT COUNT(*) FROM CL_456 WHERE isFavorite=1". A missing table
     * or an error returns 0, the same as an empty table.
     */
    public int cleDBCount(char tr, String login, String where) {
        SQLiteDatabase myDB = null;
        int cleCount = 0;
        String tableName = getTableName(tr, login);
        try {
            myDB = DBManager.openReadableDB();

            if (!SQLUtils.existsTable(tableName))
                return cleCount;

            final String sql = "SELECT COUNT(*) FROM " + tableName + where;
            SQLiteStatement countQuery = DBManager.compileStatement(myDB, sql);
            if (countQuery != null) {
                cleCount = (int) countQuery.simpleQueryForLong();
                countQuery.close();
            }
        } catch (Exception e) {
            Logger.w("count CLE in DB error. DB: " + tableName, e);
        } finally {
            DBManager.safeClose(myDB);
        }
        return cleCount;
    }

    public ArrayList<ContactListElement> getContactListElementsFromDB(char tr, String login) {
        String tableName = getTableName(tr, login);
        String query = "SELECT * FROM " + tableName;
        return getContactListElementsFromDB(tr, login, tableName, query);
    }

    /**
     * tableName is used only for the existence check and for logging, so query must read from that
     * same table. Returns an empty list when the table is missing and null on any error, which
     * callers have to handle.
     */
    public ArrayList<ContactListElement> getContactListElementsFromDB(char tr, String login, String tableName, String query) {
        ArrayList<ContactListElement> elements;
        SQLiteDatabase myDB = null;

        if (!SQLUtils.existsTable(tableName))
            return new ArrayList<ContactListElement>();

        elements = new ArrayList<ContactListElement>();
        String id, name, groupId;
        Cursor c = null;
        try {
            myDB = DBManager.openReadableDB();
            c = DBManager.rawQuery(myDB, query, null);
            if (c != null) {
                // Optional columns may be absent in older tables or in BeepContacts;
                // getColumnIndex then returns -1 and their setters are skipped below. id, name and
                // groupId are read without this check.
                int idIdx = c.getColumnIndex("id");
                int nameIdx = c.getColumnIndex("name");
                int groupIdIdx = c.getColumnIndex("groupId");
                int onlineNotifIdx = c.getColumnIndex("onlineNotif");
                int isFavoriteIdx = c.getColumnIndex("isFavorite");
                int lastStatusIdx = c.getColumnIndex("lastStatus");
                int psmIdx = c.getColumnIndex("psm");
                int idInDeviceCLStoreIdx = c.getColumnIndex("idInDeviceCLStore");
                int id2Idx = c.getColumnIndex("id2");
                int isAutoOTRIdx = c.getColumnIndex("isAutoOTREnable");

                while (c.moveToNext()) {
                    id = c.getString(idIdx);
                    name = c.getString(nameIdx);
                    groupId = c.getString(groupIdIdx);

                    ContactListElement cle = new ContactListElement(tr, id, login, true);
                    cle.setName(name);
                    cle.setGroupID(groupId);
                    if (psmIdx != -1) {
                        String psm = c.getString(psmIdx);
                        cle.setPsm(psm);
                    }
                    byte status;
                    // For example, a stored lastStatus of 3 gives 3, while a stored -1 or a
                    // missing column gives 6. 'B' contacts always get 1.
                    if (tr == 'B') {
                        status = 1;
                    } else {
                        status = lastStatusIdx != -1 ? (byte) c.getInt(lastStatusIdx) : -1;
                        if (status == -1)
                            status = 6;
                    }
                    // Runs for every row that is read, with no duplicate check, so reading the
                    // same table twice can add a key twice.
                    addCleKey(cle.getKey(), status);
                    cle.setStatus(status, false);
                    if (idInDeviceCLStoreIdx != -1) {
                        int idInDeviceCLStore = c.getInt(idInDeviceCLStoreIdx);
                        cle.setIdInDeviceCLStore(idInDeviceCLStore);
                    }
                    if (id2Idx != -1) {
                        String id2 = c.getString(id2Idx);
                        cle.setID2(id2);
                    }

                    if (onlineNotifIdx != -1) {
                        // Only 1 counts as true; any other stored value gives false.
                        boolean onlineNotification = (c.getInt(onlineNotifIdx) == 1);
                        cle.setHasOnlineNotification(onlineNotification);
                    }
                    if (isFavoriteIdx != -1) {
                        boolean isFavorite = (c.getInt(isFavoriteIdx) == 1);
                        cle.setIsFavorite(isFavorite);
                    }
                    if (isAutoOTRIdx != -1) {
                        boolean isAutoOTREnable = (c.getInt(isAutoOTRIdx) == 1);
                        cle.setAutoOTREnable(isAutoOTREnable);
                    }

                    elements.add(cle);
                }
            }
        } catch (Exception e) {
            Logger.w("get CLE from DB Err-94. DB: " + tableName, e);
            elements = null;
        } finally {
            if (c != null){
                c.close();
            }
            DBManager.safeClose(myDB);
        }
        return elements;
    }

    private void removeContactFromDB(char tr, String id, String login) {
        SQLiteDatabase database = null;
        try {
            database = DBManager.openWritableDB();
            String tableName = getTableName(tr, login);
            // There is no existence check; a missing table causes an exception, which is only
            // logged.
            DBManager.delete(database, tableName, "id=?", new String[] { id });
        } catch (Exception e) {
            Logger.w("Rem Contact: ", e);
        } finally {
            DBManager.safeClose(database);
        }
    }

    /**
     * Keeps a single backup generation: the previous backup is dropped, then the live table is
     * renamed to it. Until the table is created again, updateContactInDB returns early and
     * storeContacts fails its DELETE.
     */
    public void clear(char tr, String login) {
        String tableName = getTableName(tr, login);
        SQLUtils.dropTable(tableName + "_old");
        SQLUtils.renameTable(tableName, tableName + "_old");
    }

    public void clearBeepTable() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openReadableDB();
            String sql = "DELETE FROM " + "BeepContacts";
            // Removes all rows but keeps the table and its schema.
            DBManager.execSQL(myDB, sql);
        } catch (Exception e) {
            Logger.e("Can't clear BeepContacts", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    public void dropBeepTable() {
        // After this, createBeepTable must run before 'B' contacts can be stored again.
        SQLUtils.dropTable("BeepContacts");
    }

    private void addCleKey(String cleKey, byte status) {
        // Records keys only until ContactList reports its first end marker; offline contacts
        // (status 6) are never recorded.
        if (!ContactList.isReceivedFirstEnd() && status != 6)
            cleWithNonOfflineStatuses.add(cleKey);
    }

    public static List<String> getCleWithNonOfflineStatuses() {
        // Returns the live shared list, so changes made by callers are visible to this class.
        return cleWithNonOfflineStatuses;
    }

    /**
     * Looks up one contact by id in the "_old" backup that clear leaves behind. Returns null when
     * there is no backup, no matching row, or an error. The mapping matches
     * getContactListElementsFromDB, including the status rules and addCleKey.
     */
    public ContactListElement getContactListElementFromOldDB(char tr, String login, String cleId) {
        String tableName = getTableName(tr, login) + "_old";
        SQLiteDatabase myDB = null;
        Cursor c = null;
        ContactListElement cle = null;

        if (!SQLUtils.existsTable(tableName)) {
            return cle;
        }

        try {
            myDB = DBManager.openReadableDB();
            Hashtable<String, String> where = new Hashtable<String, String>();
            where.put("id", cleId);
            String query = SQLUtils.createQuery((byte) 0, tableName, where);
            c = DBManager.rawQuery(myDB, query, null);
            if (c != null) {
                String id, name, groupId;

                int idIdx = c.getColumnIndex("id");
                int nameIdx = c.getColumnIndex("name");
                int groupIdIdx = c.getColumnIndex("groupId");
                int onlineNotifIdx = c.getColumnIndex("onlineNotif");
                int isFavoriteIdx = c.getColumnIndex("isFavorite");
                int lastStatusIdx = c.getColumnIndex("lastStatus");
                int psmIdx = c.getColumnIndex("psm");
                int idInDeviceCLStoreIdx = c.getColumnIndex("idInDeviceCLStore");
                int id2Idx = c.getColumnIndex("id2");
                int isAutoOTRIdx = c.getColumnIndex("isAutoOTREnable");

                // Only the first row is used; id is the primary key, so at most one row should
                // match.
                if (c.moveToNext()) {
                    id = c.getString(idIdx);
                    name = c.getString(nameIdx);
                    groupId = c.getString(groupIdIdx);

                    cle = new ContactListElement(tr, id, login, true);
                    cle.setName(name);
                    cle.setGroupID(groupId);
                    if (psmIdx != -1) {
                        String psm = c.getString(psmIdx);
                        cle.setPsm(psm);
                    }
                    byte status;
                    if (tr == 'B') {
                        status = 1;
                    } else {
                        status = lastStatusIdx != -1 ? (byte) c.getInt(lastStatusIdx) : -1;
                        if (status == -1)
                            status = 6;
                    }
                    // Loading from the backup also feeds the non-offline key list while the first
                    // end marker is outstanding.
                    addCleKey(cle.getKey(), status);
                    cle.setStatus(status, false);
                    if (idInDeviceCLStoreIdx != -1) {
                        int idInDeviceCLStore = c.getInt(idInDeviceCLStoreIdx);
                        cle.setIdInDeviceCLStore(idInDeviceCLStore);
                    }
                    if (id2Idx != -1) {
                        String id2 = c.getString(id2Idx);
                        cle.setID2(id2);
                    }

                    if (onlineNotifIdx != -1) {
                        boolean onlineNotification = (c.getInt(onlineNotifIdx) == 1);
                        cle.setHasOnlineNotification(onlineNotification);
                    }
                    if (isFavoriteIdx != -1) {
                        boolean isFavorite = (c.getInt(isFavoriteIdx) == 1);
                        cle.setIsFavorite(isFavorite);
                    }
                    if (isAutoOTRIdx != -1) {
                        boolean isAutoOTREnable = (c.getInt(isAutoOTRIdx) == 1);
                        cle.setAutoOTREnable(isAutoOTREnable);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("get CLE from DB Err-94. DB: " + tableName, e);
            cle = null;
        } finally {
            if (c != null)
                c.close();
            DBManager.safeClose(myDB);
        }
        return cle;
    }

    /**
     * One scheduler per account. Full rewrites are posted to IMplusApp.mHandler, then submitted to
     * a single-thread executor, so rewrites for one account run one at a time in submission order.
     */
    private class StoreScheduler {

        /**
         * The shared descriptor from the map. Its login, id and cle hash are read when a task
         * runs, not when it is posted.
         */
        private TransportDescriptor trDescriptor;
        private Runnable storeTask;
        private Runnable storeCleHashTask;

        private ExecutorService storeThread;
        /**
         * The most recently submitted rewrite. Both the handler's storeTask and update threads
         * cancel it.
         */
        private Future storePending;

        public StoreScheduler(TransportDescriptor transportDescriptor) {
            if (transportDescriptor == null) {
                throw new NullPointerException("transportDescriptor");
            }
            trDescriptor = transportDescriptor;
            storeThread = Executors.newSingleThreadExecutor();
            storeTask = new Runnable() {

                @Override
                public void run() {
                    if (storePending != null) {
                        // cancel(true) drops a queued rewrite or interrupts a running one, so a
                        // new submission supersedes the last; cancelling a finished task has no
                        // effect.
                        storePending.cancel(true);
                    }
                    try {
                        storePending = storeThread.submit(new Runnable() {
                            @Override
                            public void run() {
                                if (trDescriptor != null) {
                                    // Reads the in-memory list when the task runs, so the latest
                                    // state is what gets written.
                                    ArrayList<ContactListElement> contactListElements = IMplusApp.getContactList().getContactLists(trDescriptor.getTrID(), trDescriptor.getLogin());

                                    Logger.d("storing contacts " + trDescriptor.getLogin() + " " + contactListElements.size() + " " + trDescriptor.getCleHash());

                                    storeContacts(contactListElements, trDescriptor.getTrID(), trDescriptor.getLogin());
                                    // The hash is saved after the rewrite so that it matches the
                                    // stored rows. storeContacts swallows its own errors, so the
                                    // hash is saved even if the rewrite failed.
                                    storeCleHash();
                                } else {
                                    Logger.e("trDescriptor is null");
                                }
                            }
                        });
                    } catch (RejectedExecutionException ex) {
                        // The executor refuses tasks only once it is shut down; the rewrite is
                        // then dropped.
                        Logger.w("store contacts task rejected", ex);
                    }
                }
            };
            // Runs on the handler thread itself, not through the executor, because it only writes
            // a setting.
            storeCleHashTask = new Runnable() {

                @Override
                public void run() {
                    storeCleHash();
                }
            };
        }

        private void storeCleHash() {
            String accKey = TransportManager.getAccountKey(trDescriptor.getTrID(), trDescriptor.getLogin());
            Logger.i("Saving cleHash for accKey: " + accKey + ", newCleHash: " + trDescriptor.getCleHash());
            // The hash is keyed by the same account key that the listener uses.
            SettingsManager.setCleHash(accKey, trDescriptor.getCleHash());
        }

        public void updateContact(final String id, final ContentValues args) {
            // updateContactThread belongs to the outer singleton, so this join serializes row
            // updates across all accounts in call order and blocks the caller until the previous
            // one ends. An interrupt during the join is ignored and the new thread still starts.
            if (updateContactThread != null) {
                try {
                    updateContactThread.join();
                } catch (InterruptedException e) {
                }
            }
            updateContactThread = new Thread("update-contact") {
                @Override
                public void run() {
                    // A pending full rewrite is cancelled before this row update is written and
                    // posted again afterwards.
                    boolean cancelled = false;
                    if (storePending != null) {
                        // cancelled is true only if a rewrite was still pending or running; if
                        // none was pending, or it had already finished, nothing is reposted
                        // afterwards.
                        cancelled = storePending.cancel(true);
                    }
                    try {
                        updateContactInDB(trDescriptor.getTrID(), trDescriptor.getLogin(), id, args);
                    } catch (RejectedExecutionException ex) {
                        Logger.w("update contact task rejected", ex);
                    }
                    if (cancelled) {
                        // Reposting restarts the 2000 ms debounce, so the rewrite runs after this
                        // row write.
                        postDelayedStoreCles();
                    }
                }
            };
            updateContactThread.start();
        }

        /**
         * Removing the pending post before posting again makes each call restart the 2000 ms
         * window. For example, calls at 0, 1500 and 3000 ms give one run at 5000 ms.
         */
        public void postDelayedStoreCles() {
            IMplusApp.mHandler.removeCallbacks(storeTask);
            IMplusApp.mHandler.postDelayed(storeTask, 2000);
        }

        /**
         * Uses a separate Runnable, so this timer runs independently of the full-rewrite timer; if
         * both fire, the hash is saved twice.
         */
        public void postDelayedStoreCleHash() {
            IMplusApp.mHandler.removeCallbacks(storeCleHashTask);
            IMplusApp.mHandler.postDelayed(storeCleHashTask, 2000);
        }
    }
}
