package de.evrizo.im.model;

import android.widget.BaseAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contact list data for the contacts screen, in two levels: groups, and the contacts of each
 * group. datatable is the flat list shown: each group name (String) followed, while the group is
 * expanded, by its ContactRows. It follows the contact list it is built for.
 */
public class ContactListAdapterData {

	/**
	 * Adapter which is notified about data changes
	 */
	private WeakReference<BaseAdapter> clAdapter;

	private final ContactList contactList;

	/**
	 * groups, contacts_in_group and online are parallel lists, index i refers to the same group.
	 */
	private final ArrayList<String> groups = new ArrayList<String>();
	private final ArrayList<ArrayList<ContactRow>> contacts_in_group = new ArrayList<ArrayList<ContactRow>>();
	private final ArrayList<Integer> online = new ArrayList<Integer>();
	private final ArrayList<Object> datatable = new ArrayList<Object>();

	private Comparator<ContactRow> comparator;

	/**
	 * Stores info about collapsed groups
	 */
	private final SqlLitePersistentDictionary groups_collapsed_flags_storage;

	public ContactListAdapterData(ContactList list) {
		contactList = list;
		groups_collapsed_flags_storage = new SqlLitePersistentDictionary("ContactsCollapsedFlags", true);
		groups_collapsed_flags_storage.init();
		updateComparator();
		list.addContactListListener(new ContactListListener() {
			public void elementAdded(ContactListElement cle) { initAdapter(); }
			public void elementRemoved(ContactListElement cle) { initAdapter(); }
			public void elementReplaced(ContactListElement cle) { initAdapter(); }
			public void elementChanged(ContactListElement cle) { initAdapter(); }
			public void allElementsRemoved() { initAdapter(); }
			public void contactListUpdated() { initAdapter(); }
		});
	}

	public void setAdapter(BaseAdapter adapter) {
		removeAdapter();
		clAdapter = new WeakReference<BaseAdapter>(adapter);
	}

	public void removeAdapter() {
		if (clAdapter != null) {
			clAdapter.clear();
			clAdapter = null;
		}
	}

	private void notifyDataSetChanged() {
		if (clAdapter != null) {
			try {
				BaseAdapter ad = clAdapter.get();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The rebuild is posted to the main handler, so the data only changes on the UI thread.
	 */
	public void initAdapter() {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				initAdapterInUI();
			}
		});
	}

	/**
	 * Rebuilds all groups from the visible elements of the contact list; offline contacts are left
	 * out while hiding them is enabled.
	 */
	public void initAdapterInUI() {
		groups.clear();
		contacts_in_group.clear();
		online.clear();
		boolean hideOffline = SettingsManager.isHideOfflineEnabled();
		ArrayList<ContactListElement> elements;
		synchronized (contactList) {
			elements = new ArrayList<ContactListElement>(contactList.values());
		}
		for (ContactListElement cle : elements) {
			if (cle != null && cle.isVisibleInCL() && (!hideOffline || cle.getStatus() != 6)) {
				ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(),
						ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
				int i = addGroup(row.getGroup());
				contacts_in_group.get(i).add(row);
				if (row.getStatus() != 6) {
					online.set(i, online.get(i) + 1);
				}
			}
		}
		rebuildDatatable();
	}

	private void rebuildDatatable() {
		datatable.clear();
		for (int i = 0; i < groups.size(); i++) {
			datatable.add(groups.get(i));
			if (groups_isOpened(i)) {
				ArrayList<ContactRow> rows = contacts_in_group.get(i);
				Collections.sort(rows, comparator);
				datatable.addAll(rows);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Groups are kept in case-insensitive alphabetical order, with the offline group last.
	 */
	private int addGroup(String group) {
		int i = groups.indexOf(group);
		if (i == -1) {
			String offline = IMplusApp.getInstance().getString(de.evrizo.R.string.offline_contacts);
			i = 0;
			if (group.equals(offline)) {
				i = groups.size();
			} else {
				for (; i < groups.size(); i++) {
					String s = groups.get(i);
					if (s.equals(offline) || s.compareToIgnoreCase(group) > 0) {
						break;
					}
				}
			}
			groups.add(i, group);
			contacts_in_group.add(i, new ArrayList<ContactRow>());
			online.add(i, 0);
		}
		return i;
	}

	private static String getGroupName(ContactListElement cle) {
		String groupName = IMplusApp.getInstance().getString(de.evrizo.R.string.all_contacts);
		if (SettingsManager.isShowGroupsEnabled()) {
			if (cle.getStatus() == 6 && !SettingsManager.isHideOfflineEnabled() && SettingsManager.isShowOfflineGroupEnable()) {
				groupName = IMplusApp.getInstance().getString(de.evrizo.R.string.offline_contacts);
			} else if (SettingsManager.getContactsSortingStyle() == 2) {
				groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
			} else {
				groupName = cle.getGroupID();
			}
		}
		return groupName;
	}

	public int datatable_size() {
		return datatable.size();
	}

	public Object datatable_get(int position) {
		return datatable.get(position);
	}

	public int groups_size() {
		return groups.size();
	}

	public int groups_indexOf(String group) {
		return groups.indexOf(group);
	}

	public String groups_get(int index) {
		return groups.get(index);
	}

	public int getContactAmount(int index) {
		return contacts_in_group.get(index).size();
	}

	public int getOnlineAmount(int index) {
		return online.get(index);
	}

	/**
	 * A group with no stored collapsed flag counts as expanded.
	 */
	public boolean groups_isOpened(int index) {
		return !groups_collapsed_flags_storage.getBoolean(groups.get(index), false);
	}

	public void groups_setOpened(int index, boolean val, boolean update) {
		groups_collapsed_flags_storage.putBoolean(groups.get(index), !val);
		if (update) {
			rebuildDatatable();
		}
	}

	public void groups_setAllOpened(boolean isOpen) {
		for (int i = 0; i < groups.size(); i++) {
			groups_setOpened(i, isOpen, false);
		}
		rebuildDatatable();
	}

	/**
	 * Sorting by status puts online contacts before offline ones; every style then sorts by name.
	 * Read from settings on each call, so call it after a style change.
	 */
	public void updateComparator() {
		if (SettingsManager.getContactsSortingStyle() == 1) {
			comparator = ContactRow.getComparator(ContactRow.SortParameter.STATUS_ASCENDING, ContactRow.SortParameter.NAME_ASCENDING);
		} else {
			comparator = ContactRow.getComparator(ContactRow.SortParameter.NAME_ASCENDING);
		}
	}
}
