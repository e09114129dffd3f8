/*
 * Starts a license check when isLicenseCheckingNeeded allows it, reusing one lazily created
 * ImplusLicenseChecker whose nonce is the hash of the installation id; a received response and
 * signature are saved through SettingsManager, while errors are only logged.
 */
package de.evrizo.inappbilling;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

public class LicenseManager {
    private static ImplusLicenseChecker licenseChecker;

	public static void checkLicenseIfNeeded() {
		if (isLicenseCheckingNeeded()) {
			String instId = SettingsManager.getInstID();
			// The checker lives in a static field, so its nonce is fixed by the instId read on the
			// first call.
			if (licenseChecker == null) {
				licenseChecker = new ImplusLicenseChecker(IMplusApp.getInstance().getApplicationContext(), instId.hashCode());
			}
			Logger.d("checking license");
			try {
				licenseChecker.checkAccess(new ImplusLicenseCheckerCallback() {
					@Override
					public void responseReceived(String responce, String signature) {
						Logger.i("responce reseived " + responce + "  " + signature);
						SettingsManager.setLicenseServerResponce(responce, signature);
					}

					@Override
					public void errorOcures(int code) {
						Logger.w("check license error ocures. " + code);
					}
				});
			} catch (Exception e) {
				Logger.e("Error checking license ", e);
			}
		}
	}

	public static boolean isLicenseCheckingNeeded() {
		Logger.d("isLicenseCheckingNeeded");

		return false;

	}

}
