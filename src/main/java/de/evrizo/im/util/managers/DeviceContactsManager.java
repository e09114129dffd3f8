/*
 * Reads the device address book through the contacts ContentResolver to build ranked phone, e-mail
 * and account-based contact lists and to load contact photos, and writes a custom IM row labelled
 * "beep" onto device contacts that match elements of the 'B' transport's contact list.
 * getAllContacts and getEmailContacts fill a display-name-to-id cache. The net listener later uses
 * that cache to find the device contact for each incoming list element, and clears it when the
 * list ends. register must run first: it installs the content observer and the net listener, and
 * creates the handler task and single-thread executor that onChange and the listener use to upload
 * the contact list after a 2 s debounce. The singleton's flags, cache and pending future are
 * shared by these callbacks.
 */
package de.evrizo.im.util.managers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;

/**
 * This class is singleton and extends ContentObserver. It loads device
 * contacts (phone, e-mail and WhatsApp contacts) in sorted order (starred
 * first, most contacted first) and keeps a BEEP IM field in the device
 * contacts for the elements of the BEEP contact list.
 */
public class DeviceContactsManager extends ContentObserver {

	/**
	 * Debounce window: each new trigger removes the queued updateTask and posts it again, so a
	 * burst of contact edits produces one upload 2000 ms after the last one.
	 */
	private static final int CONTACTS_ON_CHANGE_DELAY_MILLIS = 2000;

	/**
	 * Created eagerly when the class loads, so every caller of getInstance gets this same object
	 * and its shared cache.
	 */
	private static final DeviceContactsManager instance = new DeviceContactsManager();
	
	/**
	 * Minimum age of the last full refresh before a new 'B' connection forces another full
	 * refresh.
	 */
	private final long timeDifference = 86400000; // 24 hours in ms

	/**
	 * Value stored in the IM row's custom-protocol column (DATA6); addOrUpdateBeepData and
	 * clearAllBeepData match rows by it.
	 */
	private static final String BEEP_LABEL = "beep";

	/**
	 * While true, queries omit the IN_VISIBLE_GROUP filter and so include contacts outside visible
	 * groups.
	 */
	private boolean showHidden = true;

	/**
	 * Display name to contact id, filled by getAllContacts and getEmailContacts; a repeated name
	 * overwrites the earlier id, so the last row read wins.
	 */
	private HashMap<String, Integer> lstContactIds = new HashMap<String, Integer>();

	/**
	 * Guards register and unregister so that the observer and listener are added at most once per
	 * pairing.
	 */
	private boolean isRegistered;

	/**
	 * True while 'B' contact list elements are arriving, so that contact writes made for them do
	 * not trigger another upload from onChange.
	 */
	private boolean suppressEventsProcessing;

	private NetListener netListener;

	/**
	 * Handler that runs the debounced updateTask; assigned in register.
	 */
	private Handler guiThread;

	/**
	 * Posted on guiThread; it hands the actual upload to updateThread.
	 */
	private Runnable updateTask;
	private ExecutorService updateThread;
	/**
	 * Last submitted upload, kept so that a newer trigger or a suppressed change can cancel it.
	 */
	private Future updatePending;
	/**
	 * Chooses a full upload when true; set by the connection check or onChange, and reset after
	 * each upload is sent.
	 */
	private boolean fullRefresh;

	private static final int MINIMUM_PHONE_NUMBER_LENGTH = 5;
	/**
	 * Account type matched against RawContacts.ACCOUNT_TYPE by getWhatsAppContacts.
	 */
	private static final String WHATSAPP_ACCOUNT_TYPE = "com.whatsapp";

	private DeviceContactsManager() {
		// No Handler is passed, so onChange runs on whatever thread the resolver delivers the
		// notification on, not on guiThread.
		super(null);
	}

	public static DeviceContactsManager getInstance() {
		return instance;
	}

