/*
 * SAX handler that parses one of three XML kinds, chosen at construction: an AdWhirl key document,
 * an ad keyword list or a network geolocation. Start and end events track the current tag.
 * characters stores the values of known tags in SettingsManager and, for location data, in its own
 * AdDelegate. End events commit the keyword string or the finished Location. After parsing,
 * callers read getadAdWhirlDescriptor, getAdKeywords and getDelegate.
 */
package de.evrizo.im.util;

import android.location.Location;

import com.mividor.mobile.hyperlocalad.HyperLocalAdDelegate;

import de.evrizo.im.model.AdWhirlDescriptor;
import de.evrizo.im.util.managers.SettingsManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends  DefaultHandler{
    
	/**
	 * The type steers only startElement and endElement; characters matches tags the same way for
	 * every type.
	 */
	private byte xmlType; 
	
    private boolean isElementStarted = false;
    private String  currTag          = "";
    
    private boolean enabledAdKeqwords = false;
    private String adKeywords="";
    private Location loc;
    
    public static final byte ADWHIRL_KEY_XML = 1; 
    public static final byte AD_KEYWORDS_XML = 2;
    //location
    public static final byte AD_ATT_NETWORK = 3;
    
    private AdWhirlDescriptor adWhirlDescriptor = new AdWhirlDescriptor();
    
    private AdDelegate mDelegate;
   
    public XMLHandler(final int xmlType){
    	this.xmlType = (byte)xmlType;
    	
    	// Each handler owns a new delegate, so location data parsed here is reachable only through
    	// getDelegate on this instance.
    	mDelegate = new AdDelegate("YOUR_SITE_ID","YOUR_PARTNER_ID");
    }
    
    public AdWhirlDescriptor getadAdWhirlDescriptor(){
        return adWhirlDescriptor;
    }
    
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }
    
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
    
    @SuppressWarnings("FeatureEnvy")
	@Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        
        isElementStarted = true;
        currTag = localName;
        switch(xmlType){
        	case ADWHIRL_KEY_XML:
        	    if (localName.equals("Adv") == true) {
        	    }
        		break;
        	case AD_ATT_NETWORK:
        		// <GeoLocation>
        		if(localName.equals("GeoLocation")){
        			// A fresh Location is made per GeoLocation element, and later Latitude and
        			// Longitude text fills it, so those tags must come inside this element.
        			loc = new Location("Site");
        		}
        		break;
        	default:
        	    break;	
        }    
       }
    
    @SuppressWarnings("FeatureEnvy")
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // Clearing the flag and tag at every end element keeps whitespace after a closing tag from
        // being taken as that tag's value.
        isElementStarted = false;
        currTag = "";
        switch(xmlType){
    	case AD_KEYWORDS_XML:
    		if (localName.equals("keywords") == true) {
    		    	      // The keyword string is saved with its leading "+" still in place; only
    		    	      // getAdKeywords strips it.
    		    	      SettingsManager.setStringProperty("adskeywords", adKeywords);
    		     }
    	break;
    	case AD_ATT_NETWORK:
    		// </GeoLocation>
    		if(localName.equals("GeoLocation")){
    			mDelegate.onLocationChanged(loc);
    		}
    	break;
    	default:
        break;	
        }
    }
  
    @SuppressWarnings({"RefusedBequest", "FeatureEnvy"})
	@Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        String value = new String(ch, start, length);
        
        if (isElementStarted) {
            if(currTag.equals("AdWhirlSdkKey")){
                adWhirlDescriptor.setKey(value);
                SettingsManager.setStringProperty("adsdescriptorkey", value);
            }else
            if(currTag.equals("word") && enabledAdKeqwords ){
                // Words count only after a GoogleKeywordsEnabled element with text YES appears
                // earlier in the document, and each one is prefixed with "+".
                adKeywords += "+"+value;
            }else 
            if(currTag.equals("GoogleKeywordsEnabled"))
            {
            	// The match is exact and case-sensitive, and any other value leaves the flag as it
            	// was rather than turning it off.
            	if(value.equals("YES"))
            		enabledAdKeqwords = true;
            }else
            if(currTag.equals("PostalCode")){
            	mDelegate.setZip(value);
            	SettingsManager.setStringProperty("attlocationpostalcode", value);
            }else
            if(currTag.equals("City")){
            	mDelegate.setCityState(value);
            	SettingsManager.setStringProperty("attlocationcity", value);
            }else
            if(currTag.equals("CountryName")){
            	
            }else
  	        if(currTag.equals("Latitude")){
  	        	// Double.parseDouble throws NumberFormatException on non-numeric text, which ends
  	        	// the parse with that exception.
  	        	loc.setLatitude(Double.parseDouble(value));
  	        	SettingsManager.setStringProperty("attlocationlatitude", value);
  	        }else
  	        if(currTag.equals("Longitude")){
  	        	loc.setLongitude(Double.parseDouble(value));
  	        	SettingsManager.setStringProperty("attlocationlongitude", value);
  	        }
 	    }	
    }

    public String getAdKeywords(){
        if(adKeywords == null || adKeywords.equals(""))
            return "";
        // Drops the leading "+". For example, the words "a" and "b" accumulate as "+a+b" and
        // return "a+b", while no words return "".
        return adKeywords.substring(1);
    }

	public HyperLocalAdDelegate getDelegate() {
		return mDelegate;
	}
}
