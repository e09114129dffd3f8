/*
 * Stores a key plus a synchronized string table of typed values, filled through putData and
 * returned live by getHashtable.
 */
package de.evrizo.im.newvisual.model;

import java.util.Hashtable;

public class UserInfo {

	private String key;
	private final Hashtable<String, String> hashtable;

	public UserInfo(String key) {
		hashtable = new Hashtable<String, String>();
		this.key = key;
	}

	public String getKey() {
		if (key == null) key = "";
		return key;
	}

	public Hashtable<String, String> getHashtable() {
		return hashtable;
	}

	/**
	 * A null type or value throws NullPointerException; a repeated type replaces its earlier
	 * value.
	 */
	public void putData(String type, String value) {
		hashtable.put(type, value);
	}
}
