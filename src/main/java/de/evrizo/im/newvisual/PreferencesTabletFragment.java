/*
 * Shows one settings screen, chosen by the XML resource named in the "resource" fragment argument.
 * It then attaches extra behaviour to particular screens through static helpers on Preferences,
 * fills in summaries, and listens for shared-preference changes so the shown values follow the
 * stored ones. The listener is registered at the end of onCreate and removed in onDestroy, along
 * with the content observer created for the advanced screen. The nested notification fragments
 * reuse this lifecycle but swap in a screen built in code, each supplying a title and a step that
 * fills it.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafePreferenceFragment;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import org.apache.commons.lang.StringUtils;

@TargetApi(11)
public class PreferencesTabletFragment extends SafePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Built before the arguments are read, but only handed on when the advanced screen wires up
     * its clear-cache category.
     */
    private SafeProgressDialog deleteProgressDialog;
    /**
     * Set only for the "preferences_advanced" screen; a non-null value tells onDestroy there is an
     * observer to unregister.
     */
    private ContentObserver wifiSleepPolicyObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deleteProgressDialog = new SafeProgressDialog(getActivity());
        deleteProgressDialog.setMessage(getString(R.string.processing));

        if (getArguments() != null) {

            String preferences = getArguments().getString("resource");
            if (StringUtils.isNotEmpty(preferences)) {
                // Turns a name such as "preferences_ui" into the id of the matching res/xml
                // resource in the activity's package; getIdentifier gives 0 when no such resource
                // exists.
                int res = IMplusApp.getInstance().getResources().getIdentifier(preferences, "xml", getActivity().getPackageName());
                Logger.d("+ " + this.getClass().getSimpleName() + ".onCreate();");
                addPreferencesFromResource(res);

                // Resource names pick which screen gets extra wiring that the XML alone does not
                // provide.
                if (preferences.equals("preferences_ui")) {
                    if (IMplusApp.isTabletUI()) {
                        // On the tablet UI compact mode is greyed out; the null check covers XML
                        // that has no "compactmode" key.
                        Preference compactModePref = getPreferenceManager().findPreference("compactmode");
                        if (compactModePref != null)
                            compactModePref.setEnabled(false);
                    }
                } else if (preferences.equals("preferences_advanced")) {
                    PreferenceCategory wifiSleepPolicyPrefs = (PreferenceCategory) getPreferenceScreen().findPreference("wifi_sleep_policy_category");
                    // The returned observer is kept so it can be unregistered when the fragment is
                    // destroyed.
                    wifiSleepPolicyObserver = Preferences.createWifiPolicyPrefs(getActivity(), wifiSleepPolicyPrefs);
                    PreferenceCategory clearCachePrefs = (PreferenceCategory) getPreferenceScreen().findPreference("clear_cache_category");
                    Preferences.createClearCachePrefs(getActivity(), deleteProgressDialog, clearCachePrefs);
                    Preferences.createMasterPasswordPrefs(getActivity(), getPreferenceScreen().findPreference("use_master_password"));
                    Preferences.createProxyPrefs(getActivity(), getPreferenceScreen().findPreference("proxy_enable"));
                } else if (preferences.equals("preferences_notifications")) {
                    Preferences.createSleepModePrefs(getActivity(), (PreferenceScreen) findPreference("notifications_sleep_mode"));
                }
                // This sits outside the per-screen branches, so it applies to any screen that has
                // a "push_timeout" list. The lite entries and the default are swapped in only on
                // the tablet UI.
                if (SettingsManager.isPushTimeoutReduced()) {
                    ListPreference pushListPreferences = (ListPreference) getPreferenceManager().findPreference("push_timeout");
                    if (pushListPreferences != null) {
                        if (IMplusApp.isTabletUI()) {
                            pushListPreferences.setEntries(de.evrizo.implusfull.R.array.push_timeout_names_lite);
                            pushListPreferences.setEntryValues(de.evrizo.implusfull.R.array.push_timeout_values_lite);
                            pushListPreferences.setDefaultValue(SettingsManager.PUSH_DEFAULT_TIMEOUT);
                        }
                    }
                }

                // Only the top-level items of the screen are passed in; how nested groups are
                // handled is left to Preferences.initSummary.
                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                    Preferences.initSummary(getActivity(), getPreferenceScreen().getPreference(i));
                }

                // On the advanced screen createMasterPasswordPrefs runs a second time, now on the
                // category and after the summaries have been set, unlike the earlier call on
                // "use_master_password".
                if (preferences.equals("preferences_advanced")) {
                    PreferenceCategory masterKeyPreference = (PreferenceCategory) getPreferenceScreen().findPreference("master_password_category");
                    Preferences.createMasterPasswordPrefs(getActivity(), masterKeyPreference);
                }

                // When the push API cannot be reached, the push screen gets a click action from
                // setActionOnClickGCMPref.
                if (preferences.equals("preferences_push") && !IMplusApp.isPushApiAccessible) {
                    PreferenceScreen push_screen = getPreferenceScreen();
                    Preferences.setActionOnClickGCMPref(getActivity(), push_screen);
                }
            }
        }
        // Runs even without arguments; the helper skips a missing screen or missing
        // SharedPreferences.
        registerOnSharedPreferenceChangeListener(getPreferenceScreen());
    }

    /**
     * Shared with the nested fragments, which call it again for the screen they build themselves.
     */
    protected void registerOnSharedPreferenceChangeListener(PreferenceScreen screen) {
        if (screen != null && screen.getSharedPreferences() != null) {
            screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needed only on the advanced screen; the observer would otherwise stay registered with
        // the activity's content resolver.
        if (wifiSleepPolicyObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(wifiSleepPolicyObserver);
        }
        if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // While the push API is unreachable, changes to "push_enabled" are not pushed to the
        // display.
        if (key.equals("push_enabled") && !IMplusApp.isPushApiAccessible)
            return;
        // Looks up the changed key on the current screen and refreshes the item shown for it.
        Preferences.changePreferenceValue(getPreferenceScreen(), sharedPreferences, key);
    }

    /**
     * Builds the online-notification items in code, titled by the online notification string.
     */
    public static class PrefsOnlineFragment extends NotificationsPrefsFragment {
        @Override
        protected void createPrefsAndDependencies() {
            Preferences.createOnlineNotifPrefs(getActivity(), getPreferenceScreen());
        }

        @Override
        protected int getScreenTitleId() {
            return R.string.preferences_online_notif_screen;
        }
    }

    /**
     * Builds the system-notification items in code.
     */
    public static class PrefsSystemFragment extends NotificationsPrefsFragment {
        @Override
        protected void createPrefsAndDependencies() {
            Preferences.createSystemNotifPrefs(getActivity(), getPreferenceScreen());
        }

        @Override
        protected int getScreenTitleId() {
            return R.string.preferences_system_notif_screen;
        }
    }

    public static class PrefsInactiveFragment extends NotificationsPrefsFragment {
        @Override
        protected void createPrefsAndDependencies() {
            // Items are created first and the dependency step runs afterwards, on the same root
            // screen.
            PreferenceScreen inactiveNotifications = getPreferenceScreen();
            Preferences.createInactiveChatPrefs(getActivity(), inactiveNotifications);
            Preferences.setDepencysInactiveChat(inactiveNotifications);
        }

        @Override
        protected int getScreenTitleId() {
            return R.string.preferences_inactive_chat_screen;
        }
    }

    public static class PrefsActiveFragment extends NotificationsPrefsFragment {
        @Override
        protected void createPrefsAndDependencies() {
            // Same order as the inactive-chat screen: create the items, then set their
            // dependencies.
            PreferenceScreen activeNotifications = getPreferenceScreen();
            Preferences.createActiveChatPrefs(getActivity(), activeNotifications);
            Preferences.setDepencysActiveChat(activeNotifications);
        }

        @Override
        protected int getScreenTitleId() {
            return R.string.preferences_active_chat_screen;
        }
    }

    /**
     * The parent onCreate runs first and may load an XML screen from the arguments. That screen is
     * then replaced by an empty root titled from getScreenTitleId. Subclasses must add their items
     * to getPreferenceScreen(), which at that point is this root. Summaries are set and the
     * listener is registered only after createPrefsAndDependencies returns.
     */
    private static abstract class NotificationsPrefsFragment extends PreferencesTabletFragment {

        @Override
		public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
            root.setTitle(getString(getScreenTitleId()));
            setPreferenceScreen(root);
            createPrefsAndDependencies();
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preferences.initSummary(getActivity(), getPreferenceScreen().getPreference(i));
            }
            registerOnSharedPreferenceChangeListener(root);
        }

        protected abstract void createPrefsAndDependencies();

        protected abstract int getScreenTitleId();
    }

    public static class SleepModeFragment extends NotificationsPrefsFragment {
        @Override
        protected void createPrefsAndDependencies() {
            // Reuses createSleepModePrefs, which the notifications screen also applies to its
            // "notifications_sleep_mode" entry, then sets dependencies.
            PreferenceScreen sleepModeScreen = getPreferenceScreen();
            Preferences.createSleepModePrefs(getActivity(), sleepModeScreen);
            Preferences.setDependenciesSleepMode(sleepModeScreen);
        }

        @Override
        protected int getScreenTitleId() {
            return R.string.preferences_sleep_mode_title;
        }
    }
}
