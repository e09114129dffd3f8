/*
 * Supplies the hyperlocal ad SDK with its site and partner IDs and a table of targeting
 * parameters, and reacts to its ad results by adjusting the AdWhirl layout inside the active
 * activity's advertising container. City/state, zip and the last location are stored here by
 * setters and by onLocationChanged, then read each time getTargetingParameters builds a table. The
 * tracker hooks are empty and locationServiceEnabled always answers true, so location arrives only
 * through onLocationChanged calls.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;
import com.adwhirl.AdWhirlLayout;
import com.mividor.mobile.hyperlocalad.HyperLocalAdDelegate;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.implusfull.R;

import java.util.Hashtable;
import java.util.Random;

public class AdDelegate implements HyperLocalAdDelegate, LocationListener
{
	private String mPartnerID;
	private String mSiteID;
	/**
	 * City/state and zip stay null until set, and a null or empty value is left out of the
	 * targeting table.
	 */
	private String mCityState;
	private String mZip;
	private Random mRand;
	/**
	 * Holds the most recent location passed in; while null, the targeting table has no location
	 * entry.
	 */
	private Location mLocation;
	
	public AdDelegate(String SiteID, String PartnerID)
	{
		mSiteID = SiteID;
		mPartnerID = PartnerID;
		
		// for generating some random data
		mRand = new Random();
	}

	public void setCityState(String cityState){
	    mCityState = cityState;
	}
	
	public void setZip(String zip){
	    mZip = zip;
	}
	
	public String getPartnerId() 
    {
		return mPartnerID; 
	}
	
	public String getSiteId() 
    { 
	    return mSiteID; 
	}
	
	/**
	 * Both tracker hooks do nothing, so starting or stopping tracking has no effect on mLocation.
	 */
	public void stopLocationTracker()
	{
	}
	
	public void startLocationTracker()
	{
	}
	
	public void fullScreenViewActivated()
	{
		Log.d("HLAClient", "Fullscreen Activated");
	}
	public void fullScreenViewClosed()
	{
		Log.d("HLAClient", "Fullscreen Closed");
	}
	
    /**
     * After a hyperlocal ad loads, finds the advertising container in whichever activity is
     * active, removes AdView children from the AdWhirl layout, resets its rollover and schedules a
     * delayed rotation. With no active activity, container or layout it does nothing.
     */
    public void getAdSucceeded()
	{
		Log.d("HLAClient", "getAdSucceeded");
    	try{
   		 Activity a = IMplusApp.getActiveActivity();
   		 
   		 if(a != null){
   		     LinearLayout adviewlayout = (LinearLayout)a.findViewById(R.id.advertising);
   		     
   		     if(adviewlayout != null){
   		   
   		     // The cast expects the container's first child to be the AdWhirl layout; any other
   		     // view type throws ClassCastException, which the catch below logs.
   		     AdWhirlLayout adWhirlLayout = (AdWhirlLayout)adviewlayout.getChildAt(0);
   		     
   		     if(adWhirlLayout != null){
   		       for(int i=0;i<adWhirlLayout.getChildCount()-1;i++){
   		            if(adWhirlLayout.getChildAt(i) instanceof AdView ){
   		                adWhirlLayout.removeViewAt(i);
   		            }
   		       }
   		    
   		       adWhirlLayout.adWhirlManager.resetRollover();
   		       adWhirlLayout.rotateThreadedDelayed();
   		     }
   		     
   		     }
   		 }
   	 }catch (Exception e) {
   		 // Every failure, including a missing or wrongly typed view, is only logged, so no
   		 // exception leaves this callback.
   		 Logger.i("AT&T hyperlocal getAdSucceeded with error: ",e);
   	 }
	}
	/**
	 * On a failed ad, calls rollover on the same AdWhirl layout that getAdSucceeded works on, with
	 * the same lookups and the same log-only error handling.
	 */
	public void getAdFailed()
	{
		Log.d("HLAClient", "getAdFailed");
	     	 try{
	    		 Activity a = IMplusApp.getActiveActivity();
	    		 
	    		 if(a != null){
	    		     LinearLayout adviewlayout = (LinearLayout)a.findViewById(R.id.advertising);
	    		     
	    		     if(adviewlayout != null){   		    
	    		     	AdWhirlLayout adWhirlLayout = (AdWhirlLayout)adviewlayout.getChildAt(0);
	    		     
	    		     	if(adWhirlLayout != null){
	    		     		adWhirlLayout.rollover();
	    		     	}
	    		     
	    		     }
	    		 }
	    	 }catch (Exception e) {
	    		 Logger.i("AT&T hyperlocal getAdFailed with error: ",e);
	    	 }
	}
	
	/**
	 * Builds a new table on every call. Each demographic key is added only when nextInt(2) returns
	 * 1, so each has a one-in-two chance, and its value is a random decimal string; two calls
	 * therefore usually differ. Location, visitor ID, city/state and zip come from stored state
	 * and are added only when present.
	 */
	public Hashtable<String, Object> getTargetingParameters()
	{
		// creating Hashtable
		Hashtable<String, Object> retTable = new Hashtable<String, Object>();
		
		// Add age
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("age", new Integer(mRand.nextInt(120)).toString());
		}
		
		// Add Area Code
		if(mRand.nextInt(2) > 0)
		{
			// nextInt(900) returns 0 to 899, so adding 100 gives a three-digit code from 100 to
			// 999; dma below is built the same way.
			retTable.put("area", new Integer(mRand.nextInt(900) + 100).toString());
		}
		
		// Add DMA Code
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("dma", new Integer(mRand.nextInt( 900) + 100).toString());
		}

		// Add date of birth
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("dob", "19990101");
		}
		
		// Add education
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("edu", new Integer(mRand.nextInt(4)).toString());
		}
		
		// Add ethnicity
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("eth", new Integer(mRand.nextInt(5)).toString());
		}

		// Add gender
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("gender", new Integer(mRand.nextInt(2)).toString());
		}
		
		// Add household income
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("income", new Integer(mRand.nextInt(120)).toString());
		}

		// Add marital status
		if(mRand.nextInt(2) > 0)
		{
			retTable.put("marital", new Integer(mRand.nextInt(2)).toString());
		}
		
		// Add location
		if(mLocation != null)
		{
			// The Location object itself is stored rather than a string, which is why the table's
			// values are typed Object.
			retTable.put("location", mLocation);
		}

		// Add visitor ID
		try{
		    // The "phone" service is the TelephonyManager; getDeviceId throws SecurityException
		    // without the phone-state permission, and then the visitor ID is simply omitted.
		    TelephonyManager mgr = (TelephonyManager)IMplusApp.getInstance().getSystemService("phone");
    		String VisitorID = mgr.getDeviceId();
    		if(VisitorID != null && VisitorID.length() > 0)
    			retTable.put("visitorid", VisitorID);
		}catch (SecurityException e) {
			
		}
		
        if(mCityState != null && mCityState.length() > 0)
            retTable.put("citystate", mCityState);
        
        if(mZip != null && mZip.length() > 0)
            retTable.put("zip", mZip);	
	
		return retTable;
	}

	public boolean locationServiceEnabled()
	{
		return true;
	}

	/**
	 * Called by the platform as a LocationListener and also by XMLHandler with a parsed location;
	 * the latest call wins.
	 */
	public void onLocationChanged(Location location)
	{
		// Android called back with the current location update
		mLocation = location;
	} 
	
	public void onProviderDisabled(String provider)
	{
	}
	public void onProviderEnabled(String provider)
	{
	}
	public void onStatusChanged(String provider, int status, Bundle extras)
	{		
	}
}
