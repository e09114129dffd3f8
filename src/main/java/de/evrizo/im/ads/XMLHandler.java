/*
 * A SAX handler that reads one of two XML replies, chosen by the type byte given to the
 * constructor: the SDK key descriptor or the location data. startElement records the open tag and
 * clears the text buffer, characters stores each recognised tag's text right away in the
 * descriptor or delegate and persists it through SettingsManager, and endElement closes the tag.
 * For location data, a Location is created at the start of GeoLocation, its coordinates are set
 * from the Latitude and Longitude text, and it is handed to the delegate when GeoLocation ends.
 */
package de.evrizo.im.ads;

import android.location.Location;

import de.evrizo.im.model.AdWhirlDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
    /**
     * True only between a start tag and the next end tag, so text after a child's end tag inside
     * its parent is ignored.
     */
    private boolean                                 isElementStarted    = false;
    private String                                  currTag             = "";
    private String                                  currText            = "";
    private final AdWhirlDescriptor adWhirlDescriptor   = new AdWhirlDescriptor();
    private AdDelegate                              mDelegate           = new AdDelegate("", "attinteractive");
    private Location                                loc;
    /**
     * Selects the switch branch in startElement and endElement; characters matches tags whatever
     * this value is.
     */
    private byte xmlType;

    public static final byte                        ADWHIRL_KEY_XML         = 1;
    public static final byte                        AD_ATT_NETWORK          = 3;

    public XMLHandler(int _XMLType){
        xmlType = (byte) _XMLType;
    }

    public AdWhirlDescriptor getadAdWhirlDescriptor() {
        return adWhirlDescriptor;
    }

    /**
     * Remembers the current tag and reads attributes of the tags that need them
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        isElementStarted = true;
        currTag = localName;
        currText = "";

        switch (xmlType) {
            case ADWHIRL_KEY_XML :

                // A missing or non-numeric timeout attribute makes Integer.parseInt throw, which
                // leaves startElement and stops the parse.
                if (localName.equals("Adv")) {
                    // reading some properties that are returned within XML
                    adWhirlDescriptor.setTimeout(Integer.parseInt(attributes.getValue("timeout")));
                    adWhirlDescriptor.setViewReloadTime(Integer.parseInt(attributes.getValue("timeout_ads_reload_in_view")));
                }

                break;
            case AD_ATT_NETWORK:

                if (localName.equals("GeoLocation")) {
                    // A new Location for each GeoLocation, so the coordinates that follow apply to
                    // the most recent one.
                    loc = new Location("Site");
                }
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        isElementStarted = false;
        currTag = "";

        switch (xmlType) {
            case ADWHIRL_KEY_XML :
                break;
            case AD_ATT_NETWORK:

                if (localName.equals("GeoLocation")) {
                    // Passed on only at the end tag, after the Latitude and Longitude text has
                    // been applied.
                    mDelegate.onLocationChanged(loc);
                }
                break;
        }
    }

    //Calls this method with the value of current node; a text node that comes in several chunks
    //is joined, so the last call stores the whole value
    @Override
    public void characters(char ch[], int start, int length)
    {
        // Appends to the buffer, so split text is stored once per chunk. For example, "ab" then
        // "cd" stores "ab" and then "abcd", and the last write wins.
        String value = currText += new String(ch, start, length);
        // Catching Throwable keeps a bad number or a missing banner from stopping the parse; the
        // error is only logged.
        try{
        if (isElementStarted) {

                if (currTag.equals("AdWhirlSdkKey")) {
                    adWhirlDescriptor.setKey(value);
                    Logger.d("Storing new Adwhirl SDK key: " + value);
                    SettingsManager.setStringProperty("adsdescriptorkey", value);
                } else if (currTag.equals("GeoAdWhirlSdkKey")) {
                    adWhirlDescriptor.setGeoKey(value);
                    Logger.d("Storing new Adwhirl SDK geo key: " + value);
                    SettingsManager.setStringProperty("adsdescriptorgeokey", value);
                } else if (currTag.equals("TargetingEnabled")) {
                    // apply the new targeting params only if this TAG is set to YES
                    if (value.equals("YES")) {
                        Logger.d("--> Received 'TargetingEnabled', so enabling targeting params for adwhirl");
                        SettingsManager.setBooleanProperty("ads-targeing-enabled", true);
                    } else {
                        SettingsManager.setBooleanProperty("ads-targeing-enabled", false);
                    }
                    // The targeting is reapplied at once, so the new flag takes effect without
                    // waiting for the next configuration.
                    AdwhirlConfiguration.setTargetingParamsIfNeeded(); 
                } else if (currTag.equals("PostalCode")) {
                    Logger.d("Storing new Adwhirl postal code: " + value);
                    mDelegate.setZip(value);
                    SettingsManager.setStringProperty("attlocationpostalcode", value);
                } else if (currTag.equals("City")) {
                    Logger.d("Storing new Adwhirl city: " + value);
                    mDelegate.setCityState(value);
                    SettingsManager.setStringProperty("attlocationcity", value);
                } else if (currTag.equals("CountryName")) {
                    Logger.d("Storing new Adwhirl country: " + value);
                    SettingsManager.setStringProperty("attlocationcountry", value);
                } else if (currTag.equals("Latitude")) {
                    Logger.d("Storing new Adwhirl latitude: " + value);
                    loc.setLatitude(Double.parseDouble(value));
                    SettingsManager.setStringProperty("attlocationlatitude", value);
                } else if (currTag.equals("Longitude")) {
                    Logger.d("Storing new Adwhirl longitude: " + value);
                    loc.setLongitude(Double.parseDouble(value));
                    SettingsManager.setStringProperty("attlocationlongitude", value);
               } else if(currTag.equals("NoAdsPromotionUrl")){
                  Logger.d("Storing new NoAdsPromotion url: " + value);
                  // The banner is looked up by name in the store owned by the current
                  // configuration; if none is found, the error is caught below.
                  AdwhirlBanner.getConfiguration().getAdsStore().getBannerFromStore("noadsbanner").setUrl(value);
                } else if(currTag.equals("ImplusProBannerUrl")){
                  Logger.d("Storing new ImplusProBannerUrl url: " + value);
                  AdwhirlBanner.getConfiguration().getAdsStore().getBannerFromStore("probanner").setUrl(value);
                }
        }
        } catch (Throwable e){
                Logger.d("Parse Ads XML Exception, value: " + value, e);
            }
    }

    /**
     * Always the delegate created with the handler, even when no location data was parsed.
     */
    public AdDelegate getDelegate() {
        return mDelegate;
    }
}
