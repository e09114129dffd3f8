/*
 * Feeds location data to ad components. Each registered listener first receives the last known
 * fix. If location for ads is allowed, the listener then gets periodic updates from GPS or,
 * failing that, from the network provider. Registered listeners are kept in a list so they can be
 * detached one by one or all together.
 */
package de.evrizo.im.ads;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

import java.util.List;
import java.util.Vector;

public class AdLocationManager {

    /**
     * 15 minutes in milliseconds (900000), paired with a 200 metre minimum distance for update
     * requests.
     */
    private static final int UPDATE_TIME = 15 * 60 * 1000;
    private static final int UPDATE_DISTANCE = 200;

    // Using a vector as a list cause it has all the operations synchronized.
    private static List<LocationListener> _registeredListeners = new Vector<LocationListener>();

    public static void RegisterNewListener(LocationListener locationListener) {
        // Runs before the availability check, so a listener gets the last known fix even when it
        // will not be registered for updates.
        useLastKnownLocation(Utils.lm, locationListener);
        if (Utils.isLocation4AdAvailable()) {
            _registeredListeners.add(locationListener);
            registerLocationListener(locationListener);
        }
    }

    public static void UnregisterNewListener(LocationListener locationListener) {
        Utils.lm.removeUpdates(locationListener);
        _registeredListeners.remove(locationListener);
    }

    public static void UnregisterAll() {
        // Stops updates for each listener before the list is cleared.
        for (LocationListener listener : _registeredListeners)
            Utils.lm.removeUpdates(listener);
        _registeredListeners.clear();
    }

    /**
     * Prefers the GPS fix and falls back to the network one. Errors from either provider are
     * logged and treated as no fix, and the listener is called only when a fix is found.
     */
    private static void useLastKnownLocation(LocationManager lm, LocationListener locationListener) {
        Location location = null;
        try{
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch(Throwable e){
            Logger.e("AdLocationManager useLastKnownLocation init error");
        }
        
        if (location == null){
            try{
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch(Throwable e){
                Logger.e("AdLocationManager getLastKnownLocation net error");
            }
        }

        if (location != null)
            locationListener.onLocationChanged(location);
    }

    private static void registerLocationListener(LocationListener locationListener) {
        // Only one provider is requested: GPS when it is legitimate, otherwise the network
        // provider when it is enabled, otherwise none.
        if (Utils.isGPSLocationLegitimate()){
            try{
                Utils.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, UPDATE_DISTANCE, locationListener);
            }
            catch(Throwable e){
                Logger.e("AdLocationManager requestLocationUpdates gps error");
            }
        }

        else if (Utils.isNetworkLocationEnabled()){
            try{
                Utils.lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_TIME, UPDATE_DISTANCE, locationListener);
            }
            catch(Throwable e){
                Logger.e("AdLocationManager requestLocationUpdates net error");
            }
        }
    }

}
