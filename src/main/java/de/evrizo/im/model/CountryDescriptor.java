/*
 * Holds either a country, with its calling code, name and two ISO codes, or a bare letter entry
 * kept in the name slot; isCountry tells the two apart.
 */
package de.evrizo.im.model;

public class CountryDescriptor {

	private String mCountryName;
	private String mCountryCode;
	private String mISOCountryCode;
	private String mISOCountryCode2;
	private boolean isCountry;
	
	public CountryDescriptor(String countryCode, String countryName, String isoCC, String isoCC2) {
		mCountryName = countryName;
		mCountryCode = countryCode;
		mISOCountryCode = isoCC;
		mISOCountryCode2 = isoCC2;
		isCountry = true;
	}
	
	/**
	 * Letter entries set only the name, so every code getter returns null for them.
	 */
	public CountryDescriptor(String letter) {
		mCountryName = letter;
		isCountry = false;
	}
	
	public CharSequence getCountryName() {
		return mCountryName;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}
	
	public String getISOCountryCode() {
		return mISOCountryCode;
	}
	
	public String getISOCountryCode2() {
		return mISOCountryCode2;
	}
		
	/**
	 * Code "49" and name "Germany" give "49 Germany"; a letter entry has a null code, so its
	 * result starts with "null ".
	 */
	public CharSequence getCountryNameAndCode() {
		return new StringBuilder().append(mCountryCode).append(" ").append(mCountryName).toString();
	}
	
	public boolean isCountry() {
		return isCountry;
	}
}
