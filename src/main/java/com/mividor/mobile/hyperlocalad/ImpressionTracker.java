/*
 * Collects listing impressions per tracking URL in one shared in-memory map, sends them to
 * tracking servers in batches, and keeps the unsent ones in SharedPreferences across process runs.
 * addImpression fills the map; reportImpressions takes a snapshot and starts one background
 * request per untracked entry; ImpressionFetcherListener then marks the acknowledged ids as
 * tracked, prunes them and rewrites the saved record. loadPersistedTrackingData and
 * persistTrackingData read and write the same pipe- and semicolon-separated string under a single
 * preferences key. The other public methods send single click, call and detail events at once on
 * their own threads, each with a logging listener. Every read-modify-write of the map runs inside
 * a block synchronized on the map, while URL building works on shallow copies.
 */
package com.mividor.mobile.hyperlocalad;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that maintains impression tracking information collected in a VM run, and save it to persistent 
 * storage for usage in later VM runs.
 */
class ImpressionTracker {
	/**
	 * Created lazily by getInstance, so every caller shares this one instance and therefore one
	 * tracking map.
	 */
	private static ImpressionTracker _instance;

	/**
	 * Prefix for the test copies that test mode sends; the parameters are appended directly after
	 * the question mark.
	 */
	private static final String TRACKER_TEST_URL = "http://203.0.113.10/?";
	
	/**
	 * One preferences key shared by loadPersistedTrackingData, persistTrackingData and
	 * ImpressionFetcherListener, so the last writer wins.
	 */
	private static final String PERSISTENCE_KEY = "hyperlocalad.tracking.info";

    /**
     * Each constant is sent verbatim as the tl query value by exactly one of the click or call
     * report methods below.
     */
    private static final int BANNER_CLICK_TYPE = 1461;
    private static final int LISTING_IN_SRP_CLICK_TYPE = 1600;
    private static final int MORE_BUSINESS_INFO_CLICK_TYPE = 7;
    private static final int PHONE_CALL_CLICK_TYPE = 82;
    private static final int PHONE_CALL_MIP_CLICK_TYPE = 1729;
    private static final int PHONE_CALL_BANNER_CLICK_TYPE = 1730;
    
	/**
	 * Static and non-final, so setting it switches the whole process; while true, each report is
	 * sent twice, once to the test URL and once to the real one.
	 */
	static boolean ENABLE_TEST_MODE = false;
	
	/**
	 * Only stored and returned by the two accessors below; nothing else in this class reads it.
	 */
	private boolean mIsSecondVisit = false;

