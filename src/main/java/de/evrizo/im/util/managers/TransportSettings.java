/*
 * Stores one row per account in TRANSPORT_SETTINGS, keyed by the pair of transport code tr and
 * login, behind a lazily created singleton whose constructor runs the table migration.
 * addOrUpdateAccount inserts or updates a row, can replace the plain password with one encrypted
 * by MasterPasswordManager, makes sure the account's message table exists and refreshes widgets.
 * loadAllAcounts reads every row back into string maps and decrypts the password when a master
 * password is set. deleteAccount removes the row and hands avatars, tables, dialogs and the
 * in-memory contact list to a background cleanup thread, while reencryptValues moves every stored
 * password from one cipher to another.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.avatars.AvatarManager;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.crypto.Cipher;

public class TransportSettings {

    private static TransportSettings instance;

    public final static String[] nextConnectionParameters = { "login", "password", "autoconn", "encoding", "host", "port", "ssl",
            "resource", "priority", "name", "status", "japserveryahoo", "state", "beepstate", "reallogin", "countrycode",
            "earliermessages", "showmobileasoffline", "recieveaolsystemmsg" };

    /**
     * Reached only through getInstance, so the migration for "Transport" runs at most once per
     * process, before any instance method uses the table.
     */
    private TransportSettings() {

        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            IMplusApp.getMigrationHelper().execute(myDB, "Transport", 18);
        } catch (Exception e) {
            Logger.e("create transport settings table error. DB: TRANSPORT_SETTINGS", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * Returns at once and drops the boolean result. The same ContentValues object is handed to the
     * thread, and addOrUpdateAccount may change it there (the password key is removed once it is
     * encrypted), so callers should not reuse it.
     */
    public void addOrUpdateAccountAsync(final ContentValues values, final Bundle widgetBundles) {
        (new Thread("add-update-acc") {

            @Override
            public void run() {
                addOrUpdateAccount(values, widgetBundles);
            }
        }).start();
    }

    /**
     * Returns false when the lookup cursor is null, when password encryption fails or when any
     * step throws; the widget refresh in the finally block runs in all of these cases as well.
     */
    public boolean addOrUpdateAccount(ContentValues values, Bundle widgetBundles) {

        String login;
        String trStr;
        boolean succes = true;
        boolean isUpdated = false;
        Cursor c = null;

        SQLiteDatabase myDB = null;
        try {
            login = values.getAsString("login");
            trStr = values.getAsString("tr");
            myDB = DBManager.openWritableDB();

            Hashtable<String, String> where = new Hashtable<String, String>();
            where.put("tr", trStr);
            where.put("login", login);
            // Looks up any existing row for this tr and login; its row count decides between
            // insert and update below.
            c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "TRANSPORT_SETTINGS", where), null);

            if (c != null) {
                // check - if it's requested to use crypted passwords
                if (SettingsManager.getBooleanProperty("use_master_password", false)) {
                    try {
                        String password = values.getAsString("password");

                        // A missing or empty password is left as it is, so no encrypted copy is
                        // written for it.
                        if (password != null && password.length() > 0) {
                            byte[] encryptedPassword = MasterPasswordManager.getInstance().encryptString(password);
                            // if the password has been encrypted successfully, store encrypted password
                            values.put("encryptedpassword", encryptedPassword);
                            // but not plain text copy:
                            values.remove("password");
                        }
                    } catch (Exception ex) {
                        Logger.e("Error updating password", ex);
                        // Returning here still runs the finally block, so the cursor and database
                        // are closed and widgets may be refreshed even though nothing was written.
                        return false;
                    }
                }

                if (c.getCount() == 0) {
                    // we have a new account
                    DBManager.insertOrThrow(myDB, "TRANSPORT_SETTINGS", "", values);
                } else {

                    isUpdated = true;
                    // The update uses the same tr and login pair as the lookup, so it changes only
                    // the row that was found.
                    String wheree = "tr=? AND " + "login" + "=?";
                    DBManager.update(myDB, "TRANSPORT_SETTINGS", values, wheree, new String[] { trStr, login });
                }

                // create an account msg table
                final String messageTable = MessageManager.getTableName(trStr.charAt(0), login);
                // The table is created only when it is missing, so saving an existing account
                // again keeps its messages.
                if (!SQLUtils.existsTable(messageTable)) {
                    MessageManager.createMsgTable(trStr.charAt(0), login);
                }

                if (isUpdated) {
                    final String msg = "Account updated in DB, tr:" + trStr + "; lgn:" + login + ", bundles: " + widgetBundles + ", isinpush: " + values.get("isinpush");
                    Logger.d(msg);
                } else {
                    Logger.d("New account added to DB, tr:" + trStr + "; lgn:" + login);
                }
            } else {
                succes = false;
            }

        } catch (Exception e) {
            succes = false;
            Logger.w("AddOrUpdate account error :", e);

        } finally {
            if (c != null) {
                c.close();
            }

            DBManager.safeClose(myDB);
            // A null bundle always leads to a refresh; a bundle that carries any of isAppExit,
            // isAppGoInPush or isAppNotCreated suppresses it.
            boolean doWidgetUpdate = true;
            if (widgetBundles != null) {
                doWidgetUpdate = !widgetBundles.containsKey("isAppExit") && !widgetBundles.containsKey("isAppGoInPush") &&
                                                 !widgetBundles.containsKey("isAppNotCreated");
            }

            if (doWidgetUpdate) {
                IMplusApp.getInstance().updateAllWidgets(widgetBundles);
            }
        }

        return succes;
    }

    /**
     * The row is deleted synchronously, and true is returned as soon as that succeeds, before the
     * background cleanup has run.
     */
    public static boolean deleteAccount(char tr, String login) {

        boolean succes = true;
        SQLiteDatabase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            Hashtable<String, String> where = new Hashtable<String, String>();
            where.put("tr", String.valueOf(tr));
            where.put("login", login);
            DBManager.execSQL(myDB, SQLUtils.createQuery((byte) 1, "TRANSPORT_SETTINGS", where));

        } catch (Exception e) {
            succes = false;
            Logger.e("Error delete accout :", e);
        } finally {
            DBManager.safeClose(myDB);
        }

        if (succes) {
            // This runs only after the row is gone, so a failed delete leaves the contact-list
            // hash and all related data untouched.
            SettingsManager.setCleHash(TransportManager.getAccountKey(tr, login), "");
            deleteAccountRelatedData(tr, login);
        }
        return succes;
    }

    // Removes avatars, message and contact list tables and open dialogs of the account in the background
    private static void deleteAccountRelatedData(final char tr, final String login) {
        Logger.d("Will clean account related data for tr:" + tr + ", lgn:" + login);
        Thread cleanerThread = new Thread("delete-account-with-data") {

            @Override
            public void run() {
                Logger.d("Deleting avatar files for tr:" + tr + ", lgn:" + login);

                int avatarsDeleted = 0;
                // The contact list is read before its table is dropped further down; in the
                // reverse order there would be no elements left to remove avatars for.
                ArrayList<ContactListElement> elements = ContactListStore.getInstance().getContactListElementsFromDB(tr, login);
                if (elements != null) {
                    for (ContactListElement cle : elements) {
                        if (cle != null) {
                            AvatarManager.removeAvatar(login, cle.getID(), tr);

                            if (cle.hasOnlineNotification()) {
                                IMplusApp.getTransport().sendFeaturesForContact(false, tr, login, cle.getID());
                            }

                            avatarsDeleted++;
                        }
                    }
                }

                Logger.d("Deleted avatars: " + avatarsDeleted + ";  Deleting transport avatar...");

                AvatarManager.removeAvatar(login, login, tr);  // transport's avatar
                // removing Messages table for the account
                String tblName = MessageManager.getTableName(tr, login);
                SQLUtils.dropTable(tblName);

                // removing Contact List table for the account
                String clTableName = ContactListStore.getTableName(tr, login);
                SQLUtils.dropTable(clTableName);

                // this account had it's messages table deleted.
                // in case some open dialog exists in MessageManager, it should be closed.
                MessageManager.getInstance().closeDialog(tr, login, false);
                DialogStore.getInstance().dropAccount(login, tr);
                ConferenceStore.getInstance().dropAccount(login, tr);

                IMplusApp.getContactList().clear(tr, login);
            }
        };
        cleanerThread.start();
    }

    /**
     * Each row becomes a Hashtable that maps column name to string value. If an exception occurs,
     * reading stops and the rows collected so far are returned.
     */
    public ArrayList<Hashtable<String, String>> loadAllAcounts() {

        ArrayList<Hashtable<String, String>> accounts = new ArrayList<Hashtable<String, String>>();
        SQLiteDatabase myDB = null;
        Cursor cursor = null;

        try {
            myDB = DBManager.openReadableDB();
            cursor = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "TRANSPORT_SETTINGS", null), null);

            if (cursor != null) {
                final int columns = cursor.getColumnCount();

                while (cursor.moveToNext()) {
                    Hashtable<String, String> hash = new Hashtable<String, String>();
                    for (int i = 0; i < columns; i++) {

                        String key = cursor.getColumnName(i);
                        if (key != null) {
                            // decrypt the password if needed
                            if (key.equals("encryptedpassword")) {
                                try {
                                    byte[] value = cursor.getBlob(i);
                                    // Without a master password the blob is skipped, so the map
                                    // holds only whatever the plain password column contains.
                                    if (value != null && value.length > 0 && MasterPasswordManager.getInstance().isMasterPasswordSet()) {
                                        String decryptedValue = MasterPasswordManager.getInstance().decryptString(value);
                                        // Stored under "password", so callers read the same key
                                        // whether or not the value was encrypted.
                                        hash.put("password", decryptedValue);
                                    }
                                } catch (Exception ex) {
                                    Logger.e("Error loading account", ex);
                                }
                            } else {
                                String value = cursor.getString(i);
                                // Null values are skipped because Hashtable rejects null, so empty
                                // columns simply become absent keys.
                                if (value != null) {
                                    hash.put(key, value);
                                }
                            }
                        }
                    }

                    // Rows whose tr starts with 'B' are left out only when
                    // isBelowMinimalBeepVersion holds; they stay in the database.
                    if (IMplusApp.isBelowMinimalBeepVersion() && hash.get("tr").charAt(0) == 'B') {
                        // if Beep is not supported, removed it from the accounts
                    } else {
                        accounts.add(hash);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("Error --10 ", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            DBManager.safeClose(myDB);
        }

        return accounts;
    }

    /**
     * Works in two passes: every row is read and its new values are collected first, and the
     * updates are applied only after the cursor is exhausted, so the table is not changed while it
     * is being iterated. Any exception makes the method return false.
     */
    public boolean reencryptValues(Cipher decryptCipher, Cipher encryptCipher) {

        SQLiteDatabase myDB = null;
        Cursor cursor = null;
        boolean result = true;
        try {
            myDB = DBManager.openWritableDB();
            cursor = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, "TRANSPORT_SETTINGS", null), null);

            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

            while (cursor.moveToNext()) {
                // The plain column value is what gets encrypted when there is no blob that can be
                // decrypted.
                String password = cursor.getString(cursor.getColumnIndex("password"));
                byte[] encryptedPassword = null;
                int encryptedPasswordColumnIndex = cursor.getColumnIndex("encryptedpassword");
                if (encryptedPasswordColumnIndex != -1) {
                    encryptedPassword = cursor.getBlob(encryptedPasswordColumnIndex);
                } else {
                    Logger.e("encryptedpassword column not found");
                }
                String login = cursor.getString(cursor.getColumnIndex("login"));
                String transport = cursor.getString(cursor.getColumnIndex("tr"));

                ContentValues values = new ContentValues();

                // in case the decipher key is fine and encrypted password is found, the processing should be located here
                if (encryptedPassword != null && encryptedPassword.length > 0 && decryptCipher != null) {
                    password = new String(decryptCipher.doFinal(encryptedPassword));

                    values.put("password", password);
                    // A single zero byte replaces the old ciphertext; the encrypt step below
                    // overwrites it when encryptCipher is given.
                    values.put("encryptedpassword", new byte[1]);
                    values.put("login", login);
                    values.put("tr", transport);
                }

                // at this point we have the password, and should encrypt it again
                if (password != null && password.length() > 0 && encryptCipher != null) {
                    // With decryptCipher null and encryptCipher set, a row with plain password
                    // "abc" ends up with the encrypted blob of "abc" and an empty password column.
                    // With both ciphers set, the decrypted text is encrypted again. getBytes here
                    // and new String above both use the platform default charset.
                    encryptedPassword = encryptCipher.doFinal(password.getBytes());

                    values.put("encryptedpassword", encryptedPassword);
                    values.put("password", "");
                    values.put("login", login);
                    values.put("tr", transport);
                }
                // A row that matches neither case adds empty ContentValues, and the update loop
                // skips them.
                valuesList.add(values);
            }

            for (ContentValues values : valuesList) {
                if (values.size() > 0) {
                    // login and tr are taken out of the values so they serve only as where
                    // arguments and are not written back.
                    String login = values.getAsString("login");
                    values.remove("login");
                    String transport = values.getAsString("tr");
                    values.remove("tr");
                    String where = "tr=? AND login=?";

                    DBManager.update(myDB, "TRANSPORT_SETTINGS", values, where, new String[] { transport, login });
                }
            }

        } catch (Exception ex) {
            Logger.e("Error reencrypting values ", ex);
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            DBManager.safeClose(myDB);
        }

        return result;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and the migration runs
     * once.
     */
    public static synchronized TransportSettings getInstance() {
        if (instance == null) {
            instance = new TransportSettings();
        }
        return instance;
    }
}
