/*
 * Lists the origins a DeviceContact can record, such as SMS inbox or outbox.
 */
package de.evrizo.im.model;

public enum DeviceContactSource {
		SMS_INBOX,
		SMS_OUTBOX,
		STARRED,
		PICTURE,
		EMAIL,
		WHATSAPP
}
