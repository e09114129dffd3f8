/*
 * Receives raw location XML and the config parsed from it.
 */
package de.evrizo.utils.iptolocation;

import de.evrizo.utils.LocationConfig;

public interface IpToLocationListener {

    void configLoaded(String xml);
    
    void locationUpdated(LocationConfig config);
}
