package de.evrizo.im.model;

/**
 * What the second line of a device contact row shows.
 */
public enum DeviceContactView {
		PHONE,
		EMAIL,
		ACCOUNT_NAME
}
