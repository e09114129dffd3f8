/*
 * Feeds the system search UI with suggestions. An empty query returns saved recent searches from
 * the suggestions table, newest first; any other text is scored against the words of each visible
 * contact's name or ID, and each hit becomes a MatrixCursor row with name, ID, key, avatar and
 * transport icon. insert stores a search in the same table and notifies observers; initDataStorage
 * creates that table and clearHistory empties it, so initDataStorage has to run before inserts or
 * empty-query lookups can succeed. delete, update and getType do nothing.
 */
package de.evrizo.common;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.BaseColumns;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.implusfull.R;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    /**
     * Base for the URI that insert returns for a new row.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://de.evrizo.implusfull.provider/contacts");

    /**
     * Code both search_suggest_query paths map to; the contacts codes 0 and 1 are registered, but
     * query rejects them.
     */
    private static final int SEARCH_SUGGEST = 2;
    private static final UriMatcher sURIMatcher = makeUriMatcher();

    /**
     * Order matters: the values built in columnValuesOfQuery are matched to these columns by
     * position.
     */
    private static final String[] columns = {BaseColumns._ID, // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_ICON_2,
    };

    /**
     * Projection for stored searches: display1 serves as both the shown text and the query text,
     * and the format column is the constant 0.
     */
    private static final String[] mSuggestionProjection = {"0 AS " + SearchManager.SUGGEST_COLUMN_FORMAT,
            "display1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, "display1 AS " + SearchManager.SUGGEST_COLUMN_QUERY, BaseColumns._ID, };

    /**
     * The authority given to setupSuggestions is the same one makeUriMatcher registers.
     */
    public SuggestionProvider() {
        super();

        // Need to call setupSuggestions when constructing a
        // SearchRecentSuggestionsProvider
        setupSuggestions("de.evrizo.implusfull.provider", 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Only a URI with the single path segment "suggestions" stores anything; any other path leaves
     * rowID at -1, the throw below is caught and logged, and the method returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = -1;
        SQLiteDatabase myDB = null;
        Uri newURI = null;
        try {
            myDB = DBManager.openWritableDB();
            // An empty path is rejected before get(0) is read.
            int length = uri.getPathSegments().size();
            if (length < 1) {
                throw new IllegalArgumentException("Unknown Uri");
            }

            if (uri.getPathSegments().get(0).equals("suggestions") && length == 1) {
                rowID = DBManager.insert(myDB, "suggestions", "query", values);
                // if succeeded, return a URI for the new row, else throw an exception
                if (rowID > 0) {
                    newURI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowID));
                }
            }
            // A rowID of 0 neither throws nor builds a URI, so the result is null with no log
            // entry.
            if (rowID < 0) {
                throw new IllegalArgumentException("Unknown Uri");
            }
        } catch (Exception e) {
            Logger.w("store search Err-01", e);
        } finally {
            DBManager.safeClose(myDB);
        }
        // Observers are notified only after a row was created, and after the database was closed.
        if (newURI != null) {
            getContext().getContentResolver().notifyChange(newURI, null);
        }
        return newURI;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the suggest paths, with or without a trailing segment, are served; the contacts
        // paths fall to the default branch and throw.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                // The first selection argument carries the text typed by the user.
                return getSuggestions(selectionArgs[0]);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private Cursor getSuggestions(String query) {
        Cursor c = null;
        SQLiteDatabase myDB = null;
        // Null or empty text shows the search history instead of contacts.
        if (StringUtils.isEmpty(query)) {
            try {
                myDB = DBManager.openReadableDB();
                c = myDB.query("suggestions", mSuggestionProjection, null, null, null, null, "date DESC", null);
            } catch (Exception e) {
                Logger.w("get suggestion Err-03", e);
            } finally {
                DBManager.safeClose(myDB);
            }
        } else {
            MatrixCursor cur = new MatrixCursor(columns);
            // Lower-cased because getContactsByQuery compares against lower-cased names and IDs.
            Vector<ContactListElement> contacts = getContactsByQuery(query.toLowerCase());
            for (ContactListElement cle : contacts) {
                if (cle != null) {
                    // Every row gets id "0"; contacts with transport 'F' get an empty second text
                    // instead of their ID.
                    cur.addRow(columnValuesOfQuery("0", cle.getName(), cle.getTransport() == 'F' ? "" : cle.getID(), cle));
                }
            }
            c = cur;
        }

        return c;
    }

    /**
     * @param query lower-cased search text
     * @return visible contacts matching the query, sorted by relevance
     */
    public static Vector<ContactListElement> getContactsByQuery(String query) {

        // Commons-lang split treats every character of the separator string as a separator, not as
        // a regex, and drops empty tokens, so a query splits at spaces, dots and @ as well as the
        // bracket and backslash characters.
        String words[] = StringUtils.split(query, "[ \\.@]");

        Vector<ContactListElement> v = new Vector<ContactListElement>();

        for (Enumeration<ContactListElement> e = IMplusApp.getContactList().elements(); e.hasMoreElements(); ) {
            ContactListElement cle = e.nextElement();

            if (cle != null && cle.isVisibleInCL()) {
                int sc = 0;

                // Reset first, so a contact that fails this search keeps no score from an earlier
                // one.
                cle.setSearchCounter(sc);

                for (String s : words) {
                    // The name is split with a regex class (space, dot, @) and is split again for
                    // every query word.
                    String words2[] = cle.getName().toLowerCase().split("[ \\.@]");
                    for (String word : words2) {
                        int index = (word.toLowerCase()).indexOf(s);
                        if (index == 0) {
                            // A name word starting with the query word scores 15 when it consists
                            // only of characters of the query word, otherwise 10; an occurrence
                            // later in the word scores 2. For query "jo" and name "John Joseph",
                            // both words start with "jo" but contain other letters, giving 10 + 10
                            // = 20.
                            sc += (StringUtils.containsOnly(word, s)) ? 15 : 10;
                        } else if (index > 0) {
                            sc += 2;
                        }
                    }

                    // The ID is tried only while the running score is still 0, so once any earlier
                    // query word matched the name, later words are never checked against the ID.
                    if (sc == 0) {
                        int index = (cle.getID().toLowerCase()).indexOf(s);
                        if (index == 0) {
                            sc += 3;
                        } else if (index > 0) {
                            sc += 2;
                        }
                    }
                }
                if (sc > 0) {
                    // Contacts whose status is not 6 get one extra point.
                    if (cle.getStatus() != 6) {
                        sc++;
                    }
                    // The stored score is what the search comparator sorts by.
                    cle.setSearchCounter(sc);

                    v.add(cle);
                }
            }
        }

        try {
            // If sorting throws, the error is logged and the list is returned unsorted.
            Collections.sort(v, ContactListElement.getSearchComparator());
        } catch (RuntimeException re) {
            Logger.w("Can't sort search suggestions", re);
        }

        return v;
    }

    /**
     * Chooses the first icon: the avatar file as a file URI when an avatar is loaded and its file
     * exists, else the no_avatar drawable id.
     */
    private Object[] columnValuesOfQuery(String id, String word, String defenition, ContactListElement data) {
        String iconUrl = "";

        Object iconObj = iconUrl;

        // The drawable is used only to check that an avatar is loaded; the icon itself comes from
        // the avatar path.
        BitmapDrawable bd = AvatarManager.getAvatarForContact(data);

        if (bd != null) {
            // avatar loaded, so we have some avatar to show
            String avatarFileName = data.getAvatarPath();
            if (StringUtils.isNotEmpty(avatarFileName)) {
                File nextAvatar = new File(avatarFileName);
                Uri.Builder builded = (new Uri.Builder()).scheme("file");
                if (nextAvatar.exists()) {
                    builded.encodedPath(avatarFileName);
                    iconUrl = builded.toString();
                    iconObj = iconUrl;
                }
            }
        }
        // Values line up by position with the columns array: id as _ID, name as text 1, ID as text
        // 2, key as intent extra data, avatar as icon 1 and transport icon as icon 2.
        return new Object[]{ // _id
                id, // text1
                word, // text2
                defenition, // intent_extra_data
                data.getKey(), // icon1 (avatar)
                StringUtils.isNotEmpty(iconUrl) ? iconObj : R.drawable.no_avatar, // icon2 (transport icon)
                ResourceManager.getTransportIconByStatus(data.getTransport(), data.getStatus())};
    }

    /**
     * Both suggest paths share one code, so a typed query appended as a segment still matches;
     * "contacts/#" accepts numeric segments only.
     */
    private static UriMatcher makeUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("de.evrizo.implusfull.provider", "contacts", 0);
        matcher.addURI("de.evrizo.implusfull.provider", "contacts/#", 1);
        matcher.addURI("de.evrizo.implusfull.provider", "search_suggest_query", SEARCH_SUGGEST);
        matcher.addURI("de.evrizo.implusfull.provider", "search_suggest_query/*", SEARCH_SUGGEST);
        return matcher;
    }

    /**
     * deletes all saved search queries
     */
    public void clearHistory() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // No where clause, so every stored search row is removed.
            DBManager.delete(myDB, "suggestions", null, null);
        } catch (Exception e) {
            Logger.d("remove Suggestion Err-02", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

    /**
     * creates db table to store search suggestions
     */
    public static void initDataStorage() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            // IF NOT EXISTS makes repeated calls no-ops, and the unique display1 column with ON
            // CONFLICT REPLACE makes searching the same text again replace the earlier row instead
            // of failing.
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS suggestions"
                    + "(_id INTEGER PRIMARY KEY, display1"
                    + " TEXT UNIQUE ON CONFLICT REPLACE, display2 TEXT, "
                    + "icon INTEGER, query TEXT, "
                    + "date LONG" + ");");
        } catch (Exception e) {
            Logger.e("Can't create db table for suggestions", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

}
