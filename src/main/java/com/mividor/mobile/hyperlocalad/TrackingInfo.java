/*
 * Holds a tracking URL, a category name and a tracked flag, together with the listing ids seen so
 * far. addListingId removes repeats and joins the ids with underscores into the one string that
 * getListingIdsString returns.
 */
package com.mividor.mobile.hyperlocalad;

import java.util.HashSet;
import java.util.Set;

class TrackingInfo {

    public TrackingInfo(String trackingUrl, String categoryName, boolean tracked) {
        mTrackingUrl = trackingUrl;
        mTracked = tracked;
        mListingIds = new HashSet<String>();
        mListingIdsString = new StringBuilder();
        mCategoryName = categoryName;
    }
   
    public String getTrackingUrl() {
        return mTrackingUrl;
    }   
    
    public String getListingIdsString() {
        return mListingIdsString.toString();
    }
    
    /**
     * Returns true only for an id not added before, and a repeat changes nothing; adding "a", "b",
     * "a" returns true, true, false and leaves the string "a_b".
     */
    public boolean addListingId(String listingId) {
        boolean supported = false;
        
        if (mListingIds.add(listingId)) {
            // mFirstListingId keeps the separator off the front, so a single id yields "a" rather
            // than "_a".
            if (mFirstListingId) {
                mFirstListingId = false;
            } else {
                mListingIdsString.append("_");
            }
            mListingIdsString.append(listingId);
            supported = true;
        }
        
        return supported;
    }
    
    public boolean isTracked() {
        return mTracked;
    }
    
    public void setTracked(boolean tracked) {
        mTracked = tracked;
    }
    
    public String getCategoryName(){
    	return mCategoryName;
    }
    
    private final String mTrackingUrl;
    private boolean mTracked;
    private boolean mFirstListingId = true;
    private Set<String> mListingIds;
    private StringBuilder mListingIdsString;
    private String mCategoryName;
}
