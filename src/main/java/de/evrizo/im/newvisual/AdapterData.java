/*
 * Holds contact-list state in static fields, so every instance shares it. Four lists run in
 * parallel by group index: names, contact maps, online counts and contact totals. A sorted table
 * holds the rows, and an index of section markers supports fast scrolling. The add and remove
 * methods touch all four group lists at one position. Sections are built by clearing the index,
 * calling putInIndex for each row already in the table, then calling updataAlphaIndexer.
 */
package de.evrizo.im.newvisual;

import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.util.SortedArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

@SuppressWarnings("rawtypes")
class AdapterData {
	static private ArrayList<String> groups = new ArrayList<String>();
	static private ArrayList<HashMap<String, ContactRow>> data = new ArrayList<HashMap<String, ContactRow>>(0);
	static private ArrayList<Integer> online = new ArrayList<Integer>();
	static private ArrayList<Integer> contact_amount = new ArrayList<Integer>();
	/**
	 * Kept in the order given by the contact-list comparator.
	 */
	static private SortedArrayList datatable = new SortedArrayList(ContactsFragment.getComparatorForContactList());
	/**
	 * Keyed by section code, and the first marker put for a code is kept.
	 */
	static private LinkedHashMap<String, ContactsFragment.CustomSection> alphaIndexer = new LinkedHashMap<String, ContactsFragment.CustomSection>();
	/**
	 * Null until updataAlphaIndexer has run.
	 */
	static private ContactsFragment.CustomSection[] sections;
	
	/**
	 * The section index and section array are left as they are.
	 */
	public void clear(){
		groups.clear();
		data.clear();
		online.clear();
		contact_amount.clear();
		datatable.clear();
	}
	
	public void remove(int position){
		data.remove(position);
		groups.remove(position);
		online.remove(position);
		contact_amount.remove(position);
	}
	
	public void add(int i, String group_name){
		groups.add(i, group_name);
		data.add(i, new HashMap<String, ContactRow>());
		online.add(i,0);
		contact_amount.add(i,0);
	}
	
	public void add(String group_name){
		groups.add(group_name);
		data.add(new HashMap<String, ContactRow>());
		online.add(0);
		contact_amount.add(0);
	}
	
	/**
	 * Stores the map's size at call time, so it must be called again after contacts are added or
	 * removed.
	 */
	public void setContactAmount(int position){
		contact_amount.set(position, data.get(position).size());
	}
	
	public void incOnlineCount(int group){
		online.set(group, online.get(group) + 1);
	}
	
	public void decOnlineCount(int group){
		online.set(group, online.get(group) - 1);
	}
	
	public int datatable_size(){
		return datatable.size();
	}
	
	public Object datatable_get(int position){
		return datatable.get(position);
	}
	
	public void datatable_add(Object data){
		datatable.add(data);
	}
	
	public void datatable_remove(Object data){
		datatable.remove(data);
	}
	
	public int datatable_indexOf(ContactRow contact){
		return datatable.indexOf(contact);
	}
	
	/**
	 * Returns the group list itself, for callers to synchronize on.
	 */
	public Object getGroupsLock(){
		return groups;
	}
	
	public void groups_add(String group){
		groups.add(group);
	}
	
	public void groups_add(int index, String group){
		groups.add(index, group);
	}
	
	public int groups_size(){
		return groups.size();
	}
	
	public String groups_get(int index){
		return groups.get(index);
	}
	
	public int groups_indexOf(Object group){
		return groups.indexOf(group);
	}
	
	public void groups_remove(int index){
		groups.remove(index);
	}
	
	public HashMap<String, ContactRow> data_get(int index){
		return data.get(index);
	}
	
	public ContactsFragment.CustomSection[] getSection(){
		return sections;
	}
	
	public int getPositionForSection(int section) {
		int result = -1;
		// Any failure, such as an out-of-range section, a null array or a code with no entry,
		// yields -1.
		try {
		result = alphaIndexer.get(sections[section].getCode()).getPosition();
		} catch(Exception e) {}
		return result;
		}

	/**
	 * For section positions 0, 5 and 9 and position 6, the first start past 6 is at section 2, so
	 * this returns 1. A position after every start returns the last section.
	 */
	public int getSectionForPosition(int position) {
		int prevIndex = 0;
		int i = 0;
		for(i=0; i<sections.length; i++) {
			if(getPositionForSection(i)>position&&prevIndex<=position) {
				prevIndex = Math.max(i - 1, 0);
				break;
			}
			prevIndex = i;
		}
		
	return prevIndex;
	}
	
	public String getSizeStr(int group, boolean shortView){
		// For example, 3 online of 10 reads "3 / 10", and the short view reads "10".
		return shortView ? contact_amount.get(group).toString() : String.valueOf(online.get(group)) + " / " + String.valueOf(contact_amount.get(group));
	}
	
	public ContactRow getRow(int group, String contact){
		HashMap items = data.get(group);
		return items.containsKey(contact) ? (ContactRow) items.get(contact) : null;
	}
	
	public void putInIndex(String sInd, ContactRow contact, String groupName, String nick){
		// The stored position is the row's current index in the table, so the row should be added
		// first.
		if(!alphaIndexer.containsKey(sInd)) alphaIndexer.put(sInd, new ContactsFragment.CustomSection(groupName, nick, datatable.indexOf(contact)));
	}
	
	public void alphaIndexer_clear(){
		alphaIndexer.clear();
	}
	
	/**
	 * Copies and sorts the markers into the array the section lookups read, and their positions
	 * are not recomputed.
	 */
	public void updataAlphaIndexer(){
		Collection<ContactsFragment.CustomSection> sectionLetters = alphaIndexer.values();
		
		ArrayList<ContactsFragment.CustomSection> sectionList =  new ArrayList<ContactsFragment.CustomSection>( sectionLetters );
		Collections.sort(sectionList, ContactsFragment.getComparator());
		sections = new ContactsFragment.CustomSection[sectionList.size()];
		sectionList.toArray(sections);
		}

}
