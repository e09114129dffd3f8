/*
 * Builds the lists of messaging-service entries shown to the user and the dp-based pixel sizes for
 * the grids that show them. A country code picks one primary and one secondary list. That code
 * comes from a stored user choice, else from the SIM or network country, else from a code the
 * IP-location listener saved, else from the default locale; on that last path an IP-location
 * refresh is also requested. The constructor registers a listener that writes the country code,
 * the update time and the config XML into SettingsManager, and updateIP2LocationData reads those
 * same keys back, so SettingsManager is the state shared between the two paths. Every service
 * entry is built by createSimpleIconifiedText from a one-character id, a title string resource and
 * a drawable.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.Utils;
import de.evrizo.utils.LocationConfig;
import de.evrizo.utils.iptolocation.IpToLocationListener;
import de.evrizo.utils.iptolocation.IpToLocationManager;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TransportsListManager {

    /**
     * Instantiates a new transports list manager, registering the location listener
     */
    public TransportsListManager() {
        // The listener is registered here so that IP-location results land in SettingsManager
        // under the keys that retrieveCountryCode and updateIP2LocationData read back.
        IpToLocationManager.getInstance().addListener(new ApplicationLocationListener());
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing manager, though
     * the callbacks only touch SettingsManager. Its two callbacks are the only code in this class
     * that writes CURRENT_COUNTRY_CODE, ads-location-update and ads-location-config.
     */
    public class ApplicationLocationListener implements IpToLocationListener {

        @Override
        public void locationUpdated(LocationConfig newConfig) {

            // A null config and a null country code both collapse to the empty string, so the
            // check below handles them the same way.
            final String theCountryCode = newConfig != null ? StringUtils.defaultString(newConfig.getCountryCode()) : StringUtils.EMPTY;
            // Only a non-empty code overwrites CURRENT_COUNTRY_CODE, so a lookup that returns no
            // country keeps the last known code instead of erasing it.
            if (StringUtils.isNotEmpty(theCountryCode)) {
                SettingsManager.setStringProperty("CURRENT_COUNTRY_CODE", theCountryCode);
            }
            // The timestamp is written even when no code arrived, so the value later passed to
            // loadFromIPToLocation is the time of the last callback, not of the last successful
            // country code.
            SettingsManager.setLongProperty("ads-location-update", System.currentTimeMillis());
        }

        @Override
        public void configLoaded(String xmlConfig) {
            // The XML is stored as received; updateIP2LocationData reads it back with an empty
            // default and hands it to loadFromIPToLocation.
            SettingsManager.setStringProperty("ads-location-config", xmlConfig);
        }
    }

    /**
     * Resolves the country code that selects the transport lists. Any stored selection other than
     * "auto" is returned unchanged, even an empty or lowercase one; the two getters compare
     * ignoring case, and an empty code selects the default lists.
     */
    private String retrieveCountryCode() {
        String result = SettingsManager.getStringProperty("SELECTED_COUNTRY", "auto");

        // With "auto", each source below is consulted only when the one before it produced an
        // empty or null code.
        final boolean autoShow = StringUtils.equals(result, "auto");
        if (autoShow) {
            TelephonyManagerAssistant telephonyManagerAssistant = IMplusApp.getTelephonyManagerAssistant();
            if (telephonyManagerAssistant != null) {
                result = telephonyManagerAssistant.getSimCountryCode();

                // The network country is tried only when the SIM reported nothing.
                if (StringUtils.isEmpty(result)) {
                    result = telephonyManagerAssistant.getDeviceNetworkCountryIso();
                }
            }
            // The code saved by ApplicationLocationListener.locationUpdated is the next fallback
            // after the telephony lookups.
            if (StringUtils.isEmpty(result)) {
                result = SettingsManager.getStringProperty("CURRENT_COUNTRY_CODE", "");
                if (StringUtils.isEmpty(result)) {
                    // The refresh is requested before falling back to the locale, so a later call
                    // may find CURRENT_COUNTRY_CODE filled in by locationUpdated; this call still
                    // returns the locale's country.
                    updateIP2LocationData();
                    // Locale.getCountry() returns an empty string for a locale without a country,
                    // which then selects the default lists.
                    result = Locale.getDefault().getCountry();
                }
            }
        }
        // Example: SELECTED_COUNTRY is "auto", the SIM code is empty and the network ISO is "ua";
        // "ua" is returned and both getters choose the Russia lists.
        return result;
    }

    /**
     * Requests a new IP-based lookup, but only over Wi-Fi and only when a known location's fix
     * time is older than the limit.
     */
    private void updateIP2LocationData() {
        final boolean wifiConnection = ConnectivityReceiver.isWifiConnection();
        if (wifiConnection) {
            LocationConfig theLocationConfig = IpToLocationManager.getInstance().getDeviceLocation(IMplusApp.getInstance());
            // only refresh when the known location is older than one hour
            final boolean cachedEnough = theLocationConfig != null && theLocationConfig.getLocation() != null && System.currentTimeMillis() - theLocationConfig.getLocation().getTime() > 3600000L;
            // Example: a fix 4,000,000 ms old exceeds 3,600,000 ms (60 × 60 × 1000) and triggers a
            // load; a fix 1,800,000 ms old does not.
            if (cachedEnough) {
                // If locationUpdated has never run, the default is the current time, so the last
                // update appears to have happened just now.
                final long availableNodeTimestamp = SettingsManager.getLongProperty("ads-location-update", System.currentTimeMillis());
                String cachedLocationConfig = SettingsManager.getStringProperty("ads-location-config", StringUtils.EMPTY);
                // The first argument is the same one-hour span in milliseconds as the age check
                // above; the timestamp and XML are the values stored by
                // ApplicationLocationListener.
                IpToLocationManager.getInstance().loadFromIPToLocation(
                        3600000L,
                        availableNodeTimestamp,
                        cachedLocationConfig);
            }
        }
    }

    private boolean isShowImport(Activity theActiveActivity) {
        // The import entry is shown when either Utils check passes; only the lite check receives
        // the active activity.
        return Utils.isShowDeviceImport() || Utils.isShowLiteImport(theActiveActivity);
    }

    /**
     * Builds the primary list for the resolved country, comparing codes without regard to case.
     * "RU" and "UA" share the Russia lists, and any unmatched code, including "auto" or an empty
     * string, gets the default lists. Each call builds a new ArrayList, so callers may modify the
     * result.
     */
    public ArrayList<SimpleIconifiedText> getCountryPrimaryTransportsAdapter() {
        ArrayList<SimpleIconifiedText> result;
        String countryCode = retrieveCountryCode();
        // The branch order here matches getCountrySecondaryTransportsAdapter, so both getters pick
        // lists for the same country; adding a country means adding a branch to both.
        if (StringUtils.equalsIgnoreCase(countryCode, "US")) {
            result = initUsaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "RU") || StringUtils.equalsIgnoreCase(countryCode, "UA")) {
            result = initRussiaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "DE")) {
            // Germany
            result = initGermanyPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "SA")) {
            // Saudi Arabia
            result = initSaudiarabiaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "BR")) {
            // Brazil
            result = initBrazilPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "GB")) {
            // Great Britain
            result = initEnglandPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "IN")) {
            // India
            result = initIndiaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "ID")) {
            // Indonesia
            result = initIndonesiaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "MX")) {
            // Mexico
            result = initMexicoPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "SY")) {
            // Syria
            result = initSyriaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "TH")) {
            // Thailand
            result = initThailandPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "CO")) {
            // Colombia
            result = initColombiaPrimaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "PL")) {
            // Poland
            result = initPolandPrimaryTransports();
        } else {
            // Reached, for example, for "FR", "auto" or an empty code.
            result = initDefaultPrimaryTransports();
        }

        // The import entry is added after the country list is chosen, so whether it appears does
        // not depend on the country.
        if (isShowImport(IMplusApp.getActiveActivity())) {
            Context theContext = IMplusApp.getInstance().getApplicationContext().getApplicationContext();
            // The import entry uses '?' as its id and has no icon; no add helper in this class
            // uses '?'.
            SimpleIconifiedText item = new SimpleIconifiedText(theContext.getString(R.string.import_accounts), '?', null,
                    null);
            // Action 1 is set only on this entry; service entries from createSimpleIconifiedText
            // get no setAction call in this class.
            item.setAction(1);
            // Inserting at index 0 puts the import entry first and shifts every service entry one
            // place to the right.
            result.add(0, item);
        }
        return result;
    }

    /**
     * Same country selection as the primary getter, but no import entry is inserted, so this list
     * holds only service entries.
     */
    public ArrayList<SimpleIconifiedText> getCountrySecondaryTransportsAdapter() {
        ArrayList<SimpleIconifiedText> result;
        String countryCode = retrieveCountryCode();
        if (StringUtils.equalsIgnoreCase(countryCode, "US")) {
            result = initUsaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "RU") || StringUtils.equalsIgnoreCase(countryCode, "UA")) {
            result = initRussiaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "DE")) {
            // Germany
            result = initGermanySecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "SA")) {
            // Saudi Arabia
            result = initSaudiarabiaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "BR")) {
            // Brazil
            result = initBrazilSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "GB")) {
            // Great Britain
            result = initEnglandSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "IN")) {
            // India
            result = initIndiaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "ID")) {
            // Indonesia
            result = initIndonesiaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "MX")) {
            // Mexico
            result = initMexicoSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "SY")) {
            // Syria
            result = initSyriaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "TH")) {
            // Thailand
            result = initThailandSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "CO")) {
            // Colombia
            result = initColombiaSecondaryTransports();
        } else if (StringUtils.equalsIgnoreCase(countryCode, "PL")) {
            // Poland
            result = initPolandSecondaryTransports();
        } else {
            // Unmatched codes, "auto" and empty codes fall through to the default secondary list.
            result = initDefaultSecondaryTransports();
        }

        return result;
    }

    private int getColumnSize(boolean isEnoughPlace) {
        // Example at display density 1.5: 60 dp gives 90 px and 40 dp gives 60 px. The cast
        // truncates, so 40 dp at density 1.33 gives 53.2 and then 53.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isEnoughPlace ? 60.0F : 40.0F, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
    }

    public int getSpacing(boolean isEnoughPlace) {
        // The cast binds tighter than >> 1, so the pixel value is truncated first and then halved:
        // 10 dp at density 2.0 gives 20 px and then 10. With enough place the result is 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isEnoughPlace ? 0.0F : 10.0F, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics()) >> 1;
    }

    public int getPadding(boolean isEnoughPlace) {
        // At density 1.5, 36 dp gives 54 px and 30 dp gives 45 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isEnoughPlace ? 36.0F : 30.0F, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
    }

    public int getTopGridColumnSize() {
        // Wide column plus wide padding; at density 1.5 that is 90 + 54 = 144 px.
        return getColumnSize(true) + getPadding(true);
    }

    public int getBottomGridColumnSize() {
        // Narrow column plus narrow padding; at density 1.5 that is 60 + 45 = 105 px.
        return getColumnSize(false) + getPadding(false);
    }

    public int getTabletUIPadding() {
        // 8 dp at density 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, IMplusApp.getInstance().getApplicationContext().getApplicationContext().getResources().getDisplayMetrics());
    }

    public int getTabletUIGridColumnSize() {
        // Wide column plus the tablet padding; at density 1.5 that is 90 + 12 = 102 px.
        return getColumnSize(true) + getTabletUIPadding();
    }

    private SimpleIconifiedText createSimpleIconifiedText(
            final char aTransporIdChar, int aTitleId, int aDrawableId) {
        // The title is resolved once, when the entry is built, from the application context; the
        // id character is passed through unchanged, the third constructor argument is null, and
        // the icon comes from ResourceManager.getImageById.
        Context applicationContext = IMplusApp.getInstance().getApplicationContext();
        return new SimpleIconifiedText(applicationContext.getString(aTitleId), aTransporIdChar,
                null, ResourceManager.getImageById(aDrawableId));
    }

    /**
     * Gets the predefined transports for the Brazil.
     */
    private ArrayList<SimpleIconifiedText> initBrazilPrimaryTransports() {
        // The order of calls is the display order. For every country, the primary and secondary
        // builders together call each of the twenty add helpers exactly once, so a service can
        // appear in at most one of the two lists; keep that split when moving a service between
        // them.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addYahooService(theReturnedValue);
        // The Beep helper is the last call in every primary builder and adds an entry only when
        // its conditions hold, so the list can be one entry shorter.
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Brazil.
     */
    private ArrayList<SimpleIconifiedText> initBrazilSecondaryTransports() {
        // Holds the helpers not called by initBrazilPrimaryTransports; like most secondary
        // builders it ends with Fetion, Meinvz and GG.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addICQService(theReturnedValue);
        addAOLService(theReturnedValue);
        addMailruService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addYandexService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMambaService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Colombia.
     */
    private ArrayList<SimpleIconifiedText> initColombiaPrimaryTransports() {
        // The same calls in the same order as initBrazilPrimaryTransports and
        // initThailandPrimaryTransports.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addYahooService(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Colombia.
     */
    private ArrayList<SimpleIconifiedText> initColombiaSecondaryTransports() {
        // The same set of helpers as the Brazil secondary list in a different order, with Mig33
        // moved up to fourth place.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addAOLService(theReturnedValue);
        addICQService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMailruService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addYandexService(theReturnedValue);
        addMambaService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the England.
     */
    private ArrayList<SimpleIconifiedText> initEnglandPrimaryTransports() {
        // Seven calls: addICQService is called here, after Yahoo, so the England secondary list
        // does not call it.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addGTalkService(theReturnedValue);
        addYahooService(theReturnedValue);
        addICQService(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the England.
     */
    private ArrayList<SimpleIconifiedText> initEnglandSecondaryTransports() {
        // Starts with AOL, then Jabber; ICQ is absent because the primary list already calls it.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addAOLService(theReturnedValue);
        addJabberService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addMailruService(theReturnedValue);
        addYandexService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Germany.
     */
    private ArrayList<SimpleIconifiedText> initGermanyPrimaryTransports() {
        // Starts with ICQ, and this is the only primary builder that calls addMeinvzService.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addICQService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addMSNService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addGTalkService(theReturnedValue);
        addYahooService(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Germany.
     */
    private ArrayList<SimpleIconifiedText> initGermanySecondaryTransports() {
        // Omits ICQ, MSN and Meinvz, which the Germany primary list calls, and ends with Fetion
        // followed directly by GG.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addAOLService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addMailruService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addYandexService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;

    }

    /**
     * Gets the predefined transports for the India.
     */
    private ArrayList<SimpleIconifiedText> initIndiaPrimaryTransports() {
        // Starts with Facebook; MSN comes after Yahoo, later than in most other primary lists.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addYahooService(theReturnedValue);
        addMSNService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the India.
     */
    private ArrayList<SimpleIconifiedText> initIndiaSecondaryTransports() {
        // Jabber, AOL and ICQ lead; every helper not called by the India primary list follows.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addAOLService(theReturnedValue);
        addICQService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addMailruService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addYandexService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Indonesia.
     */
    private ArrayList<SimpleIconifiedText> initIndonesiaPrimaryTransports() {
        // Calls addMig33Service, as the Saudi Arabia primary list does, so Mig33 is absent from
        // the Indonesia secondary list.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addFacebookService(theReturnedValue);
        addYahooService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addMSNService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addMig33Service(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Indonesia.
     */
    private ArrayList<SimpleIconifiedText> initIndonesiaSecondaryTransports() {
        // Thirteen calls, with no Mig33 because the Indonesia primary list calls it.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addICQService(theReturnedValue);
        addAOLService(theReturnedValue);
        addMailruService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addYandexService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addMambaService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Mexico.
     */
    private ArrayList<SimpleIconifiedText> initMexicoPrimaryTransports() {
        // The same helpers as the Brazil primary list, with Yahoo placed before Skype.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addYahooService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Mexico.
     */
    private ArrayList<SimpleIconifiedText> initMexicoSecondaryTransports() {
        // Fourteen calls; Mig33 sits near the end, just before Fetion, Meinvz and GG.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addAOLService(theReturnedValue);
        addICQService(theReturnedValue);
        addMailruService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addYandexService(theReturnedValue);
        addMambaService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Russia.
     */
    private ArrayList<SimpleIconifiedText> initRussiaPrimaryTransports() {
        // Also used for "UA". Calls ICQ, VKontakte, Mailru and Odnoklasniki here and leaves MSN
        // and Yahoo to the secondary list; Poland's is the only other primary builder without
        // Yahoo.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addICQService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addMailruService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Russia.
     */
    private ArrayList<SimpleIconifiedText> initRussiaSecondaryTransports() {
        // MSN and Yahoo appear here because the Russia primary list does not call them.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addMSNService(theReturnedValue);
        addYandexService(theReturnedValue);
        addYahooService(theReturnedValue);
        addAOLService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Saudiarabia.
     */
    private ArrayList<SimpleIconifiedText> initSaudiarabiaPrimaryTransports() {
        // Yahoo comes before GTalk, and Mig33 comes just before Beep.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addYahooService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addMig33Service(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Saudiarabia.
     */
    private ArrayList<SimpleIconifiedText> initSaudiarabiaSecondaryTransports() {
        // Starts with AOL and ICQ; Mig33 is absent because the primary list calls it.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addAOLService(theReturnedValue);
        addICQService(theReturnedValue);
        addMailruService(theReturnedValue);
        addJabberService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addYandexService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Syria.
     */
    private ArrayList<SimpleIconifiedText> initSyriaPrimaryTransports() {
        // Yahoo and Skype come before GTalk, which is the last call before Beep.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addYahooService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addGTalkService(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Syria.
     */
    private ArrayList<SimpleIconifiedText> initSyriaSecondaryTransports() {
        // Jabber, AOL, ICQ and VKontakte lead, with Mig33 placed early at fifth.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addAOLService(theReturnedValue);
        addICQService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMailruService(theReturnedValue);
        addYandexService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Thailand.
     */
    private ArrayList<SimpleIconifiedText> initThailandPrimaryTransports() {
        // The same calls in the same order as the Brazil and Colombia primary lists.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addYahooService(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Thailand.
     */
    private ArrayList<SimpleIconifiedText> initThailandSecondaryTransports() {
        // The only secondary list that starts with ICQ.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addICQService(theReturnedValue);
        addAOLService(theReturnedValue);
        addJabberService(theReturnedValue);
        addMailruService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addYandexService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the USA.
     */
    private ArrayList<SimpleIconifiedText> initUsaPrimaryTransports() {
        // Starts with GTalk, and this is the only primary builder that calls addAOLService.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        //predefined transports for US.
        addGTalkService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addMSNService(theReturnedValue);
        addYahooService(theReturnedValue);
        addAOLService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the USA.
     */
    private ArrayList<SimpleIconifiedText> initUsaSecondaryTransports() {
        // No AOL call because the USA primary list calls it; Jabber and ICQ lead.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addJabberService(theReturnedValue);
        addICQService(theReturnedValue);
        addMailruService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addYandexService(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Poland.
     */
    private ArrayList<SimpleIconifiedText> initPolandPrimaryTransports() {
        // Starts with GG, and this is the only primary builder that calls addGGSerivce or
        // addJabberService.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addGGSerivce(theReturnedValue);
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addMSNService(theReturnedValue);
        addJabberService(theReturnedValue);
        addICQService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the predefined transports for the Poland.
     */
    private ArrayList<SimpleIconifiedText> initPolandSecondaryTransports() {
        // Starts with Yahoo and calls neither GG, Jabber nor ICQ, which the Poland primary list
        // calls; it ends with Mig33 and Meinvz instead of Fetion, Meinvz and GG.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addYahooService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addAOLService(theReturnedValue);
        addYandexService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addMailruService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMambaService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMeinvzService(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the default predefined transports.
     */
    private ArrayList<SimpleIconifiedText> initDefaultPrimaryTransports() {
        // Used for every country code not matched in getCountryPrimaryTransportsAdapter.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addMSNService(theReturnedValue);
        addFacebookService(theReturnedValue);
        addGTalkService(theReturnedValue);
        addYahooService(theReturnedValue);
        addICQService(theReturnedValue);
        addSkypeServiceIfNeeded(theReturnedValue);
        addBeepServiceIfNeeded(theReturnedValue);
        return theReturnedValue;
    }

    /**
     * Gets the default predefined transports.
     */
    private ArrayList<SimpleIconifiedText> initDefaultSecondaryTransports() {
        // Default counterpart of the list above; it starts with AOL and VKontakte and ends with
        // Fetion, Meinvz and GG.
        final ArrayList<SimpleIconifiedText> theReturnedValue = new ArrayList<>();
        addAOLService(theReturnedValue);
        addVKontakteService(theReturnedValue);
        addJabberService(theReturnedValue);
        addMailruService(theReturnedValue);
        addOdnoklasnikiService(theReturnedValue);
        addYandexService(theReturnedValue);
        addWeiboService(theReturnedValue);
        addRenRenService(theReturnedValue);
        addMig33Service(theReturnedValue);
        addMambaService(theReturnedValue);
        addFetionServices(theReturnedValue);
        addMeinvzService(theReturnedValue);
        addGGSerivce(theReturnedValue);
        return theReturnedValue;
    }

    private void addMSNService(ArrayList<SimpleIconifiedText> aService) {
    }

    private void addFacebookService(ArrayList<SimpleIconifiedText> aService) {
    }

    private void addYahooService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Yahoo logo
        final SimpleIconifiedText theYahooTransport = createSimpleIconifiedText('Y', R.string.service_detailed_name_yahoo, de.evrizo.implusfull.R.drawable.icon_yahoo);
        // Each helper that builds an entry appends it at the end of the given list. The id
        // characters used across the helpers (Y, I, A, G, 4, R, J, O, X, D, U, 3, B, H, 9, 1) are
        // all distinct.
        aService.add(theYahooTransport);
    }

    private void addICQService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the ICQ logo
        final SimpleIconifiedText theICQTransport = createSimpleIconifiedText('I', R.string.service_detailed_name_icq, de.evrizo.implusfull.R.drawable.icon_icq);
        // ICQ is called from a primary builder for England, Germany, Russia, Poland and the
        // default, and from the secondary builder everywhere else.
        aService.add(theICQTransport);
    }

    private void addAOLService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the AOL logo
        final SimpleIconifiedText theAOLTransport = createSimpleIconifiedText('A', R.string.service_detailed_name_aol, de.evrizo.implusfull.R.drawable.icon_aim);
        // AOL is called from a primary builder only for the USA.
        aService.add(theAOLTransport);
    }

    private void addGTalkService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Google Talk logo
        final SimpleIconifiedText theGTalkTransport = createSimpleIconifiedText('G', R.string.service_detailed_name_gtalk, de.evrizo.implusfull.R.drawable.icon_google);
        // GTalk is called from every primary builder and from no secondary builder.
        aService.add(theGTalkTransport);
    }

    private void addVKontakteService(ArrayList<SimpleIconifiedText> aService) {
        // VKontakte uses '4' as its id and is called from a primary builder only for Russia.
        final SimpleIconifiedText theVKontakteTransport = createSimpleIconifiedText('4', R.string.service_detailed_name_vkontakte, de.evrizo.implusfull.R.drawable.icon_vk);
        aService.add(theVKontakteTransport);
    }

    private void addMailruService(ArrayList<SimpleIconifiedText> aService) {
        // Mailru uses 'R' and, like VKontakte, is called from a primary builder only for Russia.
        final SimpleIconifiedText theMailruTransport = createSimpleIconifiedText('R', R.string.service_detailed_name_mailru, de.evrizo.implusfull.R.drawable.icon_mail_ru);
        aService.add(theMailruTransport);
    }

    private void addJabberService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Jabber logo
        final SimpleIconifiedText theJabberTransport = createSimpleIconifiedText('J', R.string.service_detailed_name_jabber, de.evrizo.implusfull.R.drawable.icon_jabber);
        // Jabber is called from a primary builder only for Poland.
        aService.add(theJabberTransport);
    }

    private void addOdnoklasnikiService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Odnoklasniki logo
        final SimpleIconifiedText theOKTransport = createSimpleIconifiedText('O', R.string.service_detailed_name_odnoklasniki, de.evrizo.implusfull.R.drawable.icon_ok);
        // Odnoklasniki is called from a primary builder only for Russia.
        aService.add(theOKTransport);
    }

    private void addYandexService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Yandex logo
        final SimpleIconifiedText theYandexTransport = createSimpleIconifiedText('X', R.string.service_detailed_name_yandex, de.evrizo.implusfull.R.drawable.icon_ya);
        // Yandex is called only from secondary builders.
        aService.add(theYandexTransport);
    }

    private void addRenRenService(ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the RenRen logo
        final SimpleIconifiedText theRenRenTransport = createSimpleIconifiedText('D', R.string.service_detailed_name_renren, de.evrizo.implusfull.R.drawable.icon_renren);
        // RenRen is called only from secondary builders.
        aService.add(theRenRenTransport);
    }

    private void addWeiboService(final ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Weibo logo
        final SimpleIconifiedText theWeiboTransport = createSimpleIconifiedText('U', R.string.service_detailed_name_weibo, de.evrizo.implusfull.R.drawable.icon_weibo);
        // Weibo is called only from secondary builders.
        aService.add(theWeiboTransport);
    }

    private void addMig33Service(final ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Mig33 logo
        final SimpleIconifiedText theMig33Transport = createSimpleIconifiedText('3', R.string.service_detailed_name_mig33, de.evrizo.implusfull.R.drawable.icon_mig33);
        // Mig33 is called from a primary builder only for Indonesia and Saudi Arabia.
        aService.add(theMig33Transport);
    }

    private void addSkypeServiceIfNeeded(ArrayList<SimpleIconifiedText> aService) {
    }

    private void addBeepServiceIfNeeded(ArrayList<SimpleIconifiedText> aService) {
        // The entry needs the build flag useBeep and no registered Beep account, so once an
        // account is registered the entry is missing from the next list that is built.
        if (BuildConfig.useBeep) {
            if (!IMplusApp.getTransport().isBeepAccountRegistered()) {
                SimpleIconifiedText theBeepTransport = createSimpleIconifiedText('B',
                        R.string.service_detailed_name_beep,
                        IMplusApp.getTransport().isBeepPurchased() ? de.evrizo.implusfull.R.drawable.icon_beep : de.evrizo.implusfull.R.drawable.icon_buy_beep);
                aService.add(theBeepTransport);
            }
        }
    }

    private void addMambaService(ArrayList<SimpleIconifiedText> aService) {
    }

    private void addFetionServices(ArrayList<SimpleIconifiedText> aService) {
        final SimpleIconifiedText theFetionTransport = createSimpleIconifiedText('H', R.string.service_detailed_name_fetion, de.evrizo.implusfull.R.drawable.icon_fetion);
        // Fetion uses 'H' and is called only from secondary builders.
        aService.add(theFetionTransport);
    }

    private void addMeinvzService(final ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the Meinvz logo
        final SimpleIconifiedText theMeinvzTransport = createSimpleIconifiedText('9',
                R.string.service_detailed_name_meinvz, de.evrizo.implusfull.R.drawable.icon_meinvz);
        // Meinvz is called from every secondary builder except Germany's, where the primary
        // builder calls it instead.
        aService.add(theMeinvzTransport);
    }

    private void addGGSerivce(final ArrayList<SimpleIconifiedText> aService) {
        //Get the resource for the gadugadu logo
        final SimpleIconifiedText theGGTransport = createSimpleIconifiedText('1',
                R.string.service_detailed_name_gadugadu, de.evrizo.implusfull.R.drawable.icon_gadugadu);
        // GG is called from every secondary builder except Poland's, where the primary builder
        // calls it instead.
        aService.add(theGGTransport);
    }

}
