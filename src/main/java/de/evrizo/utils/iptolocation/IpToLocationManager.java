/*
 * Keeps one shared registry of listeners and feeds them location settings parsed from XML.
 * loadFromIPToLocation either reuses cached XML or, when it is empty or stale, fetches fresh XML
 * on a background thread; both paths end in parseLocationConfig, which runs the SAX handler and
 * hands each listener the raw XML and the resulting config. getDeviceLocation separately wraps the
 * device's last known location.
 */
package de.evrizo.utils.iptolocation;

import android.content.Context;

import de.evrizo.utils.Base64;
import de.evrizo.utils.LocationConfig;
import de.evrizo.im.util.Logger;
import de.evrizo.utils.OperationUtils;
import de.evrizo.utils.location.ILastLocationFinder;
import de.evrizo.utils.location.LegacyLastLocationFinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IpToLocationManager {

    private static final IpToLocationManager instance = new IpToLocationManager();

    /**
     * Vector synchronizes each add and lookup.
     */
    private Vector<IpToLocationListener> listeners = new Vector<IpToLocationListener>();

    private IpToLocationManager() {}

    public static IpToLocationManager getInstance() {
        return instance;
    }

    /**
     * Null and already registered listeners are ignored, so each one is notified once per load.
     */
    public void addListener(IpToLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public LocationConfig getDeviceLocation(Context context) {
        LocationConfig locationConfig = null;
        try {
            final ILastLocationFinder lastLocationFinder = new LegacyLastLocationFinder(context);	
            // Passes 1000 as minDistance and 3600000 as minTime; any failure is logged and yields
            // null.
            locationConfig = new LocationConfig(lastLocationFinder.getLastBestLocation(1000, 3600000));
        } catch (final Throwable throwable ) { 
            Logger.e("getNativeLocation", throwable);
        }
        return locationConfig;
    }

    public void loadFromIPToLocation(long intervalBetweenRequests, long lastRequestTime, String lastConfigXML) {
        final long currentTime = System.currentTimeMillis();
        // Example: last request at 1000 with interval 500 gives expiry 1500; a current time of
        // 1600 triggers a download, while exactly 1500 does not because the test is strictly
        // greater.
        final long shouldExpire = lastRequestTime + intervalBetweenRequests;
        // UPDATE REASONS:
        // 1. XML still empty
        // 2. last request time and interval are exceeded by current time
        boolean shouldLoad = StringUtils.isEmpty(lastConfigXML) || currentTime > shouldExpire;
        if (shouldLoad) {
            loadLocationConfigFromServer();
        } else {
            Logger.v("loading location configuration from settings: " + lastConfigXML);
            if (StringUtils.isNotEmpty(lastConfigXML)) {
                parseLocationConfig(lastConfigXML);
            }
        }
    }

    private void loadLocationConfigFromServer() {
        // The download runs on its own thread, so listeners are called on that thread and this
        // method returns before any result.
        new Thread("ip-to-location-load") {
            @Override
            public void run() {
                String xml = null;
                try {
                    String serverUrl = "https://promo.vendor.example/ws/glh.do";
                    URL url = new URL(serverUrl); 
                    Logger.v("--> loading new location configuration from URL: " + url);
                    // The body is read as UTF-8 text, Base64-decoded, turned back into a string
                    // with the platform default charset and passed through xor before parsing.
                    xml = OperationUtils.xor(new String(Base64.decode(OperationUtils.readConfig(url.openStream()), 0)), "");
                } catch (IOException e) {
                    Logger.w("--> IO error during parsing location settings");
                }
                // A failed or empty download notifies no listener.
                if (StringUtils.isNotEmpty(xml)) {
                    parseLocationConfig(xml);
                } else {
                    Logger.i("no Location xml loaded from server");
                }
            }
        }.start();
    }

    /**
     * Listeners receive the XML string and then the config; every listener shares the same config
     * object, which is null when the XML has no GeoLocation element.
     */
    private void parseLocationConfig(String xml) {
        try {
            final IPToLocationConfigParsingHandler handler = new IPToLocationConfigParsingHandler();
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler matches elements by local name, which only a namespace-aware parser reports
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            // do not resolve external entities
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {}
            xr.setContentHandler(handler);
            final InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            xr.parse(new InputSource(stream));
            final LocationConfig config = handler.getResults();
            final Iterator<IpToLocationListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                final IpToLocationListener l = iter.next();
                l.configLoaded(xml);
                l.locationUpdated(config);
            }
        } catch (final Exception ex) {
            // Any parse or listener exception stops notification, so later listeners in the list
            // are skipped.
            Logger.e("--> Error during parsing configuration.", ex);
        }
    }

}
