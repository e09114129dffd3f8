package de.evrizo.im.model;

import android.widget.BaseAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SortedArrayList;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * This class was split into several levels:
 * 1 level: Day or Account info. Both of them are called as 'Group'
 * 2 level: dialogs belonging to the group
 */
public class ChatsListAdapterData {
	
  /**
   * A row is either a group header (isGroup true) or a dialog. One comparator orders both kinds
   * within a single flat list.
   */
  public interface IChatsBaseAdapterRow {
		
		public Object getValueObject();
		
		public String getName();
		
		public boolean isGroup();
		
		public Date getLastModified();
	}
	
	/**
	 * Row of first level of ChatList
	 * Used when we have day info
	 */
	public static class GroupRow implements IChatsBaseAdapterRow {
		/**
		 * Only the calendar day is formatted, so every dialog modified on the same day yields an
		 * equal GroupRow and shares one group.
		 */
		private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy 'group'");
		private String mDate;
		private long mDateModified;
		private String mLastModifiedAsString;
		private Date mLastModified;
		public GroupRow(long modified) {
			mDateModified = modified;
			mDate = sdfcompare.format(new Date(mDateModified));
			mLastModifiedAsString = Utils.formatDateOnly(mDateModified);
			mLastModified = new Date(modified);
		}
		public Object getValueObject() {
			return mLastModifiedAsString;
		}

		public String getName() {
			return mDate;
		}

		public boolean isGroup() {
			return true;
		}
		
		public Date getLastModified() {
			return mLastModified;
		}
		
		/**
		 * Equality uses the formatted day rather than the timestamp, so indexOf finds the existing
		 * group for any time on that day.
		 */
		public boolean equals(Object o)
		{
			return (this == o) || ((o != null) && (o.getClass() == this.getClass()) && getValueObject().equals(((GroupRow)o).getValueObject()));
		}

	}
	
	/**
	 * Row of first level of chat list
	 * Used when chatlist is grouped by transport
	 */
	public static class AccountRow implements IChatsBaseAdapterRow {
		private String mName;
		
		public AccountRow (String accountInfo) {
			mName = accountInfo;
		}
		
		public Object getValueObject() {
			return mName;
		}

		public String getName() {
			return mName;
		}

		public boolean isGroup() {
			return true;
		}
		/**
		 * Always reports the current time. Under the account comparator, time is only the second
		 * key after the name.
		 */
		public Date getLastModified() {
			return new Date(System.currentTimeMillis());
		}

		public boolean equals(Object o)
		{
			return (this == o) || ((o != null) && (o.getClass() == this.getClass()) && getValueObject().equals(((AccountRow)o).getValueObject()));
		}
	}
	
	private static class DialogContentRow implements IChatsBaseAdapterRow {
		/**
		 * With sorting style 0, two rows compare equal only if both were modified in the same
		 * millisecond and have the same lowercased topic.
		 */
		private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm:ss:SSS");
		private String mName;
		private Date mLastModified;
		private String mDate;
		private DialogContent dialogContent;
		/**
		 * type of filtering
		 * when type==0 filtered by day
		 * when type==1 filtered by transport and by login/account
		 */
		private int mType;
		public DialogContentRow(DialogContent dialog) {
			if (dialog == null)
				throw new IllegalArgumentException("dialogContent is null");
			dialogContent = dialog;
			mDate = sdfcompare.format(new Date(dialog.getLastModified()))+getTitleSafe(dialog);
			mName = getAccountDisplayName(dialog.getTransport(), dialog.getLogin());
			mLastModified = new Date(dialogContent.getLastModified());
			// The sorting style is read once here, so a row built before a style change keeps its
			// old name.
			mType = SettingsManager.getChatsSortingStyle();
		}
		public Object getValueObject() {
			return dialogContent;
		}
		public String getName() {
			return  (mType == 0) ? mDate: mName;
		}
		public boolean isGroup() {
			return false;
		}
		public Date getLastModified() {
			return mLastModified;
		}
		
		public boolean equals(Object o)
		{
			// Equality goes through getName(), which lets remove() match a stored row using a
			// fresh row built from the same dialog.
			return (this == o) || ((o != null) && (o.getClass() == this.getClass()) && getName().equals(((DialogContentRow)o).getName()));
		}
		
		private String getTitleSafe(DialogContent dialog) {
			return StringUtils.isEmpty(dialog.getTopic()) ? "" : dialog.getTopic().toLowerCase();
		}
	}
  
  /**
   * Adapter which is notified about data changes
   */
  private WeakReference<BaseAdapter> chlAdapter;
  
