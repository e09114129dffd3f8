/*
 * Keeps elements ordered by a comparator. Each add goes to its binary-search position, except
 * between startBatchMode and stopBatchMode, where adds are appended and the list is sorted once
 * when batch mode stops.
 */
package de.evrizo.im.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedArrayList<T> {

	private Comparator<T> comparator;
	private ArrayList<T> alist;
	
	private boolean inBatchMode = false;
	
	public SortedArrayList(Comparator<T> comparator) {
		this.comparator = comparator;
		alist = new ArrayList<T>();
	}
	
	public void sort() {
		Collections.sort(alist, comparator);
	}
	
	public void add(T object) {
		if (inBatchMode) {
			alist.add(object);	
		} else {
			// binarySearch returns -(insertion point)-1 when the object is absent. For [1,3,5],
			// adding 4 gives -3, so ind becomes 2 and 4 lands before 5.
			int ind = Collections.binarySearch(alist, object, comparator);		
			// An equal element was found, so the new one goes in at that index, next to its equal.
			if (ind>=0) {
				//object has a duplicate 
				//in ArrayList
				alist.add(ind, object);
			} else {
				ind = -ind-1; //new index		
				if (ind>=alist.size()) {
					alist.add(object);
				} else {
					alist.add(ind, object);
				}
			}	
		}
	}
	
	public void clear() {
		alist.clear();
	}
	
	public int size() {
		return alist.size();
	}
	
	public T get(int index) {
		return alist.get(index);
	}
	
	public boolean remove(T object) {
		return alist.remove(object);
	}
	
	public void startBatchMode() {
		inBatchMode = true;
	}
	
	public void stopBatchMode() {
		if (inBatchMode) {
			inBatchMode = false;
			sort();
		}	
	}
	
	public void setComparator(Comparator<T> comparator) {
		this.comparator = comparator;
		// Re-sorting is needed because later binary searches assume the order of the current
		// comparator.
		sort();
	}
	
}