	// Map: key = Impression Tracking Url, value = TrackingInfo
	private Hashtable<String, TrackingInfo> mTrackingInfo = new Hashtable<String, TrackingInfo>();

	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private ImpressionTracker() {
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	public static synchronized ImpressionTracker getInstance() {
		// The method is synchronized on the class, so two threads calling at once cannot create
		// two instances with separate maps.
		if (_instance == null)
			_instance = new ImpressionTracker();
		return _instance;
	}

	public void setIsSecondVisit(boolean isVisit) {
		mIsSecondVisit = isVisit;
	}
	
	public boolean getIsSecondVisit() {
		return mIsSecondVisit;
	}
	
	/**
	 * Appends "-and-sdk-mip" to the value of the rid parameter and leaves the rest of the URL
	 * unchanged; a null URL gives null, and a URL without a rid parameter is returned as is.
	 */
	public String insertVersionToUrl(String url) {
		String newUrl = null;
		if (url == null) {
			return newUrl;
		}
		else {
			// "&rid=" is tried before "?rid=", so a rid that is the first query parameter is still
			// found by the second search.
			int beforeDestIndex = url.indexOf("&rid=");
			if (beforeDestIndex == -1){
				// try again if "&rid=" is not found
				beforeDestIndex = url.indexOf("?rid=");
			}
			if (beforeDestIndex != -1) {
				// check if there are any more params after this
				int restIndex = url.indexOf("&", beforeDestIndex + 1);
				if (restIndex == -1) {
					// no more params, so just append to the end
					newUrl = url + "-and-sdk-mip";
				} else {
					// split the url, and insert the text before the rest of the url
					String beforeRest = url.substring(0, restIndex);
					String rest = url.substring(restIndex);
					newUrl = beforeRest + "-and-sdk-mip" + rest;
				}
			} else {
				// no rid= param, just use the old url
				newUrl = url;
			}
		}
		return newUrl;
	}
	
	/**
	 * Load impression tracking data from persistent storage into memory
	 * @param context The application context
	 */
	public void loadPersistedTrackingData(Context context) {
		// A missing key comes back as the null default, so a first run with nothing saved loads
		// nothing.
		SharedPreferences pref = Utils.getSharedPreferences(context);
		String serializedTrackingInfo = pref.getString(PERSISTENCE_KEY, null);
		if(serializedTrackingInfo != null && serializedTrackingInfo.length() > 0) {
			// A malformed record, such as one with fewer than three fields, throws inside this
			// loop and stops parsing of the remaining records, while the records already merged
			// stay in the map.
			try {
				// split takes a regular expression, so the pipe must be escaped; unescaped it
				// would match the empty string and split between every character.
				String [] listings = serializedTrackingInfo.split("\\|");
				for(int i=0;i < listings.length;i++) {
					String [] listingTokens = listings[i].split(";");
					String trackingURL = listingTokens[0];
					boolean isTracked = false;
					String categoryName = "";
					String [] listingIdTokens;

					// Four fields are written by persistTrackingData, and three (without the
					// category) by ImpressionFetcherListener, so the category stays empty for the
					// three-field form.
					if( listingTokens.length >= 4 ) {
						categoryName = listingTokens[1];
						isTracked = Boolean.parseBoolean(listingTokens[2]);
						listingIdTokens = listingTokens[3].split("_");
					} else {
						isTracked = Boolean.parseBoolean(listingTokens[1]);
						listingIdTokens = listingTokens[2].split("_");
					}					

					// build and summarize the tracking info
					TrackingInfo trackingInfo = new TrackingInfo(trackingURL, categoryName, isTracked);
					for(int j=0;j < listingIdTokens.length;j++) {
						trackingInfo.addListingId(listingIdTokens[j]);
					}
					// Each saved record is merged against a snapshot of the current map, and the
					// merged result then replaces the live map.
					boolean isAlreadyReported = false;
					Hashtable<String, TrackingInfo> tempTrackingInfo = new Hashtable<String, TrackingInfo>();
					synchronized(mTrackingInfo) {
						tempTrackingInfo.putAll(mTrackingInfo);
					}
					Iterator<Map.Entry<String, TrackingInfo>> trackingInfoIterator = tempTrackingInfo.entrySet().iterator();
					while(trackingInfoIterator.hasNext()) {
						isAlreadyReported = false;
						TrackingInfo info = trackingInfoIterator.next().getValue();
						String listingIds = info.getListingIdsString();
						if( listingIds.equals(trackingInfo.getListingIdsString()) && info.isTracked() ) {
							isAlreadyReported = true;
						}
						// Tracked entries are removed from the snapshot whatever the comparison
						// found, so the live map ends up without them.
						if( info.isTracked() ) {
							trackingInfoIterator.remove();
						}
					}
					// Update current tracking info
					synchronized(mTrackingInfo) {
						mTrackingInfo.clear();
						mTrackingInfo.putAll(tempTrackingInfo);
						if(!isAlreadyReported) {
							// put overwrites any in-memory entry that has the same tracking URL
							// with the saved one.
							mTrackingInfo.put(trackingURL, trackingInfo);
						}
					}
				}
			} catch (Exception e) {
				// Ignore exception when parsing persisted tracking info
			}
		}
	}

	/**
	 * This method is called once a search listing is displayed.
	 * 
	 * @param trackingUrl
	 *            The url that was used to retrieve the listing.
	 * @param listing
	 *            The listing was displayed.
	 * @param categoryName
	 *            The category name of the search listing
	 */
	public void addImpression(String trackingUrl, String categoryName, SearchListing listing) {
		TrackingInfo requestInfo = null;
		// The get and the put happen under one lock, so two threads adding to the same URL cannot
		// each create a separate entry and lose ids.
		synchronized (mTrackingInfo) {
			// If there is no tracking info for this request
			// then start a new tracking info
			requestInfo = mTrackingInfo.get(trackingUrl);
			if (requestInfo == null) {
				// The category is recorded only when the entry is first created; later calls for
				// the same URL with another category do not change it.
				requestInfo = new TrackingInfo(trackingUrl, categoryName, false);
				mTrackingInfo.put(trackingUrl, requestInfo);
			}
			requestInfo.addListingId(String.valueOf(listing.getId()));
		}
	}

	/**
	 * Report ad impressions to the tracking servers
	 */
	public void reportImpressions(Context context) {
		// urlList and keyList grow together and are read by the same index i below; testUrlList is
		// only filled, and read, in test mode.
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<String> testUrlList = new ArrayList<String>();
		ArrayList<String> keyList = new ArrayList<String>();

		// grab the tracking info object (shallow copy)
		Hashtable<String, TrackingInfo> tempTrackingInfo = new Hashtable<String, TrackingInfo>();
		synchronized (mTrackingInfo) {
			// A shallow copy lets the loop remove entries and build URLs without holding the lock;
			// the TrackingInfo objects themselves are still shared with the live map.
			tempTrackingInfo.putAll(mTrackingInfo);
		}
		Iterator<Map.Entry<String, TrackingInfo>> trackingInfoIterator = tempTrackingInfo.entrySet().iterator();
		/*
		 * Build impression tracking calls.
		 */
		while (trackingInfoIterator.hasNext()) {
			Map.Entry<String, TrackingInfo> trackingEntry = trackingInfoIterator.next();
			TrackingInfo info = trackingEntry.getValue();
			// Entries already acknowledged by the server are dropped here and are not sent again.
			if( info.isTracked() ) {
				trackingInfoIterator.remove();
				continue;
			}		
			Utils.logDebug(null, "Reporting impressions for listings:" + info.getListingIdsString());
			try {
				if( ENABLE_TEST_MODE ) {
					// The test copy carries the URL-encoded category and the raw tracking URL as
					// parameters of the test address.
					StringBuilder strBuilder = new StringBuilder(TRACKER_TEST_URL);
					strBuilder.append("Category=");
					strBuilder.append(URLEncoder.encode(info.getCategoryName(), "UTF-8"));
					strBuilder.append("&TrackingURL=");
					strBuilder.append(info.getTrackingUrl());
					strBuilder.append("&ypid=");
					strBuilder.append(info.getListingIdsString());
					testUrlList.add(strBuilder.toString());
				}
				// The real request is the tracking URL plus "&ypid=" plus the ids, for example ids
				// 11_12 give "...&ypid=11_12"; ImpressionFetcherListener reads the ids back from
				// after the last "&ypid=".
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(info.getTrackingUrl());
				strBuilder.append("&ypid=");
				strBuilder.append(info.getListingIdsString());
				urlList.add(strBuilder.toString());
				keyList.add(trackingEntry.getKey());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Replace tracking info with the entries that are not yet tracked
		synchronized (mTrackingInfo) {
			// The live map is replaced by the snapshot, which no longer holds tracked entries;
			// untracked entries stay until a response marks them, so calling this again before the
			// responses arrive sends the same ids again.
			mTrackingInfo.clear();
			mTrackingInfo.putAll(tempTrackingInfo);
		}
		int i=0;
		/* Make asynchronous HTTP requests to send the aggregated tracking data */
		for (String url : urlList) {
			// A new listener is created for each request, and each request runs on its own thread.
			URLFetcher.URLFetcherListener listener = new ImpressionFetcherListener(context);
			String key = keyList.get(i);
			if(ENABLE_TEST_MODE) {
				// The test copy passes null as the callback object, which
				// ImpressionFetcherListener ignores, so only the real request can mark an entry as
				// tracked.
				URLFetcher fetcher = new URLFetcher(listener, testUrlList.get(i), null);
				Thread adthread = new Thread(fetcher);
				adthread.start();
			}
			// The map key travels as the callback object so the listener can find the entry it has
			// to mark.
			URLFetcher fetcher = new URLFetcher(listener, url, key);
			Thread adthread = new Thread(fetcher);
			adthread.start();
			i++;
		}
	}

	/**
	 * Persist cached click tracking data to permanent storage
	 * @param context The application context
	 */
	public void persistTrackingData(Context context) {
		SharedPreferences pref = Utils.getSharedPreferences(context);
		// build tracking information in the format:
		// trackingURL(key) ; categoryName ; isTracked ; listingId1 _ listingId2 _ ... listingIdN | trackingURL ; categoryName ; isTracked ; listingId1 _ listingId2 _ ... listingIdN
		StringBuilder persistString = new StringBuilder();
		// Tracks whether a separator is needed, so records are joined by "|" with none before the
		// first one.
		boolean isFirst = true;
		// grab the tracking info object (shallow copy)
		Hashtable<String, TrackingInfo> tempTrackingInfo = new Hashtable<String, TrackingInfo>();
		synchronized (mTrackingInfo) {
			tempTrackingInfo.putAll(mTrackingInfo);
		}
		Iterator<Map.Entry<String, TrackingInfo>> trackingInfoIterator = tempTrackingInfo.entrySet().iterator();
		while (trackingInfoIterator.hasNext()) {
			Map.Entry<String, TrackingInfo> trackingEntry = trackingInfoIterator.next();
			TrackingInfo info = trackingEntry.getValue();
			// Because tracked entries are skipped here, the isTracked field written below is
			// always false.
			if( info.isTracked() ) {
				trackingInfoIterator.remove();
				continue;
			}
			if (isFirst) {
				isFirst = false;
			} else {
				persistString.append("|");
			}
			persistString.append(trackingEntry.getKey());
			persistString.append(";");
			persistString.append(info.getCategoryName());
			persistString.append(";");
			persistString.append(info.isTracked());
			persistString.append(";");
			persistString.append(info.getListingIdsString());
		}

		// Replace tracking info with the entries that are not yet tracked
		synchronized (mTrackingInfo) {
			mTrackingInfo.clear();
			mTrackingInfo.putAll(tempTrackingInfo);
		}

		// persist String data if needed
		String saveString = persistString.toString();
		// An empty result becomes null, and putString with null removes the key, so a later load
		// finds nothing.
		if(saveString.length() == 0) {
			saveString = null;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PERSISTENCE_KEY, saveString);
		// commit writes synchronously before returning, so the calling thread waits for the disk
		// write.
		editor.commit();
	}

	/**
	 * Sends one business detail event for the listing right away; categoryName is used only in the
	 * test copy, and the listing id is the callback object the listener logs.
	 */
	public void reportBusinessDetailImpression(String trackingUrl,SearchListing listing, String categoryName) {
		try{
			URLFetcher.URLFetcherListener listener = new BusinessDetailImpressionFetcherListener();
			// The business track URL gets the rid marker from insertVersionToUrl before it is
			// sent.
			String trackUrl = insertVersionToUrl(listing.getBusinessTrackUrl());
			if(ENABLE_TEST_MODE) {				
				StringBuilder strBuilder = new StringBuilder(TRACKER_TEST_URL);				
				strBuilder.append("Category=");
				strBuilder.append(URLEncoder.encode(categoryName, "UTF-8"));
				strBuilder.append("&TrackingURL=");
				strBuilder.append(trackUrl);
				URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId());
				Thread adthread = new Thread(fetcher);
				adthread.start();
			}
			URLFetcher fetcher = new URLFetcher(listener, trackUrl, listing.getId());
			Thread adthread = new Thread(fetcher);
			adthread.start();			
			Utils.logDebug(null, "Reporting business detail tracking for listing:" + listing.getId());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a click event with the banner tl value for the highlighted listing, then a business
	 * detail event for it, and finally queues impressions for every listing in the results.
	 */
	public void mipPageRequested(SearchResults searchResults,SearchListing highlighted, String categoryName){
		try{
			URLFetcher.URLFetcherListener listener = new MIPImpressionFetcherListener();
 			Utils.logDebug(null, "Reporting click tracking for listing:" + highlighted.getId());
			if(ENABLE_TEST_MODE){
				StringBuilder strBuilder = new StringBuilder(TRACKER_TEST_URL);
				strBuilder.append("Category=");
				strBuilder.append(URLEncoder.encode(categoryName, "UTF-8"));
				strBuilder.append("&TrackingURL=");
				strBuilder.append(highlighted.getClickTrackUrl());
				strBuilder.append("&tl=");
				strBuilder.append(BANNER_CLICK_TYPE);				
				URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), highlighted.getId());
				Thread adthread = new Thread(fetcher);
				adthread.start();				
			}
			// This click URL is sent as it is, without passing through insertVersionToUrl.
			URLFetcher fetcher = new URLFetcher(listener, highlighted.getClickTrackUrl()+ "&tl=" + BANNER_CLICK_TYPE, highlighted.getId());
			Thread adthread = new Thread(fetcher);
			adthread.start();
			reportBusinessDetailImpression(searchResults.getTrackingRequestUrl(), highlighted, categoryName);
		}catch (Exception e){
			e.printStackTrace();
		}		
		// The loop is outside the try block, so impressions are recorded even if sending the click
		// failed; they are only queued here and sent by a later reportImpressions.
		for(SearchListing listing : searchResults.getSearchListings()){
			addImpression(searchResults.getTrackingRequestUrl(), categoryName, listing);
		}
	}

	/**
	 * Sends a phone call event carrying the listing's digits-only phone number in the tn
	 * parameter.
	 */
	public void phoneDialConfirmationShown(SearchListing listing, String categoryName) {
		try{
			URLFetcher.URLFetcherListener listener = new PhoneDialImpressionFetcherListener();
			// Strips dashes, parentheses and spaces, so "(555) 010-0199" becomes "5550100199".
			String listingphone = listing.getPhone().replace("-", "").replace("(", "").replace(")", "").replace(" ","");
			Utils.logDebug(null, "Reporting phone dial confirmation for listing:" + listing.getId() +">>>"+ listingphone);
			String trackUrl = insertVersionToUrl(listing.getClickTrackUrl());
			StringBuilder strBuilder;
			if(ENABLE_TEST_MODE){				
				strBuilder = new StringBuilder(TRACKER_TEST_URL);
				strBuilder.append("Category=");
				strBuilder.append(URLEncoder.encode(categoryName, "UTF-8"));
				strBuilder.append("&TrackingURL=");				
				strBuilder.append(trackUrl);				
				strBuilder.append("&tl=");
				strBuilder.append(PHONE_CALL_CLICK_TYPE);
				strBuilder.append("&tn=");
				strBuilder.append(listingphone);				
				// The callback object is the listing id, then ">>>", then the cleaned phone
				// number, and it is used only in log messages.
				URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId()+">>>"+listingphone);
				Thread adthread = new Thread(fetcher);
				adthread.start();
			}			
			strBuilder = new StringBuilder(trackUrl);
			strBuilder.append("&tl=");
			strBuilder.append(PHONE_CALL_CLICK_TYPE);
			strBuilder.append("&tn=");
			strBuilder.append(listingphone);			
			URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId()+">>>"+listingphone);
			Thread adthread = new Thread(fetcher);
			adthread.start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same call report as the MIP variant but with the banner call tl value.
	 */
	public void reportBannerCallButtonClick(SearchListing listing, String categoryName) {
		reportCallButtonClick(listing, categoryName, PHONE_CALL_BANNER_CLICK_TYPE);
	}
	
	public void reportMIPCallButtonClick(SearchListing listing, String categoryName) {
		reportCallButtonClick(listing, categoryName, PHONE_CALL_MIP_CLICK_TYPE);
	}
	
	/**
	 * Shares its URL layout with phoneDialConfirmationShown; only the tl value and the logging
	 * prefix vary, and the prefix includes clickType.
	 */
	private void reportCallButtonClick(SearchListing listing, String categoryName, int clickType) {
		try{
			URLFetcher.URLFetcherListener listener = new GenericFetcherListener("ClickType: " + clickType);
			String listingphone = listing.getPhone().replace("-", "").replace("(", "").replace(")", "").replace(" ","");
			Utils.logDebug(null, "Reporting call button for listing:" + listing.getId() +">>>"+ listingphone + ", type: " + clickType);
			String trackUrl = insertVersionToUrl(listing.getClickTrackUrl());
			StringBuilder strBuilder;
			if(ENABLE_TEST_MODE){				
				strBuilder = new StringBuilder(TRACKER_TEST_URL);
				strBuilder.append("Category=");
				strBuilder.append(URLEncoder.encode(categoryName, "UTF-8"));
				strBuilder.append("&TrackingURL=");				
				strBuilder.append(trackUrl);				
				strBuilder.append("&tl=");
				strBuilder.append(clickType);
				strBuilder.append("&tn=");
				strBuilder.append(listingphone);				
				URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId()+">>>"+listingphone);
				Thread adthread = new Thread(fetcher);
				adthread.start();
			}			
			strBuilder = new StringBuilder(trackUrl);
			strBuilder.append("&tl=");
			strBuilder.append(clickType);
			strBuilder.append("&tn=");
			strBuilder.append(listingphone);			
			URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId()+">>>"+listingphone);
			Thread adthread = new Thread(fetcher);
			adthread.start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a more-info click event using the raw click track URL, not passed through
	 * insertVersionToUrl, with its own tl value.
	 */
	public void moreBusinessInfoRequested(SearchListing listing,String categoryName){
		try{
			URLFetcher.URLFetcherListener listener = new MoreBusinessInfoFetcherListener();
 			Utils.logDebug(null, "Reporting more business info requested for listing:" + listing.getId());
			if(ENABLE_TEST_MODE){
				StringBuilder strBuilder = new StringBuilder(TRACKER_TEST_URL);
				strBuilder.append("Category=");
				strBuilder.append(URLEncoder.encode(categoryName, "UTF-8"));
				strBuilder.append("&TrackingURL=");
				strBuilder.append(listing.getClickTrackUrl());
				strBuilder.append("&tl=");
				strBuilder.append(MORE_BUSINESS_INFO_CLICK_TYPE);				
				URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId());
				Thread adthread = new Thread(fetcher);
				adthread.start();
			}
			URLFetcher fetcher = new URLFetcher(listener, listing.getClickTrackUrl()+ "&tl=" + MORE_BUSINESS_INFO_CLICK_TYPE, listing.getId());
			Thread adthread = new Thread(fetcher);
			adthread.start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a listing click event through the URL rewritten by insertVersionToUrl, tagged with the
	 * tl value LISTING_IN_SRP_CLICK_TYPE.
	 */
	public void listingClickedInMIP(SearchListing listing,String categoryName) {
		try{
			URLFetcher.URLFetcherListener listener = new ListingClickInMIPFetcherListener();
 			Utils.logDebug(null, "Reporting listing clicked in MIP for listing:" + listing.getId());
 			String trackUrl = insertVersionToUrl(listing.getClickTrackUrl());
 			StringBuilder strBuilder;
			if(ENABLE_TEST_MODE) {				
				strBuilder = new StringBuilder(TRACKER_TEST_URL);
				strBuilder.append("Category=");
				strBuilder.append(URLEncoder.encode(categoryName, "UTF-8"));
				strBuilder.append("&TrackingURL=");
				strBuilder.append(trackUrl);
				strBuilder.append("&tl=");
				strBuilder.append(LISTING_IN_SRP_CLICK_TYPE);				
				URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId());
				Thread adthread = new Thread(fetcher);
				adthread.start();				
			}
			strBuilder = new StringBuilder(trackUrl);
			strBuilder.append("&tl=");
			strBuilder.append(LISTING_IN_SRP_CLICK_TYPE);				
			URLFetcher fetcher = new URLFetcher(listener, strBuilder.toString(), listing.getId());
			Thread adthread = new Thread(fetcher);
			adthread.start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * A logging-only listener whose messages start with the prefix given by the caller, so one
     * class serves every click type.
     */
    private static class GenericFetcherListener implements URLFetcher.URLFetcherListener {
        private String mPrefix;

        public GenericFetcherListener(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
            Utils.logDebug(null, mPrefix + " successful: " + url + ", " + callbackObject);
        }

        @Override
        public void processFailure(String url, Object callbackObject, int responseCode) {
            Utils.logDebug(null, mPrefix + " fail: " + url + ", code: " + responseCode + ", " + callbackObject);
        }

        @Override
        public void processException(String url, Object callbackObject, Exception exception) {
            Utils.logDebug(null, mPrefix + "exception thrown for url: " + url + ", exception: " + exception);
        }
    	
    }
    
	/**
	 * Like the listeners below, it only logs; a failed event is not retried or stored.
	 */
	private static class ListingClickInMIPFetcherListener implements URLFetcher.URLFetcherListener {
		@Override
		public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
			Utils.logDebug(null, "Successfully reported listing clicked in MIP for listing:" + callbackObject);
		}
		@Override
		public void processFailure(String url, Object callbackObject, int responseCode) {
			Utils.logDebug(null, 
					"ListingClicked Failed URL=" + url + "\n>>>ResponseCode=" + responseCode);
		}
		@Override
		public void processException(String url, Object callbackObject, Exception exception) {
			Utils.logDebug(null, 
					"ListingClicked Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
		}		
	}

	private static class MoreBusinessInfoFetcherListener implements URLFetcher.URLFetcherListener {
		@Override
		public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
			Utils.logDebug(null, "Successfully reported more business info requested for listing:" + callbackObject);
		}
		@Override
		public void processFailure(String url, Object callbackObject, int responseCode) {
			Utils.logDebug(null, 
					"MoreInfo Failed URL=" + url + "\n>>>ResponseCode=" + responseCode);
		}
		@Override
		public void processException(String url, Object callbackObject, Exception exception) {
			Utils.logDebug(null, 
					"MoreInfo Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
		}		
	}
	
	private static class PhoneDialImpressionFetcherListener implements URLFetcher.URLFetcherListener {
		@Override
		public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
			Utils.logDebug(null, "Successfully reported phone dial confirmation for listing:" + callbackObject);
		}
		@Override
		public void processFailure(String url, Object callbackObject, int responseCode) {
			Utils.logDebug(null, 
					"PhoneDialConfirm Failed URL=" + url + "\n>>>ResponseCode=" + responseCode);
		}
		@Override
		public void processException(String url, Object callbackObject, Exception exception) {
			Utils.logDebug(null, 
					"PhoneDialConfirm Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
		}		
	}
	
	private static class MIPImpressionFetcherListener implements URLFetcher.URLFetcherListener {
		@Override
		public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
			Utils.logDebug(null, "Successfully reported click tracking for listing:" + callbackObject);
		}
		@Override
		public void processFailure(String url, Object callbackObject, int responseCode) {
			Utils.logDebug(null, 
					"ClickTracking Failed URL=" + url + "\n>>>ResponseCode=" + responseCode);
		}
		@Override
		public void processException(String url, Object callbackObject, Exception exception) {
			Utils.logDebug(null, 
					"ClickTracking Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
		}		
	}
	
	private static class BusinessDetailImpressionFetcherListener implements URLFetcher.URLFetcherListener {
		@Override
		public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
			Utils.logDebug(null, "Successfully reported business detail tracking for listing:" + callbackObject);
		}
		@Override
		public void processFailure(String url, Object callbackObject, int responseCode) {
			Utils.logDebug(null, 
					"BusinessDetail Failed URL=" + url + "\n>>>ResponseCode=" + responseCode);
		}
		@Override
		public void processException(String url, Object callbackObject, Exception exception) {
			Utils.logDebug(null, 
					"BusinessDetail Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
		}		
	}

	/**
	 * This is a callback for the impression report requests.
	 */
	private class ImpressionFetcherListener implements URLFetcher.URLFetcherListener {
		/**
		 * Holds the application context only, so a pending request does not keep an Activity
		 * reachable.
		 */
		private Context mContext;
		public ImpressionFetcherListener(Context context) {
			mContext = context.getApplicationContext();
		}
		@Override
		public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream) {
			// A null callback marks the test copy, which changes no state.
			if( callbackObject != null ) {
				// setTracked mutates the shared TrackingInfo object, so later snapshots see the entry
				// as tracked and prune it. Ids added after the request was built stay untracked.
				TrackingInfo info;
				// The lookup and the change are made under the map lock so that concurrent
				// addImpression calls cannot change the ids mid-check.
				synchronized (mTrackingInfo) {
					info = mTrackingInfo.get(callbackObject);
					if( info != null ) {
						// Adding 6, the length of "&ypid=", gives the ids that were actually sent
						// in this request.
						String sentIds = url.substring(url.lastIndexOf("&ypid=") + 6);
						// If ids were added after the request was built, only the sent ones count:
						// sent "11_12" against current "11_12_13" leaves a new untracked entry
						// holding "13".
						if( info.getListingIdsString().equals(sentIds) ) {
							info.setTracked(true);
						} else {
							List<String> sent = Arrays.asList(sentIds.split("_"));
							TrackingInfo rest = new TrackingInfo(info.getTrackingUrl(), info.getCategoryName(), false);
							for (String id : info.getListingIdsString().split("_")) {
								if( !sent.contains(id) ) {
									rest.addListingId(id);
								}
							}
							// The replacement entry is untracked, so it stays in the map and is
							// reported by the next reportImpressions.
							mTrackingInfo.put((String) callbackObject, rest);
						}
					}
				}
				if( info != null ) {
					Utils.logDebug(null, "Successfully reported impressions " + info.getListingIdsString());
				} else {
					Utils.logDebug(null, "Successfully reported impressions but info cannot be found in data structure");
				}
				// Rebuilds the saved record from the current untracked entries so that a restart
				// does not resend what was just acknowledged.
				StringBuilder persistString = new StringBuilder();
				boolean isFirst = true;
				// grab the tracking info object (shallow copy)
				Hashtable<String, TrackingInfo> tempTrackingInfo = new Hashtable<String, TrackingInfo>();
				synchronized (mTrackingInfo) {
					tempTrackingInfo.putAll(mTrackingInfo);
				}
				Iterator<Map.Entry<String, TrackingInfo>> trackingInfoIterator = tempTrackingInfo.entrySet().iterator();
				while (trackingInfoIterator.hasNext()) {
					Map.Entry<String, TrackingInfo> trackingEntry = trackingInfoIterator.next();
					TrackingInfo info2 = trackingEntry.getValue();
					Utils.logDebug(null, info2.getListingIdsString() + " TRACKED? " + info2.isTracked());
					if( info2.isTracked() ) {
						trackingInfoIterator.remove();
						continue;
					}
					if (isFirst) {
						isFirst = false;
					} else {
						persistString.append("|");
					}
					info = trackingEntry.getValue();
					persistString.append(trackingEntry.getKey());
					persistString.append(";");
					// Writes the three-field form without a category, which
					// loadPersistedTrackingData reads through its shorter branch.
					persistString.append(info.isTracked());
					persistString.append(";");
					persistString.append(info.getListingIdsString());
				}

				// Update tracking info to contain only items that were not tracked yet
				synchronized (mTrackingInfo) {
					// Tracked entries are removed in place rather than by replacing the map, so
					// entries added since the snapshot are kept.
					Iterator<TrackingInfo> it = mTrackingInfo.values().iterator();
					while (it.hasNext()) {
						if( it.next().isTracked() ) {
							it.remove();
						}
					}
				}
				// persist String data if needed
				String saveString = persistString.toString();
				// An empty record clears the key, the same as in persistTrackingData.
				if(saveString.length() == 0) {
					saveString = null;
				}
				SharedPreferences pref = Utils.getSharedPreferences(mContext);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(PERSISTENCE_KEY, saveString);
				editor.commit();
			}
		}

		@Override
		public void processFailure(String url, Object callbackObject, int responseCode) {
			// A failed or throwing request leaves its entry untracked, so the next
			// reportImpressions sends those ids again.
			Utils.logDebug(null, "ReportAds Failed URL=" + url + " ResponseCode=" + responseCode);
		}

		@Override
		public void processException(String url, Object callbackObject, Exception exception) {
			Utils.logDebug(null, "ReportAds Exception URL=" + url + " Exception=" + exception.getMessage());
		}
	}
}
