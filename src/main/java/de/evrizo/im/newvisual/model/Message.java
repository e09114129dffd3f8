/*
 * Holds one chat message: its direction or kind, a key, the sender nick, the text, an avatar path,
 * a timestamp and a saved flag. It also formats the timestamp as text using the app's locale and
 * time settings, through the shared application instance.
 */
package de.evrizo.im.newvisual.model;

import android.text.format.DateFormat;

import de.evrizo.im.base.IMplusApp;

public class Message{

	/**
	 * Expected to be one of INCOMING, OUTGOING or SYSTEM below. The setter does not check this.
	 */
	private byte type;
	private String cleKey;
	private String nick;
	private String message;
	private String avatarPath;
	/**
	 * Milliseconds since the epoch, as passed to DateFormat's format in both date methods.
	 */
	private long date;
	private boolean isSaved;
	
	public static final byte INCOMING = 0;
	public static final byte OUTGOING = 1;
	public static final byte SYSTEM = 2;
	
	public Message(byte type, String cleKey, String nick, String message, String avatarPath, long date, boolean isSaved){
		this.type = type;
		this.cleKey = cleKey;
		this.nick = nick;
		this.message = message;
		this.avatarPath = avatarPath;
		this.date = date;
		// The saved flag goes through its setter, while all other fields are assigned directly.
		setSaved(isSaved);
	}
	
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	
	public String getCleKey() {
		return cleKey;
	}
	public void setCleKey(String cleKey) {
		this.cleKey = cleKey;
	}
	
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getAvatarPath() {
		return avatarPath;
	}
	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}
	
	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}
	
	public boolean isSaved() {
		return isSaved;
	}
	
	public String getStringDate(){
		IMplusApp context = IMplusApp.getInstance();

		// The output is the date, then a space, then the time, with each part following the
		// device's format settings.
		String timeS = DateFormat.getTimeFormat(context).format(date);
		String dateS = DateFormat.getDateFormat(context).format(date);
		return dateS + " " + timeS;
	}
	
	/**
	 * Gives the time part only, in the device's 12- or 24-hour format, despite the name.
	 */
	public String getDateHHMM(){
		IMplusApp context = IMplusApp.getInstance();
		String timeS = DateFormat.getTimeFormat(context).format(date);
		return timeS;
	}
}
