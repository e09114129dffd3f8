/*
 * Wraps one account's string parameters, read by key through getString, getBool and getByte,
 * together with in-memory connection state, group names, reconnect backoff, an avatar cache and
 * per-service capability flags. The constructor derives the state and the capability flags from
 * the "state" and "tr" params. Some setters change only memory (setState, storeState, setCleHash).
 * Others also copy every param into ContentValues and hand them to TransportSettings, mostly
 * asynchronously. storeState's value reaches storage only with the next full write.
 */
package de.evrizo.im.net;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for account operations 
 * 
 */
public class TransportDescriptor {
	private String cleHash;
	private final ArrayList<String> groups = new ArrayList<String>();
	private boolean rosterReceived;
	private boolean endStatusReceived;
	private Hashtable<String, String> params;
	/**
	 * One of the STATE_ constants; setState changes only this field, while storeState also copies
	 * it into the "state" param.
	 */
	private byte state = STATE_DISCONNECTED;
	/**
	 * True when the saved state was STATE_CONNECTED; cleared by connectionRestored.
	 */
	private boolean restoreConnection;
	private BitmapDrawable avatarBitmap = null;
	private String avatarPath = "";

	// layers flags
	private boolean supportContactAdd;
	private boolean supportContactDelete;
	private boolean supportContactRename;
	private boolean supportOfflineMessages;
	private boolean supportDNDStatus;
	private boolean supportInvisibleStatus;
	private boolean supportAvatarManage;
	private boolean supportAvatarRemove;
	private boolean supportContactBlocking;
	/**
	 * Set here only; the constructor does not override it for any service.
	 */
	private boolean supportAwayStatus = true;

	/**
	 * Starts true; callers clear it through setNeedJoinToConference.
	 */
	private boolean needJoinToConference = true;
	private boolean authWasReceived;
	/**
	 * Linear backoff: countReconnectDelay sets reconnectDelay to reconnectCount × 5000 ms.
	 */
	private int reconnectCount;
	private int reconnectDelay;

	/**
	 * Values 0–3 and 6–10 are connection states held in state. 4 and 5 are account status values,
	 * compared with the "status" param by isDisable.
	 */
	public static final byte STATE_DISCONNECTED = 0;
	public static final byte STATE_CONNECTED = 1;
	public static final byte STATE_PROGRESS = 2;
	public static final byte STATE_RECONNECT = 3;
	public static final byte ACCOUNT_ENABLED = 4;
	public static final byte ACCOUNT_DISABLED = 5;
	public static final byte STATE_INPUSH = 6;
	public static final byte STATE_UNREGISTERED = 7;
	public static final byte STATE_PHONESENDED = 8;
	public static final byte STATE_REGISTERED = 9;
	public static final byte STATE_USEDONANOTHERPHONE = 10;

	private long lastDisconnectTime = 0; // last disconnect time, required for performing check: whether can show ticker
	private static final int SHOW_TICKER_INTERVAL = 2 * 60 * 1000; // every two minutes show ticker

	/**
	 * A saved state of connected marks the account for reconnection. Then, except for service 'B',
	 * any saved state other than disconnected or in-push is reset to disconnected: saved 2 becomes
	 * 0, while 'B' keeps 2. A non-numeric "state" throws NumberFormatException.
	 */
	public TransportDescriptor(Hashtable<String, String> params) {
		this.params = params;
		if (params.containsKey("state")) {
			state = Byte.parseByte(params.get("state"));
			if (state == STATE_CONNECTED) {
				restoreConnection = true;
				Logger.d("Do restore connection to: " + params.get("login"));
			}
			if (state != STATE_DISCONNECTED && state != STATE_INPUSH && getTrID() != 'B') {
				state = STATE_DISCONNECTED;
			}
		}
		// set default layers state
		supportContactAdd = true;
		supportContactDelete = true;
		supportContactRename = true;
		supportOfflineMessages = true;
		supportDNDStatus = true;
		supportInvisibleStatus = true;
		supportAvatarManage = true;
		supportAvatarRemove = true;
		supportContactBlocking = true;
		// override layers supports
		switch (getTrID()) {
		case 'B':
			supportContactAdd = false;
			supportContactDelete = false;
			supportContactRename = false;
			supportOfflineMessages = true;
			supportDNDStatus = false;
			supportInvisibleStatus = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			supportContactBlocking = false;
			break;
		case 'F':
			supportContactAdd = false;
			supportContactDelete = false;
			supportContactRename = false;
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportAvatarManage = false;
			break;
		case 'G':
			supportDNDStatus = false;
			break;
		case 'J':
			supportInvisibleStatus = false;
			break;
		case 'K':
			supportAvatarManage = false;
			break;
		case 'P':
			supportAvatarManage = false;
			break;
		case 'R':
			supportAvatarManage = false;
			break;
		case 'V':
			supportContactAdd = false;
			supportContactDelete = false;
			supportContactRename = false;
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportAvatarManage = false;
			break;
		case 'X':
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportAvatarRemove = false;
			break;
		}
	}

