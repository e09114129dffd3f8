package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * One open chat or conference of an account: its users, messages, unread count, typing and OTR
 * state. DialogManager keeps the open ones under getDialogKey().
 */
public class DialogContent {

	private String cleOwnerDialog;
	private final char transport;
	private final String login;
	private String dialogID;
	private final String createdBy;
	private final Vector<String> users = new Vector<String>();
	private final Vector<Message> messages = new Vector<Message>();
	private final Vector<String> typingUsers = new Vector<String>();
	private String lastTypingUser;
	private long lastSendTyping;
	private String topic = "";
	private boolean conference, continuable = true, hidden, persistent, modified, otrEnabled, inviteScreenShown;
	private long lastModified = System.currentTimeMillis();
	private int newMessageCount;
	private String lastUnreadMessage;

	public DialogContent(String cleKey, String dialogID, String createdByForLog) {
		this(cleKey, ContactListElement.getTrFromContactKey(cleKey), ContactListElement.getLoginFromContactKey(cleKey),
				dialogID, createdByForLog);
	}

	public DialogContent(String cleKey, char tr, String login, String dialogID, String createdByForLog) {
		this.transport = tr;
		this.login = login;
		this.dialogID = dialogID;
		this.createdBy = createdByForLog;
		this.cleOwnerDialog = cleKey;
		// The owner is a user, unless it is the account itself (a room it joined or created).
		if (cleKey != null && !StringUtils.equalsIgnoreCase(ContactListElement.getIdFromContactKey(cleKey), login)) {
			users.add(cleKey);
		}
	}

	/** Null when there is no dialog ID. */
	public static String generateDialogKey(char tr, String login, String dialogID) {
		return (dialogID == null) ? null : "tr=" + tr + ";p=" + login + ";dlg=" + dialogID;
	}

	public static String generateDialogKey(ContactListElement cle, String dialogID) {
		return generateDialogKey(cle.getTransport(), cle.getLgn(), dialogID);
	}

	/** Most recently modified first. */
	public static Comparator<DialogContent> getComparator() {
		return new Comparator<DialogContent>() {
			@Override
			public int compare(DialogContent d1, DialogContent d2) {
				return Long.compare(d2.getLastModified(), d1.getLastModified());
			}
		};
	}

	public String getDialogKey() {
		return generateDialogKey(transport, login, dialogID);
	}

	public String getDialogID() {
		return dialogID;
	}

	public void setDialogID(String dialogID) {
		this.dialogID = dialogID;
	}

	public char getTransport() {
		return transport;
	}

	public String getLogin() {
		return login;
	}

	public String getCleOwnerDialog() {
		return cleOwnerDialog;
	}

	public void setCleOwnerDialog(ContactListElement cle) {
		cleOwnerDialog = (cle == null) ? null : cle.getKey();
	}

	/** The first user, the contact of a one-to-one dialog. */
	public String getDialogUser() {
		synchronized (users) {
			return users.isEmpty() ? null : users.firstElement();
		}
	}

	public Vector<String> getUsers() {
		return users;
	}

	public boolean hasUser(ContactListElement cle) {
		return cle != null && users.contains(cle.getKey());
	}

	public void addUser(String cleKey) {
		synchronized (users) {
			if (cleKey != null && !users.contains(cleKey)) {
				users.add(cleKey);
				modified = true;
			}
		}
	}

	public void userLeftConversation(ContactListElement cle) {
		users.remove(cle.getKey());
		cle.removeDialogByID(dialogID);
		userStopTyping(cle.getKey());
		modified = true;
	}

	public boolean isConference() {
		return conference;
	}

	public void setConference(boolean conference) {
		this.conference = conference;
	}

	public boolean isContinueable() {
		return continuable;
	}

