package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryJobTest;
import de.evrizo.im.migrations.DBMigrationHelper;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;

/** Job 27: the DB upgraded from an older version, read by another build through the data-sharing provider; search suggestions. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private static final String DATA = "content://de.evrizo.implusfullprovider.DataContentProvider/";

    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private String first(String path, String selection) {
        Cursor c = resolver.query(Uri.parse(DATA + path), null, selection, null, null);
        assertNotNull(path, c);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void olderDialogsTableIsUpgradedAndSharedThroughTheProvider() {
        SQLiteDatabase db = DBManager.openWritableDB();
        db.execSQL("DROP TABLE IF EXISTS persist_dialogs");
        db.execSQL("CREATE TABLE persist_dialogs (dialogid VARCHAR, contactid VARCHAR, contactname VARCHAR, topic VARCHAR, login VARCHAR, tr VARCHAR)");
        db.execSQL("INSERT INTO persist_dialogs VALUES ('d1', 'bob', 'Bob', '', 'me', 'J')");
        DBManager.safeClose(db);
        IMplusApp.getMigrationHelper().updateDbVersion("Dialogs", 1);

        new DBMigrationHelper();
        IMplusApp.getMigrationHelper().execute(null, "Dialogs", 2);

        assertEquals("2", migrationVersion("Dialogs"));
        assertNotNull(storedDialogs().get("d1"));

        ContactListElement cle = HistoryJobTest.chatWithStoredMessages(2);
        DialogContent dlg = DialogManager.getDialog(cle.getKey(), null);
        dlg.setCleOwnerDialog(cle);
        assertTrue(DialogStore.getInstance().saveDialog(dlg));
        assertTrue(storedDialogs().containsKey(dlg.getDialogID()));
        String table = MessageManager.getTableName('J', cle.getLgn());
        assertEquals("2", first("get_count", table));
        Cursor tables = resolver.query(Uri.parse(DATA + "message_tables"), null, null, null, null);
        boolean listed = false;
        while (tables.moveToNext()) {
            listed |= table.equals(tables.getString(0));
        }
        tables.close();
        assertTrue(listed);
    }

    /** The dialogs another build reads through the provider, with their last-modified times. */
    private Map<String, String> storedDialogs() {
        Map<String, String> dialogs = new HashMap<String, String>();
        Cursor rows = resolver.query(Uri.parse(DATA + "get_table"), null, "persist_dialogs", null, null);
        while (rows.moveToNext()) {
            dialogs.put(rows.getString(rows.getColumnIndex("dialogid")), rows.getString(rows.getColumnIndex("lastmodified")));
        }
        rows.close();
        return dialogs;
    }

    private String migrationVersion(String code) {
        Cursor c = resolver.query(Uri.parse(DATA + "migrations"), null, code, null, null);
        String v = c.moveToFirst() ? c.getString(c.getColumnIndex("VERSION")) : null;
        c.close();
        return v;
    }

    @Test
    public void beepContactsAreStoredAndReadBack() {
        ContactListStore store = ContactListStore.getInstance();
        store.createBeepTable();
        ContactListElement ann = new ContactListElement('B', "4915100000", "me", "Ann", (byte) 1, null, true);
        store.storeContacts(new ArrayList<ContactListElement>(List.of(ann)), 'B', "me");
        assertEquals("Ann", store.getContactListElementsFromDB('B', "me").get(0).getName());
    }

    @Test
    public void everyStoreInUseIsMigratedToItsCurrentVersion() {
        TransportSettings.getInstance();
        ContactListStore.getInstance();
        String[] codes = {"Transport", "Contacts", "BeepContacts", "Dialogs", "Conferences", "Preferences", "Purchase"};
        String[] versions = {"18", "4", "2", "2", "2", "1", "1"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], versions[i], migrationVersion(codes[i]));
        }
    }

    @Test
    public void providerAnswersNothingForUnknownTablesAndPaths() throws Exception {
        assertNull(resolver.query(Uri.parse(DATA + "get_table"), null, "no_such_table", null, null));
        assertNull(resolver.query(Uri.parse(DATA + "get_count"), null, "no_such_table", null, null));
        assertNull(resolver.query(Uri.parse(DATA + "drop_all"), null, null, null, null));
        SettingsManager.setBooleanProperty("use_master_password", false);
        String stored = null;
        for (int i = 0; i < 50 && stored == null; i++) {
            Thread.sleep(20);
            Cursor mp = resolver.query(Uri.parse(DATA + "masterpassword"), null, null, null, null);
            stored = mp.moveToFirst() ? mp.getString(mp.getColumnIndex("value")) : null;
            mp.close();
        }
        assertEquals("false", stored);
    }

    @Test
    public void searchSuggestionsOfferRecentQueriesAndMatchingContacts() throws Exception {
        new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), "de.evrizo.implusfull.provider", 1).saveRecentQuery("alice", null);
        Thread.sleep(300);
        Uri suggest = Uri.parse("content://de.evrizo.implusfull.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor recent = resolver.query(suggest, null, null, new String[] {""}, null);
        assertTrue(recent.moveToFirst());
        assertEquals("alice", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        recent.close();

        IMplusApp.getContactList().addElement(new ContactListElement('J', "zed@local", "me", "Zed Zebra", (byte) 1, null, true), false);
        IMplusApp.getContactList().addElement(new ContactListElement('J', "zoe@local", "me", "Zebra Hidden", (byte) 1, null, false), false);
        Cursor found = resolver.query(suggest, null, null, new String[] {"zebra"}, null);
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Zed Zebra", found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        found.close();
    }
}
