package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.history.HistoryJobTest;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.implusfull.R;

/** Job 24: invitations by SMS, e-mail and share, over the device contacts. */
@RunWith(RobolectricTestRunner.class)
public class InvitationsJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    /** The device address book: phones, e-mails, raw contacts and contacts as SQLite tables. */
    public static class DeviceContacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones(contact_id INTEGER, display_name TEXT, starred INTEGER, data1 TEXT, times_contacted INTEGER, photo_id INTEGER, in_visible_group INTEGER)");
            db.execSQL("CREATE TABLE emails(contact_id INTEGER, display_name TEXT, data4 TEXT, data1 TEXT, starred INTEGER, times_contacted INTEGER, in_visible_group INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER, contact_id INTEGER, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, 1 AS has_phone_number, in_visible_group FROM phones");
            return true;
        }

        void phone(int id, String name, int starred, String number, int visible) {
            db.execSQL("INSERT INTO phones VALUES(?,?,?,?,0,0,?)", new Object[] {id, name, starred, number, visible});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            String table = path.equals("/data/phones") ? "phones" : path.equals("/data/emails") ? "emails"
                    : path.equals("/raw_contacts") ? "raw_contacts" : path.equals("/contacts") ? "contacts" : null;
            return table == null ? null : db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private DeviceContacts book;

    @Before
    public void addressBook() throws Exception {
        book = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        book.phone(1, "Ann", 1, "+4911111111", 1);
        book.phone(2, "Bob", 0, "+4922222222", 1);
        book.db.execSQL("INSERT INTO raw_contacts VALUES(20, 2, 'com.whatsapp', 'w')");
        book.phone(3, "Carl", 0, "+4933333333", 1);
        book.phone(4, "Dora", 1, "123", 1);
        book.phone(5, "Eve", 0, "+4955555555", 0);
        book.db.execSQL("INSERT INTO emails VALUES(1, 'Ann', 'Ann', 'ann@mail.example', 1, 0, 1)");
        book.db.execSQL("INSERT INTO emails VALUES(6, 'Fred', 'fred@mail.example', 'fred@mail.example', 0, 0, 1)");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().visible().get();
    }

    private static ListView loaded(Activity act) throws Exception {
        final ListView list = act.findViewById(R.id.lstUsers);
        HistoryJobTest.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void tellAFriendInvitesCheckedDeviceContactsBySms() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(about).clickMenuItem(R.id.menuTellAFriend);
        BeepInvitationActivity options = next(about, BeepInvitationActivity.class);
        ListView rows = options.findViewById(R.id.lstOptions);
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);

        BeepSMSInvitationActivity sms = next(options, BeepSMSInvitationActivity.class);
        ListView list = loaded(sms);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann", ((DeviceContact) list.getAdapter().getItem(0)).getName());
        assertEquals("Bob", ((DeviceContact) list.getAdapter().getItem(1)).getName());

        shadowOf(sms).clickMenuItem(R.id.checkAll);
        sms.findViewById(R.id.btnSend).performClick();
        assertEquals(Integer.valueOf(27), shadowOf(sms).getLastShownDialogId());
        assertFalse(sms.isFinishing());

        shadowOf(sms).clickMenuItem(R.id.uncheckAll);
        list.getChildAt(0).performClick();
        sms.findViewById(R.id.btnSend).performClick();
        Intent composer = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, composer.getAction());
        assertEquals("+4911111111", composer.getStringExtra("address"));
        assertTrue(composer.getStringExtra("sms_body"), composer.getStringExtra("sms_body").contains("Ann"));
    }

    @Test
    public void smsListLeavesOutBeepContactsAndHonoursTheLimit() {
        ArrayList<ContactListElement> beep = new ArrayList<ContactListElement>();
        beep.add(new ContactListElement('B', "+4911111111", "me", true));
        ArrayList<DeviceContact> found = DeviceContactsManager.getInstance().getSMSContacts(beep, 30);
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).getName());
        assertEquals(1, DeviceContactsManager.getInstance().getSMSContacts(new ArrayList<ContactListElement>(), 1).size());
    }

    @Test
    public void emailInviteAsksForContactsThenMailsTheChecked() throws Exception {
        BeepInvitationActivity options = Robolectric.buildActivity(BeepInvitationActivity.class).setup().get();
        ((ListView) options.findViewById(R.id.lstOptions)).performItemClick(null, 1, 1);
        BeepEmailInvitationActivity mail = next(options, BeepEmailInvitationActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(mail).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(mail).getNextStartedActivity();
        mail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ListView list = loaded(mail);
        assertEquals(1, list.getAdapter().getCount());
        mail.findViewById(R.id.btnSend).performClick();
        assertEquals(null, shadowOf(mail).getNextStartedActivity());
        list.getChildAt(0).performClick();
        mail.findViewById(R.id.btnSend).performClick();
        Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Join me on IMplus", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hiddenContactsAndShareAndLookupByName() throws Exception {
        ListView hidden = loaded(Robolectric.buildActivity(BeepHiddenDeviceContactsActivity.class).setup().get());
        assertEquals(1, hidden.getAdapter().getCount());
        assertEquals("Eve", ((DeviceContact) hidden.getAdapter().getItem(0)).getName());
        assertEquals(3, DeviceContactsManager.getInstance().getContactId("Carl"));
        assertEquals(-1, DeviceContactsManager.getInstance().getContactId("Nobody"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        BeepInvitationActivity options = Robolectric.buildActivity(BeepInvitationActivity.class).setup().get();
        ListView rows = options.findViewById(R.id.lstOptions);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 1);
        Intent chooser = shadowOf(options).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me on IMplus", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me on IMplus! Get it here: http://"));
    }
}
