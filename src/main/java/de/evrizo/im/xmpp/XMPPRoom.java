package de.evrizo.im.xmpp;

import org.apache.commons.lang.StringUtils;

/**
 * It is simple bean class for XMPP group chat
 */
public class XMPPRoom {
	private char trID;
	private String mLogin;
	private String mTopic;
	private String mID;

	public XMPPRoom(char tr, String login, String jid, String name) {
		trID = tr;
		mLogin = login;
		mTopic = name;
		mID = jid;
	}

	/**
	 * Login, topic and ID stay null here, so getName() returns null.
	 */
	public XMPPRoom() {
		trID = '\0';
	}

	/**
	 * Returns login aka nickname in room
	 *
	 * @return String login
	 */
	public String getLogin() {
		return mLogin;
	}

	/**
	 * Returns transport id
	 */
	public char getTransport() {
		return trID;
	}

	/**
	 * Returns room's ID (its JID).
	 */
	public String getID() {
		return mID;
	}

	/**
	 * Returns name of room that will be shown to user inside list of rooms
	 */
	public String getName() {
		// Falls back to the JID when the topic is null or empty, so a room still gets a label in
		// the list.
		return StringUtils.isNotEmpty(mTopic) ? mTopic : mID;
	}
}
