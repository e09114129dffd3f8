/*
 * Shows location-targeted ads in a banner. It builds a display-API request from the delegate's
 * targeting parameters, fetches it on a background thread through URLFetcher, parses the text that
 * comes back, and shows it in one of two alternating views of the matching kind inside a
 * ViewFlipper. AdFetcherListener posts each response to the Handler thread. A response that is
 * shown is followed by a queued prefetch, and the prefetched response is kept as "next" until the
 * fetch or flip timer swaps it in. Clicks open HyperLocalAdActivity with this helper's id, after
 * the helper is registered in a static map that getInstance reads. Each getAd call reports success
 * or failure to the delegate at most once.
 */
package com.mividor.mobile.hyperlocalad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three callback routes feed one shared fetch and display state: IBannerViewCallback for clicks on
 * native banners, TimerListener for the flip and fetch timers, and WebAdBannerDelegate for web ad
 * loads and clicks.
 */
class HyperLocalAdViewHelper implements IBannerViewCallback, TimerListener, WebAdBanner.WebAdBannerDelegate
{
    /**
     * Targeting-parameter keys. Each counts only when its value is the String "true". They switch
     * the request to the QA host, lower the log level, and turn on tracker test mode.
     */
    private static final String ATTI_QA_MODE           = "atti_hla_qa_mode";
    private static final String ATTI_VERBOSE_MODE      = "atti_hla_verbose_mode";
    private static final String ATTI_YPCST_MODE        = "atti_hla_ypcst_qa_mode";
    
    /**
     * Five %s slots, filled in order by fetchAd: api key, location, visitor id, IP and URL-encoded
     * user agent. Further targeting pairs and the source tag are appended after the formatted
     * string.
     */
    private static final String QA_DISPLAY_API_URL     = "http://qa-api.displayads.example/display/v1/ad?apikey=%s&loc=%s&visitorid=%s&ip=%s&useragent=%s&platform=Android";
    /**
     * Same slot order as the QA form. This one is used unless the QA key is set to "true".
     */
    private static final String PROD_DISPLAY_API_URL   = "http://api.displayads.example/display/v1/ad?apikey=%s&loc=%s&visitorid=%s&ip=%s&useragent=%s&platform=Android";
    
    /**
     * Compared with the ad-unit-type text taken from the response in populateNextVisibleView,
     * after spaces, double quotes and equals signs are stripped, so the match must be exact and
     * case-sensitive.
     */
    private static final String POPCAT_V1_AD_STRING    = "POPCAT_V1";
    private static final String POPCAT_V2_AD_STRING    = "POPCAT_V2";
    private static final String PROMO_AD_STRING        = "Promo";
    private static final String SINGLE_AD_STRING       = "SAU";
    
    /**
     * Codes kept in mCurrentAdType. The values 3 and 4 are also the ad_type extras sent for web
     * ads in webAdClicked, and onBannerClick sends the literals 1 and 2 for the two native banner
     * kinds.
     */
    private static final int UNKNOWN_AD                          = 0;
    private static final int POPCAT_V1_AD                        = 1;
    private static final int POPCAT_V2_AD                        = 2;
    private static final int PROMO_AD                            = 3;
    private static final int SINGLE_AD                           = 4;
    
    /**
     * Milliseconds. The timeout is the fetcher's connect timeout. Duration and tick go to the
     * fetch Timer, whose onFinish posts a new foreground fetch, so auto-refresh asks for an ad
     * about once a minute.
     */
    private static final int FETCH_AD_TIMEOUT          = 60000;
    private static final int FETCH_AD_DURATION         = 60000;
    private static final int FETCH_AD_TICK             = 60000;
    
    /**
     * Milliseconds each native listing stays on screen before the flip timer's onFinish advances
     * the banner or swaps in a prefetched response.
     */
    private static final int LISTING_DISPLAY_DURATION  = 10000;
    private static final int LISTING_DISPLAY_TICK      = 10000;
    
    /**
     * Full passes through a native banner's listings needed before auto-refresh mode replaces it
     * with the prefetched response. With 1, every listing is shown once first.
     */
    private static final int MAX_NUMBER_AD_CYCLES      = 1;
    
    /**
     * SharedPreferences key holding the visitor id. A delegate-supplied id or a generated one is
     * stored here, and generateVisitorId reads it first.
     */
    private static final String DEVICE_ID_KEY          = "device_id_key";
    
    /**
     * Appears in two forms: getSdkVersion returns "Android-" plus this value, and each request's
     * source parameter carries "Android-SDK-" plus this value, URL-encoded.
     */
    private static final String sVersionString         = "2.0.0";
    private static final String sHyperLocalAdSdkVersion = "Android-" + sVersionString;
    
    /**
     * Filled only by storeInstance, just before a click starts the activity, and emptied only by
     * removeInstance. sInstanceCount is bumped once per init and never reset, so ids are not
     * reused within the process.
     */
    private static Map<Integer, HyperLocalAdViewHelper> sInstances = new HashMap<Integer, HyperLocalAdViewHelper>();
    private static int sInstanceCount = 0;
    
    private Context mContext;
    
    private HyperLocalAdView mHyperLocalAdView;
    private Handler mHandler;
    /**
     * Raw response text now on screen, and a prefetched response waiting to replace it. The next
     * pair is filled only by a prefetch that arrives while no getAd is pending. fetchAd and the
     * flip timer's onFinish consume it.
     */
    private String mCurrentDisplayAPIResults;
    private String mNextDisplayAPIResults;
    private SearchResults mCurrentSearchResults;
    private SearchResults mNextSearchResults;
    private String mVisitorId;
    private String mUserAgent;
    /**
     * Kept so that a newer fetch of the same kind can interrupt the older one. The listener clears
     * the matching field when a fetch ends. A non-null mPreFetchAdThread makes fetchAd defer a
     * foreground request.
     */
    private Thread mPreFetchAdThread;
    private Thread mFetchAdThread;
    private Timer mFetchAdTimer;
    private Runnable mFetchAdRunnable;
    private Runnable mPreFetchAdRunnable;
    private Runnable mPopulateAdViewRunnable;
    private Timer mFlipTimer;
    private ViewFlipper mBannerFlipper;
    private int mInstanceId;
    private String mSiteId;
    private String mPartnerId;
    /**
     * Completed passes through the current native banner's listings. populateNextVisibleView
     * resets it to zero and onFinish counts it up.
     */
    private int mNumberOfAdCycles;
    /**
     * Set by onPause. onResume restarts timers only while this is set, so a resume without a pause
     * does nothing.
     */
    private boolean mPaused;
    private Location mCurrentLocation;
    /**
     * Armed by getAd and cleared by the first notifyAdSuccess or notifyAdFailure, which makes
     * delegate callbacks one per getAd call.
     */
    private boolean mNotifyDelegateForAdFetches;
    /**
     * Taken from the shown response's meta properties. getCurrentLocation prefers it over the
     * location passed in the targeting parameters.
     */
    private Location mSearchLocation;
    private String mSearchCity;
    /**
     * Set when a foreground fetch arrives while a prefetch is in flight. The listener then shows
     * that prefetch's result at once instead of storing it as next.
     */
    private boolean mGetAdPending;
    private int mCurrentAdType;
    
