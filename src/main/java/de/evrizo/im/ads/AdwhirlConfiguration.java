package de.evrizo.im.ads;

import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;

import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.AdWhirlDescriptor;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Base64;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AdwhirlConfiguration implements LocationListener {

    /**
     *  the time we wait for Adwhirl key update
     */
    private static final long REQUEST_ADWHIRL_SDK_KEY_INTERVAL = 1000 * 60 * 60 * 6;


    public static final String  ADWHIRL_SDK_KEY_DEFAULT         = "";
    public static final String  IP2LOCATION_DECODER_KEY         = "";

    public static final String  COMPANY_NAME                    = "Sample Vendor";
    public static final String  DEFAULT_GOOGLE_KEYWORDS         = "chat,photo,texting,sms,travel,hotel,flight,car,messaging,mms";

    /*
      This key is used everywhere. It might be provided by ADwhirl or hardcoded.
     */
    private String              mAdwhirlSDKKey                  = ADWHIRL_SDK_KEY_DEFAULT;

    private boolean             updateATTConfigurationFlag      = false;
    private boolean             canShowATTNetworkBanners        = false;

    public static final String  ATT_SITE_ID                     = "";
    public static final String  ATT_PARTNER_ID                  = "attinteractive";
    public static final String  ATT_LOCATION_XML_URL            = "https://promo.vendor.example/ws/glh.do";

    private static final long   REQUEST_IP2LOCATION_INTERVAL    = 1000 * 60 * 30;

    private static AdDelegate   attDelegate                     = null;

    private AdStore             mAdsStore;

    private boolean isAdsDisabled;

    private static volatile boolean isRequestingNewSDKKey = false;

    public AdwhirlConfiguration() {
        AdWhirlAdapter.setGoogleAdSenseCompanyName(COMPANY_NAME);
        AdWhirlAdapter.setGoogleAdSenseAppName(IMplusApp.APP_NAME);
        
        mAdsStore = new AdStore();
        mAdsStore.loadDefaultBanners();
        setTargetingParamsIfNeeded();

        attDelegate = restoreLastDelegate();
        AdLocationManager.RegisterNewListener(this);
        restoreLastSDKKey();

        // initialize targeting keywords
        AdWhirlTargeting.setKeywords(DEFAULT_GOOGLE_KEYWORDS);

        if (!checkAdsDisabled()) {

            // check if we should show ads at all
            if (Utils.needShowAd()) {
                updateConfiguration();
            }
        }
    }

    public static void setTargetingParamsIfNeeded() {
        try {
            if (SettingsManager.getBooleanProperty("ads-targeing-enabled", false)) {
                Logger.d("--> Setting targeting params for Adwhirl...");
                String gender = SettingsManager.getStringProperty("", "");
                if (StringUtils.equalsIgnoreCase("male", gender)) {
                    Logger.d("--> Settings Adwhirl targeting (g): " + gender);
                    AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
                } else if (StringUtils.equalsIgnoreCase("female", gender)) {
                    Logger.d("--> Settings Adwhirl targeting (g): " + gender);
                    AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.FEMALE);
                }
                long birthDateLong = SettingsManager.getLongProperty("ads-fb-birthday", 0L); 
                if(birthDateLong > 0) {
                    GregorianCalendar clndr = new GregorianCalendar();
                    clndr.setTimeInMillis(birthDateLong);
                    Logger.d("--> Settings Adwhirl targeting (b): " + clndr.get(GregorianCalendar.YEAR));
                    AdWhirlTargeting.setBirthDate(clndr);
                }
            }
        } catch (Exception ex) {
            Logger.e("Error while setting targeting params for ads", ex);
        }
    }
    
    private void updateConfiguration() {
        fetchAdwhirSDKKeyFromXML();  // first of all load & update info from AdWhirl

        if (Utils.isLocation4AdAvailable()) {

            // Always show ATT Network banners if location for ads is available.
            canShowATTNetworkBanners = true;
        } else if (ConnectivityReceiver.isWifiConnection()) {

            // Show ATT Network banners if WiFi is turned ON
            canShowATTNetworkBanners = true;
        } else {

            // Do not show ATT Network Banners otherwise.
            canShowATTNetworkBanners = false;
        }
    }

    /**
     * Obtain new key for Adwhirl.
     */
    private void fetchAdwhirSDKKeyFromXML() {

        long lastAdRequestTime = SettingsManager.getLongProperty("adsdescriptorrequest", System.currentTimeMillis());
        long diff = System.currentTimeMillis() - lastAdRequestTime;

        // This XML was already obtained. After some time only it would be available again.
        if (SettingsManager.isExistProperty("adsdescriptorrequest") && diff < REQUEST_ADWHIRL_SDK_KEY_INTERVAL) {
            long seconds2renew = REQUEST_ADWHIRL_SDK_KEY_INTERVAL - diff;
            Logger.d("--> Using old descriptor: " + mAdwhirlSDKKey + ", seconds to renew: " + seconds2renew / 1000);
        } else {
            new Thread("adwhirl-keyFetch") {
                public void run() {
                    // Check if XML request is running now. Do nothing if it so.
                    if(isRequestingNewSDKKey) {
                        return;
                    }

                    isRequestingNewSDKKey = true;
                    try {
                        Logger.d("--> waiting 10 sec. before fetching new Adwhirl SDK key...");
                        Thread.sleep(10000);

                        final String adWhirlXMLUrl = getAdWhirlXMLUrl();
                        Logger.d("--> Fetching new AdWhirl SDK key by URL: " + adWhirlXMLUrl);
                        URL url = new URL(adWhirlXMLUrl);
                        XMLHandler handler = new XMLHandler(XMLHandler.ADWHIRL_KEY_XML);
                        /* Get a SAXParser from the SAXPArserFactory. */
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        // the handler matches elements by local name, which only a namespace-aware parser reports
                        spf.setNamespaceAware(true);
                        SAXParser sp = spf.newSAXParser();
                        /* Get the XMLReader of the SAXParser we created. */
                        XMLReader xr = sp.getXMLReader();
                        /* Create a new ContentHandler and apply it to the XML-Reader*/
                        xr.setContentHandler(handler);
                        /* Parse the xml-data from our URL. */
                        xr.parse(new InputSource(url.openStream()));

                        AdWhirlDescriptor adWhirlDescriptor = handler.getadAdWhirlDescriptor();
                        if(adWhirlDescriptor == null) {
                            Logger.w("--> Fetched NULL adWhirlDescriptor, ignoring");
                            return;
                        }

                        String normalKey = adWhirlDescriptor.getKey();
                        String geoKey = adWhirlDescriptor.getGeoKey();

                        // successfully obtained AdWhirl key
                        if (normalKey != null) {
                            Logger.i("--> New AdWhirl key was fetched: " + normalKey + "; Old: " + mAdwhirlSDKKey);

                            if(StringUtils.isNotEmpty(geoKey)) {
                                Logger.i("--> New GEO key also fetched: " + geoKey);
                            }

                            // Only on WI-FI connection or with a known location the geo key is used, if one was fetched.
                            if ((!ConnectivityReceiver.isWifiConnection() && !Utils.isLocation4AdAvailable())
                                    || StringUtils.isEmpty(geoKey)) {
                                mAdwhirlSDKKey = normalKey;
                            } else {
                                mAdwhirlSDKKey = geoKey;
                            }

                            Logger.d("--> using SDK key: " + mAdwhirlSDKKey);

                            // remember the time of this request, so the key is not fetched again too soon
                            SettingsManager.setLongProperty("adsdescriptorrequest", System.currentTimeMillis());

                            refreshBunnerOnActiveActivity();
                        }
                    } catch (IOException e) {
                        Logger.w("--> IO error during parsing Adwhirl SDK key");
                    } catch(Exception e) {
                        Logger.w("--> Error during parsing Adwhirl SDK key. ", e);
                    }
                    finally {
                        isRequestingNewSDKKey = false;
                    }
                };
            }.start();
        }
    }

    // Get properties for ATT. Each property is represent location of the user. It is needed to display ATT hyperlocal banners.
    public void fetchAttProperties() {

        long lastLocationRequestTime = SettingsManager.getLongProperty("attlocationrequest", System.currentTimeMillis());
        long diff = System.currentTimeMillis() - lastLocationRequestTime;

        // This XML was already obtained. After some time only it would be available again.
        if (SettingsManager.isExistProperty("attlocationrequest") && diff < REQUEST_IP2LOCATION_INTERVAL) {
            long seconds2renew = REQUEST_IP2LOCATION_INTERVAL - diff;
            Logger.d("--> Using old location for ATT. Too much requests; currentKey: " + mAdwhirlSDKKey + ", seconds to renew: " + seconds2renew);
        } else {
            new Thread("att-keyFetch") {
                public void run() {
                    try {
                        Logger.d("--> Fetching new data for HyperLocal");
                        URL atturl = new URL(ATT_LOCATION_XML_URL);
                        String xml = ProtocolCommand.xor(new String(Base64.decode(Utils.obtainXMLfromURL(atturl), 0)), IP2LOCATION_DECODER_KEY);
                        ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
                        XMLHandler atthandler = new XMLHandler(XMLHandler.AD_ATT_NETWORK);
                        /* Get a SAXParser from the SAXPArserFactory. */
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        // the handler matches elements by local name, which only a namespace-aware parser reports
                        spf.setNamespaceAware(true);
                        SAXParser sp = spf.newSAXParser();

                        /* Get the XMLReader of the SAXParser we created. */
                        XMLReader xr = sp.getXMLReader();
                        /* Create a new ContentHandler and apply it to the XML-Reader*/
                        xr.setContentHandler(atthandler);

                        xr.parse(new InputSource(xmlStream));
                        if (atthandler.getDelegate() != null) {
                            Logger.d("--> Received new attDelegate: " + attDelegate);
                            attDelegate = atthandler.getDelegate();
                            SettingsManager.setLongProperty("attlocationrequest", System.currentTimeMillis());
                        }
                    } catch (IOException e) {
                        Logger.w("--> IO error during parsing ATT Location properties");
                    } catch(Exception e) {
                        Logger.w("--> Error during parsing ATT Location properties", e);
                    }
                };
            }.start();
        }
    }

    private void refreshBunnerOnActiveActivity() {
    }

    /**
     * loading data from already saved properties
     */
    private void restoreLastSDKKey() {
        try {
            mAdwhirlSDKKey =  SettingsManager.getStringProperty("adsdescriptorkey", ADWHIRL_SDK_KEY_DEFAULT);
            if (ConnectivityReceiver.isWifiConnection() || Utils.isLocation4AdAvailable()) {
                mAdwhirlSDKKey = SettingsManager.getStringProperty("adsdescriptorgeokey", mAdwhirlSDKKey);
            }
        } catch (Exception e) {
            Logger.e("--> AdWhirlDescriptor properties change with error: ", e);
        }
    }

    private AdDelegate restoreLastDelegate() {
        AdDelegate oldDelegate = new AdDelegate(ATT_SITE_ID, ATT_PARTNER_ID);
        oldDelegate.setZip(SettingsManager.getStringProperty("attlocationpostalcode", ""));
        oldDelegate.setCityState(SettingsManager.getStringProperty("attlocationcity", ""));
        if(SettingsManager.isExistProperty("attlocationlatitude") && SettingsManager.isExistProperty("attlocationlongitude")) {

            // the inner try-catch needed in order not to lose postal code and city if coordinates are broken
            try {
                Location loc = new Location("Site");
                loc.setLatitude(Double.parseDouble(SettingsManager.getStringProperty("attlocationlatitude", "")));
                loc.setLongitude(Double.parseDouble(SettingsManager.getStringProperty("attlocationlongitude", "")));
                oldDelegate.onLocationChanged(loc);
            } catch (Exception e) {
                Logger.e("--> AT&T hyperlocal addelegate location change with error: ", e);
            }
        }

        return oldDelegate;
    }

    public String getSDKKey() {
        return mAdwhirlSDKKey;
    }

    public AdDelegate getAttDelegate() {
        return attDelegate;
    }

    @Override
    public void onLocationChanged(Location location) {
        attDelegate.onLocationChanged(location);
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

    /**
     * This method update or load new key for ATT interface.
     * It runs only ONCE until the network changes, and requests only on WiFi.
     */
    public void updateATTConfiguration() {
        if (!updateATTConfigurationFlag) {
            updateATTConfigurationFlag = true;
            if (ConnectivityReceiver.isWifiConnection()) {
                fetchAttProperties();
            }
        }
    }

    public boolean canShowATTBanners() {
        return canShowATTNetworkBanners;
    }

    public void networkWasChanged() {

        // Network is changed, so the ATT location data needs to be refreshed
        SettingsManager.setLongProperty("attlocationrequest", 0);
        updateATTConfigurationFlag = false;
        updateConfiguration();
    }

    /**
     * Get URL that can be used by Adwhirl to load XML properties from the server.
     * This URL contains variables that can be processed by server to perform analysis:
     * application version, OS version, locale.
     */
    private static String getAdWhirlXMLUrl() {
        StringBuilder postUrl = new StringBuilder("http://appreview.vendor.example/ws/a.do?");
        postUrl.append("appver=")   .append(TransportManager.urlEncoding(Utils.getApplicationVersion()));
        postUrl.append("&osver=")   .append(TransportManager.urlEncoding(Build.VERSION.RELEASE));
        postUrl.append("&locale=")  .append(Locale.getDefault());
        postUrl.append("&app_shname=im_lite_android");
        return postUrl.toString();
    }

    public boolean isAdsDisabled() {
        return isAdsDisabled;
    }

    public boolean checkAdsDisabled() {
        return isAdsDisabled;
    }

    public AdStore getAdsStore() {
        return mAdsStore;
    }
}