	/**
	 * Counts contacts that have a phone number; returns -1 both when the query yields no rows and
	 * when it fails, so callers cannot tell zero from an error.
	 */
	public int getPhoneContactsCount() {
		Cursor cursor = null;
		try {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
			if (!showHidden) {
				where += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
			}
			cursor = IMplusApp.getInstance().getContentResolver().query(uri, null, where, null, null);
			// moveToNext is only a non-empty check; getCount already covers every row.
			if (cursor != null && cursor.moveToNext()) {
				return cursor.getCount(); 
			}
		} catch (Exception e1) {
			Logger.e("Loading device contacts count error",e1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Returns one entry per phone row, in ascending starred, times-contacted and photo order, and
	 * caches each row's name and id for later photo and list-element lookups.
	 */
	public ArrayList<DeviceContact> getAllContacts() {
		ArrayList<DeviceContact> res = new ArrayList<DeviceContact>();
		Cursor cursor = null;
		try {
			// A limit of -1 adds no LIMIT clause, so all phone rows are read.
			cursor = getPhoneContacts(IMplusApp.getInstance().getContentResolver(), -1, false);
			if (cursor == null) {
				Logger.w("getAllContacts cursor is null");
				return res;
			}
			while (cursor.moveToNext()) {
				// A contact with several numbers yields several entries with the same id.
				int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				res.add(new DeviceContact(id, name, number, null));
				// A later row with the same display name replaces the id cached for it.
				lstContactIds.put(name, id);
				Thread.yield();
			}
		} catch (Exception e1) {
			Logger.e("Loading device contacts error",e1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * The device contacts with a phone number that are not in a visible group.
	 */
	public ArrayList<DeviceContact> getHiddenContacts() {
		ArrayList<DeviceContact> res = new ArrayList<DeviceContact>();
		Cursor cursor = null;
		try {
			String[] fields = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
			// The "0" argument selects rows outside visible groups, regardless of showHidden;
			// results are in provider order.
			cursor = IMplusApp.getInstance().getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, fields,
					ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?", new String[] { "0" }, null);
			while (cursor != null && cursor.moveToNext()) {
				res.add(new DeviceContact(cursor.getInt(0), cursor.getString(1), cursor.getString(2), null));
			}
		} catch (Exception e1) {
			Logger.e("Loading hidden device contacts error", e1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * Returns at most limit contacts, one per distinct address, skipping rows whose name is empty
	 * or equal to the address. limit must not be negative, because it also sets the map's initial
	 * capacity.
	 */
	public ArrayList<DeviceContact> getEmailContacts(int limit) {
		// Keyed by address: the first row for an address wins, and because rows are read
		// starred-first and most-contacted-first, it is the highest ranked.
		HashMap<String, DeviceContact> res = new HashMap<String, DeviceContact>(limit);
		Cursor cursor = null;
		try {
			// Reads three times as many rows as needed, to leave room for skipped and duplicate
			// rows; for example, limit 10 queries 30 rows.
			cursor = getRawEmailContacts(IMplusApp.getInstance().getContentResolver(),limit * 3);
			if (cursor == null) {
				Logger.w("getEmailContacts cursor is null");
				return new ArrayList<DeviceContact>(res.values());
			}
			while(cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex(Email.CONTACT_ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
				String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				// Add only if name is not an email
				if(StringUtils.isNotEmpty(name) && !StringUtils.equals(email,name) && !res.containsKey(email)) {
					// Tagged with the EMAIL source and no phone number.
					res.put(email, new DeviceContact(id, name, null, email, false, DeviceContactSource.EMAIL));
					// Returning here skips the cache write below for this last row.
					if (res.size() >= limit) {
						return new ArrayList<DeviceContact>(res.values());
					}
				}
				// Cached for every row read, including skipped ones.
				lstContactIds.put(name, id);
				Thread.yield();
			}
		} catch (Exception e1) {
			Logger.e("Loading Email contacts error",e1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<DeviceContact>(res.values());
	}
	
	/**
	 * Fills up to limit contacts keyed by phone number, in passes: numbers of the account-type raw
	 * contacts, then starred phone rows, then phone rows whose contact has a photo. Numbers that
	 * match an ID or ID2 of clElements are skipped in every pass. The result comes from a HashMap,
	 * so the ranking decides which contacts are chosen but not the order of the returned list.
	 */
	public ArrayList<DeviceContact> getSMSContacts(ArrayList<ContactListElement> clElements, int limit) {
		HashMap<String, DeviceContact> res = new HashMap<String, DeviceContact>(limit);
		Cursor cursor = null;
		Cursor cursor2 = null;
		try {
			// First Pass
			// Add contacts which have a WhatsApp raw contact
			Logger.d("loading WhatsApp contacts...");
			// If this cursor is null, moveToNext throws and the catch below logs it; whatever was
			// collected so far is still returned.
			cursor2 = getWhatsAppContacts(IMplusApp.getInstance().getContentResolver(), -1);
			while(cursor2.moveToNext()) {
				int id = cursor2.getInt(cursor2.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
				// Runs one phone query per matching raw contact, and may return early once limit
				// is reached.
				res = addContactById(id, res, clElements,limit);
				Thread.yield();
			}
			Logger.d(res.size()+" contacts found");
			
			// Second Pass
			// Add contacts which are starred or has an image
			if (res.size() < limit) {
				// Seek from basic ordering, starred then has picture
				cursor = getPhoneContacts(IMplusApp.getInstance().getContentResolver(), -1, true);
				// A null cursor here still returns the account-based contacts already found.
				if (cursor == null) {
					Logger.w("getSMSContacts cursor is null");
					return new ArrayList<DeviceContact>(res.values());
				}
				// Third Pass
				// Now Add contacts which which are starred
				if (res.size() < limit) {
					Logger.d("loading starred contacts");
					// Passes true for desc, so starred rows come first; the scan stops at the
					// limit or at the end of the cursor.
					res = addContacts(cursor, res, clElements, limit, true, false);
					Logger.d(res.size()+" contacts found");
					// Fourth Pass
					// Now add all contacts which has a photo if the limit is not reached yet
					if (res.size() < limit) {
						if (res.size() < limit) {
							Logger.d("loading contacts with avatars");
							// The starred pass left the cursor past its last row, so it is rewound
							// before the same rows are scanned again for photos.
							cursor.moveToPosition(-1); // reset the cursor
							// Numbers already added in earlier passes are skipped because the map
							// already holds them.
							res = addContacts(cursor, res, clElements, limit, false, true);
							Logger.d(res.size()+" contacts found");
						}
					}

				}
			}
		} catch (Exception e1) {
			Logger.e("Loading SMS contacts error",e1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
		return new ArrayList<DeviceContact>(res.values());
	}

	/**
	 * An id of -1 means the caller does not know the device id: the cached id for the name is
	 * tried first, and if there is none, the contacts are searched by name.
	 */
	public Bitmap loadContactPhoto(int contactId, String name) {
		if(contactId==-1) {
			if(!lstContactIds.containsKey(name)) {
				Logger.d("contacts device id=-1, so avatar will be loaded by name: "+name);
				return loadContactPhotoByName(name);
			} else {
				// Ids come from earlier getAllContacts or getEmailContacts calls; Clear empties
				// this cache at the end of each 'B' contact list.
				contactId = lstContactIds.get(name);
				Logger.d("contacts device id=-1, but id found in already loaded contacts: "+contactId+", name: "+name);
			}
		}
		return (contactId == -1) ? null : loadContactPhoto(contactId);
	}

	/**
	 * Called when a 'B' contact list has been fully received, so later lookups do not use ids
	 * cached before it.
	 */
	public void Clear() {
		lstContactIds.clear();
	}

	/**
	 * Returns the id of the first contact whose display name matches exactly, or -1 when there is
	 * none or the query fails.
	 */
	public int getContactId(String name) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		// Phone._ID names the same "_id" column as Contacts._ID, so this reads the contact id.
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID };
		String where = ContactsContract.Contacts.DISPLAY_NAME + " = ?";
		if (!showHidden) {
			where += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
		}
		int id = -1;
		Cursor cursor = null;
		try {
			cursor = IMplusApp.getInstance().getContentResolver().query(uri, projection, where, new String[] { name }, null);
			if (cursor == null) {
				Logger.w("getContactId cursor is null");
				return id;
			}
			if (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)); 
			}
		} catch (Exception e) {
			Logger.e("Loading device contact by name error" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * True when the contacts filter URI built from the encoded string returns at least one row;
	 * false on a null cursor or an error.
	 */
	public static boolean isContactExist(String phoneNumber) {
		String[] projection = new String[] { ContactsContract.Data.DISPLAY_NAME };

		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = null;
		boolean exists = false;
		try {
			cursor = IMplusApp.getInstance().getContentResolver().query(contactUri, projection, null, null, null);
			if (cursor == null) {
				Logger.w("isContactExist cursor is null");
				return exists;
			}
			// moveToFirst returns false on an empty cursor, which gives the result directly.
			exists = cursor.moveToFirst();
		} catch (Exception e) {
			Logger.e("Loading device contacts error",e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Returns null when the contact has no photo stream; otherwise decodes the whole image.
	 */
	private Bitmap loadContactPhoto(int contactID) {
		Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID);
		InputStream inputStream = Contacts.openContactPhotoInputStream(IMplusApp.getInstance().getContentResolver(),
				baseUri);
		// The stream is passed straight to decodeStream and is not closed here.
		return inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
	}

	/**
	 * Several contacts can share a display name: each match is tried in turn, and the first one
	 * with a photo wins.
	 */
	private Bitmap loadContactPhotoByName(String name) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID };
		String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1 AND "
				+ ContactsContract.Contacts.DISPLAY_NAME + " = ?";
		if (!showHidden) {
			where += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
		}
		Cursor cursor = null;
		try {
			cursor = IMplusApp.getInstance().getContentResolver().query(uri, projection, where, new String[] { name }, null);
			if (cursor == null) {
				Logger.w("getContactId cursor is null");
				return null;
			}
			// When no match has a photo, the loop falls through and null is returned.
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Bitmap bmp = loadContactPhoto(id);
				if (bmp != null) {
					return bmp;
				}
			}
		} catch (Exception e) {
			Logger.e("Loading device contact by name error" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Builds the ranked phone-row query. For example, desc true with limit 20 sorts by "starred
	 * DESC, times_contacted DESC, photo_id DESC LIMIT 20".
	 */
	private Cursor getPhoneContacts(ContentResolver cr, int limit, boolean desc) {
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		String[] fields = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.STARRED, Phone.NUMBER };
		// A null selection returns all phone rows.
		String where = showHidden ? null : ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
		String sortOrder = desc ? "DESC" : "ASC";
        sortOrder = Phone.STARRED+" "+sortOrder+ ", "+Phone.TIMES_CONTACTED+" "+sortOrder+", "+Phone.PHOTO_ID+" "+sortOrder;
		// A limit of zero or less adds no LIMIT clause.
		if (limit > 0) {
			sortOrder += " LIMIT " + limit;
		}
		return cr.query(uri, fields, where, null, sortOrder);
	}
	
	/**
	 * Sorts e-mail rows starred first, then by times contacted, then by display name, all in
	 * descending order.
	 */
	private Cursor getRawEmailContacts(ContentResolver cr, int limit) {
		Uri uri = Email.CONTENT_URI;
		String[] fields = { Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA };
		String order = Email.STARRED+" DESC, "+Email.TIMES_CONTACTED+" DESC, "+ContactsContract.Contacts.DISPLAY_NAME+" DESC";
		if (limit > 0) {
			order += " LIMIT " + limit;
		}
		// When showHidden is true, the selection is an empty string, so no visibility filter is
		// applied.
		return cr.query(uri, fields, !showHidden ? ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1" : "", null, order);
	}
	
	/**
	 * Returns one row per raw contact of the account type, ordered by account name in descending
	 * order.
	 */
	private Cursor getWhatsAppContacts(ContentResolver cr, int limit) {
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		String[] fields = { ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_TYPE };
		String order = ContactsContract.RawContacts.ACCOUNT_NAME +" DESC";
		if (limit > 0) {
			order += " LIMIT " + limit;
		}
		return cr.query(uri, fields, ContactsContract.RawContacts.ACCOUNT_TYPE+"=?", new String[] {WHATSAPP_ACCOUNT_TYPE}, order);
	}

	// Tries to add contacts that are different from the contact list
	private HashMap<String, DeviceContact> addContacts(Cursor cursor, HashMap<String, DeviceContact> contacts,
			ArrayList<ContactListElement> clElements, int limit, boolean starredOnly, boolean pictureOnly) {
		// Continues from the cursor's current position, so a second scan of the same cursor needs
		// a rewind first.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
				String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				// The starred column is read as an int, and any positive value counts as starred.
				boolean starred = (cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.STARRED)) > 0) ? true : false;
				String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				
				// In the photo pass, each row decodes a full bitmap only to test whether a photo
				// exists.
				if((starredOnly && !starred)||(pictureOnly && loadContactPhoto(id)==null)) {
					continue;
				}

				// Numbers already on the transport's contact list are never suggested.
				if(!containsInCL(clElements, number)) {
					if(!contacts.containsKey(number)) {
						// Numbers of five characters or fewer are dropped; for example, "12345" is
						// skipped and "123456" is kept.
						if(number.length() > 5) {
							// The source tag depends only on the pass: STARRED when starredOnly is
							// true, otherwise PICTURE.
							contacts.put(number, new DeviceContact(id, name, number,starredOnly ? DeviceContactSource.STARRED : DeviceContactSource.PICTURE));
							if (contacts.size() >= limit) {
								return contacts;
							}
						}
					}
				}
				Thread.yield();
			}
		} else {
			Logger.w("addContacts cursor is null");
		}
		return contacts;
	}

	/**
	 * Adds the phone numbers of one contact with the same checks as addContacts, tagged WHATSAPP,
	 * and returns as soon as the map reaches limit.
	 */
	private HashMap<String, DeviceContact> addContactById(int specificContactId, HashMap<String, DeviceContact> contacts,
			ArrayList<ContactListElement> clElements, int limit) {
		// Queried outside the try: a null cursor makes moveToNext throw, and getSMSContacts
		// catches it.
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		String[] fields = { ContactsContract.Data.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER };
		String where = ContactsContract.Data.CONTACT_ID + " = ?";
		Cursor cursor = IMplusApp.getInstance().getContentResolver().query(uri, fields, where, new String[] { String.valueOf(specificContactId) }, null);
		try {
			// Every number of the contact is considered, so one contact can fill several slots.
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				// Each of the three nested rejections only logs "ignored".
				if(!containsInCL(clElements, number)) {
					if(!contacts.containsKey(number)) {
						if(number.length() > 5) {
							contacts.put(number, new DeviceContact(specificContactId, name, number, DeviceContactSource.WHATSAPP));
							if (contacts.size() >= limit) {
								return contacts;
							}
						} else {
							Logger.d("ignored");
						}
					} else {
						Logger.d("ignored");
					}
				} else {
					Logger.d("ignored");
				}
				Thread.yield();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * Linear scan that compares the number with both the ID and the ID2 of each element; returns
	 * false when the list is empty.
	 */
	private boolean containsInCL(ArrayList<ContactListElement> clElements, String number) {
		for (ContactListElement cle : clElements) {
			// StringUtils.equals is null-safe, so a null ID or number does not throw here.
			if (StringUtils.equals(cle.getID(), number) || StringUtils.equals(cle.getID2(), number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Installs the content observer, adds the net listener to the transport, and creates the
	 * handler task and a new single-thread executor. A second call does nothing until unregister
	 * runs.
	 */
	public void register() {
		if (!isRegistered) {
			// Passing true also delivers changes to URIs below the lookup URI.
			IMplusApp.getInstance().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_LOOKUP_URI, true, this);

			netListener = new NetListener() {

				@Override
				public void connectionSuccessful(char trType, String trLogs, byte key) {

				    // Only the 'B' transport starts a contact-list upload.
				    if (trType == 'B') {

				        Logger.d("new BEEP transport has been connected.");

			            // A stored value of 0 means no full refresh has been recorded, and that
			            // alone forces one.
			            long lastUpdateCLTime = SettingsManager.getLastBeepFullRefreshCLDate();
			            // For example, a last full refresh at time T checked at T plus 25 hours
			            // exceeds the 24-hour window, so updateByTime is true.
			            boolean updateByTime = lastUpdateCLTime == 0 || lastUpdateCLTime + timeDifference < System.currentTimeMillis();
			            // The "1" flag is written by onChange when contacts changed while the 'B'
			            // transport was down.
			            boolean delayedCLRequest = "1".equals(SettingsManager.getStringProperty("deviceclupdatedelayed","0"));

			            Logger.d("updateByTime = "+updateByTime + ", delayedUpdate = "+delayedCLRequest);

			            // A pending delayed change alone sends a partial upload; an expired window
			            // sends a full one.
			            if (updateByTime || delayedCLRequest) {
			            	fullRefresh = updateByTime;
			                // Removing before posting keeps at most one queued updateTask.
			                guiThread.removeCallbacks(updateTask);
			                guiThread.postDelayed(updateTask, CONTACTS_ON_CHANGE_DELAY_MILLIS);

			                // The flag is cleared as soon as the upload is scheduled, not after it
			                // is sent.
			                if (delayedCLRequest) {
			                	SettingsManager.setStringProperty("deviceclupdatedelayed","0");
			                }
			            }
				    }
				}

				@Override
				public void contactListElementReceived(ContactListElement clElement) {
					// Elements of other transports leave the device contacts alone.
					if (clElement.getTransport() == 'B') {
						// Stays true until contactListElementEndReceived, so the contact writes
						// below do not schedule another upload.
						suppressEventsProcessing = true;
						// Uses only the name cache: if getAllContacts or getEmailContacts has not
						// cached this name, nothing is written.
						int id = getIdInDeviceCLStore(clElement.getName());
						if(id!=-1) {
							// The element's ID is the value written into the contact's "beep" IM
							// row.
							clElement.setIdInDeviceCLStore(id);
							addOrUpdateBeepData(clElement.getIdInDeviceCLStore(), clElement.getID());
						}
					}
				}

				@Override
				public void contactListElementEndReceived(TransportDescriptor td) {
					// Ends the suppression and empties the name cache once the whole list has been
					// received.
					if (td.getTrID() == 'B') {
						suppressEventsProcessing = false;
						Clear();
					}
				}

			};
			IMplusApp.getTransport().addNetListener(netListener);

			guiThread = IMplusApp.mHandler;
			// One worker thread, so uploads run one at a time, in submission order.
			updateThread = Executors.newSingleThreadExecutor();

			// Runs on guiThread after the debounce, and only when a 'B' account exists.
			updateTask = new Runnable() {
				@Override
				public void run() {
					if (IMplusApp.getTransport().isBeepAccountExist()) {
						// Cancelling with true interrupts an upload that is already running, so
						// only the newest request is meant to finish.
						if(updatePending!=null) updatePending.cancel(true);
						try {
							// submit throws RejectedExecutionException once the executor has been
							// shut down; that case is caught and logged.
							updatePending = updateThread.submit(new Runnable() {
								@Override
								public void run() {
									Logger.d("Update contacts job: checking if we need to resend CL to gate");
									Vector<TransportDescriptor> buf = IMplusApp.getTransport().getDescriptorsForTransport('B');
									// With no 'B' descriptor there is no login to send with, so
									// the update is dropped and fullRefresh keeps its value.
									if (buf.size() > 0) {
										String login = buf.firstElement().getLogin();
										// Uses the login of the first 'B' descriptor, and passes
										// the inverse of fullRefresh as the second argument.
										IMplusApp.getTransport().sendBeepContactList(login, !fullRefresh, "device-contacts-manager");
										// Reset after the send, so that the next trigger sends a
										// partial upload unless a new full refresh is requested.
										fullRefresh = false;
									} else {
										Logger.d("Update contacts job: trsList is empty, ignoring update");
									}
								}
							});
						} catch(RejectedExecutionException ex) {
							Logger.w("update contacts task rejected", ex);
						}
					}
				}
			};

			isRegistered = true;
			Logger.d("device CL events listener registered");
		}
	}

	/**
	 * Removes the observer and the listener; the executor and any queued updateTask are left as
	 * they are.
	 */
	public void unregister() {
		if (isRegistered) {
			IMplusApp.getInstance().getContentResolver().unregisterContentObserver(this);
			IMplusApp.getTransport().removeNetListener(netListener);
			isRegistered = false;
			Logger.d("device CL events listener Unregistered");
		}
	}
	
	// fires each time the device contact list changes
    @Override
    public void onChange(boolean selfChange) {

        // Called on each change notification for the observed contacts URI.
        super.onChange(selfChange);

        Logger.i("Received deviceContactsOnChange() event");

        // Changes made while list elements are arriving come from this class's own writes, so no
        // upload starts, and any pending one is cancelled.
        if (suppressEventsProcessing) {
            Logger.i("event supressed");
            // updatePending is null until the first upload has been submitted.
            if (updatePending!=null) updatePending.cancel(true);
        } else {

            boolean beepIsConnected = IMplusApp.getTransport().isConnected('B');

            if (beepIsConnected) {
            	// A content change requests a partial upload, and overrides a full refresh that is
            	// still queued but not yet sent.
            	fullRefresh = false;
                // Restarts the 2000 ms debounce, so a burst of changes collapses into one upload.
                guiThread.removeCallbacks(updateTask);
                guiThread.postDelayed(updateTask, CONTACTS_ON_CHANGE_DELAY_MILLIS);
            } else {
                Logger.d("BEEP is not connected, delaying CL sync");
                // Saved as a setting so that the next 'B' connection sends the upload, even if it
                // happens in a later process.
                SettingsManager.setStringProperty("deviceclupdatedelayed","1");
            }
        }
    }

    /**
     * Returns the cached id for the name, or -1 when the name has not been cached.
     */
    private int getIdInDeviceCLStore(String name) {
		int id = -1;
		if (lstContactIds.containsKey(name)) {
			id = lstContactIds.get(name);
		}
		return id;
	}
	
	/**
	 * Writes phone as a "beep" IM row onto the first raw contact of contactId, unless that raw
	 * contact already has such a row with a non-empty value; then it is left unchanged, whether or
	 * not the value matches.
	 */
	private void addOrUpdateBeepData(int contactId, String phone) {
		
		// -1 marks an unknown contact, and an empty phone has nothing to store.
		if (contactId == -1 || StringUtils.isEmpty(phone)) {
			return;
		}
		
		ContentResolver cr = IMplusApp.getInstance().getContentResolver();

		// A merged contact may have several raw contacts; only the first one found is checked and
		// written.
		int raw_contact_id = getRawIdByContactId(contactId, cr);
		if (raw_contact_id == -1) {
			return;
		}
		
		Cursor cur = null;
		String old_phone = StringUtils.EMPTY;
		
		try {
			// Matches the rows that insertBeepData creates: IM mimetype, with DATA6 (the custom
			// protocol) set to "beep".
			cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.DATA1 }, ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.DATA6+"=? AND "+ContactsContract.Data.MIMETYPE+"='vnd.android.cursor.item/im'", new String[] { String.valueOf(raw_contact_id), BEEP_LABEL }, null);

			// A null cursor throws here; the catch returns without writing anything.
			if (cur.moveToFirst()) {
				int raw_id = cur.getInt(0);
				old_phone = cur.getString(1);
				
				Logger.d("addOrUpdateBeepData - get nomer for id = "+contactId+", it is "+old_phone+", rawid = "+raw_id);
			}

		} catch (Exception ex) {
			Logger.d("addOrUpdateBeepData error:"+ex.getMessage());
			return;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// old_phone stays empty when no matching row exists, which is the only case that leads to
		// an insert.
		boolean nophone = StringUtils.isEmpty(old_phone);
		boolean equal = StringUtils.equals(old_phone, phone);
		
		// an existing BEEP record is kept, equal or not
		if((equal && nophone == false) || (equal == false && nophone == false)) {
			// Reached whenever old_phone is non-empty, so an existing value is never replaced.
			return;
		}
		
		// nophone - insert new record
		insertBeepData(cr, phone, raw_contact_id);
	}
	
	@SuppressWarnings("unused")
	private void updateBeepData(ContentResolver cr, String phone, int raw_id) {

		Logger.d("updateBeepData - need to update number");

		ArrayList<ContentProviderOperation> op_upd = new ArrayList<ContentProviderOperation>();

		op_upd.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data._ID+"=?", new String[] { String.valueOf(raw_id) }).withValue(ContactsContract.CommonDataKinds.Phone.DATA1, phone).build());

		try {
			cr.applyBatch(ContactsContract.AUTHORITY, op_upd);
		} catch (RemoteException e) {
			Logger.d("updateBeepData - RemoteException "+e.getMessage());
		} catch (OperationApplicationException e) {
			Logger.d("updateBeepData - OperationApplicationException "+e.getMessage());
		}
	}

	/**
	 * Inserts one IM data row with data1 = phone, data2 = TYPE_CUSTOM, data3 = "beep" as the
	 * label, data5 = PROTOCOL_CUSTOM and data6 = "beep".
	 */
	private void insertBeepData(ContentResolver cr, String phone, int raw_id) {
		
		ArrayList<ContentProviderOperation> op_add = new ArrayList<ContentProviderOperation>();

		// no BEEP field yet, insert a new one

		// add 'beep' field
		op_add.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw_id)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
				.withValue(ContactsContract.CommonDataKinds.Phone.DATA1, phone)
				.withValue(ContactsContract.CommonDataKinds.Phone.DATA3, "beep")
				.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
				.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, BEEP_LABEL)
				.build());

		// Failures are only logged, so the caller cannot tell whether the row was written.
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, op_add);
		} catch (RemoteException e) {
			Logger.d("insertBeepData - RemoteException "+e.getMessage());
		} catch (OperationApplicationException e) {
			Logger.d("insertBeepData - OperationApplicationException "+e.getMessage());
		}
	}
	
	/**
	 * Returns the _id of the first raw contact of the contact, or -1 when there is none or the
	 * query fails.
	 */
	private int getRawIdByContactId(int contactId, ContentResolver cr) {

		Cursor rawContCursor = null;
		int res = -1;
		
	    try {
	        String[] projection ={BaseColumns._ID, ContactsContract.RawContacts.CONTACT_ID};

	        // The projection puts _ID first, which is why column 0 is read below.
	        rawContCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { Integer.toString(contactId) }, null);
	        
	        // A null cursor throws here, and the catch returns -1.
	        if (rawContCursor.moveToFirst()) {
	        	res = rawContCursor.getInt(0);
	        	Logger.d("get raw_id for id = "+contactId+", it is "+res);
	        }
	        
	    } catch (Exception e) {
	        Logger.d("get raw_id failed for id="+contactId+", "+e.getMessage());
	        return -1;
	    } finally {
	    	if (rawContCursor != null) {
	    		rawContCursor.close();
	    	}
	    }

	    // Also turns a negative id into -1, so callers only need to test for -1.
	    if (res < 0) {
        	Logger.d("get raw_id failed for id="+contactId+" - can't find");
        	res = -1;
        }

	    return res;
	}
	

	/**
	 * Deletes every IM row whose DATA6 is "beep", on all contacts, as a single batch.
	 */
	public void clearAllBeepData() {
		ContentResolver cr = IMplusApp.getInstance().getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Matches on mimetype and DATA6 alone, so any IM row with a custom protocol of "beep" is
		// removed, not only rows this class inserted.
		ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.MIMETYPE+"= ? and "+ContactsContract.Data.DATA6+"= ?", new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, BEEP_LABEL}).build());
		try {
			// Any failure is swallowed after a log line.
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch(Exception e) {
			Logger.d("An exception occurred when deleting all IM field of Contact.");
		}
	}
}
