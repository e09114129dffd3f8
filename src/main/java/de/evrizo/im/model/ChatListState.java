/*
 * Process-wide singleton that keeps the saved state of a chat list as string pairs: a dialog key,
 * the first visible position and the top offset. Int values are stored as decimal strings and
 * parsed back when read.
 */
package de.evrizo.im.model;

import java.util.Hashtable;

public class ChatListState {
	public static final ChatListState instance = new ChatListState();
	
	public static ChatListState getInstance() {
		return instance;
	}
	
	Hashtable<String, String> properties = new Hashtable<String, String>();
	
	
	private static final String KEY_DIALOG_ID = "key_dialog_id";
	private static final String KEY_LIST_FIRST = "key_list_first";
	private static final String KEY_LIST_TOP = "key_list_top";
	
	
	
	public void setProperty(String key, String value){
		// Hashtable rejects null values with a NullPointerException, so setDialogKey(null) throws.
		properties.put(key, value);
	}
	
	public void setProperty(String key, int value){
		// Appending an empty string turns 42 into "42".
		properties.put(key, value+"");
	}
	
	public int getIntProperty(String key){
		// A key that was never set gives null, and Integer.parseInt(null) throws
		// NumberFormatException, for example getListTop before any setTop.
		return Integer.parseInt(properties.get(key));
	}
	
	public String getStringProperty(String key){
		return properties.get(key);
	}
	
	public String getDialogKey(){
		return getStringProperty(KEY_DIALOG_ID);
	}
	public int getListFirstVisiblePosition(){
		return getIntProperty(KEY_LIST_FIRST);
	}
	public int getListTop(){
		return getIntProperty(KEY_LIST_TOP);
	}
	
	
	/**
	 * This is true once any one of the keys has been set, not necessarily all three.
	 */
	public boolean isNotEmpty(){
		return !properties.isEmpty();
	}
	
	public void clear(){
		properties.clear();
	}
	
	public void setDialogKey(String dialogKey){
		setProperty(KEY_DIALOG_ID, dialogKey);
	}
	
	public void setFirstElement(int position){
		setProperty(KEY_LIST_FIRST, position);
	}
	
	public void setTop(int top){
		setProperty(KEY_LIST_TOP, top);
	}
}
