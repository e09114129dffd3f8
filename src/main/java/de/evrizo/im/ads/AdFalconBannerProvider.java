/*
 * Supplies one shared AdFalcon banner view to whichever activity is active. It rebuilds that view
 * when the view belongs to another activity or when a new location fix arrives. On class load,
 * targeting parameters are filled from stored settings, the default locale and the telephony
 * network country. A location listener is then registered that writes coordinates into those
 * parameters, and a first view is built if an activity is active. getBanner detaches the view from
 * any old parent, points the shared SDK listener at the caller's callback and refreshes the ad,
 * and load results come back through that listener.
 */
package de.evrizo.im.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.noqoush.adfalcon.android.sdk.ADFListener;
import com.noqoush.adfalcon.android.sdk.ADFTargetingParams;
import com.noqoush.adfalcon.android.sdk.ADFView;
import com.noqoush.adfalcon.android.sdk.constant.ADFAdSize;
import com.noqoush.adfalcon.android.sdk.constant.ADFErrorCode;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdFalconBannerProvider {

    /**
     * Built once by initParameters and shared by every view; location fixes change it in place
     * rather than replacing it.
     */
    private static ADFTargetingParams params;
    private static ADFView adFalconView;
    /**
     * One SDK listener serves every view; getBanner swaps its callback on each call, so only the
     * latest caller hears load results.
     */
    private static Listener listener = new Listener();

    // AdFalcon banner dimensions
    private static final ADFAdSize adFalconSize = ADFAdSize.AD_UNIT_320x48;

    private static final String ADFALCON_APP_SITE_ID = "YOUR_ADFALCON_SITE_ID";

    static {
        initParameters();

        LocationListener gpsListener = new LocationListener() {

                    // Each location fix drops the view so the next banner request builds one that
                    // uses the new coordinates for targeting.
                    public void onLocationChanged(Location location) {
                        AdFalconBannerProvider.params.setLocationLatitude(location.getLatitude());
                        AdFalconBannerProvider.params.setLocationLongitude(location.getLongitude());
                        
                        adFalconView = null;
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
        // Registration may call onLocationChanged at once with the last known fix, so coordinates
        // can be set before the first view is built.
        AdLocationManager.RegisterNewListener(gpsListener);
        
        // The view is built here when none exists yet.
        if (adFalconView == null)
            createView();
    }

    /**
     * The same view is handed out until it is rebuilt, so it must be detached first; a view can
     * have only one parent.
     */
    public static ViewGroup getBanner(ILoadFailedCallback failCallback) {
        // Build the view when none exists or it belongs to another activity
        if (adFalconView == null || adFalconView.getContext() != IMplusApp.getActiveActivity())
            createView();
        // createView leaves the view null when no activity is active; the caller then gets the
        // failure callback and a null banner.
        if (adFalconView == null) {
            if (failCallback != null)
                failCallback.loadAdFailed();
            return null;
        }

        // Detach the view from its previous parent before reusing it
        ViewGroup parent = (ViewGroup) adFalconView.getParent();
        if (parent != null)
            parent.removeView(adFalconView);

        // Set before refreshAd so that the results of this refresh go to this caller's callback.
        listener.SetFailCallback(failCallback);
        adFalconView.refreshAd();
        return adFalconView;
    }

    private static void createView() {
        Activity active = IMplusApp.getActiveActivity();
        if (active != null) {
            // The view is bound to the active activity, which is why getBanner compares its
            // context with the current activity.
            adFalconView = new ADFView(active);
            adFalconView.setTestMode(false);
            // Every view gets the same static params and listener, so targeting and callbacks
            // carry over when the view is rebuilt.
            adFalconView.initialize(ADFALCON_APP_SITE_ID, adFalconSize, params, listener, false);
        }
    }

    private static void initParameters() {
        params = new ADFTargetingParams();

        Map<String, String> map = new HashMap<String, String>();

        params.setAdditionalInfo(map);
        // A stored value of 0 means no birthday is known, which leaves age and birthdate unset.
        long birthdayTime = SettingsManager.getLongProperty("ads-fb-birthday", 0L);
        if (birthdayTime != 0) {
            Date d = new Date(birthdayTime);
            params.setAge(getYearsDif(d));
            params.setBirthdate(d);
        }
        String gender = SettingsManager.getStringProperty("ads-fb-gender", "");
        // Matching is case-insensitive; gender code 1 is male and 2 is female, and any other value
        // leaves gender unset.
        if (StringUtils.equalsIgnoreCase("male", gender))
            params.setGender(1);
        else if (StringUtils.equalsIgnoreCase("female", gender))
            params.setGender(2);

        // save language
        params.setLanguage(Locale.getDefault().getLanguage());

        String zip = SettingsManager.getStringProperty("attlocationpostalcode", "");
        if (!StringUtils.isEmpty(zip))
            params.setPostalCode(zip);

        TelephonyManager telephonyManager = ((TelephonyManager) IMplusApp.getInstance().getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE));
        // The country comes from the mobile network the phone is registered on.
        String countrycode = telephonyManager.getNetworkCountryIso();
        
        params.setCountryCode(countrycode);
        
    }

    /**
     * Counts full years from the given date to now. Date.getYear is relative to 1900, so the
     * subtraction gives the plain year difference. That difference is reduced by one when this
     * year's birthday has not been passed: for a birth month of 5 and a current month of 3, 34
     * years later, the result is 33. In the same month, a current day on or before the birth day
     * also reduces it.
     */
    private static int getYearsDif(Date date) {
        int years = 0;
        Date today = new Date();

        years = today.getYear() - date.getYear();

        if (today.getMonth() <= date.getMonth()) {
            if (today.getMonth() != date.getMonth()) {
                years--;
            } else {
                if (today.getDate() <= date.getDate()) {
                    years--;
                }
            }
        }

        return years;
    }

    /**
     * This interface is used to notify outside world that ads were loaded or
     * failed.
     */
    public interface ILoadFailedCallback {

        void loadAdFailed();
        public void loadAdSucceeded();
    }

    /**
     * Passes the SDK's load-success and error events to the callback set last; all other SDK
     * events are ignored.
     */
    private static class Listener implements ADFListener {

        private ILoadFailedCallback failCallback;

        public void SetFailCallback(ILoadFailedCallback callback) {
            failCallback = callback;
        }

        @Override
        public void applicationWillEnterBackground() {
        }

        @Override
        public void didDismissAdScreen(ADFView view) {
        }

        @Override
        public void didLoadAd(ADFView view) {
            if (failCallback != null)
                failCallback.loadAdSucceeded();
        }

        @Override
        public void didPresentAdScreen(ADFView view) {
        }

        @Override
        public void onError(ADFView view, ADFErrorCode error, String message) {
            Logger.d("Unable to load AdFalcon banner: " + message);
            if (failCallback != null)
                failCallback.loadAdFailed();
        }

        @Override
        public void willDismissAdScreen(ADFView view) {
        }

        @Override
        public void willLoadAd(ADFView view) {
        }

        @Override
        public void willPresentAdScreen(ADFView view) {
        }

    }


}
