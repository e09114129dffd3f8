/*
 * Keeps the app's settings in one SQLite-backed key-value dictionary and exposes them through
 * static typed getters and setters, most of them bound to a fixed key and default. Loading the
 * class migrates the old "Preferences" data, builds the "settings_tbl" dictionary, then copies a
 * few values (compact mode, panel visibility, beep panel, ads flag, sort orders) into static
 * fields so hot paths read memory instead of the store. Setters for cached values refresh their
 * field, but writing the raw key through setIntProperty or setBooleanProperty leaves the cache as
 * it was, except for "compactmode", which setBooleanProperty itself syncs. Several keys are picked
 * by build flavor, and the stored text-size code drives the style, padding and smiley-scale
 * methods.
 */
package de.evrizo.im.util.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.SmilesTabsFragmentActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.avatars.AvatarManager;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SettingsManager {

    /**
     * Backing store for every property; it is created in the static block, so the first static
     * call on this class triggers migration and init before any read or write happens.
     */
    private static final SqlLitePersistentDictionary settingsDictionary;

    static {
        // Migration uses its own writable handle, which the finally block closes even when opening
        // or migrating fails. Any exception is only logged, so class loading goes on with whatever
        // the table already holds.
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            IMplusApp.getMigrationHelper().execute(myDB, "Preferences", 1);
        } catch (Exception e) {
            Logger.e("Error migrating settings from old version", e);
        } finally {
            DBManager.safeClose(myDB);
        }

        // init() must run before the read* calls below, since each of them reads through
        // settingsDictionary.
        settingsDictionary = new SqlLitePersistentDictionary("settings_tbl", true);
        settingsDictionary.init();
        // These fill the cached fields declared below. Those fields have no initializers, so the
        // values set here survive; adding one such as "= 0" would reset them, because static
        // initializers run in source order after this block.
        readCompactMode();
        readTrButtonsState();
        readBeepAccountState();
        readAdsState();
        readContactsListSort();
        readChatsListSort();
    }

    /**
     * Contact grouping derived from "contacts_sort_style" by readContactsListSort; always 0, 1 or
     * 2.
     */
    private static int mainSort;
    /**
     * Raw "chats_sort_style" value with default 0, with no mapping applied.
     */
    private static int chatsSort;
    /**
     * In-group sort flag, 0 or 1, derived together with mainSort.
     */
    private static int secondarySort;
    /**
     * Cached "trbuttonsvisibility", default true, refreshed by readTrButtonsState.
     */
    private static boolean isAddAccountPanelShown;
    /**
     * Inverse of "compactmode"; kept in step by setBooleanProperty and readCompactMode.
     */
    private static boolean isCompactModeDisabled;
    /**
     * Filled only by readScreenSize, which the static block does not call, so both flags stay
     * false until it runs.
     */
    private static boolean isLargeScreen;
    private static boolean isXLargeScreen;
    /**
     * Cached "beepaccounthided"; setHideBeepPanel updates store and field together.
     */
    private static boolean isBeepPanelHided;
    /**
     * Cached "forceshowads"; its default comes from getDefaultBoolValueByKey, which gives false
     * for this key.
     */
    private static boolean isAdsForced; 

    /**
     * Whitelist of keys that initFromCursor hands to reInitCaches; filled on the first import
     * only.
     */
    private static HashSet<String> settingsToImport = new HashSet();

    /**
     * A HashSet keeps one copy of a repeated key such as "push_bg_timer", so adding it twice has
     * no effect on the import.
     */
    private static void initializeSettingsToImport() {

        settingsToImport.add("ICQBLOCKAUTHMESSAGE");
        settingsToImport.add("MSG_TOAST_NOTIF");
        settingsToImport.add("showinstatusbar");
        settingsToImport.add("vibrate");
        settingsToImport.add("hideoffline");
        settingsToImport.add("showofflinegroup");
        settingsToImport.add("savehistory");
        settingsToImport.add("blockmessages");
        settingsToImport.add("sendonenter");
        settingsToImport.add("led");
        settingsToImport.add("tone");
        settingsToImport.add("push_enabled");
        settingsToImport.add("push_expiry");
        settingsToImport.add("push_other_locations");
        settingsToImport.add("push_autoreply");
        settingsToImport.add("push_autoreply_text");
        settingsToImport.add("autostart");
        settingsToImport.add("notifications");
        settingsToImport.add("resize_images");
        settingsToImport.add("compactmode");
        settingsToImport.add("chat_text_size");
        settingsToImport.add("showsmiles");
        settingsToImport.add("messagetextstyle");
        settingsToImport.add("push_autoaway");
        settingsToImport.add("push_autoaway_text");
        settingsToImport.add("inactivechatenable");
        settingsToImport.add("activechatenable");
        settingsToImport.add("activechattone");
        settingsToImport.add("activechatvibrate");
        settingsToImport.add("activechatled");
        settingsToImport.add("activechatnotifications");
        settingsToImport.add("enforced_ui_style");
        settingsToImport.add("typingnotifs");
        settingsToImport.add("systemnotificationstone");
        settingsToImport.add("systemnotificationsvibrate");
        settingsToImport.add("systemnotificationsled");
        settingsToImport.add("contacts_sorting_types_list");
        settingsToImport.add("chats_sorting_types_list");
        settingsToImport.add("contacts_sort_style");
        settingsToImport.add("proxy_enable");
        settingsToImport.add("proxy_url");
        settingsToImport.add("proxy_port");
        settingsToImport.add("activity_theme");
        settingsToImport.add("hidekeyboard");
        settingsToImport.add("push_first");
        settingsToImport.add("onlinenotificationstone");
        settingsToImport.add("onlinenotificationsvibrate");
        settingsToImport.add("onlinenotificationsled");
        settingsToImport.add("onlinenotificationsstatusbar");
        settingsToImport.add("onlinenotificationstoast");
        settingsToImport.add("lastglobalstatus");
        settingsToImport.add("lastglobalpsm");
        settingsToImport.add("push_bg_timer");
        settingsToImport.add("sleepstarthours");
        settingsToImport.add("sleepstartminutes");
        settingsToImport.add("sleependhours");
        settingsToImport.add("sleependtminutes");
        settingsToImport.add("push_bg_timer");
        settingsToImport.add("notifications_sleep_mode_key");
        settingsToImport.add("enable_rage_faces");
    }

    /**
     * The whitelist is built only while empty, so later imports reuse it. This method does not
     * re-run the read* methods, so cached fields such as mainSort keep their earlier values.
     */
    public static void initFromCursor(Cursor c) {
        if (settingsToImport.isEmpty()) {
            initializeSettingsToImport();
        }

        settingsDictionary.reInitCaches(c, settingsToImport);
    }

    /**
     * Maps the stored style to the main and in-group sort. Traced pairs are 0→(0,0), 1→(1,0),
     * 2→(2,0), 3→(1,1) and 4→(2,1). Any other value, for example 5 or -1, gives (0,1), because it
     * matches neither main branch but is outside 0 to 2.
     */
    private static void readContactsListSort() {
        int property = getIntProperty("contacts_sort_style", 1);
        mainSort = 0;
        if (property == 2 || property == 4) {
            mainSort = 2;
        }
        if (property == 1 || property == 3) {
            mainSort = 1;
        }
        if (property != 0 && property != 1 && property != 2) {
            secondarySort = 1;
        } else {
            secondarySort = 0;
        }
    }

    private static void readChatsListSort() {
        chatsSort = getIntProperty("chats_sort_style", 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void printAllSettingsToLog() {
        settingsDictionary.printAllDataToLog();
    }

    public static String getStringProperty(String pname, String def) {
        return settingsDictionary.getString(pname, def);
    }

    public static void setStringProperty(String pname, String property) {
        settingsDictionary.putString(pname, property);
    }

    public static int getIntProperty(String pname, int def) {
        return settingsDictionary.getInt(pname, def);
    }

    public static void setIntProperty(String pname, int property) {
        settingsDictionary.putInt(pname, property);
    }

    public static long getLongProperty(String pname, long def) {
        return settingsDictionary.getLong(pname, def);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setLongProperty(String pname, long property) {
        settingsDictionary.putLong(pname, property);
    }

    public static boolean getBooleanProperty(String pname, boolean def) {
        return settingsDictionary.getBoolean(pname, def);
    }

    /**
     * The default comes from getDefaultBoolValueByKey, so any key not listed there falls back to
     * false; use the two-argument overload when another default is needed.
     */
    public static boolean getBooleanProperty(String pname) {
        boolean def = getDefaultBoolValueByKey(pname);
        return settingsDictionary.getBoolean(pname, def);
    }

    /**
     * Only "compactmode" updates a cached field here; other cached keys need their own setter or
     * read method to stay in step.
     */
    public static void setBooleanProperty(String pname, boolean property) {
        settingsDictionary.putBoolean(pname, property);

        if (pname.equals("compactmode"))
            isCompactModeDisabled = !property;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static boolean isExistProperty(String key) {
        return settingsDictionary.containsKey(key);
    }

    /**
     * The lite flavor uses "instid" and every other flavor uses "marketinstid", with null as the
     * default, so the two builds keep separate ids.
     */
    public static String getInstID() {
        return "lite".equals(BuildConfig.FLAVOR) ? getStringProperty("instid", null) : getStringProperty("marketinstid", null);
    }

    public static void setInstID(String instid) {

        if ("lite".equals(BuildConfig.FLAVOR))
            setStringProperty("instid", instid);
        else
            setStringProperty("marketinstid", instid);
    }

    public static String getIMEI() {
        return getStringProperty("imei", null);
    }

    public static void setIMEI(String imei) {
        setStringProperty("imei", imei);
    }

    public static String getWhatsNewVersion() {
        return getStringProperty("whatsnew_ver", null);
    }

    public static void setWhatsNewVersion(String value) {
        setStringProperty("whatsnew_ver", value);
    }

    /**
     * Depends only on the build flavor, not on any stored value; true only for "lite".
     */
    public static boolean isHistoryServiceDisabled() {
        return "lite".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPushTimeoutReduced() {
        return "lite".equals(BuildConfig.FLAVOR);
    }

    /**
     * Same flavor split as getInstID, using "islicenced" or "ismarketlicenced", each with default
     * false.
     */
    public static boolean isLicenced() {
        return "lite".equals(BuildConfig.FLAVOR) ? getBooleanProperty("islicenced", false) : getBooleanProperty(
                "ismarketlicenced", false);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String getLicence() {
        return getStringProperty("LICENCE_KEY", "");
    }

    public static void setLicenced(boolean islicenced) {
        if ("lite".equals(BuildConfig.FLAVOR))
            setBooleanProperty("islicenced", islicenced);
        else
            setBooleanProperty("ismarketlicenced", islicenced);
    }

    /**
     * The value is stored as an int and the cast keeps only its low 8 bits, so a stored 300 reads
     * back as 44; bytes saved by setLastGlobalStatus round-trip unchanged.
     */
    public static byte getLastGlobalStatus(byte defaultStatus) {
        return (byte) getIntProperty("lastglobalstatus", defaultStatus);
    }

    public static void setLastGlobalStatus(byte status) {
        setIntProperty("lastglobalstatus", status);
    }

    public static String getLastGlobalPsm(String defaultPsm) {
        return getStringProperty("lastglobalpsm", defaultPsm);
    }

    public static void setLastGlobalPsm(String psm) {
        setStringProperty("lastglobalpsm", psm);
    }

    /**
     * The login is part of the key, so each account keeps its own value; reads default to "".
     */
    public static void setSessionTokenId(String login, String key) {
        setStringProperty("FB_APPLICATION_KEY:" + login, key);
    }

    public static String getSessionTokenId(String login) {
        return getStringProperty("FB_APPLICATION_KEY:" + login, "");
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setBooleanLikeKey(char trID, String login, boolean aflag) {
        // The key joins the char and the login, so 'f' and "user1" give
        // "FB_APPLICATION_LIKE_KEY:f:user1".
        setBooleanProperty("FB_APPLICATION_LIKE_KEY:" + trID + ":" + login, aflag);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static boolean getBooleanLikeKey(char trID, String login) {
        return getBooleanProperty("FB_APPLICATION_LIKE_KEY:" + trID + ":" + login, false);
    }

    /**
     * One entry per transport key, for example "x" is stored under "x_cle_hash"; reads default to
     * null.
     */
    public static void setCleHash(String transportKey, String cleHash) {
        String key = transportKey + "_cle_hash";
        setStringProperty(key, cleHash);
    }

    public static String getCleHash(String transportKey) {
        return getStringProperty(transportKey + "_cle_hash", null);
    }

    public static boolean isHideOfflineEnabled() {
        return getBooleanProperty("hideoffline");
    }

    public static boolean shouldSendOnEnter() {
        return getBooleanProperty("sendonenter");
    }

    public static boolean isShowOfflineGroupEnable() {
        return getBooleanProperty("showofflinegroup");
    }

    public static boolean isBlockOutsideCLMessagesEnabled() {
        return getBooleanProperty("blockmessages");
    }

    public static String getDevicePushToken() {
        return getStringProperty("gcm_device_token", "");
    }

    /**
     * Needs both the flag and a non-empty token. The flag defaults to true here, whereas
     * isPushEnabled uses the per-key default, which is false on Google TV. A null or "" token
     * gives false.
     */
    public static boolean isPushActive() {
        return getBooleanProperty("push_enabled", true) && StringUtils.isNotEmpty(getDevicePushToken());
    }

    public static boolean isPushEnabled() {
        return getBooleanProperty("push_enabled");
    }

    /**
     * The stored token is cleared on every call, whether enabling or disabling, so isPushActive
     * stays false until a new token is saved.
     */
    public static void setPushEnabled(boolean enabled) {
        setBooleanProperty("push_enabled", enabled);
        setStringProperty("gcm_device_token", "");
    }

    public static void setWidgetIsEnabled(boolean enabled) {
        setBooleanProperty("widget_enabled", enabled);
    }

    public static boolean isWidgetEnabled() {
        return getBooleanProperty("widget_enabled", false);
    }

    public static int getAdviceToastTurnPushInBGShownCnt() {
        return getIntProperty("new_advice_turn_push_in_bg_cnt", 0);
    }

    public static void setAdviceToastTurnPushInBGShownCnt(int cnt) {
        setIntProperty("new_advice_turn_push_in_bg_cnt", cnt);
    }

    /**
     * Both limits come from BuildConfig, so they are fixed per build.
     */
    public static final int PUSH_DEFAULT_TIMEOUT = BuildConfig.PUSH_DEFAULT_TIMEOUT;

    public static final int PUSH_MAX_TIMEOUT = BuildConfig.PUSH_MAX_TIMEOUT;

    /**
     * Starts from the default, parses a non-empty "push_timeout" string and clamps anything above
     * the maximum after logging an analytics event. Text that does not parse throws inside the try
     * and leaves the default, so "abc" and "" both give PUSH_DEFAULT_TIMEOUT. There is no lower
     * bound, so "0" is returned as 0.
     */
    public static int getPushTimeout() {
        int timeout = PUSH_DEFAULT_TIMEOUT;
        String timeoutStr = null;

        try {
            timeoutStr = getStringProperty("push_timeout", null);

            if (StringUtils.isNotEmpty(timeoutStr)) {
                timeout = Integer.parseInt(timeoutStr);
            }

            if (timeout > PUSH_MAX_TIMEOUT) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", "push-max-overridden");
                params.put("branch", IMplusApp.getBranchModif());

                FlurryManager.logEvent("settings-anomaly", params);

                timeout = PUSH_MAX_TIMEOUT;
            }
        } catch (Exception ex) {
            Logger.w("Can't parse KEY_PUSH_TIMEOUT value: " + timeoutStr, ex);
        }

        return timeout;
    }

    /**
     * Same parse pattern with 0 for a missing, empty or malformed value: "800" gives 800 and "big"
     * gives 0.
     */
    public static int getResizeImages() {
        int resize = 0;
        String resizeStr = null;

        try {
            resizeStr = getStringProperty("resize_images", null);

            if (StringUtils.isNotEmpty(resizeStr)) {
                resize = Integer.parseInt(resizeStr);
            }
        } catch (Exception ex) {
            Logger.w("Can't parse KEY_RESIZE_IMAGES value: " + resizeStr, ex);
        }

        return resize;
    }

    public static boolean isPushExpiryEnabled() {
        return getBooleanProperty("push_expiry");
    }

    public static boolean isPushOtherLocationsEnabled() {
        return getBooleanProperty("push_other_locations");
    }

    public static boolean isPushAutoreplyEnabled() {
        return getBooleanProperty("push_autoreply", false);
    }

    public static String getPushAutoreplyText() {
        // The default text is read from the string resource on every call through the application
        // context.
        String defStr = IMplusApp.getInstance().getApplicationContext()
                .getString(R.string.preferences_autoreplymessage_default_msg);
        return getStringProperty("push_autoreply_text", defStr);
    }

    public static boolean isShowGroupsEnabled() {
        // True whenever mainSort is 1 or 2.
        return getContactsSortingStyle() != 0;
    }

    public static boolean isSaveHistoryEnabled() {
        return getBooleanProperty("savehistory");
    }

    public static boolean isShowInStatusBarEnabled() {
        return getBooleanProperty("showinstatusbar");
    }

    public static boolean isCompactModeDisabled() {
        return isCompactModeDisabled;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getLEDColor(String keyLED) {
        // -1 stands for no colour. It is returned for the default "None" and whenever
        // Color.parseColor rejects the stored string.
        int ledColor = -1;
        try {
            String color = getStringProperty(keyLED, "None");
            if (!color.equals("None")) {
                ledColor = Color.parseColor(color);
            }
        } catch (Exception e) {
            Logger.e("Color property for LED is not well formated");
        }
        return ledColor;
    }

    public static void readCompactMode() {
        // With the default false, a user who never set "compactmode" gets isCompactModeDisabled
        // true.
        isCompactModeDisabled = !getBooleanProperty("compactmode", false);
    }

    public static void readTrButtonsState() {
        isAddAccountPanelShown = getBooleanProperty("trbuttonsvisibility", true);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void readScreenSize() {
        isLargeScreen = getBooleanProperty("largescreen", false);
        isXLargeScreen = getBooleanProperty("xlargescreen", false);
    }

    /**
     * True only when neither the cancel flag nor the rated flag is stored as true.
     */
    public static boolean showRateDialog() {
        return !(getBooleanProperty("cancelratedialog", false) || getBooleanProperty(
                "ratedialog", false));
    }

    public static int getContactsSortingStyle() {
        return mainSort;
    }

    public static int getContactsInGroupSortingStyle() {
        return secondarySort;
    }

    /**
     * A tablet shifts the code up by one to get the next size. Codes 0, 1, 3, 4 and 5 pick
     * explicit styles, and 2 or any other value keeps normal. Stored 2 on a tablet becomes 3
     * (large), stored 4 becomes 5 (tablet huge), and stored 5 becomes 6, which falls back to
     * normal.
     */
    public static int getTimeStyle() {
        int stylecode = getMessegeTextSizeCode();

        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }

        int i = de.evrizo.implusfull.R.style.time_size_normal;
        switch (stylecode) {
        case 0:
            i = de.evrizo.implusfull.R.style.time_size_tiny;
            break;
        case 1:
            i = de.evrizo.implusfull.R.style.time_size_small;
            break;
        case 3:
            i = de.evrizo.implusfull.R.style.time_size_large;
            break;
        case 4:
            i = de.evrizo.implusfull.R.style.time_size_huge;
            break;
        case 5:
            i = de.evrizo.implusfull.R.style.time_size_tablet_huge;
            break;
        }

        return i;
    }

    /**
     * Always false when the default locale language is Arabic. Otherwise a tablet adds 1 and must
     * stay below 3, while a phone must stay below 2, so both enable gluing for the same stored
     * codes: 1 gives true, 2 gives false.
     */
    public static boolean isGluingEnabled() {
        boolean ret = false;
        int stylecode = getMessegeTextSizeCode();

        if (!StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
            if (IMplusApp.isTabletUI()) {
                stylecode++;

                ret = stylecode < 3;
            } else {
                ret = stylecode < 2;
            }
        }

        return ret;
    }

    /**
     * Uses the same code-to-slot mapping and tablet shift as getTimeStyle, with the message text
     * styles.
     */
    public static int getMessageStyle() {
        int stylecode = getMessegeTextSizeCode();

        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }

        int i = de.evrizo.implusfull.R.style.text_size_normal;
        switch (stylecode) {
        case 0:
            i = de.evrizo.implusfull.R.style.text_size_tiny;
            break;
        case 1:
            i = de.evrizo.implusfull.R.style.text_size_small;
            break;
        case 3:
            i = de.evrizo.implusfull.R.style.text_size_large;
            break;
        case 4:
            i = de.evrizo.implusfull.R.style.text_size_huge;
            break;
        case 5:
            i = de.evrizo.implusfull.R.style.text_size_tablet_huge;
            break;
        }

        return i;
    }

    public static int getMessegeTextSizeCode() {
        // Default 2 lands on the normal slot in every style switch.
        return getIntProperty("messagetextstyle", 2);
    }

    /**
     * Uses the same mapping and tablet shift as getTimeStyle, with the input field styles.
     */
    public static int getInputStyle() {
        int stylecode = getMessegeTextSizeCode();

        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }

        int i = de.evrizo.implusfull.R.style.input_size_normal;
        switch (stylecode) {
        case 0:
            i = de.evrizo.implusfull.R.style.input_size_tiny;
            break;
        case 1:
            i = de.evrizo.implusfull.R.style.input_size_small;
            break;
        case 3:
            i = de.evrizo.implusfull.R.style.input_size_large;
            break;
        case 4:
            i = de.evrizo.implusfull.R.style.input_size_huge;
            break;
        case 5:
            i = de.evrizo.implusfull.R.style.input_size_tablet_huge;
            break;
        }

        return i;
    }

    /**
     * Uses the same mapping and tablet shift as getTimeStyle, with the author name styles.
     */
    public static int getNickStyle() {
        int stylecode = getMessegeTextSizeCode();

        if (IMplusApp.isTabletUI()) {
            stylecode++;
        }

        int i = de.evrizo.implusfull.R.style.author_size_normal;
        switch (stylecode) {
        case 0:
            i = de.evrizo.implusfull.R.style.author_size_tiny;
            break;
        case 1:
            i = de.evrizo.implusfull.R.style.author_size_small;
            break;
        case 3:
            i = de.evrizo.implusfull.R.style.author_size_large;
            break;
        case 4:
            i = de.evrizo.implusfull.R.style.author_size_huge;
            break;
        case 5:
            i = de.evrizo.implusfull.R.style.author_size_tablet_huge;
            break;
        }

        return i;
    }

    /**
     * Codes 0 through 4 give 5, and any other code such as 5 or -1 gives 2. A tablet then adds 1,
     * so code 3 on a tablet gives 6.
     */
    public static int getPaddingMessageStyle() {
        int stylecode = getMessegeTextSizeCode();
        int padding = 2;

        switch (stylecode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            padding = 5;
            break;
        }
        if (padding < 2 && !isCompactModeDisabled)
            padding++;

        if (IMplusApp.isTabletUI()) {
            padding++;
        }

        return padding;
    }

    public static void setStyle(String value) {
        // Integer.parseInt throws NumberFormatException for non-numeric text before anything is
        // written; unlike setTheme, the exception is not caught.
        setIntProperty("messagetextstyle", Integer.parseInt(value));
    }

    public static void setContactsSortType(String value) {
        setIntProperty("contacts_sort_style", Integer.parseInt(value));
        // Re-reading right after the write keeps getContactsSortingStyle and
        // getContactsInGroupSortingStyle in step with the new value.
        readContactsListSort();
    }

    public static void setChatsSortType(String value) {
        setIntProperty("chats_sort_style", Integer.parseInt(value));
        // Refreshes chatsSort so getChatsSortingStyle reflects the new value at once.
        readChatsListSort();
    }

    public static boolean needShowSmiles() {
        return getBooleanProperty("showsmiles");
    }

    /**
     * Scale by code with no tablet shift: 0→0.5, 1→0.7, 2→0.8, 3→0.9, and every other code gives
     * 1.0.
     */
    public static float getSmyleStyle() {
        int stylecode = getMessegeTextSizeCode();

        float smileKoef = 1f;

        switch (stylecode) {
        case 0:
            smileKoef = 0.5f;
            break;
        case 1:
            smileKoef = 0.7f;
            break;
        case 2:
            smileKoef = 0.8f;
            break;
        case 3:
            smileKoef = 0.9f;
            break;
        }

        return smileKoef;
    }

    /**
     * Flag key that marks the one-time avatar conversion as done.
     */
    private static String AVATARSINVERT = "avatarsInvert";

    public static void invertAvatars() {
        // Runs only while the flag is false. It derives "enableavatars" as the negation of the
        // legacy "disableavatars", so a missing legacy key enables avatars, then sets the flag so
        // later calls do nothing.
        if (!getBooleanProperty(AVATARSINVERT, false)) {

            setBooleanProperty("enableavatars", !getBooleanProperty("disableavatars", false));
            readCompactMode();

            setBooleanProperty(AVATARSINVERT, true);
        }
    }

    public static void setCompactMode() {
        // Acts only when "compactmode" is absent, so an existing user choice is never overwritten.
        // It seeds compact mode as the inverse of "enableavatars", so a missing avatar key gives
        // compact mode false.
        if (!isExistProperty("compactmode")) {

            setBooleanProperty("compactmode", !getBooleanProperty("enableavatars", true));
            readCompactMode();
        }
    }

    public static boolean isClientStatsEnabled() {
        // Three-state override: 0 forces stats on and 1 forces them off. Any other value,
        // including the default 2, defers to "clientStatsEnabled", which defaults to true.
        switch (getIntProperty("clientStatsKey", 2)) {
        case 1:
            return false;
        case 0:
            return true;
        }
        return getBooleanProperty("clientStatsEnabled", true);
    }

    public static void setLastGateConnected(String gate, int port) {
        setStringProperty("last_gate_server", gate);
        setIntProperty("last_gate_port", port);
    }

    public static String getLastGateConnected() {
        String gate = getStringProperty("last_gate_server", "");
        int port = getIntProperty("last_gate_port", 0);

        // The port is appended only when positive, so "srv" with 5222 gives "srv:5222", while an
        // unset or zero port gives the bare host.
        if (port > 0) {
            gate += ":" + port;
        }
        return gate;
    }

    public static String getLastGateConnectedWithoutPort() {
        return getStringProperty("last_gate_server", "");
    }

    public static String getLastHostConnected() {
        return getStringProperty("last_gate_server", "");
    }

    public static boolean isNotificationsEnabled() {
        return getBooleanProperty("notifications");
    }

    public static boolean isOnlineNotificationsStatusBarEnabled() {
        return getBooleanProperty("onlinenotificationsstatusbar");
    }

    public static boolean isToneEmpty() {
        // True when any of the four tone keys is missing; the stored values themselves are not
        // inspected.
        return !(isExistProperty("tone") && isExistProperty("activechattone")
                && isExistProperty("systemnotificationstone") && isExistProperty("onlinenotificationstone"));
    }

    public static boolean isAutoAwayEnabled() {
        return getBooleanProperty("push_autoaway");
    }

    public static String getPushAutoawayText() {
        String defStr = IMplusApp.getInstance().getApplicationContext()
                .getString(R.string.preferences_autoawaymessage_default_msg);
        return getStringProperty("push_autoaway_text", defStr);
    }

    public static boolean isHideKeyboardEnabled() {
        return getBooleanProperty("hidekeyboard");
    }

    public static boolean connectWithSSL() {
        return getBooleanProperty("connectbyssl", true);
    }

    public static boolean isActiveChatNotificationsEnabled() {
        return getBooleanProperty("activechatenable");
    }

    public static boolean isNotificationsInCurrentEnabled() {
        return getBooleanProperty("activechatnotifications", false);
    }

    public static boolean isInactiveChatNotificationsEnabled() {
        return getBooleanProperty("inactivechatenable");
    }

    public static long getLastBeepSyncCL() {
        return getLongProperty("beeplastsynccl_long", 0);
    }

    public static void setLastBeepSyncCL(Date lastUpdateDate) {
        // Stores epoch milliseconds from Date.getTime; a null date throws NullPointerException
        // before anything is written.
        setLongProperty("beeplastsynccl_long", lastUpdateDate.getTime());
    }

    public static long getLastBeepFullRefreshCLDate() {
        return getLongProperty("beeplastfullrefreshcl_long", 0);
    }

    public static void setLastBeepFullRefreshCLDate(Date lastRefreshDate) {
        setLongProperty("beeplastfullrefreshcl_long", lastRefreshDate.getTime());
    }

    public static String getBeepLastSyncHash() {
        return getStringProperty("beeplastsynchash", "");
    }

    public static void setBeepLastSyncHash(String hash) {
        setStringProperty("beeplastsynchash", hash);
    }

    public static int getBeepLastSyncContactsCount() {
        // The default -1 differs from any real count, which is 0 or more.
        return getIntProperty("beeplast_synccl_count", -1);
    }

    public static void setBeepLastSyncContactsCount(int value) {
        setIntProperty("beeplast_synccl_count", value);
    }

    public static void setHideBeepPanel(boolean b) {
        // The store and the cache are written together, so isBeepPanelHided needs no lookup.
        setBooleanProperty("beepaccounthided", b);
        isBeepPanelHided = b;
    }

    public static boolean isBeepPanelHided() {
        return isBeepPanelHided;
    }

    public static boolean wasBeepPromoShowed() {
        return getBooleanProperty("beep_promo_showed", false);
    }

    public static void setBeepPromoShowed(boolean value) {
        setBooleanProperty("beep_promo_showed", value);
    }

    private static void readBeepAccountState() {
        isBeepPanelHided = getBooleanProperty("beepaccounthided", false);
    }

    public static int getIMPlusStartsCount() {
        return getIntProperty("starts_count", 0);
    }

    public static void setIMPlusStartsCount(int count) {
        setIntProperty("starts_count", count);
    }

    public static boolean getShowHiddenDeviceCLGroups() {
        return getBooleanProperty("show_hidden_device_cl_groups");
    }

    public static void setShowHiddenDeviceCLGroups(boolean value) {
        setBooleanProperty("show_hidden_device_cl_groups", value);
    }

    public static void setTheme(String value) {
        // A non-numeric value is logged and dropped, keeping the previous theme.
        try {
            setIntProperty("activity_theme", Integer.parseInt(value));
        } catch (NumberFormatException e) {
            Logger.e("Can't parse theme value " + value);
        }
    }

    public static boolean isTypingNotificationsEnabled() {
        return getBooleanProperty("typingnotifs");
    }

    public static boolean isShowWifiSleepPolicyAlert() {
        return getBooleanProperty("showwifisleeppolicyalert", true);
    }

    public static boolean isPushFirst() {
        return getBooleanProperty("push_first");
    }

    public static void setLicenseServerResponce(String response, String signature) {
        // Response and signature are written as two separate entries under their own keys.
        setStringProperty(LICENSE_RESPONCE, response);
        setStringProperty(LICENSE_RESPONCE_SIGNATURE, signature);
    }

    private static String LICENSE_RESPONCE = "licenseResponse";
    private static String LICENSE_RESPONCE_SIGNATURE = "licenseResponseSignature";

    private static void readAdsState() {
        isAdsForced = getBooleanProperty("forceshowads");
    }

    public static boolean isAdsForced() {
        return isAdsForced;
    }

    public static void changeAdsMode() {
        // Flips the cached value first, then persists the result, so the field and the store match
        // after the call.
        isAdsForced = !isAdsForced();
        setBooleanProperty("forceshowads", isAdsForced);
    }

    public static boolean connectWithProxy() {
        return getBooleanProperty("proxy_enable");
    }

    public static String getProxyUrl() {
        return getStringProperty("proxy_url", "");
    }

    public static int getProxyPort() {
        int intPort = 0;
        try {
            // The port is kept as a string. "8080" gives 8080, while "" or any non-numeric text
            // throws and the catch leaves 0.
            String strPort = getStringProperty("proxy_port", "");
            intPort = Integer.parseInt(strPort);
        } catch (Exception e) {
            // a missing or malformed port leaves 0
        }

        return intPort;
    }

    public static void setFetionAddBuddyUrl(String url) {
        setStringProperty("fetion_add_buddy_url", url);
    }

    public static String getFetionAddBuddyUrl() {
        return getStringProperty("fetion_add_buddy_url", "");
    }

    public static Cursor getCheckSettingValueCursor(String settingName) {
        return settingsDictionary.getValueFromBaseCursor(settingName);
    }

    public static boolean isSetNewDefaultPushTimeout() {
        return getBooleanProperty("is_set_new_default_push_timeout", false);
    }

    public static void setChangedDefaultPushTimeout(boolean value) {
        setBooleanProperty("is_set_new_default_push_timeout", value);
    }

    public static boolean isEnableVerboseLog() {
        return getBooleanProperty("is_enable_verbose_debug", false);
    }

    public static void setEnableVerboseLog(boolean checked) {
        setBooleanProperty("is_enable_verbose_debug", checked);
    }

    public static void setSelectedSmileTabTag(String value) {
        setStringProperty("selected_smile_tab_tag", value);
    }

    public static String getSelectedSmileTabTag() {
        return getStringProperty("selected_smile_tab_tag", SmilesTabsFragmentActivity.TRANSPORT_SMILES_TAB_TAG);
    }

    public static boolean getDefaultBoolValueByKey(String key) {
        // Every branch assigns a value, so the starting true never survives. Keys that are not
        // listed resolve to false. MSG_TOAST_NOTIF and push_enabled are false on Google TV and
        // true elsewhere.
        boolean defaultValue = true;
        if (key.equals("showinstatusbar")
                || key.equals("vibrate")) {
            defaultValue = true;
        } else if (key.equals("MSG_TOAST_NOTIF")) {
            defaultValue = IMplusApp.isGoogleTV ? false : true;
        } else if (key.equals("hideoffline")) {
            defaultValue = false;
        } else if (key.equals("showofflinegroup")) {
            defaultValue = true;
        } else if (key.equals("compactmode")) {
            defaultValue = false;
        } else if (key.equals("savehistory")) {
            defaultValue = true;
        } else if (key.equals("blockmessages")) {
            defaultValue = false;
        } else if (key.equals("sendonenter") || key.equals("autostart")
                || key.equals("showsmiles") || key.equals("notifications")) {
            defaultValue = true;
        } else if (key.equals("push_autoaway")) {
            defaultValue = false;
        } else if (key.equals("activechatenable")) {
            defaultValue = false;
        } else if (key.equals("inactivechatenable")
                || key.equals("onlinenotificationsstatusbar")
                || key.equals("onlinenotificationstoast")) {
            defaultValue = true;
        } else if (key.equals("push_enabled")) {
            defaultValue = IMplusApp.isGoogleTV ? false : true;
        } else if (key.equals("hidekeyboard")) {
            defaultValue = true;
        } else if (key.equals("push_other_locations")) {
            defaultValue = true;
        } else if (key.equals("typingnotifs")) {
            defaultValue = true;
        } else if (key.equals("push_first")) {
            defaultValue = false;
        } else if (key.equals("proxy_enable")) {
            defaultValue = false;
        } else if (key.equals("push_expiry")) {
            defaultValue = true;
        } else if (key.equals("is_otr_promo_shown")) {
            defaultValue = false;
        } else if (key.equals("is_otr_brief_info_dialog_shown")) {
            defaultValue = false;
        } else if (key.equals("is_shown_cle_otr_enable_dialog")) {
            defaultValue = false;
        } else if (key.equals("enable_rage_faces")
                || key.equals("roundavatars")) {
            defaultValue = true;
        } else {
            defaultValue = false;
        }

        return defaultValue;
    }

    public static void setCountDialogsWithUnread(int count) {
        setIntProperty("count_dialogs_with_unread", count);
    }

    public static void setDialogKeyWithUnread(String dialogKey) {
        setStringProperty("dialog_with_unread", dialogKey);
    }

    public static void setDialogLoginWithUnread(String value) {
        setStringProperty("dialog_transport_with_unread", value);
    }

    public static void setDialogTransportWithUnread(String value) {
        setStringProperty("dialog_login_with_unread", value);
    }

    public static int getCountDialogsWithUnread() {
        return getIntProperty("count_dialogs_with_unread", 0);
    }

    public static String getDialogKeyWithUnread() {
        return getStringProperty("dialog_with_unread", null);
    }

    public static String getDialogLoginWithUnread() {
        return getStringProperty("dialog_transport_with_unread", null);
    }

    public static String getDialogTransportWithUnread() {
        return getStringProperty("dialog_login_with_unread", null);
    }

    public static void setShownCleOTREnableDialog(boolean value) {
        setBooleanProperty("is_shown_cle_otr_enable_dialog", value);
    }

    public static boolean isShownCleOTREnableDialog() {
        return getBooleanProperty("is_shown_cle_otr_enable_dialog");
    }

    public static void setPrevGlobalStatus(byte value) {
        setIntProperty("previous_global_status", value);
    }

    public static void setPrevGlobalPsm(String value) {
        setStringProperty("previous_global_psm", value);
    }

    public static byte getPrevGlobalStatus(byte defValue) {
        return (byte) getIntProperty("previous_global_status", defValue);
    }

    public static String getPrevGlobalPsm(String defValue) {
        return getStringProperty("previous_global_psm", defValue);
    }

    public static boolean isRageFacesEnabled() {
        return getBooleanProperty("enable_rage_faces");
    }

    public static void setAccesToken(String transport, String login, String accesToken) {
        // The key is the transport and login joined by ':', so "fb" and "u1" give "fb:u1"; reads
        // default to "".
        setStringProperty(transport + ":" + login, accesToken);
    }

    public static String getAccesToken(String transport, String login) {
        return getStringProperty(transport + ":" + login, "");
    }

    public static void setRefreshToken(String transport, String login, String token) {
        setStringProperty(transport + ":" + login, token);
    }

    public static String getRefreshToken(String transport, String login) {
        return getStringProperty(transport + ":" + login, "");
    }

    public static int getChatsSortingStyle() {
        return chatsSort;
    }

    public static boolean isSmileKeyEnabled() {
        return getBooleanProperty("action_key_type", false);
    }

    public static void setActionKeyMode(String value) {
        // Only the exact string "1" turns the mode on; null or any other text stores false.
        setBooleanProperty("action_key_type", StringUtils.equals(value, "1"));
    }

    public static boolean isWebHistoryDialogWasNotShown() {
        // Reads true until webHistoryDialogWasShown stores false.
        return getBooleanProperty("web_histroy_dialog", true);
    }

    public static void webHistoryDialogWasShown() {
        setBooleanProperty("web_histroy_dialog", false);
    }

    public static String getFBLongLiveToken(String login) {
        // Keyed per login with the "FL:" prefix; reads default to "".
        return getStringProperty("FL:" + login, "");
    }

    public static void setFBLongLiveToken(String login, String token) {
        setStringProperty("FL:" + login, token);
    }

    public static boolean isRoundedAvatarsEnabled() {
        return getBooleanProperty("roundavatars");
    }

    /**
     * A single static Bundle created at class load and shared by every caller; it is not
     * persisted.
     */
    public static Bundle showDialogExtras = new Bundle();

    public static float gerAvatarRadius() {
        // When round avatars are on, which is their default, the radius is half of
        // AvatarManager.AVATAR_W_H, a circle inscribed in the square avatar; otherwise it is 0.
        return SettingsManager.isRoundedAvatarsEnabled() ? AvatarManager.AVATAR_W_H / 2f
                : 0f;
    }

    private static String PARAM_CURRENT_DATE = "paramCurrentDate";

    /**
     * Plain static field, null until a caller assigns it; it lives only in memory and is not
     * written to the dictionary.
     */
    public static Date masterPasswordBackgroundTimestamp;
}