  /** 
   * All datatables for ChlDial Adapter. Days+messages + accounts+Days+messages
   */
  private final SortedArrayList<IChatsBaseAdapterRow> datatable = new SortedArrayList<IChatsBaseAdapterRow>(getComparatorForChatsList());

  /** 
   * list of groups(Days/Accounts) in sorted order 
   */
  private final ArrayList<IChatsBaseAdapterRow> chat_groups;

  /** 
   * List of dialogs in each groups
   */
  private final ArrayList<HashMap <String, DialogContent>> chats_in_group;
  
   /**
   * Stores info about collapsed chat section
   */
	private final SqlLitePersistentDictionary groups_collapsed_flags_storage;
  
  public ChatsListAdapterData() {
  	// chat_groups and chats_in_group are parallel lists, and index i in both refers to the same
  	// group.
  	chat_groups = new ArrayList<ChatsListAdapterData.IChatsBaseAdapterRow>();
  	chats_in_group = new ArrayList<HashMap <String, DialogContent> >(0);
  	groups_collapsed_flags_storage = new SqlLitePersistentDictionary("ChatsCollapsedFlags", true);
  	groups_collapsed_flags_storage.init();
  }
  
  /**
   * Set the reference to a base adapter
   * @param adapter
   */
  public void setAdapter(BaseAdapter adapter) {
  	removeAdapter();
  	chlAdapter = new WeakReference<BaseAdapter>(adapter);
  }
  /**
   * Remove the reference to a base adapter, if one was set
   */
  public void removeAdapter() {
  	if (chlAdapter != null) {
  		chlAdapter.clear();
  		chlAdapter = null;
  	}
  }
  
/**
   * Return the size of all elements in one-dimensional list
   * @return
   */
  public int datatable_size() {
  	return datatable.size();
  }
  /**
   * Add element to the list
   * @param data
   */
  public void datatable_add(IChatsBaseAdapterRow data) {
  	datatable.add(data);
  }
  /**
   * Before every add set this mode
   */
  public void startBatchMode() {
  	datatable.startBatchMode();
   }

  /**
   * End add elements
   */
  public void stopBatchMode() {
  	datatable.stopBatchMode();
  }

  /**
   * Get the chat item e.g. Data or Message by the specified position
   */
  public IChatsBaseAdapterRow datatable_get(int position) {
  	return datatable.get(position);
  }
  
  /**
   * Insert group info in the specified position
   * @param position
   * @param groupInfo
   */
  private void add(int position, IChatsBaseAdapterRow groupInfo){
  	// Both lists are inserted at the same position to keep their indexes aligned.
  	chat_groups.add(position, groupInfo);
  	chats_in_group.add(position, new HashMap<String, DialogContent>());
  }
  
  

  /**
   * Find index with the component
   * @param groupId
   * @return
   */
  public int groups_indexOf(IChatsBaseAdapterRow groupId) {
  	return chat_groups.indexOf(groupId);
  }
  
  /**
   * The number of groups
   * @return
   */
  public int days_size() {
  	return chat_groups.size();
  }
  
  /**
   * Return the group at the specified position
   * @param index
   * @return
   */
  public IChatsBaseAdapterRow groups_get(int index) {
  	return chat_groups.get(index);
  }
  
  
  /**
   * Return the dialogs of the group at the specified index
   * @param index
   * @return
   */
  public HashMap<String, DialogContent> data_get(int index) {
  	return chats_in_group.get(index);
  }
  
  /**
   * Clean the datatable and daytable
   */
  public void clear() {
  	datatable.clear();
  	chat_groups.clear();
  	chats_in_group.clear();
  }
  
  /**
   * The adapter is held weakly. If it has been collected, nothing is notified, and exceptions
   * thrown by the adapter are swallowed.
   */
  private void notifyDataSetChanged(){
  	if (chlAdapter != null) {
  		try{
        BaseAdapter ad =chlAdapter.get();
        if(ad!=null){
          ad.notifyDataSetChanged();
        }
      }catch (Exception e) {
  		}
  	}
  }
  
  /**
   * Before every add into dayhashtable or datatable must be make clear of this datastructure
   */
  private void adapter_clear() {
  	clear();
  	notifyDataSetChanged();
  }
  