	public boolean doRestoreConnection() {
		return restoreConnection;
	}

	public int getGroupsCount() {
		return groups == null ? 0 : groups.size();
	}

	public boolean isRosterReceived() {
		return rosterReceived;
	}

	public void setRosterReceived(boolean rosterReceived) {
		this.rosterReceived = rosterReceived;
	}

	public boolean isEndStatusReceived() {
		return endStatusReceived;
	}

	public void setEndStatusReceived(boolean endStatusReceived) {
		this.endStatusReceived = endStatusReceived;
	}

	/**
	 * Requires a non-empty "tr" param; with none, getString returns "" and charAt(0) throws
	 * StringIndexOutOfBoundsException.
	 */
	public char getTrID() {
		return getString("tr").charAt(0);
	}

	public String getLogin() {
		return getString("login");
	}

	public String getScreen() {
		return getString("screen");
	}

	/**
	 * Falls back from the "name" param to the screen name, then to the login.
	 */
	public String getTransportDescriptorName() {
		String trName = getString("name");
		if (!StringUtils.isNotEmpty(trName)) {
			if (StringUtils.isNotEmpty(getScreen())) {
				trName = getScreen();
			} else {
				trName = getLogin();
			}
		}
		return trName;
	}

	/**
	 * Only the exact string "true" counts; a missing key gives false.
	 */
	public boolean getBool(String key) {
		return params.containsKey(key) ? "true".equals(params.get(key)) : false;
	}

	/**
	 * A missing key gives "" rather than null, so callers can use the result directly.
	 */
	public String getString(String key) {
		return params.containsKey(key) ? params.get(key) : "";
	}

