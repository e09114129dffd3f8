/*
 * Caches typed key/value settings in memory, with one map each for int, long, boolean and String,
 * backed by a SQLite table of text key, type and value columns. init creates the table when it is
 * absent and loads every row into the caches. Getters read only the caches. Each put updates its
 * cache and writes the row through to the table, on a new thread when asynchSave is set. Each row
 * is tagged with the simple Java type name, and on load it goes only to the storage with that
 * name.
 */
package de.evrizo.im.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.managers.DBManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is implementation of dictionary
 * which stores values not in private storage
 * of the application, but in a database.
 */
public class SqlLitePersistentDictionary 
		{
	
	private final String tableName;
	private final boolean asynchSave;
	/**
	 * These type names ("int", "boolean", "String", "long") are written into the type column, so
	 * existing rows are only read back while they stay unchanged.
	 */
	private final static String INT_TYPE = Integer.TYPE.getSimpleName();
	private final static String BOOLEAN_TYPE = Boolean.TYPE.getSimpleName();
	private final static String STRING_TYPE = String.class.getSimpleName();
	private final static String LONG_TYPE = Long.TYPE.getSimpleName();
	/**
	 * The lock is static, so update, delete and insert sequences are serialized across every
	 * dictionary instance, not just this one.
	 */
	private static final Object databaseWriteLocker = new Object();

	private SingleTypeStorage<Integer> intStorage;
	private SingleTypeStorage<Long> longStorage;
	private SingleTypeStorage<Boolean> booleanStorage;
	private SingleTypeStorage<String> stringStorage;

	public SqlLitePersistentDictionary(String tableName, boolean asynchSave) {
		super();
		// isEmpty is true for both null and "", so either name is rejected.
		if (StringUtils.isEmpty(tableName)) {
			throw new NullPointerException();
		}	
		this.tableName = tableName;
		this.asynchSave = asynchSave;
		// The int and long parsers can throw NumberFormatException on bad stored text, and the
		// loaders catch it per row.
		this.intStorage = new SingleTypeStorage<Integer>(new Serializer<Integer>(){
			@Override
			public Integer parse(String value) throws NumberFormatException {
				return Integer.parseInt(value);
			}		
		}, INT_TYPE);
		this.longStorage = new SingleTypeStorage<Long>(new Serializer<Long>() {
			@Override
			public Long parse(String value) throws NumberFormatException {
				return Long.parseLong(value);
			}		
		}, LONG_TYPE);
		this.booleanStorage = new SingleTypeStorage<Boolean>(new Serializer<Boolean>(){
			@Override
			public Boolean parse(String value) {
				// parseBoolean never throws; any text other than "true" (case ignored) becomes
				// false.
				return Boolean.parseBoolean(value);
			}		
		}, BOOLEAN_TYPE);
		this.stringStorage = new SingleTypeStorage<String>(new Serializer<String>(){
			@Override
			public String parse(String value) {
				return value;
			}		
		}, STRING_TYPE);
	}	

	/**
	 * Creates the table if it is missing and loads the cached values.
	 */
	public synchronized void init() {	
		if(! SQLUtils.existsTable(tableName)) {
			createTable(this.tableName);
		}
		// Loading runs after the table exists, so a freshly created table yields empty caches.
		reInitCaches();
	}
	
	public void printAllDataToLog() {
		Logger.i("Printing all loaded (cached) values of SettingsManager");
		final SingleTypeStorage<?>[] storages = 
			new SingleTypeStorage<?>[] {intStorage, longStorage, booleanStorage, stringStorage};
		for(SingleTypeStorage<?> storage: storages) {
			storage.logAllValues();
		}
	}

	public synchronized void reInitCaches() {
		Logger.d("reInitCaches()");
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openReadableDB();
			// Reads every row of the table. If the cursor is null, the caches are left untouched.
			c = DBManager.rawQuery(myDB, SQLUtils.createQuery((byte) 0, tableName, null), null);
			if (c != null) {
				fillStorages(c);
			} else {
				Logger.e("Unable to read IM+ settings from database");
			}
		} catch (Exception e) {
			// Failures are logged and swallowed. A failure during fillStorages leaves the caches
			// holding only the rows read so far.
			Logger.w("Error get IM+ settings from database", e);
		} finally {
			DBManager.safeClose(myDB);
			if (c != null)
				c.close();
		}
	}

	/**
	 * Merges rows from an external cursor without clearing the caches. Only keys in keysToImport,
	 * plus token-prefixed keys, are taken. Each one goes through putValue, so it is also written
	 * to this table. Rows with an unknown type are skipped.
	 */
	public synchronized void reInitCaches(Cursor c, HashSet<String> keysToImport) {
		if (c != null) {
			int keyInd = c.getColumnIndex("key");
			int typeInd = c.getColumnIndex("type");
			int valueind = c.getColumnIndex("value");
			while (c.moveToNext()) {
				String key = c.getString(keyInd);
				String type = c.getString(typeInd);
				String value = c.getString(valueind);
				if (keysToImport.contains(key) || isTransportTokenKey(key)) {
					Logger.d("Import settings. key: " + key + ", value: "
							+ (isTransportTokenKey(key) ? "***" : value));
					try {
						if (type.equals(INT_TYPE)) {
							intStorage.putValue(key, intStorage.serializer.parse(value));
						} else if (type.equals(BOOLEAN_TYPE)) {
							booleanStorage.putValue(key, booleanStorage.serializer.parse(value));
						} else if (type.equals(LONG_TYPE)) {
							longStorage.putValue(key, longStorage.serializer.parse(value));
						} else if (type.equals(STRING_TYPE)) {
							// Strings skip parsing because the String serializer returns its input
							// unchanged.
							stringStorage.putValue(key, value);
						}
					} catch (NumberFormatException e) {
						Logger.w("Stored bad values: key=" +
								key + " type=" + type + " value=" + value, e);
					}
				}
			}
		} else {
			Logger.e("Unable to read IM+ settings from cursor: " + c);
		}
	}

	/**
	 * Prefix match, so a key such as "vk_accestoken_2" also counts as a token key.
	 */
	private boolean isTransportTokenKey(String key) {
		return key.startsWith("FB_APPLICATION_KEY") ||
			   key.startsWith("vk_accestoken") ||
			   key.startsWith("gtalk_accestoken") ||
			   key.startsWith("gtalk_refreshtoken") ||
			   key.startsWith("skype_accestoken") ||
			   key.startsWith("skype_refreshtoken");
	}

	private void fillStorages(Cursor c) {
		// All four caches are cleared first, so a reload replaces the old contents instead of
		// merging with them.
		intStorage.clear();
		booleanStorage.clear();
		stringStorage.clear();
		longStorage.clear();
		final int keyInd = c.getColumnIndex("key");
		final int typeInd = c.getColumnIndex("type");
		final int valueind = c.getColumnIndex("value");
		while (c.moveToNext()) {
			final String key = c.getString(keyInd);
			final String type = c.getString(typeInd);
			final String value = c.getString(valueind);
			try {
				// Each storage ignores rows of another type, so a row lands in at most one cache.
				// An empty key throws IllegalArgumentException, which is not caught here and ends
				// the whole load.
				intStorage.checkTypeAndAdd(key, type, value);
				booleanStorage.checkTypeAndAdd(key, type, value);
				stringStorage.checkTypeAndAdd(key, type, value);
				longStorage.checkTypeAndAdd(key, type, value);
			} catch (NumberFormatException e) {
				Logger.w("Stored bad values: key=" +
						key + " type=" + type + " value=" + value, e);
			}
		}
	}

	public int getInt(String key, int defaultValue) {
		final Integer ret = intStorage.getValue(key);
		// The default is returned only when the key is absent from the int cache; a key stored
		// under another type is not seen.
		return ret != null ? ret : defaultValue;
	}

	public long getLong(String key, long defaultValue) {
		final Long ret = longStorage.getValue(key);
		return ret != null ? ret : defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		final Boolean ret = booleanStorage.getValue(key);
		return ret != null ? ret : defaultValue;
	}

	public String getString(String key, String defaultValue) {
		final String ret = stringStorage.getValue(key);
		// A stored empty string also yields the default.
		return !StringUtils.isEmpty(ret) ? ret :  defaultValue;
	}

	public boolean containsKey(String key) {
		return intStorage.containsKey(key) || longStorage.containsKey(key) ||
			booleanStorage.containsKey(key) || stringStorage.containsKey(key);
	}

	/**
	 * The put methods hold the same monitor as reInitCaches, so puts and reloads do not
	 * interleave.
	 */
	public synchronized void putInt(String key, int value) {
		intStorage.putValue(key, value);
	}

	public synchronized void putLong(String key, long value) {
		longStorage.putValue(key, value);
	}

	public synchronized void putBoolean(String key, boolean value) {
		booleanStorage.putValue(key, value);
	}

	public synchronized void putString(String key, String value) {
		stringStorage.putValue(key, value);
	}

	private void storeValueInBaseAsynch(final String key, final String type, final String value) {
		new Thread("store-settings-value") {
			@Override
			public void run() {
				storeValueInBase(key, type, value);
			}		
		}.start();
	}

	private void storeValueInBase(String key, String type, String value) {
		// Key and type must be non-empty; a null value is allowed and stored as SQL NULL.
		if(StringUtils.isEmpty(key) || StringUtils.isEmpty(type)) {
			throw new IllegalArgumentException("unable to store empty values key=" +
				key + " type=" + type + " value=" + value);
		}
		final ContentValues values = new ContentValues();		
		values.put("type", type);
		values.put("value", value);

		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			synchronized (databaseWriteLocker) {
				// Update, then insert if needed. With cnt 0 a row is inserted; with cnt 1 the
				// update is done; with cnt 2 both rows are deleted and one fresh row is inserted,
				// leaving a single row for the key.
				int cnt = DBManager.update(myDB, tableName, values,
					"key=?", new String[]{key});
				if (cnt > 1) {
					DBManager.delete(myDB, tableName, "key=?", new String[]{key});
					cnt = 0;
					Logger.w("more then 1 record with key " + key);
				}
				if (cnt == 0) {
					// The key column is only needed for the insert, since the update already
					// filters by key.
					values.put("key", key);
					DBManager.insert(myDB, tableName, null, values);
				}
			}
		} catch (Exception e) {
			Logger.w("storing values error: ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Returns a cursor over the rows for this key, or null if the query threw. The cursor is not
	 * closed here, so the caller owns it.
	 */
	public Cursor getValueFromBaseCursor(String key) {
		Cursor cursor = null;
		SQLiteDatabase myDB = null;
		Hashtable<String, String> mpArgs = new Hashtable<String, String>();
		mpArgs.put("key", key);
		try {
			myDB = DBManager.openReadableDB();
			cursor = DBManager.rawQuery(
				myDB,
				SQLUtils.createQuery((byte) 0, tableName, mpArgs),
				null);
		} catch(Exception e) {
			Logger.w("getValueFromBase error: ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
		return cursor;
	}

	private static void createTable(String name) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			// All three columns are text, and typed values are stored through
			// Serializer.serialize.
			final String cmd = "CREATE TABLE IF NOT EXISTS " + name + "(key VARCHAR, type VARCHAR, value VARCHAR)";
			Logger.i("Creating sqlite table: " + name);
			DBManager.execSQL(myDB, cmd);
		} catch (Exception e) {
			Logger.w("Create SqlLitePersistenDictionary table error: " + name, e);
		} finally {
			DBManager.safeClose(myDB);
		}	
	}

	private abstract class Serializer<T> {
		public String serialize(T value) {
			// Values are stored as their toString text; null stays null.
			return value == null ? null : value.toString();
		}
		abstract public T parse(String value) throws NumberFormatException;
	}
	
	/**
	 * Pairs one in-memory map with the serializer and type name used to read and write its rows.
	 */
	private class SingleTypeStorage<T> {
		private Map<String, T> cache = new HashMap<String, T>();
		private Serializer<T> serializer;
		private String typeName;

		public SingleTypeStorage(Serializer<T> serializer, String strType) {
			super();
			if(serializer == null) {
				throw new IllegalArgumentException("parser");
			} else if(StringUtils.isEmpty(strType)) {
				throw new IllegalArgumentException("strType");
			} else if(!INT_TYPE.equals(strType) && !BOOLEAN_TYPE.equals(strType) && !STRING_TYPE.equals(strType)
				&& !LONG_TYPE.equals(strType)) {
				throw new IllegalArgumentException("strType should be one of defined in SqlLitePersistentDictionary types");
			}
			this.serializer = serializer;
			this.typeName = strType;
		}
		
		public void clear() {
			cache.clear();
		}
		
		/**
		 * Rows of a different type are ignored silently. Parsing a row of this type may throw
		 * NumberFormatException.
		 */
		public void checkTypeAndAdd(String key, String strType, String value) throws NumberFormatException {		
			if(StringUtils.isEmpty(key)) {
				throw new IllegalArgumentException(key);
			} else if(StringUtils.isEmpty(strType)) {
				throw new IllegalArgumentException(key);
			} else if(typeName.equals(strType)) {
				cache.put(key, serializer.parse(value));
			}		
		}
		
		public T getValue(String key) {
			if(StringUtils.isEmpty(key)) {
				throw new IllegalArgumentException("empty key");
			} else if(!cache.containsKey(key)) {
				return null;
			}
			return cache.get(key);
		}
		
		public void putValue(String key, T value) {
			if(StringUtils.isEmpty(key)) {
				throw new IllegalArgumentException("empty key");
			} 
			cache.put(key, value);
			// The cache is updated before the database write, and storeValueInBase logs write
			// failures rather than throwing them.
			if (SqlLitePersistentDictionary.this.asynchSave) {
				storeValueInBaseAsynch(key, typeName, serializer.serialize(value));
			} else {
				storeValueInBase(key, typeName, serializer.serialize(value));
			}
		}
		
		public boolean containsKey(String key) {
			return cache.containsKey(key);
		}

		public void logAllValues() {
			final Iterator it = cache.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry pairs = (Map.Entry) it.next();
				final String key = (String) pairs.getKey();
				// Token values are masked, as in the import log.
				Logger.i("t: " + typeName + ", key: " + key + ", val: "
						+ (isTransportTokenKey(key) ? "***" : pairs.getValue()));
			}
		}
	}
}
