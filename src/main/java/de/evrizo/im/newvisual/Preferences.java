/*
 * Builds and runs the app's settings screen and keeps the displayed values in step with
 * SettingsManager. onCreate inflates the XML preferences and adds notification, sleep-mode and
 * cache entries in code; it then sets dependencies and walks the whole tree through
 * initSummary/updatePrefSummary to load stored values and write summaries. While the activity is
 * resumed, each SharedPreferences change goes to changePreferenceValue, which copies the value
 * into SettingsManager, refreshes summaries and notifies the static PreferencesListener list. Most
 * builders are public static so another Activity can build the same entries.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import de.evrizo.BuildConfig;
import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.base.LockService;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaPathHelper;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploaderHelper;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Settings activity that is also its own SharedPreferences listener; it is registered only between
 * onResume and onPause.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Process-wide observers told about each changed key by fireSettingsChanged; the Vector is
     * also the lock used while iterating.
     */
    private static Vector<PreferencesListener> listeners = new Vector<PreferencesListener>();
    /**
     * One stateless listener instance attached to every RingtonePreference by updatePrefSummary.
     */
    private static Preference.OnPreferenceChangeListener ringtoneUpdateListener = new RingtoneListener();
    /**
     * True only between onResume and onPause; exposed through isActive().
     */
    private boolean isActive;
    /**
     * Static, so the background-data warning (dialog 33) appears at most once per process,
     * whichever Preferences instance triggers it.
     */
    private static boolean backgroundDataNotificationShown = false;
    /**
     * Observer returned by createWifiPolicyPrefs, or null when the system Wi-Fi screen can't be
     * opened; onDestroy unregisters it.
     */
    private ContentObserver wifiSleepPolicyObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onCreate();");
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver4_preferences);
        // Non-empty when the caller wants a specific sub-screen opened. The rate/like row below is
        // shown only when this is empty.
        final String startingPage = getIntent().getStringExtra("prefs_starting_page");
        if (SettingsManager.showRateDialog() && IMplusActivity.checkOptionsForShowingRateAndLikeButtons()
                && StringUtils.isEmpty(startingPage)) {
            findViewById(R.id.rateandlike).setVisibility(View.VISIBLE);
            ImageView rateButton = (ImageView) findViewById(R.id.ratebutton);
            rateButton.setVisibility(View.VISIBLE);
            // The like button also needs the app to report an account of that kind; otherwise only
            // the rate button shows.
            if (IMplusApp.getInstance().isHasFSBAccount()) {
                ImageView likeButton = (ImageView) findViewById(R.id.likebutton);
                likeButton.setVisibility(View.VISIBLE);
            }
        }
        addPreferencesFromResource(R.xml.preferences);
        // Swaps the push_timeout choices for the reduced arrays before initSummary runs, so
        // setPushFieldSummary looks up the stored timeout among the reduced values.
        if (SettingsManager.isPushTimeoutReduced()) {
            final ListPreference mListPreference = ((ListPreference) getPreferenceScreen().findPreference("push_timeout"));
            mListPreference.setEntries(R.array.push_timeout_names_lite);
            mListPreference.setEntryValues(R.array.push_timeout_values_lite);
        }
        // One progress dialog shared by all three clear actions; each clear cancels it first if it
        // is still showing.
        final SafeProgressDialog deleteProgressDialog = new SafeProgressDialog(this);
        deleteProgressDialog.setMessage(getString(de.evrizo.R.string.processing));
        PreferenceCategory informationPrefs = (PreferenceCategory) getPreferenceScreen().findPreference("information_screen");
        createInformationPrefs(this, informationPrefs);
        PreferenceScreen sleepModeScreen = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_sleep_mode");
        createSleepModePrefs(this, sleepModeScreen);
        PreferenceScreen inactiveNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_inactive");
        createInactiveChatPrefs(this, inactiveNotifications);
        PreferenceScreen activeNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_active");
        createActiveChatPrefs(this, activeNotifications);
        PreferenceScreen systemNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_system");
        createSystemNotifPrefs(this, systemNotifications);
        PreferenceScreen onlineNotifications = (PreferenceScreen) getPreferenceScreen().findPreference("notifications_screen_online");
        createOnlineNotifPrefs(this, onlineNotifications);
        PreferenceCategory clearCachePrefs = (PreferenceCategory) getPreferenceScreen().findPreference("clear_cache_category");
        createClearCachePrefs(this, deleteProgressDialog, clearCachePrefs);
        PreferenceCategory wifiSleepPolicyPrefs = (PreferenceCategory) getPreferenceScreen().findPreference("wifi_sleep_policy_category");
        // The observer is kept so onDestroy can unregister it; a null return means none was
        // registered.
        wifiSleepPolicyObserver = createWifiPolicyPrefs(this, wifiSleepPolicyPrefs);
        createMasterPasswordPrefs(this, getMasterPasswordPreference());
        createProxyPrefs(this, getPreferenceScreen().findPreference("proxy_enable"));
        // These calls look up keys that the create* calls above added, so they must run after
        // them; otherwise findPreference returns null for keys such as "vibrate" and setDependency
        // is called on null.
        setDepencysActiveChat(getPreferenceScreen());
        setDepencysInactiveChat(getPreferenceScreen());
        setDependenciesSleepMode(getPreferenceScreen());
        // Runs after every entry has been added, so entries built in code get their stored values
        // and summaries too.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummary(this, getPreferenceScreen().getPreference(i));
        }
        // API level 8 and above keeps the push screen, except on the NOOK and Playbook builds,
        // which drop it like older levels do.
        if (Build.VERSION.SDK_INT > 7 && !IMplusApp.isNOOKBuild && !IMplusApp.isPlaybookBuild) {
            if (!IMplusApp.isPushApiAccessible) {
                PreferenceScreen push_screen = (PreferenceScreen) getPreferenceManager().findPreference("push_screen");
                // Without push API access the push checkbox is forced off and a click only shows
                // the not-supported alert.
                setActionOnClickGCMPref(this, push_screen);
            }
        } else {
            Preference push_pref = getPreferenceManager().findPreference("push_screen");
            if (push_pref != null) {
                getPreferenceScreen().removePreference(push_pref);
            }
        }
        final PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference("enforcement_ui_screen");
        if (preferenceScreen != null) {
            // On Honeycomb and later the click opens dialog 29 (built by
            // UIUtils.createEnforcementDialog); returning false leaves the framework's default
            // click handling in place. Older levels lose the entry altogether.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(29);
                        return false;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(preferenceScreen);
            }
        }
        // Opens the sleep-mode sub-screen directly; removing the extra means later getIntent()
        // reads in this instance no longer see the request.
        if (StringUtils.equals(startingPage, "notifications_sleep_mode")) {
            getIntent().removeExtra("prefs_starting_page");
            setPreferenceScreen((PreferenceScreen) findPreference("notifications_sleep_mode"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState();");
        // Drops the dialog that UIUtils tracks as the default for this activity before the state
        // is saved.
        UIUtils.removeDefaultDialog(this);
    }

    /**
     * Adds four entries to the given screen: the on/off checkbox, start and end time entries that
     * open a 24-hour TimePicker, and a timeout list. The keys must match those used in
     * setDependenciesSleepMode and updatePrefSummary.
     */
    public static void createSleepModePrefs(final Activity preferences, PreferenceScreen sleepModeScreen) {
        Preference turnOnSleepMode = createCheckBoxPreference(preferences, "notifications_sleep_mode_key", de.evrizo.R.string.preferences_sleep_mode_checkbox);
        turnOnSleepMode.setSummary(de.evrizo.R.string.preferences_turnon_sleep_mode_summary);
        sleepModeScreen.addPreference(turnOnSleepMode);
        final Preference startPref = new Preference(preferences);
        startPref.setKey("notifications_sleep_mode_start");
        startPref.setTitle(de.evrizo.R.string.preferences_sleep_mode_start_title);
        startPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SafeAlertDialog.Builder alert = new SafeAlertDialog.Builder(preferences, "Set start sleep mode time");
                final TimePicker timeInput = new TimePicker(preferences);
                timeInput.setIs24HourView(true);
                // The picker opens on the stored time; 0 and 0 (00:00) are used when nothing has
                // been saved yet.
                timeInput.setCurrentHour(SettingsManager.getIntProperty("sleepstarthours", 0));
                timeInput.setCurrentMinute(SettingsManager.getIntProperty("sleepstartminutes", 0));
                alert.setTitle(preferences.getString(de.evrizo.R.string.preferences_sleep_mode_start_title));
                alert.setView(timeInput);
                alert.setPositiveButton(preferences.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the OK button saves; closing the dialog any other way keeps the
                        // stored time and summary.
                        saveTimePreference(timeInput, "sleepstarthours", "sleepstartminutes", startPref);
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
                alert.show();
                // Returning false leaves the framework's default click handling in place.
                return false;
            }
        });
        sleepModeScreen.addPreference(startPref);
        final Preference endPref = new Preference(preferences);
        endPref.setKey("notifications_sleep_mode_end");
        endPref.setTitle(de.evrizo.R.string.preferences_sleep_mode_end_title);
        endPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SafeAlertDialog.Builder alert = new SafeAlertDialog.Builder(preferences, "Set end sleep mode time");
                final TimePicker timeInput = new TimePicker(preferences);
                timeInput.setIs24HourView(true);
                timeInput.setCurrentHour(SettingsManager.getIntProperty("sleependhours", 0));
                // The minute key is spelled "sleependtminutes"; saveTimePreference and
                // updatePrefSummary use the same spelling, so all three must change together.
                timeInput.setCurrentMinute(SettingsManager.getIntProperty("sleependtminutes", 0));
                alert.setTitle(preferences.getString(de.evrizo.R.string.preferences_sleep_mode_end_title));
                alert.setView(timeInput);
                alert.setPositiveButton(preferences.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveTimePreference(timeInput, "sleependhours", "sleependtminutes", endPref);
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
                alert.show();
                return false;
            }
        });
        sleepModeScreen.addPreference(endPref);
        sleepModeScreen.addPreference(createListPreference(preferences, "sleeptimeout", de.evrizo.R.string.preferences_sleep_timeout_title,
                R.array.sleep_timeout_titles, R.array.sleep_timeout_values));
    }

    /**
     * Pads one-digit values to two characters: 7 gives "07", while 23 stays "23".
     */
    private static String getFullHourString(int hour) {
        return (hour < 10 ? "0" + hour : "" + hour);
    }

    /**
     * Stores hour and minute under the two keys and shows them as HH:MM; for example 9 and 5 give
     * the summary "09:05".
     */
    private static void saveTimePreference(TimePicker timePicker, String hourKey, String minuteKey, Preference pref) {
        SettingsManager.setIntProperty(hourKey, timePicker.getCurrentHour());
        SettingsManager.setIntProperty(minuteKey, timePicker.getCurrentMinute());
        pref.setSummary(getFullHourString(timePicker.getCurrentHour()) + ":" + getFullHourString(timePicker.getCurrentMinute()));
    }

    /**
     * Wires the Wi-Fi sleep-policy entry to the system setting screen when some activity can
     * handle that intent. In that case it returns a registered ContentObserver that the caller
     * must unregister. Otherwise it greys the entry out and returns null.
     */
    public static ContentObserver createWifiPolicyPrefs(final Context context, PreferenceCategory wifiSleepPolicyPrefs) {
        final Preference wifiSleepPolicyPref = wifiSleepPolicyPrefs.findPreference("wifi_sleep_policy");
        final Intent wifiSleepPolicyOpenIntent = LockService.getWifiSleepPolicyOpenIntent();
        if (Utils.isIntentAvailable(context, wifiSleepPolicyOpenIntent)) {
            // Ice Cream Sandwich and later get their own titles for the entry and its category.
            if (IMplusApp.isRunningIceCreamSandwich()) {
                wifiSleepPolicyPref.setTitle(context.getString(de.evrizo.R.string.preferences_wifi_sleep_policy_title_v14));
                wifiSleepPolicyPrefs.setTitle(context.getString(de.evrizo.R.string.preferences_wifi_sleep_policy_category_title_v14));
            }
            wifiSleepPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Starting the system screen can still fail after the availability check; the
                    // failure is only logged.
                    try {
                        context.startActivity(wifiSleepPolicyOpenIntent);
                    } catch (Exception e) {
                        Logger.e("Exception when Wi-Fi sleep policy system preference opened");
                    }
                    return false;
                }
            });
            setWifiSleepPolicySummary(context, wifiSleepPolicyPref);
            // Runs on IMplusApp.mHandler, so the summary is rebuilt on that handler's thread each
            // time the system value changes.
            ContentObserver observer = new ContentObserver(IMplusApp.mHandler) {
                        public void onChange(boolean selfChange) {
                            Preferences.setWifiSleepPolicySummary(context, wifiSleepPolicyPref);
                            FlurryManager.logAction("change-wifi-sleep-policy", Preferences.class.getSimpleName());
                        }
                    };
            // Watches only the WIFI_SLEEP_POLICY URI itself (notifyForDescendants is false).
            context.getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(Settings.System.WIFI_SLEEP_POLICY), false,
                    observer);
            return observer;
        } else {
            wifiSleepPolicyPref.setEnabled(false);
        }
        return null;
    }

    /**
     * Builds a summary of the form "<policy text> - <advice>" from the current system value.
     */
    public static void setWifiSleepPolicySummary(Context context, Preference pref) {
        // 101 marks a policy that was never set
        int wifiSleepPolicy = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 101);
        // The "never" advice applies when the policy is NEVER, or when it is unset (101) on
        // Honeycomb and later. Otherwise one of two "not recommended" texts is used, chosen by
        // whether the device runs Ice Cream Sandwich.
        String s = (wifiSleepPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER || (IMplusApp.isRunningHoneycomb() && wifiSleepPolicy == 101)) ? context
                .getString(de.evrizo.R.string.wifi_sleep_policy_never_summary) : IMplusApp.isRunningIceCreamSandwich() ? context
                .getString(de.evrizo.R.string.wifi_sleep_policy_not_recommended_summary_v14) : context.getString(de.evrizo.R.string.wifi_sleep_policy_not_recommended_summary);
        pref.setSummary(LockService.getWifiSleepPolicyText(context.getResources(), wifiSleepPolicy) + " - " + s);
    }

    /**
     * Wires three destructive actions: images, logs and messages. Each confirms through
     * getClearPrefClickListener, shows the shared progress dialog and works on a background
     * thread. It reports the result by setting a cancel listener on the progress dialog and then
     * cancelling it, which opens the result dialog.
     */
    public static void createClearCachePrefs(final Context context, final SafeProgressDialog progressDialog, PreferenceCategory prefs) {
        DialogInterface.OnClickListener clearImagesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Cancels a run still showing the dialog, so the new run starts with a fresh
                    // dialog.
                    if (progressDialog.isShowing()) {
                        UIUtils.safeDialogCancel(progressDialog);
                    }
                    FlurryManager.logAction("clear-avatars", "Preferences");
                    progressDialog.show();
                    new Thread("clear-avatars") {
                        @Override
                        public void run() {
                            long dataSize = 0;
                            // No catch here: if a step throws, the finally block still reports
                            // whatever size was added up so far, and the exception then ends the
                            // thread.
                            try {
                                AvatarManager.clearAvatarCache();
                                AvatarManager.removeAllAvatarsFromDB();
                                MediaCache.getInstance().clearCache();
                                // Only file removals count toward the reported size; the cache and
                                // database clears before them add nothing.
                                dataSize = AvatarManager.removeAllAvatarsFromFilesystem();
                                dataSize += MediaPathHelper.removeFiles();
                                dataSize += HttpFileUploaderHelper.removeFiles();
                                Logger.i("All images removed, size cleared: " + Utils.roundMemorySize(dataSize));
                            } finally {
                                // The cancel listener must be set before the cancel call below,
                                // because the cancel is what shows the result dialog.
                                progressDialog.setOnCancelListener(getProcessingCancelListener(Utils.roundMemorySize(dataSize), context, "All Images Removed",
                                        de.evrizo.R.string.clear_images_result));
                                UIUtils.safeDialogCancel(progressDialog);
                            }
                        }
                    }.start();
                } finally {
                    // The confirmation dialog is closed even if showing the progress dialog or
                    // starting the thread throws.
                    UIUtils.safeDialogCancel(dialog);
                }
            }
        };
        prefs.findPreference("clear_image_cache").setOnPreferenceClickListener(getClearPrefClickListener(clearImagesListener, context));
        DialogInterface.OnClickListener clearLogsListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (progressDialog.isShowing()) {
                        UIUtils.safeDialogCancel(progressDialog);
                    }
                    FlurryManager.logAction("clear-logs", "Preferences");
                    progressDialog.show();
                    new Thread("clear-logs") {
                        @Override
                        public void run() {
                            long dataSize = 0;
                            try {
                                File[] logFiles = Logger.getAllLogs();
                                for (int i = 0; i < logFiles.length; i++) {
                                    File logFile = logFiles[i];
                                    // Adds the length before deleting and takes it back if
                                    // deletion fails. For example, files of 10, 20 and 30 bytes
                                    // where the 20-byte delete fails report 40.
                                    dataSize += logFile.length();
                                    if (!logFile.delete()) {
                                        Logger.w("Unable to remove log file: " + logFile.getAbsolutePath());
                                        dataSize -= logFile.length();
                                    } else {
                                        Logger.d("Log file removed: " + logFile.getAbsolutePath());
                                    }
                                }
                                // The logger is set up again, with the current verbose setting,
                                // after its files are deleted.
                                Logger.initLogger(IMplusApp.getInstance(), SettingsManager.isEnableVerboseLog());
                                Logger.i("All log files removed and logger reinited");
                            } finally {
                                progressDialog.setOnCancelListener(getProcessingCancelListener(Utils.roundMemorySize(dataSize), context, "All Logs Removed",
                                        de.evrizo.R.string.clear_logs_result));
                                UIUtils.safeDialogCancel(progressDialog);
                            }
                        }
                    }.start();
                } finally {
                    UIUtils.safeDialogCancel(dialog);
                }
            }
        };
        prefs.findPreference("clear_logs").setOnPreferenceClickListener(getClearPrefClickListener(clearLogsListener, context));
        DialogInterface.OnClickListener clearMessagesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (progressDialog.isShowing()) {
                        UIUtils.safeDialogCancel(progressDialog);
                    }
                    FlurryManager.logAction("clear-messages", "Preferences");
                    progressDialog.show();
                    new Thread("clear-messages") {
                        @Override
                        public void run() {
                            long deletedMessageCount = 0;
                            try {
                                TransportDescriptor trDesc;
                                String messageTable;
                                // Clears one message table per transport descriptor. The table
                                // name comes from the descriptor's transport ID and login.
                                for (Enumeration<TransportDescriptor> transports = IMplusApp.getTransport().getDescriptors().elements(); transports
                                        .hasMoreElements();) {
                                    trDesc = transports.nextElement();
                                    messageTable = MessageManager.getTableName(trDesc.getTrID(), trDesc.getLogin());
                                    // Rows are counted before the clear, so the reported total is
                                    // the sum of the counts read before each table was cleared.
                                    deletedMessageCount += MessageManager.getInstance().tableRowCount(messageTable);
                                    MessageManager.getInstance().clearTable(messageTable);
                                }
                                // Closes open dialogs and the common notification, so nothing left
                                // on screen refers to the cleared messages.
                                MessageManager.getInstance().closeAllDialogs(false);
                                Informer.getInformer().cancelCommonNotification();
                                Logger.i("All messages removed");
                            } catch (Throwable throwable) {
                                Logger.e("Remove Messages error", throwable);
                            } finally {
                                progressDialog.setOnCancelListener(getProcessingCancelListener(String.valueOf(deletedMessageCount), context, "All Messages Removed",
                                        de.evrizo.R.string.clear_messages_result));
                                UIUtils.safeDialogCancel(progressDialog);
                            }
                        }
                    }.start();
                } finally {
                    UIUtils.safeDialogCancel(dialog);
                }
            }
        };
        prefs.findPreference("clear_chat_messages").setOnPreferenceClickListener(getClearPrefClickListener(clearMessagesListener, context));
    }

    /**
     * Checks for an active activity once, when the listener is built. With none, it returns null
     * and no result is shown. Otherwise the listener formats dialogTextId with dataSize and shows
     * it over whichever activity is active at cancel time.
     */
    private static DialogInterface.OnCancelListener getProcessingCancelListener(final String dataSize, final Context context, final String dialogName, final int dialogTextId) {
        return IMplusApp.getActiveActivity() != null ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), dialogName).setMessage(context.getString(dialogTextId, dataSize))
                        .setPositiveButton(context.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UIUtils.safeDialogCancel(dialog);
                            }
                        }).show();
            }
        } : null;
    }

    /**
     * Wires the shop, about and what's-new entries. Any Throwable is logged, so a missing "about"
     * entry also leaves "whatnew" unwired.
     */
    private void createInformationPrefs(final Context context, PreferenceCategory prefs) {
        try {
            Preference prnoads = prefs.findPreference("iapshop");
            // The shop entry is kept only when BuildConfig.useBeep is set; otherwise it is removed
            // from its category.
            if (BuildConfig.useBeep) {
                if (prnoads != null) {
                    prnoads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            FlurryManager.logAction("show-iap-shop", "Preferences");
                            Intent intent = new Intent(Preferences.this, IAPShopActivity.class);
                            startActivity(intent);
                            // Returning true marks the click as handled, so no default click
                            // handling follows.
                            return true;
                        }
                    });
                }
            } else {
                if (prnoads != null) {
                    prefs.removePreference(prnoads);
                }
            }
            prefs.findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AboutActivity.show(IMplusApp.getActiveActivity());
                    return true;
                }
            });
            prefs.findPreference("whatnew").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    FlurryManager.logAction("whats-new-shown", "settings-phone");
                    Intent intent = new Intent(context, WhatsNewActivity.class);
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Throwable t) {
            Logger.e("Form info preferences exception", t);
        }
    }

    /**
     * Returns a click handler that asks for confirmation over the active activity and runs the
     * given listener on the positive button. All three clear actions use it despite the
     * parameter's name. With no active activity the click does nothing.
     */
    public static Preference.OnPreferenceClickListener getClearPrefClickListener(final DialogInterface.OnClickListener clearAvatarsListener, final Context context) {
        return new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (IMplusApp.getActiveActivity() != null) {
                    new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Clear").setMessage(context.getString(de.evrizo.R.string.clear_items_confirm))
                            .setPositiveButton(de.evrizo.R.string.clear_items_ok, clearAvatarsListener)
                            .setNegativeButton(de.evrizo.R.string.clear_items_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    UIUtils.safeDialogCancel(dialog);
                                }
                            }).show();
                }
                return false;
            }
        };
    }

    private Preference getMasterPasswordPreference() {
        return getPreferenceScreen().findPreference("use_master_password");
    }

    /**
     * The change listener runs before the checkbox flips, so isChecked() gives the old state.
     * Unchecking clears the master password and accepts the change. Checking is refused here and
     * dialog 36 opens; onCreateDialog builds it with createMasterPasswordDialog for this
     * preference. An exception also refuses the change.
     */
    public static void createMasterPasswordPrefs(final Activity activity, Preference preference) {
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    if (((CheckBoxPreference) preference).isChecked()) {
                        MasterPasswordManager.getInstance().changeMasterPassword(null);
                        FlurryManager.logAction("master-password-cleared", "createMasterPasswordPrefs");
                        return true;
                    } else {
                        activity.showDialog(36);
                    }
                } catch (Exception ex) {
                    Logger.e("Error processing Master Password prefs", ex);
                }
                return false;
            }
        });
    }

    /**
     * Same pattern for the proxy checkbox: turning it off is accepted at once. Turning it on is
     * refused and opens dialog 38, built by UIUtils.createProxyDialog for "proxy_enable".
     */
    public static void createProxyPrefs(final Activity activity, Preference preference) {
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    if (((CheckBoxPreference) preference).isChecked()) {
                        FlurryManager.logAction("proxy-disabled", "disabledProxyPrefs");
                        return true;
                    } else {
                        activity.showDialog(38);
                    }
                } catch (Exception ex) {
                    Logger.e("Error processing Proxy prefs", ex);
                }
                return false;
            }
        });
    }

    /**
     * Greys the inactive-chat entries out while "inactivechatenable" is off. The tone entry can be
     * missing, because createRingtonePreference returns null on failure, so only it is
     * null-checked.
     */
    public static void setDepencysInactiveChat(PreferenceScreen screen) {
        Preference tonePreference = screen.findPreference("tone");
        if (tonePreference != null) {
            tonePreference.setDependency("inactivechatenable");
        }
        screen.findPreference("vibrate").setDependency("inactivechatenable");
        screen.findPreference("led").setDependency("inactivechatenable");
        screen.findPreference("notifications").setDependency("inactivechatenable");
        screen.findPreference("MSG_TOAST_NOTIF").setDependency("inactivechatenable");
    }

    /**
     * Same as setDepencysInactiveChat for the active-chat keys, which have no toast entry.
     */
    public static void setDepencysActiveChat(PreferenceScreen screen) {
        Preference tonePreference = screen.findPreference("activechattone");
        if (tonePreference != null) {
            tonePreference.setDependency("activechatenable");
        }
        screen.findPreference("activechatvibrate").setDependency("activechatenable");
        screen.findPreference("activechatled").setDependency("activechatenable");
        screen.findPreference("activechatnotifications").setDependency("activechatenable");
    }

    /**
     * Start, end and timeout follow the sleep-mode checkbox; createSleepModePrefs must already
     * have added all four keys.
     */
    public static void setDependenciesSleepMode(PreferenceScreen screen) {
        screen.findPreference("notifications_sleep_mode_start").setDependency("notifications_sleep_mode_key");
        screen.findPreference("notifications_sleep_mode_end").setDependency("notifications_sleep_mode_key");
        screen.findPreference("sleeptimeout").setDependency("notifications_sleep_mode_key");
    }

    /**
     * Adds the inactive-chat entries in display order. The keys must match
     * setDepencysInactiveChat, and "led" must stay in isLEDkey for the LED summary.
     */
    public static void createInactiveChatPrefs(Context context, PreferenceScreen prefs) {
        prefs.addPreference(createCheckBoxPreference(context, "inactivechatenable",
                de.evrizo.R.string.preferences_enable_inactive_chat_checkbox));
        RingtonePreference ringtonePreference = createRingtonePreference(context, "tone", de.evrizo.R.string.preferences_ringtone_title, true,
                RingtoneManager.TYPE_NOTIFICATION);
        if (ringtonePreference != null) {
            prefs.addPreference(ringtonePreference);
        }
        prefs.addPreference(createCheckBoxPreference(context, "vibrate", de.evrizo.R.string.preferences_vibration_title));
        prefs.addPreference(createListPreference(context, "led", de.evrizo.R.string.preferences_led_title, R.array.LED_Values,
                R.array.color_values));
        prefs.addPreference(createCheckBoxPreference(context, "notifications", de.evrizo.R.string.preferences_status_bar,
                de.evrizo.R.string.preferences_status_bar_summary));
        prefs.addPreference(createCheckBoxPreference(context, "MSG_TOAST_NOTIF", de.evrizo.R.string.preferences_toast_title,
                de.evrizo.R.string.preferences_toast_summary));
    }

    /**
     * Active-chat counterpart of createInactiveChatPrefs, without the toast checkbox.
     */
    public static void createActiveChatPrefs(Context context, PreferenceScreen prefs) {
        prefs.addPreference(createCheckBoxPreference(context, "activechatenable", de.evrizo.R.string.preferences_enable_active_chat_checkbox));
        RingtonePreference ringtonePreference = createRingtonePreference(context, "activechattone", de.evrizo.R.string.preferences_ringtone_title, true,
                RingtoneManager.TYPE_NOTIFICATION);
        if (ringtonePreference != null) {
            prefs.addPreference(ringtonePreference);
        }
        prefs.addPreference(createCheckBoxPreference(context, "activechatvibrate", de.evrizo.R.string.preferences_vibration_title));
        prefs.addPreference(createListPreference(context, "activechatled", de.evrizo.R.string.preferences_led_title, R.array.LED_Values,
                R.array.color_values));
        prefs.addPreference(createCheckBoxPreference(context, "activechatnotifications", de.evrizo.R.string.preferences_status_bar,
                de.evrizo.R.string.preferences_status_bar_summary));
    }

    /**
     * System notifications get only tone, vibration and LED, and have no enable checkbox or
     * dependencies.
     */
    public static void createSystemNotifPrefs(Context context, PreferenceScreen prefs) {
        RingtonePreference ringtonePreference = createRingtonePreference(context, "systemnotificationstone", de.evrizo.R.string.preferences_ringtone_title,
                true, RingtoneManager.TYPE_NOTIFICATION);
        if (ringtonePreference != null) {
            prefs.addPreference(ringtonePreference);
        }
        prefs.addPreference(createCheckBoxPreference(context, "systemnotificationsvibrate", de.evrizo.R.string.preferences_vibration_title));
        prefs.addPreference(createListPreference(context, "systemnotificationsled", de.evrizo.R.string.preferences_led_title, R.array.LED_Values,
                R.array.color_values));
    }

    /**
     * Online notifications get tone, vibration, LED, status bar and toast.
     * "onlinenotificationsled" is not in isLEDkey, so its summary takes the generic list path.
     */
    public static void createOnlineNotifPrefs(Context context, PreferenceScreen prefs) {
        RingtonePreference ringtonePreference = createRingtonePreference(context, "onlinenotificationstone", de.evrizo.R.string.preferences_ringtone_title,
                true, RingtoneManager.TYPE_NOTIFICATION);
        if (ringtonePreference != null) {
            prefs.addPreference(ringtonePreference);
        }
        prefs.addPreference(createCheckBoxPreference(context, "onlinenotificationsvibrate", de.evrizo.R.string.preferences_vibration_title));
        prefs.addPreference(createListPreference(context, "onlinenotificationsled", de.evrizo.R.string.preferences_led_title, R.array.LED_Values,
                R.array.color_values));
        prefs.addPreference(createCheckBoxPreference(context, "onlinenotificationsstatusbar", de.evrizo.R.string.preferences_status_bar,
                de.evrizo.R.string.preferences_status_bar_summary));
        prefs.addPreference(createCheckBoxPreference(context, "onlinenotificationstoast", de.evrizo.R.string.preferences_toast_title,
                de.evrizo.R.string.preferences_toast_summary));
    }

    @SuppressWarnings("deprecation")
    public static Preference createListPreference(Context context, String key, int prefTitle, int entrys, int values) {
        ListPreference listPref = new ListPreference(context);
        listPref.setKey(key);
        listPref.setEntries(entrys);
        listPref.setEntryValues(values);
        listPref.setDialogTitle(prefTitle);
        listPref.setTitle(prefTitle);
        listPref.setValue(SettingsManager.getStringProperty(key, "None"));
        return listPref;
    }

    public static Preference createCustomTextPreference(Context context, String key, int prefTitle) {
        CustomTextPreference textpref = new CustomTextPreference(context);
        textpref.setKey(key);
        textpref.setTitle(prefTitle);
        return textpref;
    }

    @SuppressWarnings("deprecation")
    public static Preference createCheckBoxPreference(Context context, String key, int prefTitle) {
        CheckBoxPreference checkbox = new CheckBoxPreference(context);
        checkbox.setKey(key);
        checkbox.setTitle(prefTitle);
        return checkbox;
    }

    @SuppressWarnings("deprecation")
    public static Preference createCheckBoxPreference(Context context, String key, int prefTitle, int prefSummary) {
        CheckBoxPreference checkbox = new CheckBoxPreference(context);
        checkbox.setKey(key);
        checkbox.setTitle(prefTitle);
        checkbox.setSummary(prefSummary);
        return checkbox;
    }

    /**
     * Always shows the default-ringtone choice, whatever showDefault says. Returns null if
     * construction throws, which is why every caller checks before adding.
     */
    public static RingtonePreference createRingtonePreference(Context context, String key, int prefTitle, boolean showDefault, int typeNotification) {
        try {
            RingtonePreference preference = new RingtonePreference(context);
            preference.setTitle(prefTitle);
            preference.setShowDefault(true);
            preference.setKey(key);
            preference.setRingtoneType(typeNotification);
            return preference;
        } catch (Exception e) {
            Logger.e("Exception during select of ringtones");
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static void initSummary(Activity activity, Preference p) {
        if (p instanceof PreferenceScreen) {
            PreferenceScreen pScr = (PreferenceScreen) p;
            for (int i = 0; i < pScr.getPreferenceCount(); i++) {
                initSummary(activity, pScr.getPreference(i));
            }
        }
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(activity, pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(activity, p);
        }
    }

    /**
     * Loads each entry from SettingsManager and sets its summary. Type and key decide the path:
     * list keys with special storage get their own branch, and edit-text, checkbox and ringtone
     * entries copy their stored values.
     */
    public static void updatePrefSummary(Activity activity, Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            if (StringUtils.equals(p.getKey(), "push_timeout")) {
                CharSequence[] entries = listPref.getEntries();
                // The default value is set only for the framework; the summary comes from
                // SettingsManager.getPushTimeout().
                listPref.setDefaultValue(SettingsManager.PUSH_DEFAULT_TIMEOUT);
                setPushFieldSummary(listPref, entries);
            } else if (StringUtils.equals(p.getKey(), "push_bg_timer")) {
                CharSequence[] entries = listPref.getEntries();
                listPref.setDefaultValue(60000);
                int index;
                // An empty stored value falls back to 60000. Index 0 gets the "instant" wording;
                // any other index puts its label into the summary text.
                if ("".equals(SettingsManager.getStringProperty("push_bg_timer", ""))) {
                    index = listPref.findIndexOfValue(String.valueOf(60000));
                } else {
                    index = listPref.findIndexOfValue(SettingsManager.getStringProperty("push_bg_timer", ""));
                }
                if ((index >= 0) && (index < entries.length)) {
                    listPref.setValueIndex(index);
                    String prefValue = (String) entries[index];
                    if (index == 0) {
                        listPref.setSummary(IMplusApp.getInstance().getString(de.evrizo.R.string.preferences_switch_push_summary_instant));
                    } else {
                        listPref.setSummary(IMplusApp.getInstance().getString(de.evrizo.R.string.preferences_switch_push_summary, prefValue));
                    }
                }
            } else if (StringUtils.equals(p.getKey(), "resize_images")) {
                CharSequence[] entries = listPref.getEntries();
                listPref.setDefaultValue(0);
                setResizeFieldSummary(listPref, entries);
            } else if (StringUtils.equals(p.getKey(), "chat_text_size")) {
                CharSequence[] entries = listPref.getEntries();
                listPref.setDefaultValue(2);
                setChatTextFieldSummary(listPref, entries);
            } else if (StringUtils.equals(p.getKey(), "contacts_sorting_types_list")) {
                CharSequence[] entries = listPref.getEntries();
                listPref.setDefaultValue(1);
                setContactsSortSummary(listPref, entries);
            } else if (StringUtils.equals(p.getKey(), "chats_sorting_types_list")) {
                CharSequence[] entries = listPref.getEntries();
                listPref.setDefaultValue(0);
                setChatsSortSummary(listPref, entries);
            } else if (StringUtils.equals(p.getKey(), "activity_theme")) {
                CharSequence[] entries = listPref.getEntries();
                // Theme changes are never saved by the ListPreference, because the listener
                // returns false. When the chosen index differs from the stored one (for example
                // stored 0, chosen "2"), SettingsManager.setTheme stores it and dialog 30 opens.
                // That dialog is built by createEnforcementUIConfirmationDialog.
                final Activity finalActivity = activity;
                listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newTheme = (String) newValue;
                        String oldTheme = String.valueOf(SettingsManager.getIntProperty("activity_theme", 0));
                        if (StringUtils.isNotEmpty(newTheme) && !newTheme.equals(oldTheme) && finalActivity != null) {
                            SettingsManager.setTheme((String) newValue);
                            finalActivity.showDialog(30);
                        }
                        return false;
                    }
                });
                setThemeFieldSummary(listPref, entries);
            } else if (isLEDkey(p.getKey())) {
                String value = "";
                if (listPref.getEntry() != null) {
                    value = listPref.getEntry().toString();
                }
                // With no label selected, the first LED_Values label is shown. This needs an
                // active activity for resources; without one the summary shows only the LED note.
                if (StringUtils.isEmpty(value) && IMplusApp.getActiveActivity() != null) {
                    value = (IMplusApp.getActiveActivity().getResources().getStringArray(R.array.LED_Values))[0];
                }
                setLEDFieldSummary(listPref, value);
            } else if (StringUtils.equals(p.getKey(), "action_key_type")) {
                if (IMplusApp.getActiveActivity() != null) {
                    try {
                        String[] stringsArray = IMplusApp.getInstance().getResources().getStringArray(R.array.action_key_names);
                        // The value comes from the smile-key setting rather than the stored list
                        // value: index 1 when enabled, 0 otherwise.
                        listPref.setValueIndex(SettingsManager.isSmileKeyEnabled() ? 1 : 0);
                        p.setSummary(SettingsManager.isSmileKeyEnabled() ? stringsArray[1] : stringsArray[0]);
                    } catch (Exception e) {
                        Logger.e("Action key update summary error", e);
                    }
                }
            } else if (StringUtils.equals(p.getKey(), "sleeptimeout")) {
                long currentTime = System.currentTimeMillis();
                // The stored value is an absolute wake-up time in milliseconds, set in
                // changePreferenceValue as now plus the chosen duration. Once that time has
                // passed, the list goes back to its first entry; for example, a value stored at T
                // with 3600000 resets when read at T+4000000.
                long avakeTime = SettingsManager.getLongProperty("sleeptimeout", 0);
                if (currentTime > avakeTime) {
                    ((ListPreference) p).setValueIndex(0);
                    p.setSummary(listPref.getEntry());
                } else {
                    p.setSummary(listPref.getEntry());
                }
            } else {
                p.setSummary(listPref.getEntry());
            }
        } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // The stored setting wins; the entry's own text is only the fallback.
            String value = SettingsManager.getStringProperty(editTextPref.getKey(), editTextPref.getText());
            p.setSummary(value);
            editTextPref.setText(value);
        } else if (p instanceof CheckBoxPreference) {
            ((CheckBoxPreference) p).setChecked(SettingsManager.getBooleanProperty(p.getKey(), SettingsManager.getDefaultBoolValueByKey(p.getKey())));
        } else if (p instanceof RingtonePreference) {
            // Attaching the shared listener here lets later ringtone picks update the summary and
            // the stored setting.
            p.setOnPreferenceChangeListener(ringtoneUpdateListener);
            String stringProperty = SettingsManager.getStringProperty(p.getKey(), null);
            RingtonePreference ringtonePref = (RingtonePreference) p;
            updateRingtone(stringProperty, ringtonePref);
        } else if (StringUtils.equals(p.getKey(), "notifications_sleep_mode_start")) {
            p.setSummary(getFullHourString(SettingsManager.getIntProperty("sleepstarthours", 0)) + ":"
                    + getFullHourString(SettingsManager.getIntProperty("sleepstartminutes", 0)));
        } else if (StringUtils.equals(p.getKey(), "notifications_sleep_mode_end")) {
            p.setSummary(getFullHourString(SettingsManager.getIntProperty("sleependhours", 0)) + ":"
                    + getFullHourString(SettingsManager.getIntProperty("sleependtminutes", 0)));
        }
    }

    /**
     * The theme, chat-text, sort and resize helpers share one rule: the stored integer is used as
     * an index into the entries and applied only when it is in range. An out-of-range value leaves
     * both value and summary unchanged.
     */
    public static void setThemeFieldSummary(ListPreference p, CharSequence[] entries) {
        int index = SettingsManager.getIntProperty("activity_theme", 0);
        if ((index >= 0) && (index < entries.length)) {
            p.setValueIndex(index);
            p.setSummary(entries[index]);
        }
    }

    public static void setChatTextFieldSummary(ListPreference p, CharSequence[] entries) {
        int index = SettingsManager.getIntProperty("messagetextstyle", 2);
        if ((index >= 0) && (index < entries.length)) {
            p.setValueIndex(index);
            p.setSummary(entries[index]);
        }
    }

    public static void setContactsSortSummary(ListPreference p, CharSequence[] entries) {
        int index = SettingsManager.getIntProperty("contacts_sort_style", 1);
        if ((index >= 0) && (index < entries.length)) {
            p.setValueIndex(index);
            p.setSummary(entries[index]);
        }
    }

    public static void setChatsSortSummary(ListPreference p, CharSequence[] entries) {
        int index = SettingsManager.getIntProperty("chats_sort_style", 0);
        if ((index >= 0) && (index < entries.length)) {
            p.setValueIndex(index);
            p.setSummary(entries[index]);
        }
    }

    public static void setPushFieldSummary(ListPreference p, CharSequence[] entries) {
        // Unlike the index-based helpers, this one searches the values for the timeout's string
        // form, so a timeout missing from the current array leaves the summary unchanged.
        int index = p.findIndexOfValue(String.valueOf(SettingsManager.getPushTimeout()));
        if ((index >= 0) && (index < entries.length)) {
            p.setValueIndex(index);
            String summary = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.preferences_push_timeout_summary, (String) entries[index]);
            if (SettingsManager.isPushTimeoutReduced()) {
                summary += " " + IMplusApp.getInstance().getString(de.evrizo.R.string.push_timeout_help);
            }
            p.setSummary(summary);
        }
    }

    /**
     * The summary is the LED label followed, on a new line, by the LED requirement note.
     */
    public static void setLEDFieldSummary(ListPreference p, CharSequence summary) {
        p.setSummary(summary + "\n" + IMplusApp.getInstance().getString(de.evrizo.R.string.preferences_led_required));
    }

    public static void setResizeFieldSummary(ListPreference p, CharSequence[] entries) {
        int index = SettingsManager.getResizeImages();
        if ((index >= 0) && (index < entries.length)) {
            p.setValueIndex(index);
            p.setSummary(entries[index]);
        }
    }

    /**
     * Three cases: null shows the default notification sound's title and stores nothing. An empty
     * string shows the silent-tone text. Anything else is parsed as a URI, shown by title and
     * committed to the preference's SharedPreferences under its key.
     */
    public static void updateRingtone(Object newValue, RingtonePreference p) {
        try {
            String ringtone = (String) newValue;
            if (ringtone == null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                setRingtoneFieldSummary(p, uri);
            } else if ("".equals(ringtone)) {
                p.setSummary(IMplusApp.getInstance().getString(de.evrizo.R.string.empty_tone));
            } else {
                Uri uri = Uri.parse(ringtone);
                setRingtoneFieldSummary(p, uri);
                // commit() writes synchronously; while this activity is resumed, the write also
                // reaches onSharedPreferenceChanged, which for a ringtone key only notifies the
                // settings listeners.
                SharedPreferences.Editor e = p.getSharedPreferences().edit();
                e.putString(p.getKey(), uri.toString());
                e.commit();
            }
        } catch (Exception e) {
            Logger.e("Exception when assigning ringtones");
        }
    }

    /**
     * When the system can't resolve the URI to a Ringtone, the previous summary stays.
     */
    private static void setRingtoneFieldSummary(RingtonePreference p, Uri uri) {
        Ringtone rt = RingtoneManager.getRingtone(IMplusApp.getInstance(), uri);
        if (rt != null) {
            String title;
            try {
                title = rt.getTitle(IMplusApp.getInstance());
            }
            // fall back to the URI when the title can't be read
            catch (Exception e) {
                title = uri.toString();
            }
            p.setSummary(title);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
        // Pairs with the registration in onResume, so changes made while paused are not copied
        // into SettingsManager here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("+ " + getClass().getSimpleName() + ".onResume();");
        // finish() does not end this method; the remaining steps still run for this resume.
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
        }
        // Registered on every resume and removed on every pause, matching the lifecycle pair.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (MasterPasswordActivity.isNeeded()) {
            MasterPasswordActivity.show(this);
        } else {
            MasterPasswordActivity.resetTimer();
        }
        IMplusApp.setActiveActivity(this);
        isActive = true;
        Intent in = getIntent();
        // The extra is not removed, so every resume of this instance switches back to "ui_screen".
        if ((in != null) && (in.hasExtra("SHOW_PREFERENCES_SCREEN")) && (in.getStringExtra("SHOW_PREFERENCES_SCREEN").equals("ui_screen"))) {
            PreferenceScreen uiScreen = (PreferenceScreen) getPreferenceScreen().findPreference("ui_screen");
            setPreferenceScreen(uiScreen);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens or continues the analytics session that onStop ends.
        FlurryManager.startOrContinueFlurrySession(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.endFlurrySession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer created in onCreate, so the settings observer no longer refers
        // to this activity's preference.
        if (wifiSleepPolicyObserver != null) {
            getContentResolver().unregisterContentObserver(wifiSleepPolicyObserver);
            wifiSleepPolicyObserver = null;
        }
        // Posted to the app handler, so the background check runs after this destroy call has
        // returned.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageManager.checkBackgroundState();
            }
        });
    }

    /**
     * Changes to "push_enabled" are ignored when the push API can't be reached, matching the
     * forced-off checkbox from setActionOnClickGCMPref. Every other key is logged and passed to
     * changePreferenceValue.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!key.equals("push_enabled") || IMplusApp.isPushApiAccessible) {
            FlurryManager.logAction("settings-changed", key);
            changePreferenceValue(getPreferenceScreen(), sharedPreferences, key);
            ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Warns when push was just turned on while the system's background-data setting is
            // off. The dialog is rebuilt each time, and the static flag limits it to one showing
            // per process.
            if (!mgr.getBackgroundDataSetting() && key.equals("push_enabled")
                    && sharedPreferences.getBoolean(key, false) && !backgroundDataNotificationShown) {
                removeDialog(33);
                if (!isFinishing()) {
                    showDialog(33);
                    backgroundDataNotificationShown = true;
                }
            }
        }
    }

    /**
     * Copies a changed SharedPreferences value into SettingsManager by the type of the matching
     * entry, and keeps linked entries consistent. It then either re-registers push or notifies
     * listeners. A key not on this screen skips the type blocks and only reaches the final
     * dispatch.
     */
    public static void changePreferenceValue(PreferenceScreen screen, SharedPreferences sharedPreferences, String key) {
        if (screen != null) {
            if (screen.findPreference(key) instanceof CheckBoxPreference) {
                Logger.i("Save property " + key + " with value " + sharedPreferences.getBoolean(key, false));
                SettingsManager.setBooleanProperty(key, sharedPreferences.getBoolean(key, false));
                // "hideoffline" and "showofflinegroup" exclude each other. Calling setChecked on
                // the other box saves it and triggers this method again for that key; the second
                // pass stops, because unchecking a box changes nothing further.
                if (key.equals("hideoffline")) {
                    ((CheckBoxPreference) screen.findPreference("showofflinegroup")).setChecked(!sharedPreferences.getBoolean(key, false)
                            && SettingsManager.isShowGroupsEnabled());
                }
                if (key.equals("showofflinegroup") && sharedPreferences.getBoolean(key, false)) {
                    ((CheckBoxPreference) screen.findPreference("hideoffline")).setChecked(false);
                }

                // Rage faces are usable only with smiles on; turning smiles off also unchecks
                // them.
                if (key.equals("showsmiles")) {
                    final CheckBoxPreference rageFacesPrefs = (CheckBoxPreference) screen.findPreference("enable_rage_faces");
                    if (sharedPreferences.getBoolean(key, false)) {
                        rageFacesPrefs.setEnabled(true);
                    } else {
                        rageFacesPrefs.setChecked(false);
                        rageFacesPrefs.setEnabled(false);
                    }
                }
            }
            if (screen.findPreference(key) instanceof ListPreference) {
                ListPreference listPref = (ListPreference) screen.findPreference(key);
                if (listPref != null) {
                    if (StringUtils.equals(key, "push_bg_timer")) {
                        // The stored "0" gets the "instant" wording; any other value puts its
                        // label into the summary text.
                        if ("0".equals(sharedPreferences.getString("push_bg_timer", String.valueOf(60000)))) {
                            listPref.setSummary(IMplusApp.getInstance().getString(de.evrizo.R.string.preferences_switch_push_summary_instant));
                        } else {
                            listPref.setSummary(IMplusApp.getInstance().getString(de.evrizo.R.string.preferences_switch_push_summary, listPref.getEntry()));
                        }
                    } else if (StringUtils.equals(key, "push_timeout")) {
                        listPref.setSummary(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.preferences_push_timeout_summary, listPref.getEntry()));
                    } else {
                        listPref.setSummary(listPref.getEntry());
                    }
                }
                if (StringUtils.equals(key, "chat_text_size")) {
                    SettingsManager.setStyle(listPref.getValue());
                } else if (StringUtils.equals(key, "contacts_sorting_types_list")) {
                    ((CheckBoxPreference) screen.findPreference("showofflinegroup")).setChecked(sharedPreferences.getBoolean("hideoffline", false)
                            || sharedPreferences.getString(key, String.valueOf(1)).equals(
                            String.valueOf(0)) ? false : true);
                    SettingsManager.setContactsSortType(listPref.getValue());
                } else if (StringUtils.equals(key, "chats_sorting_types_list")) {
                    SettingsManager.setChatsSortType(listPref.getValue());
                } else if (StringUtils.equals(key, "activity_theme")) {
                    SettingsManager.setTheme(listPref.getValue());
                } else if (isLEDkey(key)) {
                    SettingsManager.setStringProperty(key, listPref.getValue());
                    setLEDFieldSummary(listPref, listPref.getEntry());
                } else if (StringUtils.equals(key, "sleeptimeout")) {
                    // Stores an absolute deadline: a choice of "3600000" made at time T stores
                    // T+3600000, which updatePrefSummary compares with the clock.
                    SettingsManager.setLongProperty(key, System.currentTimeMillis() + Long.parseLong(listPref.getValue()));
                } else if (StringUtils.equals(key, "action_key_type")) {
                    SettingsManager.setActionKeyMode(listPref.getValue());
                } else {
                    SettingsManager.setStringProperty(key, listPref.getValue());
                }
            }
            // Edit-text values are taken from the preference's own text, not from
            // sharedPreferences.
            if (screen.findPreference(key) instanceof EditTextPreference) {
                EditTextPreference textPref = (EditTextPreference) screen.findPreference(key);
                textPref.setSummary(textPref.getText());
                SettingsManager.setStringProperty(key, textPref.getText());
            }
            // "push_enabled" goes only to processPushModeChanged, so PreferencesListener observers
            // never see that key.
            if (StringUtils.equals(key, "push_enabled")) {
                processPushModeChanged(key);
            } else {
                fireSettingsChanged(key);
            }
        }
    }

    /**
     * Calls every listener in order while holding the Vector's lock. An exception from one
     * listener is logged and ends the loop, so the listeners after it are not called for that key.
     */
    public static void fireSettingsChanged(String key) {
        try {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    final PreferencesListener listener = listeners.get(i);
                    listener.settingsChanged(key);
                }
            }
        } catch (Exception e) {
            Logger.e("Exception while firing settings changed", e);
        }
    }

    /**
     * Changes the push registration to match the new push_enabled value; any other key is ignored.
     */
    public static void processPushModeChanged(String key) {
        if (StringUtils.equals(key, "push_enabled")) {
            Logger.d("Push mode option changed, changing registration status in Push service. New value: " + SettingsManager.isPushEnabled());
            GCMIntentService.registerOrUnregisterPush();
        }
    }

    /**
     * Ignores null and listeners already present, so a listener added twice is still called once
     * per change.
     */
    public static void addPreferencesListener(PreferencesListener listener) {
        if (!listeners.contains(listener) && listener != null) {
            listeners.addElement(listener);
        }
    }

    public static void removePreferencesListener(PreferencesListener listener) {
        listeners.removeElement(listener);
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the dialog for each id that this class or its static helpers pass to showDialog;
        // unknown ids return null.
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        Dialog result = null;
        switch (id) {
        case 33:
            result = IMplusActivity.createBackgroundDataSettingsConfirmDialog(this);
            break;
        case 101:
            result = IMplusActivity.createAuthFailDialog(this);
            break;
        case 36:
            result = UIUtils.createMasterPasswordDialog(this, getMasterPasswordPreference());
            break;
        case 38:
            result = UIUtils.createProxyDialog(this, getPreferenceScreen().findPreference("proxy_enable"));
            break;
        case 44:
            result = UIUtils.createGCMNotSupportedAlert(this);
            break;
        case 13:
            result = IMplusActivity.getCloseMSNDialog(this);
            break;
        case 25:
            // Ids 25 and 26 return dialogs held by IMplusApp instead of new ones.
            result = IMplusApp.dialog;
            break;
        case 45:
            result = UIUtils.createOTROfferAlert(this);
            break;
        case 29:
            result = UIUtils.createEnforcementDialog(this);
            break;
        case 30:
            result = UIUtils.createEnforcementUIConfirmationDialog(this, "Enforce UI Confirmation Dialog");
            break;
        case 26:
            result = IMplusApp.getProgressDialog();
            break;
        }
        return result;

    }

    /**
     * Handles the rate and like image buttons in the layout by view id; other ids are ignored.
     */
    public void clickHandler(View target) {
        switch (target.getId()) {
        case R.id.ratebutton:
            Logger.d("rate button clicked from Settings");
            FlurryManager.logAction("rate-app-market", "Preferences");
            IMplusActivity.openMarketPageForApp(this);
            break;
        case R.id.likebutton:
            Logger.d("like button clicked from Settings");
            // The wall post starts only while IMplusApp.isFbTaskFlag() is false, and its progress
            // shows in progressBar1.
            if (!IMplusApp.isFbTaskFlag()) {
                FlurryManager.logAction("like-app-fb", "Preferences");
                new IMplusApp.PostOnFacebookWallTask(findViewById(R.id.progressBar1)).execute(new String[] { "" });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Exactly three keys get the LED summary with the requirement note; "onlinenotificationsled"
     * is not one of them.
     */
    public static boolean isLEDkey(String key) {
        return StringUtils.equals(key, "led") || StringUtils.equals(key, "activechatled")
                || StringUtils.equals(key, "systemnotificationsled");
    }

    /**
     * Assumes the screen's first child is the push checkbox. It forces the box off, and each click
     * unchecks it again and opens dialog 44, the not-supported alert.
     */
    public static void setActionOnClickGCMPref(final Activity activity, final PreferenceScreen preference) {
        if (activity != null && preference != null) {
            final CheckBoxPreference push_enable = (CheckBoxPreference) preference.getPreference(0);
            if (push_enable != null) {
                push_enable.setChecked(false);
                push_enable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        push_enable.setChecked(false);
                        activity.showDialog(44);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Handles ringtone picks: updates the summary through updateRingtone, stores the new value in
     * SettingsManager, and returns true so the preference also saves its own value. Other
     * preference types are accepted without any action.
     */
    public static class RingtoneListener implements Preference.OnPreferenceChangeListener {

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof RingtonePreference) {
                Logger.d("new ringtone: " + newValue);
                Preferences.updateRingtone(newValue, (RingtonePreference) preference);
                SettingsManager.setStringProperty(preference.getKey(), (String) newValue);
            }
            return true;
        }
    }
}