  /**
   * Initial the ChatScreen adapter
   * If we have filtering by days, the information looks smth like
   * groupId(day0):chat1ByDay0, chat2ByDay0, chat3ByDay0
   * groupID(day1):chat1ByDay1
   */
  public void initAdapter() {
  	// The rebuild is posted to the main handler so that clearing, adding and notifying the adapter
  	// happen on the UI thread.
  	IMplusApp.mHandler.post(new Runnable() {
			
			public void run() {
				initAdapterInUI();
			}
		});
  }
  private void initAdapterInUI() {
  	// Order matters: clear first, then reload the comparator so a changed sorting style applies
  	// before any row is added, then add everything in batch mode.
  	adapter_clear();
  	updateComparator();
  	startBatchMode();
	  ArrayList <DialogContent> dialogs = new ArrayList<DialogContent>();
  	Enumeration<DialogContent> it = DialogManager.getDialogs().elements();
  	while (it.hasMoreElements()) {
  		DialogContent content = it.nextElement();
  		// Null and hidden dialogs are left out entirely and get no group.
  		if (content != null && !content.isHidden()) {
  			dialogs.add(content);
  		}
  	}
  	for (int ind = 0; ind<dialogs.size(); ind++) {
  		DialogContent dialogContent  = dialogs.get(ind);
  		IChatsBaseAdapterRow day = generateDay(dialogContent);
  		adapter_add(day, dialogContent );
  	}
  	stopBatchMode();
  	notifyDataSetChanged();
  }
  
  private IChatsBaseAdapterRow generateDay(DialogContent dialogContent) {
  	IChatsBaseAdapterRow chatsRow;
  	// Style 1 groups dialogs by account, and any other value groups them by calendar day.
  	switch (SettingsManager.getChatsSortingStyle()) {
		case 1:
	  	String str = getAccountDisplayName(dialogContent.getTransport(), dialogContent.getLogin());
	  	chatsRow = new AccountRow(str);
			break;
		default:
			chatsRow = new GroupRow(dialogContent.getLastModified());
			break;
		}
  	return chatsRow;
  }
  
  public static String getAccountDisplayName(char trID, String login) {
		String transportName;
		StringBuilder value = new StringBuilder();
		TransportDescriptor  transportDescriptor = IMplusApp.getTransport().getDescriptor(trID, login);
		transportName = TransportManager.getTransportName(trID);
		// With no descriptor, or for transport 'B', the result is only the transport name.
		// Otherwise it reads "descriptor name (transport name)".
		if(transportDescriptor==null || transportDescriptor.getTrID()=='B'){
			// get account name info for ex. 'facebook'
			value.append(transportName);
		} else {
			value.append(transportDescriptor.getTransportDescriptorName())
					.append(" (").append(transportName).append(")");
		}
		return value.toString();
	}
  
  /**
	 * The function which adds dialog to our table.
	 *    
	 * @param position on the list
	 * @param dialog which we add
	 * @param map hashtable for add dialog
	 * @return if operation was success or not
	 */
	private boolean addChatRowToList(int position, DialogContent dialog, HashMap<String, DialogContent> map) {
    boolean res = true;
    try {
      // A dialog already in the group's map is skipped, so adding it twice gives one row. The map
      // entry is kept even while the group is collapsed, so expanding can add its row later.
      if (!map.containsKey(dialog.getDialogKey())) {
        map.put(dialog.getDialogKey(), dialog);

        if (days_isOpened(position)) datatable_add(new DialogContentRow(dialog));
      }
    } catch (Exception e) {
      res = false;
      Logger.w("addDialogsItemToList(). dialog: " + dialog.getDialogKey(), e);
    }
    return res;
  }
  
  /**
   * Add the dialog to the specified group.
	 * First, we try to find the group, if it does not exist, we create an empty one; the dialog
	 * row is shown only if the group is expanded
	 * @param chatGroup
	 * @param dialogItem
   */
  private void adapter_add(IChatsBaseAdapterRow chatGroup, DialogContent dialogItem) {
  	int position = addGroup(chatGroup);
  	HashMap<String, DialogContent> value = data_get(position);
  	addChatRowToList(position, dialogItem, value);
  }
    
  /**
   * Add group if it has not been added
   * @param row
   * @return group index
   */
  public int addGroup(IChatsBaseAdapterRow row) {
  	// A new group is inserted before the first existing group whose name compares greater as a
  	// string, which keeps chat_groups in ascending name order. Its header row always goes into
  	// datatable, even when collapsed.
  	int groupId = groups_indexOf(row);
  	if (groupId == -1) {
  		int ind = 0;
  		for (int sz = days_size();ind<sz; ind++) {
  			IChatsBaseAdapterRow gr = groups_get(ind);
  				if (gr.getName().compareTo(row.getName()) > 0)
  					break;
  		}
  		add(ind, row);
  		groupId = groups_indexOf(row);
  		datatable_add(row);
  	}
  	return groupId;
  }
  
  
 /**
  * Check whether the group at the specified index is expanded
  * @param index
  * @return
  */
  public boolean days_isOpened(int index) {
  	// The storage holds a collapsed flag keyed by group name. A group with no stored flag counts
  	// as expanded.
  	return !groups_collapsed_flags_storage.getBoolean(chat_groups.get(index).getName(), false);
  }
  