    /**
     * Two views of each kind alternate. The hidden one is filled while the other is still
     * displayed, then the flipper animates between them. mCurrentBanner is null while a web ad is
     * current, and that stops native cycling in onFinish.
     */
    private AdBannerView mFrontPopcatV1View;
    private AdBannerView mBackPopcatV1View;
    private IBannerView mCurrentBanner;
    
    private PopcatTwoViewFlipper mFrontPopcatV2View;
    private PopcatTwoViewFlipper mBackPopcatV2View;
    
    private WebAdBanner mFrontWebView;
    private WebAdBanner mBackWebView;
    private WebAdBanner mCurrentWebView;
    
    /**
     * Decides whether fetchAd and onResume restart the fetch timer, and whether the flip timer may
     * swap in a prefetched response.
     */
    private boolean mAutoRefreshMode;
    private float mDistanceDisplayThreshold = 30.0f;
    
    private HyperLocalAdDelegate mHyperLocalAdDelegate;
    
    public HyperLocalAdViewHelper(HyperLocalAdView hyperLocalAdView, Context context)
    {
        mHyperLocalAdView = hyperLocalAdView;
        init(context);
    }
    
    public HyperLocalAdViewHelper(HyperLocalAdView hyperLocalAdView, Context context, AttributeSet attrs)
    {
        mHyperLocalAdView = hyperLocalAdView;
        init(context);
    }
    
    /**
     * The delegate is assigned before init so that init can copy site and partner ids from it.
     */
    public HyperLocalAdViewHelper(HyperLocalAdView hyperLocalAdView, Context context, HyperLocalAdDelegate delegate)
    {
        mHyperLocalAdView = hyperLocalAdView;
        mHyperLocalAdDelegate = delegate;
        init(context);
    }
    
