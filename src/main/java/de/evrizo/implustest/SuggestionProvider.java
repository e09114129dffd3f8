/*
 * Serves search suggestions and stores recent search queries through a content provider.
 * Suggestion requests are routed by URI_MATCHER to getSuggestionCursor, which either reads the
 * stored "suggestions" table newest first or scores the app's contacts through
 * findMatchingContacts and packs the matches into a MatrixCursor. insert writes a query row into
 * the same table and notifies observers of the resulting content URI.
 */
package de.evrizo.implustest;

import a.a.a.a.f;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Contact;
import de.evrizo.im.util.avatar.AvatarStore;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.IconResolver;
import de.evrizo.im.util.common.DatabaseHelper;
import de.evrizo.implusfull.R;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Each row added in getSuggestionCursor fills these columns in exactly this order, so adding
	 * or reordering a column means changing that row array too.
	 */
	static final String[] SUGGESTION_COLUMNS = new String[] {
			BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,       /* Name in source */
			SearchManager.SUGGEST_COLUMN_TEXT_2,                        /* ID in source */
			SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,             /* Key in source */
			SearchManager.SUGGEST_COLUMN_ICON_1,                        /* AvatarPath */
			SearchManager.SUGGEST_COLUMN_ICON_2                         /* Network image */
	};
	static private final String AUTHORITY = "de.evrizo.implusfull.SuggestionProvider";
	static private final String PATH = "contacts";
	static private Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
	/**
	 * display1 is aliased twice, so the stored text is both shown and reused as the search query
	 * when a suggestion is picked.
	 */
	final static String[] SUGGESTION_PROJECTION = new String[] {
			"0 AS suggest_format",
			"display1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
			"display1 AS " + SearchManager.SUGGEST_COLUMN_INTENT_QUERY,
			BaseColumns._ID};
	/** Match code for some contacts. */
	private static final int SUGGEST_SOME_CONTACTS = 0;
	/** Match code for some contacts by query. */
	private static final int SUGGEST_SOME_CONTACTS_BY_QUERY = 1;
	/** Match code for getting suggestion queries. */
	private static final int SUGGESTION_QUERY = 2;
	private static final UriMatcher URI_MATCHER;

	static {
		// The "/#" pattern matches only a numeric segment, and both suggest-query patterns map to
		// the same code so that query handles them alike.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, PATH, SUGGEST_SOME_CONTACTS);
		URI_MATCHER.addURI(AUTHORITY, PATH + "/#", SUGGEST_SOME_CONTACTS_BY_QUERY);
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTION_QUERY);
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGESTION_QUERY);
	}

	public SuggestionProvider() {
		super();
		// The authority string must match AUTHORITY for the recent-query mode to apply to this
		// provider.
		setupSuggestions("de.evrizo.implusfull" + ".SuggestionProvider", DATABASE_MODE_QUERIES);
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Any failure, including an unsupported path, is caught and logged below, so callers get
		// null rather than an exception.
		Uri ret = null;
		SQLiteDatabase rdb = null;
		try {
			rdb = DatabaseHelper.openWritable();
			int sz = uri.getPathSegments().size();
			if (sz <= 0) {
				throw new IllegalArgumentException("Unknown Uri");
			}
			long id = -1;
			// Only a single-segment "suggestions" path is stored; any other path leaves id at -1
			// and is rejected.
			if (uri.getPathSegments().get(0).equals("suggestions") && sz == 1) {
				if ((id = DatabaseHelper.insert(rdb, "suggestions", "query", values)) > 0) {
					ret = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
				}
			}
			if (id < 0) {
				throw new IllegalArgumentException("Unknown Uri");
			}
		} catch (Exception e) {
			Logger.error("store search Err-01", e);
		} finally {
			DatabaseHelper.close(rdb);
		}
		// Notification happens after the database is closed and only for a successful insert.
		if (ret != null) {
			getContext().getContentResolver().notifyChange(ret, null);
		}

		return ret;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
						final String[] selectionArgs, final String sortOrder) {
		// The contact-list codes are registered but fall to the default branch, so they throw.
		switch (URI_MATCHER.match(uri)) {
			case SUGGESTION_QUERY:
				if (selectionArgs == null) {
					throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
				}
				// Only the first selection argument is used as the query text.
				return getSuggestionCursor(selectionArgs[0]);
			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	private static Cursor getSuggestionCursor(final String query) {
		Cursor res = null;
		// When f.l(query) holds, stored queries are returned instead of contact matches.
		if (f.l(query)) {
			SQLiteDatabase rdb = null;
			try {
				rdb = DatabaseHelper.openReadable();
				res = rdb.query("suggestions", SUGGESTION_PROJECTION,
						null, null, null, null, "date DESC", null);
			} catch (Exception e) {
				Logger.error("get suggestion Err-03", e);
			} finally {
				DatabaseHelper.close(rdb);
			}
		} else {
			MatrixCursor mcursor = new MatrixCursor(SUGGESTION_COLUMNS);
			Vector<Contact> res1 = findMatchingContacts(query.toLowerCase());
			for (Contact affec : res1) {
				if (affec == null) {
					continue;
				}
				String name = affec.getName();
				// Contacts whose transport is 'F' show a blank second line instead of their ID.
				String id = (affec.getTransport() == 'F') ? "" : affec.getID();
				String avatarPath = "";
				// A file URI is used only when an avatar is stored and its file exists on disk;
				// otherwise the row falls back to the no_avatar drawable.
				if (AvatarStore.getAvatar(affec) != null) {
					String fn = affec.getAvatarPath();
					if (f.m(fn)) {
						File avf = new File(fn);
						Uri.Builder builder = new Uri.Builder().scheme("file");
						if (avf.exists()) {
							builder.encodedPath(fn);
							avatarPath = builder.toString();
						}
					}
				}
				Object[] row = new Object[]{"0", name, id, affec.getKey(),
						f.m(avatarPath) ? avatarPath : R.drawable.no_avatar,
						IconResolver.getStatusIcon(affec.getTransport(), affec.getStatus())};
				mcursor.addRow(row);
			}
			return mcursor;
		}
		return res;
	}

	/**
	 * Scores every searchable contact against the query words and returns the positive scorers
	 * sorted by Contact's search-score comparator.
	 */
	private static Vector findMatchingContacts(final String text) {
		int score;

		// строка таблицы результата, список кандидатов на поиск
		Vector seachResult = new Vector();
		String queryS = text;
		String[] qList = f.split(queryS, "[ \\.@]");
		// для каждого контакта
		for (Enumeration contacts = IMplusApp.getContacts().elements(); contacts.hasMoreElements(); ) {
			Contact contact = (Contact) contacts.nextElement();
			if (contact != null && contact.isSearchable()) {

				// Resetting first leaves non-matching contacts with a score of 0.
				contact.setSearchScore(0);
				score = 0;

				// Score accumulates across all words. For example, the words "an" and "el" against
				// the name "Anna Bell" give 10 or 15 for "anna" (a prefix match, depending on f.c)
				// plus 2 for "bell" (a match at position 1).
				for (String word : qList) {
					String[] tmp = contact.getName().toLowerCase().split("[ \\.@]");
					for (String contactNameWord : tmp) {
						int pos = contactNameWord.toLowerCase().indexOf(word);
						if (pos == 0) {
							// началась с того самого слова
							if (f.c(contactNameWord, word)) {
								score += 15;
							} else {
								score += 10;
							}
						} else if (pos > 0) {
							score += 2;
						}
					}
					// The ID is checked only while no earlier word or name part has scored, so
					// once the name matches, later words are never tried against the ID.
					if (score == 0) {
						int pos = contact.getID().toLowerCase().indexOf(word);
						if (pos == 0) {
							// началась с того самого слова
							score += 3;
						} else if (pos > 0) {
							score += 2;
						}
					}
				}
				if (score > 0) {
					// Contacts whose status is not 6 get one extra point, ranking them above
					// otherwise equal contacts.
					if (contact.getStatus() != 6) {
						score += 1;
					}
					contact.setSearchScore(score);
					seachResult.add(contact);
				}
			}
		}
		// If sorting throws, the error is logged and the matches are returned in enumeration
		// order.
		try {
			Collections.sort(seachResult, Contact.getSearchScoreComparator());
		} catch (RuntimeException ex) {
			Logger.error("Can't sort search suggestions", ex);
		}
		return seachResult;
	}
}
