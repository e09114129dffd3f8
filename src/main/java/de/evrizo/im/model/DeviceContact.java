/*
 * Holds one contact: id, name, phone number, an optional email and starred flag, and the
 * DeviceContactSource it came from. It also has a free tag slot that callers set and later read
 * back unchanged.
 */
package de.evrizo.im.model;

public class DeviceContact {

	private String email;
	private int id;
	private String phoneNumber;
	private String name;
	private Boolean starred;
	private DeviceContactSource source;
	
	private Object tag;
	
	public DeviceContact(int id, String name,
			String phoneNumber, String email,
			Boolean starred, DeviceContactSource source) {
		super();
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.starred = starred;
		this.source = source;
	}

	/**
	 * This shorter form leaves email and starred null, so isStarred returns a null Boolean, which
	 * throws if unboxed.
	 */
	public DeviceContact(int id, String name, String phoneNumber, DeviceContactSource source) {
		super();
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.source = source;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public String getEmail() {
		return email;
	}

	public Boolean isStarred() {
		return starred;
	}

	public void setTag(Object tag) {
		this.tag = tag;		
	}
	
	public DeviceContactSource getSource() {
		return source;
	}
	
	public Object getTag() {
		return tag;
	}
	
}