    /**
     * Must finish before any other method runs, since every path uses mHandler and mBannerFlipper.
     * new Handler() binds to the calling thread's Looper, so all posted fetch, populate and
     * delegate work runs on the thread that builds the helper.
     */
    private void init(Context context)
    {
        mContext = context;
        // open/create preferences ...
        Utils.openSharedPreferences(mContext);
        // set up our scale factor after we receive the context
        // used for curved corner radius and drawing scaled text ...
        Styler.setScaleFactor(mContext);
        // load image resources ...
        // this will ensure that we never load images more than once regardless
        // of the number of HyperLocalAdViews in use ...
        ImageResources.loadImageResources(mContext);
        // flipper to contain our ad banners ...
        mBannerFlipper = mHyperLocalAdView.getViewFlipper();
        // banner flip animations ...
        Animation animationOut = AnimationFactory.verticalFlipOut();
        // The outgoing banner animates for 400 ms. The incoming one starts at 390 ms, so the two
        // overlap for only 10 ms.
        animationOut.setDuration(400);
        mBannerFlipper.setOutAnimation(animationOut);
        Animation animationIn = AnimationFactory.verticalFlipIn();
        // add some secret sauce to make the starting animation more fluid ...
        animationIn.setStartOffset(390);
        animationIn.setDuration(400);
        mBannerFlipper.setInAnimation(animationIn);
        // Popcat v1 ad views ...
        mFrontPopcatV1View = new AdBannerView(context, this);
        mFrontPopcatV1View.setCallback(this);
        mBackPopcatV1View = new AdBannerView(context, this);
        mBackPopcatV1View.setCallback(this);
        // Popcat v2 ad views ...
        mFrontPopcatV2View = new PopcatTwoViewFlipper(context, this);
        mFrontPopcatV2View.setCallback(this);
        mBackPopcatV2View = new PopcatTwoViewFlipper(context, this);
        mBackPopcatV2View.setCallback(this);
        // web views for promos / single ads ...
        mFrontWebView = new WebAdBanner(context);
        mFrontWebView.setCallback(this);
        mBackWebView = new WebAdBanner(context);
        mBackWebView.setCallback(this);
        // Read from the web view's settings once and sent URL-encoded with every request.
        mUserAgent = mFrontWebView.getSettings().getUserAgentString();
        // boolean to start the web ad auto-refresh ...
        mAutoRefreshMode = false;
        // handler ...
        mHandler = new Handler();
        // our ad timers and counters ...
        mFetchAdTimer = null;
        mFlipTimer = null;
        // our instance id ...
        mInstanceId = sInstanceCount++;
        // visitor id ...
        mVisitorId = null;
        // last display API results
        mCurrentSearchResults = null;
        mNextSearchResults = null;
        mCurrentDisplayAPIResults = null;
        mNextDisplayAPIResults = null;
        mCurrentAdType = UNKNOWN_AD;
        // runnable task for fetching ads ...
        mFetchAdRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                fetchAd(false);
            }
        };
        // same as above but let's the background prefetch task know about it.
        // For background PREFETCH task ...
        mPreFetchAdRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                fetchAd(true);
            }
        };
        // task for populating the ad view ...
        mPopulateAdViewRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                populateNextVisibleView();
            }
        };
        // configure tracking mechanism ...
        ImpressionTracker tracker = ImpressionTracker.getInstance();
        tracker.loadPersistedTrackingData(mContext);
        tracker.setIsSecondVisit(false);
        // extract partner and site ids ...
        if(mHyperLocalAdDelegate != null)
        {
            setSiteId(mHyperLocalAdDelegate.getSiteId());
            setPartnerId(mHyperLocalAdDelegate.getPartnerId());
        }
    }
    
    
    /**
     * Adds the flipper to the ad view only while it has no parent, 50 scaled units high, so
     * repeated calls after each display do nothing. An IllegalStateException from addView is only
     * logged.
     */
    private void attachBannerFlipperToAdView()
    {
        try
        {
            if(mBannerFlipper.getParent() == null)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Styler.getPixelValue(50.0F));
                mHyperLocalAdView.addView(mBannerFlipper, params);
            }
        }
        catch(IllegalStateException e)
        {
            Utils.logDebug(null, e.getMessage());
        }
    }
    
    /**
     * Called right before each click starts HyperLocalAdActivity, so the helper_id extra can be
     * resolved through getInstance.
     */
    public void storeInstance()
    {
        sInstances.put(mInstanceId, this);
    }
    
    public static HyperLocalAdViewHelper getInstance(int instanceId)
    {
        return sInstances.get(instanceId);
    }
    
    public int getInstanceNumber()
    {
        return mInstanceId;
    }
    
    public static void removeInstance(int instanceId)
    {
        sInstances.remove(instanceId);
    }
    
    public static String getSdkVersion()
    {
        return sHyperLocalAdSdkVersion;
    }
    
    public String getPartnerId()
    {
        return mPartnerId;
    }
    
    /**
     * Trims surrounding whitespace; null stays null. The value fills the api key slot of non-QA
     * requests.
     */
    public void setPartnerId(String partnerId)
    {
        mPartnerId = partnerId;
        if(mPartnerId != null)
            mPartnerId = mPartnerId.trim();
    }
    
    public String getSiteId()
    {
        return mSiteId;
    }
    
    public void setSiteId(String siteId)
    {
        mSiteId = siteId;
        if(mSiteId != null)
            mSiteId = mSiteId.trim();
    }
    
    public float getDistanceDisplayThreshold()
    {
        return mDistanceDisplayThreshold;
    }
    
    /**
     * Also refreshes site and partner ids. A null delegate keeps the previous ids, and fetchAd
     * would then fail at getTargetingParameters and report failure.
     */
    public synchronized void setDelegate(HyperLocalAdDelegate delegate)
    {
        mHyperLocalAdDelegate = delegate;
        // extract partner and site ids ...
        if(mHyperLocalAdDelegate != null)
        {
            setSiteId(mHyperLocalAdDelegate.getSiteId());
            setPartnerId(mHyperLocalAdDelegate.getPartnerId());
        }
    }
    
    /**
     * Arms the one-shot delegate notification and queues a foreground fetch. The outcome reaches
     * the delegate as getAdSucceeded or getAdFailed, posted to the Handler.
     */
    public void getAd()
    {
        mNotifyDelegateForAdFetches = true;
        mHandler.post(mFetchAdRunnable);
    }
    
    /**
     * Stops both timers, persists tracker data and drops queued fetch posts. Fetch threads already
     * running are not interrupted, so a response can still arrive and be handled while paused.
     */
    public void onPause()
    {
        stopFetchAdTimer();
        stopFlipTimer();
        mPaused = true;
        ImpressionTracker tracker = ImpressionTracker.getInstance();
        tracker.persistTrackingData(mContext);
        mHandler.removeCallbacks(mFetchAdRunnable);
        mHandler.removeCallbacks(mPreFetchAdRunnable);
    }
    
    /**
     * Acts only after onPause. startFlipTimer itself declines when a web ad is showing. The fetch
     * timer restarts only in auto-refresh mode.
     */
    public void onResume()
    {
        if(mPaused)
        {
            mPaused = false;
            ImpressionTracker tracker = ImpressionTracker.getInstance();
            tracker.loadPersistedTrackingData(mContext);
            tracker.setIsSecondVisit(false);
            startFlipTimer();
            if(mAutoRefreshMode)
                startFetchAdTimer();
        }
    }
    
    /**
     * Sets the flag only. The fetch timer is started by the next fetchAd or onResume.
     */
    public void startAdAutoRefresh()
    {
        mAutoRefreshMode = true;
    }
    
    public void stopAdAutoRefresh()
    {
        mAutoRefreshMode = false;
    }
    
    /**
     * Always cancels any running flip timer first, so at most one exists. No timer is started
     * while the ad view is detached or while the displayed child is a web ad rather than an
     * IBannerView.
     */
    public void startFlipTimer()
    {
        stopFlipTimer();
        if(mHyperLocalAdView.getParent() == null || !(mBannerFlipper.getCurrentView() instanceof IBannerView))
            return;
        mFlipTimer = new Timer(LISTING_DISPLAY_DURATION, LISTING_DISPLAY_TICK, this);
        mFlipTimer.start();
    }
    
    public void stopFlipTimer()
    {
        if(mFlipTimer != null)
        {
            mFlipTimer.cancel();
            mFlipTimer = null;
        }
    }
    
    public String getCurrentCity()
    {
        return mSearchCity;
    }
    
    public SearchResults getCurrentSearchResults()
    {
        return mCurrentSearchResults;
    }
    
    public String getCurrentDisplayAPIResults()
    {
        return mCurrentDisplayAPIResults;
    }
    
    public SearchResults getNextSearchResults()
    {
        return mNextSearchResults;
    }
    
    public String getNextDisplayAPIResults()
    {
        return mNextDisplayAPIResults;
    }
    
    public HyperLocalAdDelegate getHyperLocalAdDelegate()
    {
        return mHyperLocalAdDelegate;
    }
    
    public IBannerView getCurrentBanner()
    {
        return mCurrentBanner;
    }
    
    public boolean isInAutoRefreshMode()
    {
        return mAutoRefreshMode;
    }
    
    public boolean isInFullScreenMode()
    {
        return false;
    }
    
    /**
     * A location parsed from the last shown response wins over the one passed as a targeting
     * parameter.
     */
    public Location getCurrentLocation()
    {
        return (mSearchLocation != null ? mSearchLocation : mCurrentLocation);
    }
    
    /**
     * The callback is posted, so the delegate runs on the Handler thread. The flag is cleared
     * before that run, so a later failure in the same getAd cycle (for example, a prefetch error)
     * does not also reach the delegate.
     */
    private void notifyAdSuccess()
    {
        if(mNotifyDelegateForAdFetches)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mHyperLocalAdDelegate != null)
                        mHyperLocalAdDelegate.getAdSucceeded();
                }
            });
            mNotifyDelegateForAdFetches = false;
        }
    }
    
    private void notifyAdFailure()
    {
        if(mNotifyDelegateForAdFetches)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mHyperLocalAdDelegate != null)
                        mHyperLocalAdDelegate.getAdFailed();
                }
            });
            mNotifyDelegateForAdFetches = false;
        }
    }
    
    private void reportImpressionsToTracker()
    {
        ImpressionTracker tracker = ImpressionTracker.getInstance();
        tracker.reportImpressions(mContext);
    }
    
    /**
     * A foreground fetch with a prefetched response ready shows it now, then goes on to request a
     * new prefetch. A foreground fetch during an in-flight prefetch marks it pending and returns.
     * Otherwise any older fetch of the same kind is cancelled before the new request goes out.
     */
    private void fetchAd(boolean isPreFetch)
    {
        boolean willPreFetchAd = isPreFetch;
        if(!isPreFetch && mNextDisplayAPIResults != null)
        {
            mGetAdPending = false;
            willPreFetchAd = true;
            // populate current value ... we've already prefetched it ...
            mCurrentDisplayAPIResults = mNextDisplayAPIResults;
            mNextDisplayAPIResults = null;
            mCurrentSearchResults = mNextSearchResults;
            mNextSearchResults = null;
            // Runs synchronously here. willPreFetchAd is now true, so the request built below
            // refills the next slot instead of replacing what was just shown.
            populateNextVisibleView();
            // check other case ...
        }
        else if(!isPreFetch && mPreFetchAdThread != null)
        {
            // Marks the running prefetch as the answer to this request. Returning early also skips
            // the fetch timer restart at the end.
            mGetAdPending = true;
            mHandler.removeCallbacks(mFetchAdRunnable);
            if(mFetchAdThread != null)
            {
                mFetchAdThread.interrupt();
                mFetchAdThread = null;
            }
            return;
        }
        // remove old callbacks and kill any threads ...
        else if(isPreFetch)
        {
            mHandler.removeCallbacks(mPreFetchAdRunnable);
            if(mPreFetchAdThread != null)
            {
                mPreFetchAdThread.interrupt();
                mPreFetchAdThread = null;
            }
        }
        else
        {
            mHandler.removeCallbacks(mFetchAdRunnable);
            if(mFetchAdThread != null)
            {
                mFetchAdThread.interrupt();
                mFetchAdThread = null;
            }
        }
        try
        {
            // get the targeting parameters from the delegate
            Hashtable<String, Object> targetingParams = mHyperLocalAdDelegate.getTargetingParameters();
            StringBuffer targetingParamsString = new StringBuffer("");
            String searchZip = null;
            String searchCityState = null;
            // Cleared on every fetch so that a location from an earlier call is not reused when
            // the delegate stops sending one.
            mCurrentLocation = null;
            boolean useQAUrl = false;
            boolean enableYPCST = false;
            boolean enableDebugLogs = false;
            // The size check guarantees at least one key before the do-while calls nextElement.
            // Hashtable key order is unspecified, so the order of appended pairs varies.
            if(targetingParams != null && targetingParams.size() > 0)
            {
                Enumeration<String> keys = targetingParams.keys();
                do
                {
                    String currKey = keys.nextElement();
                    Object value = targetingParams.get(currKey);
                    if(currKey.equals("location"))
                    {
                        if(value != null && value instanceof Location)
                        {
                            mCurrentLocation = (Location) value;
                        }
                    }
                    else if(currKey.equals("visitorid"))
                    {
                        if(value != null && value instanceof String)
                        {
                            // Ids of five characters or fewer after trimming are ignored. For
                            // example "abc12" is dropped, while "abc123" is kept and persisted to
                            // preferences.
                            String valueString = ((String) value).trim();
                            if(valueString.length() > 5)
                            {
                                mVisitorId = valueString;
                                storeVisitorId(mVisitorId);
                            }
                        }
                    }
                    else if(currKey.equals("zip"))
                    {
                        try
                        {
                            Object zip = targetingParams.get(currKey);
                            if(zip instanceof String)
                                searchZip = (String) zip;
                            else if(zip instanceof Integer)
                                searchZip = ((Integer) zip).toString();
                            if(searchZip != null)
                            {
                                // Accepts parsed values from 100 to 99999. An Integer 501 becomes
                                // "501", the String "02134" parses as 2134 and keeps its leading
                                // zero, and 100000 or non-numeric text ends as null.
                                if(Integer.parseInt(searchZip) > 99999 || Integer.parseInt(searchZip) < 100)
                                    searchZip = null;
                                else
                                    searchZip = searchZip.trim();
                            }
                        }
                        catch(NumberFormatException e)
                        {
                            searchZip = null;
                            Utils.logDebug(null, e.getMessage());
                        }
                    }
                    else if(currKey.equals("citystate"))
                    {
                        // Blank text is treated as absent. Only a String value is accepted.
                        Object cityState = targetingParams.get(currKey);
                        if(cityState instanceof String)
                        {
                            searchCityState = (String) cityState;
                            if(searchCityState == null || searchCityState.trim().length() == 0)
                                searchCityState = null;
                            else
                                searchCityState = searchCityState.trim();
                        }
                    }
                    else if(currKey.equals("dob"))
                    {
                        // dob is appended as an encoded name=value pair with no range check,
                        // unlike the generic keys below.
                        targetingParamsString.append("&");
                        targetingParamsString.append(URLEncoder.encode(currKey, "UTF-8"));
                        targetingParamsString.append("=");
                        targetingParamsString.append(URLEncoder.encode((String) value, "UTF-8"));
                    }
                    else if(currKey.equals(ATTI_QA_MODE) && value instanceof String && ((String) value).equals("true"))
                    {
                        useQAUrl = true;
                    }
                    else if(currKey.equals(ATTI_VERBOSE_MODE) && value instanceof String && ((String) value).equals("true"))
                    {
                        enableDebugLogs = true;
                    }
                    else if(currKey.equals(ATTI_YPCST_MODE) && value instanceof String && ((String) value).equals("true"))
                    {
                        enableYPCST = true;
                    }
                    else
                    {
                        // Any other key is passed through only as a positive integer. For example
                        // "age" with "34" appends "&age=34", while "0", "-1" or "abc" are dropped,
                        // and "abc" is also logged.
                        try
                        {
                            if(value instanceof Integer)
                            {
                                if(((Integer) value).intValue() > 0)
                                {
                                    Integer valueInteger = (Integer) value;
                                    targetingParamsString.append("&");
                                    targetingParamsString.append(URLEncoder.encode(currKey, "UTF-8"));
                                    targetingParamsString.append("=");
                                    targetingParamsString.append(URLEncoder.encode(valueInteger.toString(), "UTF-8"));
                                }
                            }
                            else if(value instanceof String)
                            {
                                if(Integer.parseInt((String) value) > 0)
                                {
                                    targetingParamsString.append("&");
                                    targetingParamsString.append(URLEncoder.encode(currKey, "UTF-8"));
                                    targetingParamsString.append("=");
                                    targetingParamsString.append(URLEncoder.encode((String) value, "UTF-8"));
                                }
                            }
                        }
                        catch(NumberFormatException e)
                        {
                            Utils.logDebug(null, e.getMessage());
                        }
                    }
                }
                while(keys.hasMoreElements());
            }
            // generateVisitorId reuses the id stored in preferences, so a device keeps one id
            // across runs unless the delegate supplies a longer one.
            if(mVisitorId == null)
                mVisitorId = generateVisitorId();
            // Both are static, process-wide switches. This code only turns them on and never turns
            // them off.
            if(enableYPCST)
                ImpressionTracker.ENABLE_TEST_MODE = true;
            if(enableDebugLogs)
                Utils.LOG_LEVEL = 0;
            // At least one of location, citystate or zip is needed. Otherwise no request is sent
            // and the failure goes only to the delegate.
            if(mCurrentLocation == null && searchCityState == null && searchZip == null)
            {
                notifyAdFailure();
            }
            else
            {
                String tempUrl = null;
                String ipAddress = Utils.getIpAddress();
                if(ipAddress == null)
                    ipAddress = "192.168.0.1";
                String hostUrl = PROD_DISPLAY_API_URL;
                if(useQAUrl)
                    hostUrl = QA_DISPLAY_API_URL;
                // Precedence is location, then city/state, then zip. Latitude 40.7 and longitude
                // -74.0 give "40.7%3A-74.0", already using the encoded colon. The "ADTEST" key is
                // used only for location requests in QA mode, while city and zip requests always
                // send mSiteId.
                if(mCurrentLocation != null)
                {
                    String locationString = mCurrentLocation.getLatitude() + "%3A" + mCurrentLocation.getLongitude();
                    if(useQAUrl)
                        tempUrl = String.format(hostUrl, "ADTEST", locationString, mVisitorId, ipAddress, URLEncoder.encode(mUserAgent));
                    else
                        tempUrl = String.format(hostUrl, mSiteId, locationString, mVisitorId, ipAddress, URLEncoder.encode(mUserAgent));
                }
                else if(searchCityState != null)
                {
                    String cityStateString = URLEncoder.encode(searchCityState);
                    tempUrl = String.format(hostUrl, mSiteId, cityStateString, mVisitorId, ipAddress, URLEncoder.encode(mUserAgent));
                }
                else if(searchZip != null)
                {
                    String zipString = URLEncoder.encode(searchZip);
                    tempUrl = String.format(hostUrl, mSiteId, zipString, mVisitorId, ipAddress, URLEncoder.encode(mUserAgent));
                }
                // no location info supplied
                else
                {
                    notifyAdFailure();
                }
                if(tempUrl != null)
                {
                    StringBuilder urlBuilder = new StringBuilder(tempUrl);
                    urlBuilder.append(targetingParamsString.toString());
                    // source tag sent along with the request ...
                    urlBuilder.append("&source=" + URLEncoder.encode("Android-SDK-" + sVersionString));        
                    // The Boolean rides along as the callback object. AdFetcherListener reads it
                    // to know which thread field to clear and whether the result is stored as next
                    // or shown.
                    URLFetcher fetcher = new URLFetcher(new AdFetcherListener(), urlBuilder.toString(), new Boolean(willPreFetchAd));
                    fetcher.setConnectTimeout(FETCH_AD_TIMEOUT);
                    if(willPreFetchAd)
                    {
                        mPreFetchAdThread = new Thread(fetcher);
                        mPreFetchAdThread.start();
                    }
                    else
                    {
                        mFetchAdThread = new Thread(fetcher);
                        mFetchAdThread.start();
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            notifyAdFailure();
        }
        // Restarts the periodic fetch after every attempt that gets this far, failures included.
        // startFetchAdTimer does nothing while the view is detached.
        if(mAutoRefreshMode)
            startFetchAdTimer();
    }
    
    /**
     * Needs mCurrentDisplayAPIResults to be non-null. Resets the cycle count and reports pending
     * impressions, then reads the ad type from the response. Web ads are loaded into the hidden
     * web view and displayed only when webAdSuccess arrives. Native banners are filled and
     * displayed here.
     */
    private void populateNextVisibleView()
    {
        stopFlipTimer();
        mNumberOfAdCycles = 0;
        reportImpressionsToTracker();
        String searchToken = "var _global_adUnitType";
        int startIndex = mCurrentDisplayAPIResults.indexOf(searchToken);
        int endIndex = mCurrentDisplayAPIResults.indexOf("\n", startIndex);
        String nextAdType = "";
        // The type line must be found and lie within 50 characters before its newline. For ` =
        // "Promo";` after the token, the endIndex - 2 cut drops `";` and stripping leaves Promo.
        if((endIndex - startIndex) < 50 && startIndex != -1)
        {
            nextAdType = mCurrentDisplayAPIResults.substring(searchToken.length() + startIndex, endIndex - 2);
            nextAdType = nextAdType.replace(" ", "").replace("\"", "").replace("=", "");
        }
        if(nextAdType.equals(POPCAT_V1_AD_STRING))
            mCurrentAdType = POPCAT_V1_AD;
        else if(nextAdType.equals(POPCAT_V2_AD_STRING))
            mCurrentAdType = POPCAT_V2_AD;
        else if(nextAdType.equals(PROMO_AD_STRING))
            mCurrentAdType = PROMO_AD;
        else if(nextAdType.equals(SINGLE_AD_STRING))
            mCurrentAdType = SINGLE_AD;
        else
        {
            // Unknown or missing type: the current response is cleared so that a later call does
            // not show it.
            notifyAdFailure();
            mCurrentDisplayAPIResults = null;
            mCurrentSearchResults = null;
            return;
        }
        if(mCurrentAdType == SINGLE_AD || mCurrentAdType == PROMO_AD)
        {
            // Loads into whichever web view is not displayed, so the visible ad stays up until the
            // new one succeeds.
            View currentView = mBannerFlipper.getCurrentView();
            if(currentView == mFrontWebView)
                mCurrentWebView = mBackWebView;
            else
                mCurrentWebView = mFrontWebView;
            // Null mCurrentBanner tells onFinish there is no native ad to cycle.
            mCurrentBanner = null;
            mCurrentWebView.clearHistory();
            mCurrentWebView.clearView();
            if(mCurrentAdType == PROMO_AD)
            {
                mCurrentWebView.loadDataWithBaseURL(null, mCurrentDisplayAPIResults, "text/html", "utf-8", null);
            }
            else if(mCurrentAdType == SINGLE_AD)
            {
                // populate our single ad web view ...
                try
                {
                    // Reads the template from the classpath in 4096-byte chunks, swaps the empty
                    // pubAPIResponse assignment for the response's JSON, and loads the result.
                    InputStream inputStream = SingleAdMIPView.class.getClassLoader().getResourceAsStream("com/mividor/mobile/hyperlocalad/ui/singleAd.html");
                    byte[] buffer = new byte[4096];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead;
                    while((bytesRead = inputStream.read(buffer)) != -1)
                    {
                        baos.write(buffer, 0, bytesRead);
                    }
                    String data = new String(baos.toByteArray());
                    inputStream.close();
                    baos.close();
                    String trimmedResult = mCurrentDisplayAPIResults.trim();
                    searchToken = "var _global_pubAPIResponse = ";
                    startIndex = trimmedResult.indexOf(searchToken);
                    endIndex = trimmedResult.indexOf("\n", startIndex);
                    String jsonResultString = trimmedResult.substring(searchToken.length() + startIndex, endIndex);
                    // Re-parsing the JSON checks it and re-serializes it. Invalid JSON raises
                    // JSONException, which is reported below as a failure.
                    String jsonLiteral = new JSONObject(jsonResultString).toString();
                    data = data.replace("var _global_pubAPIResponse = \"\";", "var _global_pubAPIResponse = " + jsonLiteral + ";");
                    // Only the exact text TEST_MODE:false in the template is replaced.
                    if(ImpressionTracker.ENABLE_TEST_MODE)
                        data = data.replace("TEST_MODE:false", "TEST_MODE:true");
                    final String AD_URL = "file:///singleAd.html";
                    StringBuilder url = new StringBuilder(AD_URL);
                    url.append("?androidSDK=true");
                    String urlString = url.toString();
                    // The base URL and the history URL are the same fixed file URL with
                    // androidSDK=true appended.
                    mCurrentWebView.loadDataWithBaseURL(urlString, data, "text/html", "utf-8", urlString);
                    // Success is reported later, by webAdSuccess for this view.
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    notifyAdFailure();
                    mCurrentDisplayAPIResults = null;
                    mCurrentSearchResults = null;
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    notifyAdFailure();
                    mCurrentDisplayAPIResults = null;
                    mCurrentSearchResults = null;
                }
            }
        }
        else if(mCurrentAdType == POPCAT_V1_AD || mCurrentAdType == POPCAT_V2_AD)
        {
            // Picks the alternate view of the needed kind. If the current banner is of the other
            // kind or null, the front view is chosen.
            IBannerView nextBanner = null;
            IBannerView prevBanner = mCurrentBanner;
            if(mCurrentAdType == POPCAT_V1_AD)
            {
                if(mCurrentBanner == mFrontPopcatV1View)
                    nextBanner = mBackPopcatV1View;
                else
                    nextBanner = mFrontPopcatV1View;
            }
            else if(mCurrentAdType == POPCAT_V2_AD)
            {
                if(mCurrentBanner == mFrontPopcatV2View)
                    nextBanner = mBackPopcatV2View;
                else
                    nextBanner = mFrontPopcatV2View;
            }
            // add the view to the flipper ...
            View v = (View) nextBanner;
            // A native view joins the flipper the first time it is used, and later calls find it
            // already there.
            if(mBannerFlipper.indexOfChild(v) == -1)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Styler.getPixelValue(50.0F));
                mBannerFlipper.addView(v, params);
            }
            // populate our new popcat view ...
            if(mCurrentSearchResults != null)
            {
                Location newLocation = new Location("HLA");
                JSONObject metaProperties = mCurrentSearchResults.getMetaPropertiesJSON();
                // The -1 defaults mean a key is missing. Values are used only when both are zero
                // or above; otherwise mSearchLocation keeps its previous value.
                double lat = metaProperties.optDouble("searchLat", -1);
                double lon = metaProperties.optDouble("searchLon", -1);
                if(lat >= 0 && lon >= 0)
                {
                    newLocation.setLatitude(lat);
                    newLocation.setLongitude(lon);
                    mSearchLocation = newLocation;
                }
                mSearchCity = metaProperties.optString("searchCity", null);
                // The banner is filled while hidden, then shown through setDisplayedChild, which
                // plays the flip animations.
                nextBanner.setResults(mCurrentSearchResults);
                nextBanner.showNextAd(false);
                // set the new view ...
                int childIndex = mBannerFlipper.indexOfChild((View) nextBanner);
                mBannerFlipper.setDisplayedChild(childIndex);
                mCurrentBanner = nextBanner;
                mCurrentWebView = null;
                notifyAdSuccess();
                // add to part of the view hierarchy ...
                // if we've added the view previously
                // no problem ... the addView call will just be ignored ...
                attachBannerFlipperToAdView();
                // we can now clear out the old data ... 
                if(prevBanner != null)
                    prevBanner.setResults(null);
                // A native banner is now displayed, so the flip timer can start.
                startFlipTimer();
            }
            else
            {
                // A native type without parsed listings counts as a failure, and the current
                // response is cleared.
                notifyAdFailure();
                mCurrentDisplayAPIResults = null;
                mCurrentSearchResults = null;
            }
        }
    }
    
    /**
     * Takes the JSON after the pubAPIResponse token up to the end of its line, plus an optional
     * palette colour between quotes. Returns results only when that JSON holds a non-empty
     * searchListings array, otherwise null, as for Promo responses. processResponse calls it
     * before posting to the Handler.
     */
    private SearchResults parseDisplayAPIResults(String apiResults)
    {
        SearchResults results = null;
        if(apiResults != null && apiResults.trim().length() != 0)
        {
            String trimmedResult = apiResults.trim();
            String searchToken = "var _global_pubAPIResponse = ";
            int startIndex = trimmedResult.indexOf(searchToken);
            if(startIndex != -1)
            {
                int endIndex = trimmedResult.indexOf("\n", startIndex);
                if(endIndex != -1)
                {
                    String jsonResultString = trimmedResult.substring(startIndex + searchToken.length(), endIndex);
                    String paletteColor = "";
                    searchToken = "var _global_paletteColor = \"";
                    startIndex = trimmedResult.indexOf(searchToken);
                    if(startIndex != -1)
                    {
                        endIndex = trimmedResult.indexOf("\"", startIndex + searchToken.length());
                        if(endIndex != -1)
                        {
                            paletteColor = trimmedResult.substring(startIndex + searchToken.length(), endIndex);
                        }
                    }
                    try
                    {
                        // Parsed here only to check the listings. SearchResults receives the raw
                        // JSON string. A missing searchListings key throws and yields null.
                        JSONObject jsonObject = new JSONObject(jsonResultString);
                        JSONArray searchListings = jsonObject.getJSONArray("searchListings");
                        if(searchListings.length() != 0)
                            results = new SearchResults(jsonResultString, mContext, this, paletteColor);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return results;
    }
    
    public String getVisitorId()
    {
        return mVisitorId;
    }
    
    /**
     * Returns the stored id if there is one. Otherwise it makes one from Math.random scaled by
     * 10e17, which is 1e18, giving 0 to just under 1e18. For example, 0.5 gives
     * VISITOR500000000000000000, and that id is stored at once.
     */
    private String generateVisitorId()
    {
        SharedPreferences pref = Utils.getSharedPreferences(mContext);
        String uniqueId = pref.getString(DEVICE_ID_KEY, null);
        if(uniqueId == null)
        {
            uniqueId = "VISITOR" + String.valueOf((long) (10e17 * Math.random()));
            storeVisitorId(uniqueId);
        }
        return uniqueId;
    }
    
    /**
     * commit writes synchronously on the calling thread. Null ids are never written.
     */
    private void storeVisitorId(String uniqueId)
    {
        if(uniqueId != null)
        {
            SharedPreferences pref = Utils.getSharedPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(DEVICE_ID_KEY, uniqueId);
            editor.commit();
        }
    }
    
    /**
     * Replaces any running fetch timer. Nothing is scheduled while the ad view is detached.
     */
    private void startFetchAdTimer()
    {
        stopFetchAdTimer();
        if(mHyperLocalAdView.getParent() == null)
            return;
        mFetchAdTimer = new Timer(FETCH_AD_DURATION, FETCH_AD_TICK, this);
        mFetchAdTimer.start();
    }
    
    public void stopFetchAdTimer()
    {
        if(mFetchAdTimer != null)
        {
            mFetchAdTimer.cancel();
            mFetchAdTimer = null;
        }
    }
    
    /**
     * Ignored until a response is current. Stops flipping while the activity is open and registers
     * this helper so the activity's helper_id extra can be resolved.
     */
    @Override
    public void onBannerClick(IBannerView v, final SearchListing listing)
    {
        if(mCurrentSearchResults != null)
        {
            stopFlipTimer();
            int instanceId = getInstanceNumber();
            storeInstance();
            Intent intent = new Intent(mContext, HyperLocalAdActivity.class);
            intent.putExtra("helper_id", instanceId);
            if(v instanceof AdBannerView)
                intent.putExtra("ad_type", 1);
            else if(v instanceof PopcatTwoViewFlipper)
                intent.putExtra("ad_type", 2);
            mContext.startActivity(intent);
        }
    }
    
    /**
     * Needs mCurrentSearchResults to be non-null. The click is reported before the confirmation
     * dialog, so it counts even when the user cancels. A missing dialer activity is only printed.
     */
    @Override
    public void onButtonClick(IBannerView v, final SearchListing listing)
    {
        ImpressionTracker tracker = ImpressionTracker.getInstance();
        String categoryName = mCurrentSearchResults.getCategory().getName();
        tracker.reportBannerCallButtonClick(listing, categoryName);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Confirm Call");
        builder.setMessage("Place call?");
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dI, int k)
                              {
                                  Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + listing.getPhone()));
                                  try {
                                      mContext.startActivity(callIntent);
                                  } catch (ActivityNotFoundException e) {
                                      e.printStackTrace();
                                  }
                              }
                          });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * Clicks from the hidden web view, which may still be loading, are ignored. The promo URL
     * travels only with ad_type 3. Both the offline case and an unexpected ad type end in the same
     * dialog.
     */
    @Override
    public void webAdClicked(WebAdBanner view, final String url)
    {
        View visibleView = mBannerFlipper.getCurrentView();
        if(visibleView == view)
        {
            boolean showError = false;
            if(Utils.isConnected(mContext))
            {
                int instanceId = getInstanceNumber();
                storeInstance();
                Intent intent = new Intent(mContext, HyperLocalAdActivity.class);
                intent.putExtra("helper_id", instanceId);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("timestamp", timestamp);
                if(mCurrentAdType == SINGLE_AD)
                {
                    intent.putExtra("ad_type", 4);
                }
                else if(mCurrentAdType == PROMO_AD)
                {
                    intent.putExtra("ad_type", 3);
                    intent.putExtra("url_string", url);
                }
                else
                {
                    showError = true;
                }
                if(!showError)
                    mContext.startActivity(intent);
            }
            else
            {
                showError = true;
            }
            if(showError)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("No Network");
                builder.setMessage("No Network Connection Available!");
                builder.setNegativeButton("OK", null);
                builder.show();
            }
        }
    }
    
    
    /**
     * Only the web view currently being loaded matters. The displayed ad stays up, and the timers
     * are not changed here.
     */
    @Override
    public void webAdFailure(WebAdBanner view)
    {
        // browser was unable to fetch the promotional banner ...
        if(view == mCurrentWebView)
        {
            notifyAdFailure();
            // Browser wasn't able to fetch search results. No big deal. Continue to cycle ads ...
        }
    }
    
    /**
     * Web ad events from the other view are ignored. The work is posted to the Handler, and
     * mCurrentWebView is read when the runnable runs, not when it is posted.
     */
    @Override
    public void webAdSuccess(WebAdBanner view)
    {
        if(view == mCurrentWebView)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Web ads do not flip, so the flip timer is stopped and not restarted here.
                    stopFlipTimer();
                    if(mBannerFlipper.indexOfChild(mCurrentWebView) == -1)
                    {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Styler.getPixelValue(50.0F));
                        mBannerFlipper.addView(mCurrentWebView, params);
                    }
                    int childIndex = mBannerFlipper.indexOfChild(mCurrentWebView);
                    mBannerFlipper.setDisplayedChild(childIndex);
                    notifyAdSuccess();
                    // add to part of the view hierarchy ...
                    // if we've added the view previously
                    // no problem ... the addView call will just be ignored ...
                    attachBannerFlipperToAdView();
                }
            });
        }
    }
    
    /**
     * Runs the fetch outcome for both kinds of request. The Boolean callback object tells a
     * prefetch from a foreground fetch.
     */
    private class AdFetcherListener implements URLFetcher.URLFetcherListener
    {
        @Override
        public void processException(String url, Object callbackObject, Exception e)
        {
            boolean isPreFetch = ((Boolean) callbackObject).booleanValue();
            if(isPreFetch)
                mPreFetchAdThread = null;
            else
                mFetchAdThread = null;
            // A failed prefetch reaches the delegate only when a getAd is waiting on it. Otherwise
            // it fails silently and the displayed ad stays.
            if((isPreFetch && mGetAdPending) || !isPreFetch)
            {
                mGetAdPending = false;
                notifyAdFailure();
            }
            Utils.logDebug(null, ">>> GetAd Exception URL=" + url + "\n>>> Exception=" + e.getMessage());
        }
        
        @Override
        public void processFailure(String url, Object callbackObject, int responseCode)
        {
            boolean isPreFetch = ((Boolean) callbackObject).booleanValue();
            if(isPreFetch)
                mPreFetchAdThread = null;
            else
                mFetchAdThread = null;
            if((isPreFetch && mGetAdPending) || !isPreFetch)
            {
                mGetAdPending = false;
                notifyAdFailure();
            }
            Utils.logDebug(null, ">>> GetAd Failed URL=" + url + "\n>>> ResponseCode=" + responseCode);
        }
        
        @Override
        public void processResponse(String url, Object callbackObject, ByteArrayOutputStream dataStream)
        {
            final boolean isPreFetch = ((Boolean) callbackObject).booleanValue();
            // convert response from JSON to POJOs here
            final String responseString = dataStream.toString();
            // Parsed before posting, so the Handler thread receives ready SearchResults.
            final SearchResults searchResults = parseDisplayAPIResults(responseString);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isPreFetch)
                        mPreFetchAdThread = null;
                    else
                        mFetchAdThread = null;
                    // A response with no listings is kept only when it contains this exact Promo
                    // marker text.
                    if(searchResults == null && responseString.indexOf("_global_adUnitType = \"Promo\"") == -1)
                    {
                        notifyAdFailure();
                        return;
                    }
                    // A prefetch nobody is waiting for becomes the next response, to be used by
                    // fetchAd or the flip timer.
                    if(isPreFetch && mGetAdPending == false)
                    {
                        if(isPreFetch)
                        {
                            mNextDisplayAPIResults = responseString;
                            mNextSearchResults = searchResults;
                        }
                        else
                        {
                            notifyAdFailure();
                        }
                    }
                    else
                    {
                        mCurrentDisplayAPIResults = responseString;
                        mCurrentSearchResults = searchResults;
                        stopFlipTimer();
                        mGetAdPending = false;
                        // postAtFrontOfQueue runs populate before any other queued message. The
                        // prefetch is posted after it, so the next response starts loading once
                        // this one is shown.
                        mHandler.postAtFrontOfQueue(mPopulateAdViewRunnable);
                        mHandler.post(mPreFetchAdRunnable);
                    }
                }
            });
        }
    }
    
    @Override
    public void onFinish(Timer t)
    {
        // Timers that were cancelled or replaced no longer match either field and are ignored.
        if(t == mFlipTimer || t == mFetchAdTimer)
        {
            if(t == mFetchAdTimer)
            {
                mFetchAdTimer = null;
                // The posted fetch uses the prefetched response if one is ready.
                mHandler.post(mFetchAdRunnable);
            }
            else if(t == mFlipTimer)
            {
                mFlipTimer = null;
                boolean cycleNativeAd = false;
                // Native listings keep cycling unless auto-refresh is on, at least one full pass
                // is done, and the view has window focus. If cycling is needed but a web ad is
                // showing, it returns without restarting the timer.
                if(!mAutoRefreshMode || mNumberOfAdCycles < MAX_NUMBER_AD_CYCLES || mHyperLocalAdView.hasWindowFocus() == false)
                {
                    if(mCurrentBanner == null)
                        return;
                    else
                        cycleNativeAd = true;
                }
                else
                {
                    if(mNextDisplayAPIResults != null)
                    {
                        // Swaps in the prefetched response without calling fetchAd, and restarts
                        // the fetch timer so the periodic fetch waits a full period again.
                        stopFetchAdTimer();
                        mNumberOfAdCycles = 0;
                        mCurrentDisplayAPIResults = mNextDisplayAPIResults;
                        mNextDisplayAPIResults = null;
                        mCurrentSearchResults = mNextSearchResults;
                        mNextSearchResults = null;
                        mHandler.postAtFrontOfQueue(mPopulateAdViewRunnable);
                        mHandler.post(mPreFetchAdRunnable);
                        if(mAutoRefreshMode)
                            startFetchAdTimer();
                    }
                    else if(mCurrentBanner != null)
                    {
                        cycleNativeAd = true;
                    }
                }
                if(cycleNativeAd)
                {
                    // A pass counts when the banner moves onto its last listing. With 3 listings,
                    // moving from index 1 to 2 gives 2 + 1 >= 3. With a single listing every flip
                    // counts.
                    int nextAdIndex = mCurrentBanner.getCurrentAdIndex() + 1;
                    mCurrentBanner.showNextAd(true);
                    if((nextAdIndex + 1) >= mCurrentSearchResults.getListingCount())
                        ++mNumberOfAdCycles;
                }
                // Reached on every path that did not return. startFlipTimer declines if a web ad
                // is now displayed.
                startFlipTimer();
            }
        }
    }
    
    /**
     * Only onFinish matters for both timers, so ticks are ignored.
     */
    @Override
    public void onTick(Timer t)
    {
    }
}