	/**
	 * A missing key gives 0; a non-numeric value throws NumberFormatException.
	 */
	private byte getByte(String key) {
		return params.containsKey(key) ? Byte.parseByte(params.get(key)) : (byte) 0;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public boolean isConnected() {
		return state == STATE_CONNECTED;
	}

	public boolean isConnectedORInProgress() {
		return state == STATE_CONNECTED || state == STATE_PROGRESS;
	}

	public boolean isInProgress() {
		return state == STATE_PROGRESS;
	}

	/**
	 * Compares the stored "status" param, written by setAccountStatus, with ACCOUNT_DISABLED (5).
	 */
	public boolean isDisable() {
		return getByte("status") == ACCOUNT_DISABLED;
	}

	/**
	 * Returns a new list each time; for 'Y' the localized address-book group is left out.
	 */
	public ArrayList<String> getGroups() {
		String address_book = IMplusApp.getInstance().getString(R.string.address_book);
		char tr = getTrID();
		ArrayList<String> grps = new ArrayList<String>();
		for (String grp : groups) {
			if (tr == 'Y' && address_book.equals(grp)) { // skip static address book group only for 'Y' transport
				continue;
			} else {
				grps.add(grp);
			}
		}
		return grps;
	}

	/**
	 * Ignores duplicates, so groups keeps insertion order with each name once.
	 */
	public void addGroup(String group) {
		if (groups != null && groups.indexOf(group) < 0) {
			groups.add(group);
		}
	}

	public void addGroups(ArrayList<String> groups) {
		for (int i = 0; i < groups.size(); i++) {
			addGroup(groups.get(i));
		}
	}

	public String getCleHash() {
		return cleHash;
	}

	public void setCleHash(String cleHash) {
		this.cleHash = cleHash;
	}

	public Hashtable<String, String> getParams() {
		return params;
	}

	public void setParams(Hashtable<String, String> params) {
		this.params = params;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[ trID=").append(getTrID());
		buf.append("[ login=").append(getLogin());
		buf.append("[ trName=").append(getTransportDescriptorName());
		buf.append("[ state=").append(state);
		buf.append("[ encodind=").append(getString("encoding"));
		buf.append("[ ssl=").append(getBool("ssl"));
		buf.append("[ host=").append(getString("host"));
		buf.append("[ port=").append(getString("port"));
		buf.append(" ]");
		return buf.toString();
	}

	/**
	 * Saves the status of the account
	 */
	public void setAccountStatus(byte status) {
		ContentValues contValues = new ContentValues();
		// update tr desc. params
		for (Enumeration<String> en = params.keys(); en.hasMoreElements(); ) {
			final String key = en.nextElement();
			final String value = params.get(key);
			contValues.put(key, value);
		}
		// put status into params
		params.put("status", String.valueOf(status));
		contValues.put("status", status);
		TransportSettings.getInstance().addOrUpdateAccountAsync(contValues, null);
	}

	/**
	 * Helper method to store transport descriptor state; it is written by the next updateAccount
	 * or storeIsInPush.
	 */
	public void storeState(byte state) {
		this.state = state;
		// put state into params
		params.put("state", String.valueOf(state));
	}

	/**
	 * Writes all params to storage, on a new thread unless sync is set.
	 */
	public void updateAccount(Bundle widgetBundles, boolean sync) {
		ContentValues contValues = new ContentValues();
		// update tr desc. params
		for (Enumeration<String> en = params.keys(); en.hasMoreElements(); ) {
			final String key = en.nextElement();
			final String value = params.get(key);
			contValues.put(key, value);
		}
		if (sync) {
			TransportSettings.getInstance().addOrUpdateAccount(contValues, widgetBundles);
		} else {
			TransportSettings.getInstance().addOrUpdateAccountAsync(contValues, widgetBundles);
		}
	}

	/**
	 * storeIsInPush stores the flag as "1" or "0"; any other value reads as false.
	 */
	public boolean getIsInPush() {
		return "1".equals(getString("isinpush"));
	}

	/**
	 * Sets the push flag; store writes the account at once.
	 */
	public void storeIsInPush(boolean isInPush, Bundle widgetBundles, boolean store) {
		params.put("isinpush", isInPush ? "1" : "0");
		if (store) {
			updateAccount(widgetBundles, false);
		}
	}

	public String getHistoryToken() {
		return getString("historytoken");
	}

	public void setHistoryToken(String historyToken) {
		// A null token is stored as "" because Hashtable rejects null values; all params are then
		// written asynchronously.
		params.put("historytoken", historyToken == null ? "" : historyToken);
		updateAccount(null, false);
	}

	public void setSaveHistory(boolean saveHistory) {
		// Stored as "true" or "false", the form getBool reads back.
		params.put("savehistory", String.valueOf(saveHistory));
		updateAccount(null, false);
	}

	public String getVKLastMsgTime() {
		return getString("vklastmsgtime");
	}

	public String getMambaLastMsgId() {
		return getString("mambalastmsgid");
	}

	public boolean isOauthAccount() {
		return getBool("isoauth");
	}

	/**
	 * Name shown for the user's own messages: the screen name, else the login.
	 */
	public String getOutgoingMsgAuthorName() {
		return StringUtils.isNotEmpty(getScreen()) ? getScreen() : getLogin();
	}

	public String getTDNameExcludeScreenName() {
		String trName = getString("name");
		return StringUtils.isNotEmpty(trName) ? trName : getLogin();
	}

	/**
	 * Connected, or kept connected by the gate while in push.
	 */
	public boolean isConnectedExtended() {
		return isConnected() || getIsInPush();
	}

	public boolean isNeedJoinToConference() {
		return needJoinToConference;
	}

	public void setNeedJoinToConference(boolean needJoinToConference) {
		this.needJoinToConference = needJoinToConference;
	}

	public boolean isAuthWasReceived() {
		return authWasReceived;
	}

	public void setAuthWasReceived() {
		authWasReceived = true;
	}

	public void connectionRestored() {
		restoreConnection = false;
	}

	public int getReconnectCount() {
		return reconnectCount;
	}

	public int getReconnectDelay() {
		return reconnectDelay;
	}

	/**
	 * Counts one more reconnect; each waits 5 s longer than the one before.
	 */
	public void countReconnectDelay() {
		reconnectCount++;
		// For example, the third call gives count 3 and delay 15000 ms; resetReconnectCount brings
		// both back to 0.
		reconnectDelay = reconnectCount * 5000;
	}

	public void resetReconnectCount() {
		reconnectCount = 0;
		reconnectDelay = 0;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	/**
	 * Lazily composes the avatar path from service and login, then loads and caches the bitmap
	 * under this object's lock. An empty path returns the default avatar without caching anything.
	 * If the load leaves the bitmap null, the next call tries again.
	 */
	public BitmapDrawable getAvatar() {
		synchronized (this) {
			if (avatarBitmap == null) {
				// compose avatar path if not known yet
				if (StringUtils.isEmpty(avatarPath)) {
					avatarPath = AvatarPathHelper.composeAvatarPath(getTrID(), getLogin());
				}
				if (StringUtils.isNotEmpty(avatarPath)) {
					setAvatarPathAndCacheAvatar(avatarPath);
				} else {
					return AvatarManager.AVATAR_DEF;
				}
			}
			return avatarBitmap;
		}
	}

	/**
	 * Replaces the cached bitmap with the medium-size image at the given path. getAvatar calls
	 * this while already holding the lock, which works because Java monitors are reentrant.
	 */
	public void setAvatarPathAndCacheAvatar(String avatarPath) {
		this.avatarPath = avatarPath;
		synchronized (this) {
			avatarBitmap = AvatarManager.getAvatarMedium(avatarPath);
		}
	}

	/**
	 * True once more than two minutes have passed since the last disconnect: 90 s after gives
	 * false, 150 s after gives true. With no disconnect recorded the time is 0, so it returns
	 * true.
	 */
	public boolean canShowTicker() {
		return System.currentTimeMillis() - lastDisconnectTime > SHOW_TICKER_INTERVAL;
	}

	public void setLastDisconnectTime(long lastDisonnectTime) {
		this.lastDisconnectTime = lastDisonnectTime;
	}

	public boolean isSupportOfflineMessages() {
		return supportOfflineMessages;
	}

	public boolean isSupportContactDelete() {
		return supportContactDelete;
	}

	public boolean isSupportContactRename() {
		return supportContactRename;
	}

	public boolean isSupportContactAdd() {
		return supportContactAdd;
	}

	public boolean isSupportDNDStatus() {
		return supportDNDStatus;
	}

	public boolean isSupportInvisibleStatus() {
		return supportInvisibleStatus;
	}
    public boolean isSupportAvatarManage(){
    	return supportAvatarManage;
    }
    public boolean isSupportAvatarRemove(){
    	return supportAvatarRemove;
    }

	public boolean isSupportContactBlocking() {
		return supportContactBlocking;
	}

	public boolean isSupportAwayStatus() {
		return supportAwayStatus;
	}

	/**
	 * Lists the 13 service letters this client handles; any other letter returns false.
	 */
	public static boolean isSupportedIMService(char tr) {
		return (tr == 'M' || tr == 'I' || tr == 'A'
			|| tr == 'J' || tr == 'Y' || tr == 'G'
			|| tr == 'P' || tr == 'K' || tr == 'F'
			|| tr == 'V' || tr == 'X' || tr == 'R'
			|| tr == 'B');
	}

	public static boolean isServiceSupportContinousConference(char trID) {
		return trID == 'K';
	}

	public static boolean isServiceSupportNonContinousConference(char trID) {
		return trID == 'M' || trID == 'I' || trID == 'A';
	}

	/**
	 * True for 'K', 'M', 'I' or 'A'.
	 */
	public static boolean isServiceSupportConference(char trID) {
		return isServiceSupportNonContinousConference(trID) || isServiceSupportContinousConference(trID);
	}

	/**
	 * Group chat rooms on the XMPP services: GTalk, Jabber and Yandex.
	 */
	public static boolean isServiceSupportXMPPConference(char trID) {
		return trID == 'G' || trID == 'J' || trID == 'X';
	}

	/**
	 * Accepts any service with either a general or an XMPP conference: K, M, I, A, G, J or X.
	 */
	public static boolean isServiceSupportAddContactsToConference(DialogContent dialog, char trID) {
		return isServiceSupportConference(trID) || isServiceSupportXMPPConference(trID);
	}

	/**
	 * Services whose gate account can report new e-mail: GTalk, Yahoo, MSN, Mail.ru and Yandex.
	 */
	public static boolean isSupportEmailNotifications(char trID) {
		return trID == 'G' || trID == 'Y' || trID == 'M' || trID == 'R' || trID == 'X';
	}

	/**
	 * The phone number is kept in "reallogin", not in "login".
	 */
	public String getBeepPhone() {
		return getString("reallogin");
	}

	public byte getBeepState() {
		return getByte("beepstate");
	}

	public String getBeepCountryCode() {
		return getString("countrycode");
	}

	/**
	 * Follows the same write path as setAccountStatus, but for "beepstate", which getBeepState
	 * reads back with getByte.
	 */
	public void setBeepState(byte state) {
		ContentValues contValues = new ContentValues();
		// update tr desc. params
		for (Enumeration<String> en = params.keys(); en.hasMoreElements(); ) {
			final String key = en.nextElement();
			final String value = params.get(key);
			contValues.put(key, value);
		}
		// put beep state into params
		params.put("beepstate", "" + state);
		contValues.put("beepstate", state);
		TransportSettings.getInstance().addOrUpdateAccountAsync(contValues, null);
	}
}