	public void setContinuable(boolean continuable) {
		this.continuable = continuable;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** A one-to-one dialog without a topic shows its contact's name. */
	public String getTopic() {
		if (StringUtils.isEmpty(topic) && !conference && cleOwnerDialog != null) {
			ContactListElement cle = IMplusApp.getContactList().getElement(cleOwnerDialog);
			if (cle != null) {
				return cle.getName();
			}
		}
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = (topic == null) ? "" : topic;
	}

	public boolean wasInviteScreenShown() {
		return inviteScreenShown;
	}

	public void inviteScreenWasShown() {
		inviteScreenShown = true;
	}

	/** Leaving a conference that is still going. */
	public boolean needToLeaveConference() {
		return conference && continuable;
	}

	public void leaveConference() {
		IMplusApp.getTransport().leaveConference(transport, login, dialogID);
	}

	public void destroyRoom() {
		IMplusApp.getTransport().destroyXMPPConferenceRoom(transport, login, dialogID);
		continuable = false;
		ConferenceStore.getInstance().dropDialog(this);
		DialogManager.removeDialog(this, false);
	}

	public Vector<Message> getMessages() {
		return messages;
	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	/**
	 * Adds the message in date order. A message whose non-empty ID and type are already in the
	 * dialog is refused.
	 */
	public boolean addMessage(Message msg) {
		if (msg == null) {
			return false;
		}
		synchronized (messages) {
			if (StringUtils.isNotEmpty(msg.getMsgId())) {
				for (Message m : messages) {
					if (msg.getMsgId().equals(m.getMsgId()) && m.getType() == msg.getType()) {
						return false;
					}
				}
			}
			int i = messages.size();
			while (i > 0 && messages.get(i - 1).getDate() > msg.getDate()) {
				i--;
			}
			messages.add(i, msg);
		}
		if (msg.getDate() > lastModified) {
			lastModified = msg.getDate();
		}
		modified = true;
		return true;
	}

	public Message getLastMessage() {
		synchronized (messages) {
			return messages.isEmpty() ? null : messages.lastElement();
		}
	}

	public long getLastMessageTimeStamp() {
		Message m = getLastMessage();
		return (m == null) ? 0 : m.getDate();
	}

	public boolean hasDialogMessageWithMsgId(String msgId) {
		synchronized (messages) {
			for (Message m : messages) {
				if (StringUtils.isNotEmpty(msgId) && msgId.equals(m.getMsgId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Sets the status of the message and, if it is stored, of its row. */
	public void setMessageStatus(String msgId, int status) {
		synchronized (messages) {
			for (Message m : messages) {
				if (StringUtils.equals(msgId, m.getMsgId())) {
					m.setMessageStatus(status);
					if (m.isSaved()) {
						MessageManager.getInstance().setMessageStatus(m);
					}
				}
			}
		}
	}

	public void removeSystemMessage(String msgId) {
		synchronized (messages) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if (m.getType() == 2 && StringUtils.equals(msgId, m.getMsgId())) {
					messages.remove(i);
				}
			}
		}
	}

	/** Stores the incoming and outgoing messages not stored yet. */
	public void saveMessages() {
		ArrayList<Message> toSave = new ArrayList<Message>();
		synchronized (messages) {
			for (Message m : messages) {
				if (!m.isSaved() && (m.getType() == 0 || m.getType() == 1)) {
					toSave.add(m);
				}
			}
		}
		MessageManager.getInstance().storeMessages(this, toSave);
	}

	/** Loads the stored messages older than the oldest one in memory. */
	public void restoreLastMessagesFromDB() {
		long dateFrom;
		synchronized (messages) {
			dateFrom = messages.isEmpty() ? Long.MAX_VALUE : messages.firstElement().getDate();
		}
		LinkedList<Message> list = MessageManager.getInstance().getMessagesFromDB(getStoreCle(), this, dateFrom);
		if (list != null) {
			for (Message m : list) {
				addMessage(m);
			}
		}
	}

	/** The contact whose key files the messages of a one-to-one dialog. */
	private ContactListElement getStoreCle() {
		String key = (cleOwnerDialog != null) ? cleOwnerDialog : getDialogUser();
		ContactListElement cle = (key == null) ? null : IMplusApp.getContactList().getElement(key);
		if (cle == null) {
			cle = new ContactListElement(transport, (key == null) ? login : ContactListElement.getIdFromContactKey(key), login, false);
		}
		return cle;
	}

	public void mergeData(DialogContent other) {
		if (other == null) {
			return;
		}
		for (String user : new ArrayList<String>(other.getUsers())) {
			addUser(user);
		}
		for (Message m : new ArrayList<Message>(other.getMessages())) {
			addMessage(m);
		}
		newMessageCount += other.newMessageCount;
		if (other.lastUnreadMessage != null) {
			lastUnreadMessage = other.lastUnreadMessage;
		}
		if (StringUtils.isEmpty(topic)) {
			setTopic(other.topic);
		}
		if (other.lastModified > lastModified) {
			lastModified = other.lastModified;
		}
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void incDlgNewMessageCount(int count) {
		newMessageCount += count;
	}

	public void decDlgNewMessageCount(int count) {
		newMessageCount = Math.max(0, newMessageCount - count);
	}

	/** Marks every message read, in memory and in the store. */
	public void resetNewMessagesCount() {
		newMessageCount = 0;
		synchronized (messages) {
			for (Message m : messages) {
				m.setRead(true);
			}
		}
		MessageManager.getInstance().updateReadState(conference ? dialogID : getStoreCle().getShortKey(), transport, login, true);
	}

	public void setLastUnreadMessage(String text) {
		lastUnreadMessage = text;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void updateLastModified() {
		lastModified = System.currentTimeMillis();
		modified = true;
	}

	public void setModifided(boolean modified) {
		this.modified = modified;
	}

	public boolean isPeerTyping() {
		return !typingUsers.isEmpty();
	}

	public String getCleKeyOfLastTypingUser() {
		return lastTypingUser;
	}

	public void userStartTyping(String cleKey) {
		if (!typingUsers.contains(cleKey)) {
			typingUsers.add(cleKey);
		}
		lastTypingUser = cleKey;
	}

	public void userStopTyping(String cleKey) {
		synchronized (typingUsers) {
			typingUsers.remove(cleKey);
			lastTypingUser = typingUsers.isEmpty() ? null : typingUsers.lastElement();
		}
	}

	public void stopAllTyping() {
		typingUsers.clear();
		lastTypingUser = null;
	}

	public long getLastSendTyping() {
		return lastSendTyping;
	}

	public void updateLastSendTyping() {
		lastSendTyping = System.currentTimeMillis();
	}

	public void resetLastSendTyping() {
		lastSendTyping = 0;
	}

	public boolean isOTREnabled() {
		return otrEnabled;
	}

	public void setOTREnabled(boolean otrEnabled) {
		this.otrEnabled = otrEnabled;
	}

	/** Stores the messages when saveToDB is set. */
	public void onPauseDialog(boolean saveToDB) {
		if (saveToDB) {
			saveMessages();
		}
	}

	public void onCloseDialog(boolean saveToDB) {
		stopAllTyping();
		DialogManager.removeDialog(this, saveToDB);
	}

	@Override
	public String toString() {
		return "DialogContent{" + getDialogKey() + ", conference=" + conference + ", users=" + users.size()
				+ ", messages=" + messages.size() + ", unread=" + newMessageCount + ", createdBy=" + createdBy + "}";
	}
}
