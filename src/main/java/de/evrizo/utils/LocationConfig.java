package de.evrizo.utils;

import android.location.Location;

public class LocationConfig implements Cloneable {
	public LocationConfig(String provider) {
		mLocation = new Location(provider);
	}

	public LocationConfig(Location location) {
		super();
		mLocation = location;
	}

	/**
	 * Creates a copy of config object. 
	 * @param config
	 */
	public LocationConfig(LocationConfig config) {
		if (config != null) {
			if (config.mLocation != null) {
				mLocation = new Location(config.mLocation);
			}
			mTargetingEnabled = config.mTargetingEnabled;
			mCountry = config.mCountry;
			mCity = config.mCity;
			mPostCode = config.mPostCode;
			mCountryCode = config.mCountryCode;
		}
	}

	/**
	 * Object representing GEO position
	 */
	private Location mLocation;
	/**
	 * Text description of user country
	 */
	private String mCountry;
	/**
	 * Text description of user city position
	 */
	private String mCity;
	/**
	 * Text description of user city postcode
	 */
	private String mPostCode;
	/**
	 * Country code
	 */
	private String mCountryCode;
	/**
	 * Whether targeting is enabled
	 */
	private boolean mTargetingEnabled;

	public void setLatitude(double latitude) {
		mLocation.setLatitude(latitude);
	}

	public void setLongitude(double longitude) {
		mLocation.setLongitude(longitude);
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public void setPostCode(String postCode) {
		mPostCode = postCode;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public void setTargetingEnabled(boolean targetingEnabled) {
		mTargetingEnabled = targetingEnabled;
	}

	@Override
	protected LocationConfig clone() {
		return new LocationConfig(this);
	}

}
