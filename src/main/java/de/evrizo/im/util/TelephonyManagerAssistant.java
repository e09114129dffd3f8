package de.evrizo.im.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.evrizo.im.base.IMplusApp;

/**
 * Reads the SIM, network and line details of the device from the TelephonyManager.
 */
public class TelephonyManagerAssistant {

	private final TelephonyManager telephonyManager = (TelephonyManager) IMplusApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

	public String getSimCountryCode() {
		return telephonyManager.getSimCountryIso();
	}

	public String getDeviceSimCountryIso() {
		return getSimCountryCode();
	}

	public String getDeviceNetworkCountryIso() {
		return telephonyManager.getNetworkCountryIso();
	}

	public String getPhoneLine1Number() {
		return telephonyManager.getLine1Number();
	}
}
