/*
 * Declares one lookup returning a Location for a given minimum distance and time.
 */
package de.evrizo.utils.location;

import android.location.Location;

public interface ILastLocationFinder {
	  Location getLastBestLocation(int minDistance, long minTime);
}
