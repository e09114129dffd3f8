/*
 * Answers the HyperLocalAdDelegate callbacks with its stored ids and targeting values, and keeps
 * the latest location passed in as a LocationListener. Ad success and failure callbacks hand
 * control to static methods of AdwhirlBanner, which delay the next banner or move on to the next
 * one.
 */
package de.evrizo.im.ads;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.mividor.mobile.hyperlocalad.HyperLocalAdDelegate;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;

import java.util.Hashtable;
import java.util.Random;

public class AdDelegate implements HyperLocalAdDelegate, LocationListener {
    private Random mRand;
    private String mSiteID;
    private Location mLocation;
    private String mPartnerID;
    private String mZip;
    private String mCityState;
    
    public AdDelegate(String SiteID, String PartnerID) {
        mSiteID = SiteID;
        mPartnerID = PartnerID;
        mRand = new Random();
    }
    
    public void setCityState(String cityState) {
        mCityState = cityState;
    }
    
    public void setZip(String zip) {
        mZip = zip;
    }
    
    /**
     * Does nothing; mLocation changes only through onLocationChanged.
     */
    public void startLocationTracker() {
    }
    
    public void stopLocationTracker() {
    }
    
    @Override
    public String getPartnerId() {
        return mPartnerID;
    }
    
    @Override
    public String getSiteId() {
        return mSiteID;
    }
    
    @Override
    public void fullScreenViewActivated() {
        Logger.d("AdDelegate, Fullscreen Activated");
    }
    
    @Override
    public void fullScreenViewClosed() {
        Logger.d("AdDelegate, Fullscreen Closed");
    }
    
    @Override
    public void getAdSucceeded() {
        Logger.d("AdDelegate, getAdSucceeded(), reset backfill chain and schedule next ad update");
        // On success the next banner update is postponed.
        AdwhirlBanner.delayNextBanner();
    }
    
    @Override
    public void getAdFailed() {
    	Logger.d("getAdFailed(), trying to call rollover();  info: " + toString());
    	// On failure the next banner in the chain is shown at once.
    	AdwhirlBanner.showNextBanner();
    }
    
    @Override
    public Hashtable<String, Object> getTargetingParameters() {
    	// A new table is built on each call; each of the nine demographic keys is added with
    	// probability one half via nextInt(2), with a random value, so "area" gets nextInt(900) +
    	// 100, a number from 100 to 999.
    	Hashtable<String, Object> retTable = new Hashtable<String, Object>();
    	if (mRand.nextInt(2) > 0)
    		retTable.put("age", new Integer(mRand.nextInt(120)).toString());
    	if (mRand.nextInt(2) > 0)
    		retTable.put("area", new Integer(mRand.nextInt(900) + 100).toString());
    	if (mRand.nextInt(2) > 0)
    		retTable.put("dma", new Integer(mRand.nextInt(900) + 100).toString());
    	if (mRand.nextInt(2) > 0)
    		retTable.put("dob", "19990101");
    	if (mRand.nextInt(2) > 0)
    		retTable.put("edu", new Integer(mRand.nextInt(4)).toString());
    	if (mRand.nextInt((int)2) > 0)
    		retTable.put("eth", new Integer(mRand.nextInt(5)).toString());
    	if (mRand.nextInt((int)2) > 0)
    		retTable.put("gender", new Integer(mRand.nextInt(2)).toString());
    	if (mRand.nextInt((int)2) > 0)
    		retTable.put("income", new Integer(mRand.nextInt(120)).toString());
    	if (mRand.nextInt((int)2) > 0)
    		retTable.put("marital", new Integer(mRand.nextInt(2)).toString());
    	// Location is only added after at least one update has arrived.
    	if (mLocation != null) {
    		retTable.put("location", mLocation);
    	}
    	// getDeviceId throws SecurityException without the phone state permission; it is swallowed
    	// and visitorid is then left out.
    	try {
    	    TelephonyManager mgr = (TelephonyManager)IMplusApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    		String deviceId = mgr.getDeviceId();
    	    if (deviceId != null && deviceId.length() > 0)
    	    	retTable.put("visitorid", deviceId);
    	} catch (SecurityException ex) {
    	}
    	
    	// Null or empty city and zip values are left out rather than sent blank.
    	if (mCityState != null && mCityState.length() > 0)
    	    retTable.put("citystate", mCityState);
    	
    	if (mZip != null && mZip.length() > 0)
    	    retTable.put("zip", mZip);
    	
    	return retTable;
	}

	public boolean locationServiceEnabled() {
		return true;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Keeps only the latest fix; getTargetingParameters reads it on its next call.
		mLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public String toString() {
		// Used in the getAdFailed log message to dump the delegate's current state.
		return "AdDelegate [mCityState=" + mCityState + ", mLocation="
				+ mLocation + ", mPartnerID=" + mPartnerID + ", mRand="
				+ mRand + ", mSiteID=" + mSiteID + ", mZip=" + mZip + "]";
	}
}
