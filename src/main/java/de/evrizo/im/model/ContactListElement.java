package de.evrizo.im.model;

import android.util.Pair;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.implusfull.R;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ContactListElement implements Comparable<ContactListElement> {

	public static final byte STATUS_UNKNOWN   = (byte)0xFF;
	public static final byte STATUS_ONLINE    = (byte)0x01;
	public static final byte STATUS_AWAY      = (byte)0x02;
	public static final byte STATUS_DND       = (byte)0x03;
	public static final byte STATUS_NA        = (byte)0x04;
	public static final byte STATUS_INVISIBLE = (byte)0x05;
	public static final byte STATUS_OFFLINE   = (byte)0x06;
	public static final byte STATUS_MAP       = (byte)0x07;
	public static final byte STATUS_ONMOBILE  = (byte)0x08;
	
	public static final byte BLOCKEDSTATUS_UNKNOWN  = (byte) 0xFF;
	public static final byte BLOCKEDSTATUS_FALSE    = (byte) 0x00;
	public static final byte BLOCKEDSTATUS_TRUE     = (byte) 0x01;

	private char   transportType;
	private char   nativeTransportType;
	private byte   status = STATUS_OFFLINE;
	private String id;
	private String lgn;
	private String name;
	private String displayName  = "";
	private String psm;	
	private String groupId;
	private String id2;
	private String avatarPath;
	private String avatarHash;
	private int    idInDeviceCLStore = -1;

	public static final String PREFIX_ICQ_STR  = "##icq##";
	public static final String PREFIX_AOL_STR  = "##aim##";
	public static final String PREFIX_YAHOO_STR= "##yahoo##";
	public static final String PREFIX_MSN_STR  = "##msn##";
	
	private Vector<String> groupIds = null;
	private static final String GROUPS_DELIMITER = "&";
	private boolean isFromCL = true;
	private boolean visibleInCL;
	private boolean isFavorite;
	private boolean hasOnlineNotification;
	private boolean autoOTREnable;
	private boolean fromSearch;
	private boolean avatarNotNeedReloading;
	
	private byte isBlocked = BLOCKEDSTATUS_UNKNOWN;
	
	private StringBuilder toStringBuffer         = new StringBuilder(0);
	private Hashtable<String, DialogContent> dialogs     = null;
	private Hashtable<String, Integer>       newMessages = null;
	private int searchCount;
	
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Create new cle with the following parameters
	 * @param trType			transport type
	 * @param cleId				cleId
	 * @param cLgn				cLgn
	 * @param cName				cName
	 * @param cStatus			cStatus
	 * @param cPsm				cPsm
	 * @param cVisibleInCL		cVisibleInCL
	 */
	public ContactListElement(char trType, String cleId, String cLgn, String cName,
			byte cStatus, String cPsm, boolean cVisibleInCL) {
		transportType = trType;
		id            = cleId;
		lgn           = cLgn;
		name          = cName;
		status        = trType == 'B'?STATUS_ONLINE:cStatus;
		psm           = cPsm;
		visibleInCL   = cVisibleInCL;
		dialogs       = new Hashtable<String, DialogContent>();
		newMessages   = new Hashtable<String, Integer>();
		nativeTransportType = trType;
		if(StringUtils.isNotEmpty(id) && id.charAt(0) == '#')
			processPrefix();
	}

	public ContactListElement(char trType, String cleId, String cLgn, String cName,
			byte cStatus, String cPsm, boolean cVisibleInCL, boolean cIsFavorite) {
		this(trType, cleId, cLgn, cName, cStatus, cPsm, cVisibleInCL);
		isFavorite = cIsFavorite;
	}

	/**
	 * Create new CLE with given parameters
	 * @param trType			transport type
	 * @param cleId				cleId
	 * @param cLgn				cLgn
	 * @param cVisibleInCL		cVisibleInCL
	 */
	public ContactListElement(char trType, String cleId, String cLgn, boolean cVisibleInCL) {
		this(trType, cleId, cLgn, cleId, STATUS_OFFLINE, null,
				cVisibleInCL);
	}

	/**
	 * Process prefix of comtact name
	 */
	private void processPrefix()
	{
		String pref = null;
		char nativeTr = 0;
		switch(transportType)
		{
			case 'I':
				pref = PREFIX_AOL_STR; nativeTr = 'A'; break;
			case 'A':
				pref = PREFIX_ICQ_STR; nativeTr = 'I'; break;
			case 'M':
				pref = PREFIX_YAHOO_STR; nativeTr = 'Y'; break;
			case 'Y':
				pref = PREFIX_MSN_STR; nativeTr = 'M'; break;
		}
		if(pref == null)
			return;
		if(id.indexOf(pref) != -1)
			nativeTransportType = nativeTr;
	}
	
	/**
	 * Sets this CLE - is new CLE, but in OLD CLE was another cle with same name.
	 * We have to keep information from old CLE to NEW
	 */
	public void cleUpdated(ContactListElement oldCLE) {
		dialogs = oldCLE.getDialogs();
		Enumeration<DialogContent> dlgs = oldCLE.getDialogs().elements();
		while (dlgs.hasMoreElements()) {
			DialogContent dlg = dlgs.nextElement();
			dlg.setCleOwnerDialog(this);
		}
		newMessages = oldCLE.getNewMessages();
	}

	/**
	 * Increments unread messages count within current CLE
	 * @param dialogID ID of the dialog where is increasing unread messages count
	 */
	public void incNewMessages(String dialogID) {
		int cnt = 0;
		if(newMessages.containsKey(dialogID))
			cnt = newMessages.get(dialogID).intValue();
		cnt++;
		newMessages.put(dialogID, cnt);
	}

	/**
	 * Getter of count of unread messages within current CLE and given dialog ID
	 * @param dialogID ID of the dialog which we want to know count of unread messages for
	 * @return Count of unread messages owned by current CLE
	 */
	public int getNewMessagesCount(String dialogID)
	{
		int cnt = 0;

		if(newMessages.containsKey(dialogID))
			cnt = ((Integer)newMessages.get(dialogID)).intValue();
		return cnt;
	}
	
	/**
	 * Getter of count of unread messages within this CLE
	 * @return Count of unread messages owned by current CLE in all dialogs
	 */
	public int getNewMessagesCount()
	{
		Enumeration<String> en = newMessages.keys();
		int cnt = 0;
		while(en.hasMoreElements()) {
			cnt += getNewMessagesCount(en.nextElement());
		}
		return cnt;
	}
	
	/**
	 * Decreases unread messages count of dialog with given id
	 * @param dialogID ID of dialog, which need update
	 */
	public void decNewMessages(String dialogID) {
		if(newMessages.containsKey(dialogID))
		{
			int cnt = newMessages.get(dialogID);
			cnt--;
			if(cnt <= 0)
				cnt = 0;
			newMessages.put(dialogID,cnt);
		}
	}
		
	/**
	 * Reset new messages counter for dialog by its ID
	 * @param dialogID ID of dialog to reset its unread messages count
	 */
	public void resetNewMessagesCount(String dialogID) {
		newMessages.remove(dialogID);
	}

	/**
	 * Getter of count of dialogs opened with this contact
	 * @return Count of opened dialogs of currrent CLE 
	 */
	public int getCountOfDialogs() {
		return dialogs.size();
	}

	/**
	 * CLE dialogs getter
	 * @return Hashtable with CLE dialogs
	 */
	public Hashtable<String, DialogContent> getDialogs()
	{
		return dialogs;
	}
	
	/**
	 * Getter of unread messages count array for all dialogs
	 * @return Hashtable with arrays of new messages
	 */
	public Hashtable<String, Integer> getNewMessages()
	{
		return newMessages;
	}
	
	/**
	 * Adding dialog to list of opened dialogs associated with current CLE
	 * @param dlgID
	 * @param dlg
	 */
	public String addDialogToList(String dlgID, DialogContent dlg) {
		// A dialog already held under another ID keeps that ID, which is returned.
		for (Enumeration<String> en = dialogs.keys(); en.hasMoreElements(); ) {
			String key = en.nextElement();
			if (dialogs.get(key) == dlg) {
				return key;
			}
		}
		dialogs.put(dlgID, dlg);
		return dlgID;
    }

	/**
	 * Keeps the dialog and its unread count under the new ID.
	 */
	public void replaceDialog(String oldDialogID, String newDialogID) {
		DialogContent dlg = dialogs.remove(oldDialogID);
		if (dlg != null) {
			dialogs.put(newDialogID, dlg);
		}
		replaceMessageCount(oldDialogID, newDialogID);
	}

	public void replaceMessageCount(String oldDialogID, String newDialogID) {
		updateDialogs(oldDialogID, newDialogID);
	}

	/**
	 * Getter of dialog by its index, if there are more than one dialog associated with current CLE
	 * @param index
	 * @return Dialog specified by given index
	 */
	public DialogContent getDialogByIndex(int index) {
		int ind = 0;
		Enumeration<String> keys = dialogs.keys();
		DialogContent ar = null;
		while((keys.hasMoreElements()) && (ind <= index)) {
			Object key = keys.nextElement();
			if(index == ind) {
				ar = dialogs.get(key);
				break;
			}
			ind++;
		}
		return ar;
	}
	
	/**
	 * Returns a direct dialog for this CLE (there can be only one direct dialog for CLE)
	 * If it's not existent - null is returned
	 * @return
	 */
	public DialogContent getDirectDialog() {
	    Enumeration<DialogContent> values = dialogs.elements();
        while (values.hasMoreElements()) {
            DialogContent g = values.nextElement();
            if (!g.isConference()) {
                return g;
            }
        }
        return null;
    }

	/**
	 * Removes the dialog specified by dialog ID
	 * @param dlgID
	 */
	public void removeDialogByID(String dlgID) {
		dialogs.remove(dlgID);
	}
	
	public byte getStatus() {
		return status;
	}

	/**
	 * store also saves the status as the contact's last status.
	 */
	public void setStatus(byte st, boolean store) {
		setStatus(st);
		if (store && StringUtils.isNotEmpty(lgn) && StringUtils.isNotEmpty(id) && ContactListStore.getInstance() != null) {
			ContactListStore.getInstance().updateContactStatus(this);
		}
	}

	public void setStatus(byte st) {
		if(getTransport() == 'B')
		{
			if((st == STATUS_ONLINE) || (st == STATUS_ONMOBILE) || (st == STATUS_OFFLINE))
			{
				status = st;
			}
		}
		else
			status = st;
	}

	public String getID() {
		return id;
	}

	public String getID2() {
		return id2;
	}
	
	public void setID(String id) {
		this.id = id;
	}
	
	public void setID2(String id) {
		id2 = id;
	}

	public void setLgn(String lgn) {
		this.lgn = lgn;
	}
	public String getLgn() {
		return lgn;
	}
	
	public boolean hasMultigroup()
	{
		return (groupIds != null && groupIds.size() > 0);
	}
	
	public Vector<String> getGroupIDs()
	{
		return groupIds;
	}
	
	public boolean isGroipDefined()
	{
		return (groupId != null 
				&& !groupId.equals(""));
	}
	
	public String getGroupID() {
		if(groupId == null || groupId.equals("")) // when group undefined - add to CL is empty
			groupId = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);
		String groupName = groupId;
		if (groupName.toLowerCase().equals("ungrouped contacts") ||
			groupName.toLowerCase().equals("ungrouped"))
			groupName = IMplusApp.getInstance().getResources().getString(R.string._Ungrouped_contacts);
		return groupName;
	}

	public void setGroupID(String groupId) {
		parseMultipleGroups(groupId);
		this.groupId = groupId;
	}
	
	private String parseMultipleGroups(String grpId)
	{
		if(StringUtils.isNotEmpty(grpId))
		{
			int pos = 0;
			int oldPos = 0;
			while((pos = grpId.indexOf(GROUPS_DELIMITER,pos)) >= 0)
			{
				if(groupIds == null)
					groupIds = new Vector<String>();
				if(pos > oldPos)
				{
					groupIds.addElement(grpId.substring(oldPos,pos));
				}
				pos += GROUPS_DELIMITER.length();
				oldPos = pos;
			}
		}
		return grpId;
	}
	
	public String getName() {
		if (StringUtils.isNotEmpty(name)) {
			if(StringUtils.equals(name, id) && StringUtils.isNotEmpty(displayName))
				return displayName;
			return name;
		}
		if (StringUtils.isNotEmpty(displayName))
			return displayName;
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String value) {
		displayName = value;
	}

	public String getPsm() {
		return psm;
	}

	public int getIdInDeviceCLStore()	{return idInDeviceCLStore;}
	
	public void setPsm(String psm) {
		this.psm = psm;
	}

	public void setIdInDeviceCLStore(int id)	{idInDeviceCLStore = id;}

	public char getTransport() {
		return transportType;
	}

	public char getNativeTransport() {
		return nativeTransportType;
	}

	public void setTransport(char trType) {
		transportType = trType;
	}
	
	public final static Pattern pattern = Pattern.compile("^tr=(.);id=(.*);p=(.*)$");

	public String getKey() {
		return getCLEKey(transportType, id, lgn);
	}
	
	public static String getCLEKey(char tr, String id, String lgn) {
		String safeKey;
		try {
			safeKey = String.format(Locale.US, "tr=%c;id=%s;p=%s", tr, id, lgn);
		} catch (Throwable e) {
			Logger.e("VERY STRANGE - format exception in getCLEKey("+tr+","+id+","+lgn+")");
			
			safeKey = "tr="+tr+";id="+id+";p="+lgn;
			Logger.w("returning safeKey: "+safeKey);
		}
		return safeKey;
	}
	
	public static char getTrFromContactKey(String key) {
		String tr = "";
		Matcher m = pattern.matcher(key);
		if (m.matches() && m.groupCount() == 3)
			tr = m.group(1);
		return StringUtils.isNotEmpty(tr) ? tr.charAt(0) : '?';
	}
	
	public static String getIdFromContactKey(String key) {
		String id = null;
		Matcher m = pattern.matcher(key);
		if (m.matches() && m.groupCount() == 3)
			id = m.group(2);
		return id;
	}
	
	public static String getLoginFromContactKey(String key) {
		String lgn = null;
		Matcher m = pattern.matcher(key);
		if (m.matches() && m.groupCount() == 3)
			lgn = m.group(3);
		return lgn;
	}
	
	public String getShortKey() {
		return getKey();
	}

	public boolean hasUnread() {
		return (getNewMessagesCount() > 0);
	}
	
	public boolean hasUread(String dialogID) {
		return (getNewMessagesCount(dialogID) > 0);
	}     

	public static String status2str(int st) {
		String s;
		switch (st) {
		case STATUS_ONLINE:
			s = "Online";
			break;
		case STATUS_AWAY:
			s = "Away";
			break;
		case STATUS_DND:
			s = "DND";
			break;
		case STATUS_NA:
			s = "N/A";
			break;
		case STATUS_INVISIBLE:
			s = "Invisible";
			break;
		case STATUS_OFFLINE:
			s = "Offline";
			break;
		case STATUS_MAP:
			s = "I am here";
			break;
		case STATUS_ONMOBILE:
			s = "On mobile";
			break;
		default:
			s = "Offline";
			break;
		}
		return s;
	}
	
	public static String getProtocolStatus(byte status)
	{
		String s;
		switch(status)
		{
			case ContactListElement.STATUS_AWAY:
				s = "AWY";
				break;
			case ContactListElement.STATUS_DND:
				s = "DND";
				break;
			case ContactListElement.STATUS_INVISIBLE:
				s = "INV";
				break;
			case ContactListElement.STATUS_OFFLINE:
				s = "OFL";
				break;
			case ContactListElement.STATUS_ONLINE:
				s = "ONL";
				break;
			case ContactListElement.STATUS_MAP:	
				s = "ONL";
				break;
			case ContactListElement.STATUS_ONMOBILE:
				s = "MOBILE";
				break;
			case ContactListElement.STATUS_NA:
				s = "N/A";
				break;
			default:
				s = "OFL";
				break;			
		}
		return s;
	}
	
	public static byte getInternalStatus(String st,String psm)
	{
		byte status = STATUS_OFFLINE;
		if(!StringUtils.isEmpty(st))
		{
			if("ONL".equals(st))
			{
				if(psm != null)
				{
					if(psm.startsWith(IMplusApp.getInstance().getString(R.string.st_iamhere)))
						status = STATUS_MAP;
					else
						status = STATUS_ONLINE;
				}
				else
					status = STATUS_ONLINE;
			}
			else if("AWY".equals(st))
				status = STATUS_AWAY;
			else if("DND".equals(st))
				status = STATUS_DND;
			else if("N/A".equals(st))
				status = STATUS_NA;
			else if("INV".equals(st))
				status = STATUS_INVISIBLE;
			else if("OFL".equals(st))
				status = STATUS_OFFLINE;
			else if("MOBILE".equals(st))
				status = STATUS_ONMOBILE;
			else if("UNKNOWN".equals(st))
				status = STATUS_UNKNOWN;
		}
		return status;
	}
	
	public boolean isSystem() {
		return (transportType == 'S');
	}
	
	public boolean isFromCL()
	{
		return isFromCL;
	}
	
	public void setFromCL(boolean value)
	{
		isFromCL = value;
	}
	
	public String toString()
    {
    	toStringBuffer.setLength(0);
    	toStringBuffer.append("CLE[ id=");
    	toStringBuffer.append(id);
    	toStringBuffer.append(", tr=");
    	toStringBuffer.append(transportType);
    	toStringBuffer.append(", lgn=");
    	toStringBuffer.append(lgn);
    	toStringBuffer.append(", nick=");
    	toStringBuffer.append(name);
    	toStringBuffer.append(", isFromCL=");
    	toStringBuffer.append(isFromCL);
    	toStringBuffer.append(", grpid=");
    	toStringBuffer.append(groupId);
    	toStringBuffer.append(", status=");
    	toStringBuffer.append(status2str(status));
    	toStringBuffer.append(", psm=");
    	toStringBuffer.append(psm);
    	toStringBuffer.append(", visibleInCL=");
    	toStringBuffer.append(visibleInCL);
    	toStringBuffer.append(" ]");
        return toStringBuffer.toString();
    }

	public int compareTo(ContactListElement cle)
	{
		String thisCleName = name.toLowerCase();
		String cleCompared = cle.getName().toLowerCase();
		
		return -cleCompared.compareTo(thisCleName);
	}

	public boolean equals(Object anotherCLE)
	{
		if(anotherCLE instanceof ContactListElement)
		{
			ContactListElement cle = (ContactListElement)anotherCLE;
			return (cle.getKey().equals(getKey()));
		}
		else
			return super.equals(anotherCLE);
	}

	public void setIsBlocked(byte isBlocked) {
		this.isBlocked = isBlocked;
	}

	public byte getIsBlocked() {
		if (isBlocked == BLOCKEDSTATUS_UNKNOWN) {
			if (MessageManager.getInstance().isBlocked(this)) {
				isBlocked = BLOCKEDSTATUS_TRUE;
			} else {
				isBlocked = BLOCKEDSTATUS_FALSE;
			}
		}
		return isBlocked;
	}
	
	public boolean isBlocked() {
		return (getIsBlocked() == BLOCKEDSTATUS_TRUE);
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getAvatarPath() {
		if (this.avatarPath == null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Pair<String, String> avatarPair = AvatarPathHelper.getAvatarPath(id, transportType);
					avatarPath = avatarPair.first;
					avatarHash = avatarPair.second;
					if(StringUtils.isNotEmpty(avatarPath))
					{
						Vector<NetListener> listeners = IMplusApp.getTransport().getListeners();
						if(listeners == null)
							return;
						for(int i=0; i<listeners.size(); i++)
						{
							listeners.elementAt(i).avatarUpdated(ContactListElement.this, avatarPath);
						}
					}
				}
			});
			return this.avatarPath;
		}
		return this.avatarPath;
	}

	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public String generateBeepAvatarHash(int size) {
		return new StringBuilder().append(String.valueOf(idInDeviceCLStore)).append("-").append(
				getName()).append("-").append(String.valueOf(size)).toString();
	}

	public static Comparator<? super ContactListElement> getSearchComparator() {
		return new ContactListSearchComparator();
	}

	public void setSearchCounter(int counter) {
		searchCount =counter;
	}

	public void setVisibleInCL(boolean value) {
		visibleInCL = value;
	}

	public boolean isVisibleInCL() {
		return visibleInCL;
	}

	public boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public boolean hasOnlineNotification() {
		return hasOnlineNotification;
	}

	public void setHasOnlineNotification(boolean hasOnlineNotification) {
		this.hasOnlineNotification = hasOnlineNotification;
	}

	public boolean isAutoOTREnable() {
		return autoOTREnable;
	}

	public void setAutoOTREnable(boolean autoOTREnable) {
		this.autoOTREnable = autoOTREnable;
	}

	public void setFromSearch(boolean fromSearch) {
		this.fromSearch = fromSearch;
	}

	/**
	 * A Beep contact that is online in Beep.
	 */
	public boolean isConnectedToBeep() {
		return getTransport() == 'B' && status != STATUS_OFFLINE;
	}

	public boolean avatarNotNeedReloading() {
		return avatarNotNeedReloading;
	}

	public void setAvatarNotNeedReloading(boolean avatarNotNeedReloading) {
		this.avatarNotNeedReloading = avatarNotNeedReloading;
	}

	public void updateDialogs(String oldDialogID,String newDialogID) {
		int oldcnt = 0;
		int newcnt = 0;
		if(newMessages.containsKey(oldDialogID))
		{
			oldcnt = newMessages.get(oldDialogID).intValue();
			newMessages.remove(oldDialogID);
		}
		if(newMessages.containsKey(newDialogID))
			newcnt = newMessages.get(newDialogID).intValue();
		newMessages.put(newDialogID,oldcnt+newcnt);
	}

	private static class ContactListSearchComparator implements Comparator<ContactListElement> {
		@Override
		public int compare(ContactListElement object1, ContactListElement object2) {
			int counter = 0;
			
			if (!(object1 == null && object2 == null)) {
				if (object1 == null && object2 != null) {
					counter = -1;
				} else if (object1 != null && object2 == null) {
					counter = 1;
				} else if (object1 != null && object2 != null && !object1.equals(object2)) {
					counter = object2.searchCount - object1.searchCount; 
				} 
			}
			
		return counter;
		}
	}
}