  /**
   * Set collapsed or expanded state for group
   * @param index Index of the group which state we should change
   * @param val True for expand group and false for collapse group
   */
  public void groups_setOpened(int index, boolean val) {
  	// The flag is stored inverted, so true means collapsed. groups_setAllOpened calls this only
  	// when the state actually changes.
  	groups_collapsed_flags_storage.putBoolean(chat_groups.get(index).getName(), !val);
  	if (val) {
  		HashMap<String, DialogContent> map = chats_in_group.get(index);
  		for(DialogContent item : map.values()) {
  			datatable.add(new DialogContentRow(item));
  		}
  	} else {
      HashMap<String, DialogContent> map = chats_in_group.get(index);
      for(DialogContent item : map.values()) {
      	datatable.remove(new DialogContentRow(item));
      }
  	}
 
    notifyDataSetChanged();
  }
  
  public static Comparator<IChatsBaseAdapterRow> getComparatorForChatsList() {
  	Comparator<ChatsListAdapterData.IChatsBaseAdapterRow> resolvedComparator;
  	// Style 1 sorts by name and then by day. Every other style sorts by time, with each day's
  	// header placed ahead of its dialogs.
  	switch (SettingsManager.getChatsSortingStyle()) {
		case 1:
			resolvedComparator = getComparator(ChatSortParameter.GROUP_ASCENDING, ChatSortParameter.TIME_AND_GROUP_ASCENDING);
			break;
		default:
			resolvedComparator = getComparator(ChatSortParameter.TIME_ASCENDING);
			break;
		}
  	return resolvedComparator;
  }
  
  public static Comparator<IChatsBaseAdapterRow> getComparator(ChatSortParameter...sortParameters) {
  	return new ChatsTableByAccountComparator(sortParameters);
  }
  
  private static class ChatsTableByAccountComparator implements Comparator<IChatsBaseAdapterRow>{
  	
  	public int compare(Date date, Date another) {
  		// Null dates sort after non-null ones. Otherwise only year, month and day of month count,
  		// so two times on the same day compare as 0.
  		return (date== null && another!=null)? 1 : (date!=null && another == null )? -1: 
  			(date== null && another==null) ? 0:
  			date.getYear()!=another.getYear() ? date.getYear()-another.getYear() :
  			date.getMonth()!=another.getMonth() ? date.getMonth()-another.getMonth() : 
  			date.getDate()-another.getDate();
  	}
  	
  	private ChatSortParameter parameters[];
  	
  	public ChatsTableByAccountComparator(ChatSortParameter[] parameters) {
  		this.parameters = parameters;
  	}

  	@Override
		public int compare(IChatsBaseAdapterRow object1, IChatsBaseAdapterRow object2) {
  		// Parameters are applied in order, and the first nonzero result decides. If either row is
  		// null, the two compare as equal.
  		int value = 0;
  		if (object1 != null && object2 != null) {
  			for(ChatSortParameter param :parameters) {
  				switch(param) {
  				case GROUP_ASCENDING:
    				// The operands are swapped, so names that compare greater come first.
    				value = object2.getName().compareTo(object1.getName());
    				break;
    			case TIME_AND_GROUP_ASCENDING:
    				value = compare(object2.getLastModified(),object1.getLastModified());
    				break;
    			case TIME_ASCENDING:
    				// On the same day a group header sorts before dialog rows: when only object1
    				// is a group, false.compareTo(true) gives -1.
    				if ((object1.isGroup() || object2.isGroup()) && 
    						(compare(object1.getLastModified(),object2.getLastModified()) == 0)) {
    						Boolean group1 = object1.isGroup();
    						Boolean group2 = object2.isGroup();
    						value = group2.compareTo(group1);
    				} else {
    					// Otherwise the later timestamp comes first.
    					value = object2.getLastModified().compareTo(object1.getLastModified());
    				}
    				break;
  				}
  				if (value != 0) { 
  					break;
  				}
  			}
  		}
  		return value;
		}
  } 
  
  public int getChatAmount(int index){
    return chats_in_group.get(index).size();
  }
  
  /**
   * Expand or collapse all groups
   * @param isOpen True for expand group and false for collapse group
   */
  public void groups_setAllOpened(boolean isOpen) {
  	// Only groups whose state differs are toggled, so no group has its rows added or removed
  	// twice.
  	for(int i =0; i<chat_groups.size(); i++) {
  		if (days_isOpened(i) != isOpen) {
  			groups_setOpened(i, isOpen);
  		}
  	}
  }
  
  /**
   * The sorting style is read from settings on each call, so run this before adding rows after a
   * style change.
   */
  public void updateComparator() {
  	this.datatable.setComparator(getComparatorForChatsList());
  }
}
