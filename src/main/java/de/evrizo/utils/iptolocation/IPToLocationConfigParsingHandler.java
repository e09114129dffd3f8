/*
 * Builds one LocationConfig from SAX events: startElement records the current tag and starts a
 * fresh config at each GeoLocation element, characters stores text into the field whose tag name
 * matches case-insensitively, and endElement clears the tag so text between elements is ignored.
 * getResults returns whatever config was built last, or null if no GeoLocation element appeared.
 */
package de.evrizo.utils.iptolocation;

import de.evrizo.utils.LocationConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IPToLocationConfigParsingHandler extends DefaultHandler {

    /**
     * True only between a start tag and the next end tag; characters ignores text outside that
     * window.
     */
    private boolean mIsElementStarted = false;
    private LocationConfig mConfig;
    private String mCurrentTag = "";

    public IPToLocationConfigParsingHandler() {
        super();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        mIsElementStarted = true;
        mCurrentTag = localName;
        // A second GeoLocation element replaces the earlier config, so the last one wins.
        if (localName.equalsIgnoreCase("GeoLocation")) {
            mConfig = new LocationConfig("");
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        mIsElementStarted = false;
        mCurrentTag = "";
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        final String value = new String(ch, start, length);
        try {
            if (mIsElementStarted && mConfig != null) {
                if (mCurrentTag.equalsIgnoreCase("CountryCode")) {
                    mConfig.setCountryCode(value);
                }
                else
                if (mCurrentTag.equalsIgnoreCase("TargetingEnabled")) {
                    // Only the exact uppercase text YES enables targeting; "yes" or "Yes" leave it
                    // false.
                    mConfig.setTargetingEnabled(value.equals("YES"));
                }
                else
                if (mCurrentTag.equalsIgnoreCase("PostalCode")) {
                    mConfig.setPostCode(value);
                }
                else
                if (mCurrentTag.equalsIgnoreCase("City")) {
                    mConfig.setCity(value);
                }
                else
                if (mCurrentTag.equalsIgnoreCase("CountryName")) {
                    mConfig.setCountry(value);
                }
                else
                if (mCurrentTag.equalsIgnoreCase("Latitude")) {
                    // Unparseable coordinates are skipped, leaving the latitude already held,
                    // which is 0.0 for a fresh Location.
                    try {
                        mConfig.setLatitude(Double.parseDouble(value));
                    }
                    catch (NumberFormatException e) {}
                }
                else
                if (mCurrentTag.equalsIgnoreCase("Longitude")) {
                    try {
                        mConfig.setLongitude(Double.parseDouble(value));
                    }
                    catch (NumberFormatException e) {}
                }
            }
        }
        catch (Throwable t) {}
    }
    
    public LocationConfig getResults() {
        return mConfig;
    }
}
