package de.evrizo.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the best last known location over all providers: the most accurate fix not older than
 * minTime, else the newest fix of any age.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

	private final LocationManager locationManager;

	public LegacyLastLocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location best = null;
		float bestAccuracy = Float.MAX_VALUE;
		Location newest = null;
		long oldest = System.currentTimeMillis() - minTime;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null) {
				continue;
			}
			if (location.getTime() > oldest && location.getAccuracy() < bestAccuracy) {
				best = location;
				bestAccuracy = location.getAccuracy();
			}
			if (newest == null || location.getTime() > newest.getTime()) {
				newest = location;
			}
		}
		return best != null ? best : newest;
	}
}
