package de.evrizo.im.newvisual;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps a FragmentTransaction and records, in a static table shared by all instances, the fragment
 * class last placed in each container of each activity.
 */
public class FragmentTransactionHelper {
	
	private String activeActivityName;
	private FragmentTransaction activeTransaction;
	
	public static final Hashtable<String, String> fragmentTable = new Hashtable<String, String>();	
		
	public FragmentTransactionHelper(String activity, FragmentTransaction transaction) {
		activeActivityName = activity;
		activeTransaction = transaction;
	}	
	
	public void replace(int id, Fragment fragment) {
		// Recorded under the key "activity$containerId" before commit, so the entry exists even if
		// the transaction is never committed.
		fragmentTable.put(activeActivityName+"$"+id, fragment.getClass().getSimpleName());		
		activeTransaction.replace(id, fragment);
	}
	
	public void setTransition(int trs){
		activeTransaction.setTransition(trs);
	}
	
	public void commitFragmentTransaction(){
		activeTransaction.commit();
	}
	
	/**
	* Same as {@link #commitFragmentTransaction()}, but allows the commit to be executed after an
	* activity's state is saved.  This is dangerous because the commit can
	* be lost if the activity needs to later be restored from its state, so
	* this should only be used for cases where it is okay for the UI state
	* to change unexpectedly on the user.
	*/
	public void commitFragmentTransactionAllowingStateLoss(){
		activeTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * Matches any key that contains activityName anywhere, so entries for other activities whose
	 * names contain it are included. The order follows the Hashtable and is unspecified.
	 */
	public static Vector<String> getActiveFragmentsForActivity(String activityName){
		Vector<String> result = new Vector<String>();
		for(Enumeration<String> t = fragmentTable.keys(); t.hasMoreElements();){
			String key = t.nextElement(); 
			if(key.indexOf(activityName) != -1) {				
				result.add(fragmentTable.get(key));
			}
		}
		return result;		
	}
}
