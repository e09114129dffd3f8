/*
 * Serves search suggestions for the system search UI and keeps a history of past queries in a
 * local SQLite table. A suggestion query goes from query to buildSuggestionCursor. When f.l
 * accepts the typed text, the stored history rows come back newest first. Otherwise searchContacts
 * scores the visible contacts from IMplusApp, and each hit becomes a cursor row with name, avatar,
 * status icon and contact key. insert writes history rows, clearHistory empties the table, and
 * createTable must have run before either reads or writes it; every database step opens its own
 * handle and closes it in finally.
 */
package de.evrizo.implusfull;

import a.a.a.a.f;

import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Contact;
import de.evrizo.im.util.avatar.AvatarUtils;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.storage.StatusIcons;
import de.evrizo.im.util.storage.Database;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    
	/**
	 * Match codes are 0 for contacts, 1 for contacts/# and 2 for the suggest query with or without
	 * a trailing segment. query handles only code 2 and throws for everything else.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Column order of the contact cursor; each row added in buildSuggestionCursor lists its values
	 * in this same order, so the avatar lands in suggest_icon_1 and the status icon in
	 * suggest_icon_2.
	 */
	private static final String[] columnNames;
	private static final String[] suggestionsProjection;
	/**
	 * Base of the URIs returned by insert: the new row id is appended, so row 7 gives
	 * .../contacts/7.
	 */
	private static Uri CONTENT_URI = Uri.parse("content://de.evrizo.implusfull.SuggestionProvider/contacts");
	
    static {
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("de.evrizo.implusfull.SuggestionProvider", "contacts", 0);
        uriMatcher.addURI("de.evrizo.implusfull.SuggestionProvider", "contacts/#", 1);
        uriMatcher.addURI("de.evrizo.implusfull.SuggestionProvider", "search_suggest_query", 2);
        uriMatcher.addURI("de.evrizo.implusfull.SuggestionProvider", "search_suggest_query/*", 2);
        columnNames = (new String[]{ "_id", "suggest_text_1", "suggest_text_2", "suggest_intent_extra_data", "suggest_icon_1", "suggest_icon_2" });
        // Maps the stored display1 text to both the shown text and the query launched on
        // selection, so picking a history entry runs that text again.
        suggestionsProjection = (new String[]{ "0 AS suggest_format", "display1 AS suggest_text_1", "display1 AS suggest_intent_query", "_id" });
    }
    
    public SuggestionProvider() {
        super();
        // Mode 1 is the base class's DATABASE_MODE_QUERIES, which records only the query text and
        // no second line.
        setupSuggestions("de.evrizo.implusfull.SuggestionProvider", 1);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionargs) {
        return 0;
    }
    
    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] selection) {
        return 0;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri inserted = null;
        SQLiteDatabase db = null;
        try {
            db = Database.getWritableDatabase();
            String tableName = null;
            long result = -1;
            // Counts path segments instead of using uriMatcher, so only a URI with the single
            // segment suggestions is accepted; .../suggestions/5 has two segments and is rejected.
            int uriType = uri.getPathSegments().size();
            if (uriType > 0) {
                tableName = uri.getPathSegments().get(0);
                if (tableName.equals("suggestions") && uriType == 1) {
                    result = Database.insert(db, "suggestions", "query", contentValues);
                    // A URI is built only from a positive row id; the failure value -1 leaves
                    // inserted null.
                    if (result > 0) {
                        inserted = Uri.withAppendedPath(CONTENT_URI, String.valueOf(result));
                    }
                }
            }
            // The exception is caught just below, so a rejected URI yields a logged warning and a
            // null result, not a thrown error.
            if (result < 0) throw new IllegalArgumentException("Unknown Uri");
        } catch (Exception e) {
            Logger.warn("store search Err-01", e);
        } finally {
            Database.close(db);
        }
        // Observers are notified only for a successful insert, and only after the handle has been
        // closed.
        if (inserted != null) {
            getContext().getContentResolver().notifyChange(inserted, null);
        }
        return inserted;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 2:
                // Only the first selection argument is used as the typed text; a null array is
                // treated as a caller error and thrown.
                if (selectionArgs == null)
                    throw new IllegalArgumentException((new StringBuilder())
                            .append("selectionArgs must be provided for the Uri: ")
                            .append(uri).toString());
                else 
                    return buildSuggestionCursor(selectionArgs[0]);

            default:
                throw new IllegalArgumentException((new StringBuilder())
                        .append("Unknown Uri: ").append(uri).toString());
        }
    }

    private static Cursor buildSuggestionCursor(String input) {
        // When f.l accepts the input, the history table is read instead of the contacts; a failed
        // read returns null, not an empty cursor.
        if (f.l(input)) {
            SQLiteDatabase db = null;
            try {
                db = Database.getReadableDatabase();
                return db.query("suggestions", suggestionsProjection, null, null, null, null, "date DESC", null);
            } catch (Exception e) {
                Logger.warn("get suggestion Err-03", e);
            } finally {
                Database.close(db);
            }
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(columnNames);
        Vector<Contact> contacts = searchContacts(input.toLowerCase());
        Iterator<Contact> contactIterator = contacts.iterator();
        for (;contactIterator.hasNext();) {
            Contact contact = contactIterator.next();
            if (contact == null)
                continue;
            String name = contact.getName();
            // Contacts with protocol 'F' get an empty second line instead of their ID.
            String id = contact.getProtocol() == 'F' ? "" : contact.getID();
            Object iconResource = "";
            // A file URI is used only when AvatarUtils reports an avatar, f.m accepts the path and
            // the file exists; otherwise iconResource stays empty and the row falls back to the
            // no_avatar drawable.
            if (AvatarUtils.getAvatar(contact) != null) {
                String uriString = contact.getAvatarPath();
                if (f.m(uriString)) {
                    File avatarFile = new File(uriString);
                    Uri.Builder builder = (new Uri.Builder()).scheme("file");
                    if (avatarFile.exists()) {
                        builder.encodedPath(uriString);
                        iconResource = builder.toString();
                    }
                }
            }
            // _id is always "0" here, so rows are told apart only by the contact key in
            // suggest_intent_extra_data.
            cursor.addRow(new Object[]{
                    "0", name, id, contact.getKey(),
                    f.m((String)iconResource) ? iconResource : Integer.valueOf(R.drawable.no_avatar),
                    Integer.valueOf(StatusIcons.getIconResource(contact.getProtocol(), contact.getStatus()))
            });
        }
        return cursor;
    }

    /**
     * Splits the query on spaces, dots and @, resets the search score of every visible contact to
     * 0, and then returns only the contacts that score above 0, sorted by Contact's score
     * comparator.
     */
    public static Vector searchContacts(String s) {
        Vector<Contact> contacts;
        contacts = new Vector<Contact>();
        String parts[] = f.split(s, "[ \\.@]");
        int part_count = parts.length;
        Enumeration<Contact> uin_iterator = IMplusApp.getContacts().elements();
        do {
            if (!uin_iterator.hasMoreElements()) {
                break;
            }
            Contact obj = uin_iterator.nextElement();
            if (obj != null
                    && obj.isVisible()) {
                Contact contact = obj;
                contact.setSearchScore(0);
                // Score the contact by how well the query words match its name parts, or its id as a fallback
                int score = 0;
                // Example: the query "jo sm" against the name "John Smith" gives the parts jo and
                // sm. "john" starts with jo and "smith" starts with sm, and each adds 15 when f.c
                // holds or 10 otherwise. That is a total of 20 to 30, plus 1 if the status is not
                // 6.
                for (int i = 0; i < part_count; ++i) {
                    String cont_name = contact.getName();
                    String name_parts[] = cont_name.toLowerCase().split("[ \\.@]");
                    String s1 = parts[i];
                    int index = 0;
                    for (int part_name_count = name_parts.length; index < part_name_count; ++index) {
                        int match_pos = name_parts[index].toLowerCase().indexOf(s1);
                        if (match_pos == 0) {
                            score += f.c(name_parts[index], s1) ? 15 : 10;
                        }
                        else if (match_pos > 0) {
                            score += 2;
                        }
                    }
                    // The score accumulates across query words, so the ID fallback runs only while
                    // no earlier word has scored. Once any word has matched a name part, later
                    // words are never checked against the ID.
                    if (score == 0) {
                        int match_pos = contact.getID().toLowerCase().indexOf(s1);
                        if (match_pos == 0)
                            score += 3;
                        else if (match_pos > 0) {
                            score += 2;
                        }
                    }
                }
                if (score > 0) {
                    // Any status other than 6 adds one point, so such a contact scores one higher
                    // than an otherwise equal match with status 6.
                    if (contact.getStatus() != 6) {
                        score++;
                    }
                    contact.setSearchScore(score);
                    contacts.add(contact);
                }
            }
        } while (true);
        // A sort failure is only logged, and the hits are still returned in contact-list order.
        try {
            Collections.sort(contacts, Contact.getScoreComparator());
        } catch (RuntimeException e) {
            Logger.warn("Can't sort search suggestions", e);
        }
        return contacts;
    }
    
    /**
     * Deletes every history row; errors are logged at debug level and not rethrown.
     */
    public static void clearHistory() {
        SQLiteDatabase db = null;
        try {
            db = Database.getWritableDatabase();
            Database.delete(db, "suggestions", (String)null, (String[])null);
        } catch (Exception e) {
            Logger.debug("remove Suggestion Err-02", e);
        } finally {
            Database.close(db);
        }
    }

    public static void createTable() {
        SQLiteDatabase db = null;
        try {
            db = Database.getWritableDatabase();
            // display1 is UNIQUE ON CONFLICT REPLACE, so storing the same text again replaces the
            // earlier row instead of failing. IF NOT EXISTS makes repeated calls harmless.
            Database.execSQL(db, "CREATE TABLE IF NOT EXISTS suggestions(_id INTEGER PRIMARY KEY, display1 TEXT UNIQUE ON CONFLICT REPLACE, display2 TEXT, icon INTEGER, query TEXT, date LONG);");
        } catch (Exception e) {
            Logger.error("Can't create db table for suggestions", e);
        } finally {
            Database.close(db);
        }
    }
    
}
