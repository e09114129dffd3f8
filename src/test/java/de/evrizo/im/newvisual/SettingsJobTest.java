package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

/** Job 22: the settings screen stores what the user changes through SettingsManager and keeps its rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private static final String[] TOUCHED = {"hideoffline", "showofflinegroup", "showsmiles", "enable_rage_faces", "hidekeyboard", "proxy_enable"};
    private final Map<String, Boolean> before = new HashMap<>();

    @Before
    public void keepSettings() throws Exception {
        for (String key : TOUCHED) {
            before.put(key, SettingsManager.getBooleanProperty(key));
        }
    }

    /** Settings live in the JVM-wide database: put back what this test changed. */
    @After
    public void putBackSettings() throws Exception {
        before.forEach(SettingsManager::setBooleanProperty);
    }

    @Test
    public void interfaceOptionsAreStoredAndKeptApart() {
        for (String key : new String[] {"hideoffline", "showofflinegroup", "showsmiles", "enable_rage_faces"}) {
            SettingsManager.setBooleanProperty(key, false);
        }
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView ui = openScreen(prefs, "Interface");
        click(ui, "hideoffline");
        assertTrue(SettingsManager.getBooleanProperty("hideoffline", false));
        click(ui, "showofflinegroup");
        assertTrue(SettingsManager.getBooleanProperty("showofflinegroup", false));
        assertFalse(SettingsManager.getBooleanProperty("hideoffline", true));

        click(ui, "showsmiles");
        click(ui, "enable_rage_faces");
        assertTrue(SettingsManager.getBooleanProperty("enable_rage_faces", false));
        click(ui, "showsmiles");
        assertFalse(SettingsManager.getBooleanProperty("showsmiles", true));
        assertFalse(SettingsManager.getBooleanProperty("enable_rage_faces", true));
        assertFalse(prefs.findPreference("enable_rage_faces").isEnabled());
    }

    @Test
    public void proxyIsSwitchedOnOnlyThroughItsDialog() {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView advanced = openScreen(prefs, "Advanced");
        click(advanced, "proxy_enable");
        ProxyPreferenceDialog dialog = (ProxyPreferenceDialog) ShadowDialog.getLatestDialog();
        CheckBoxPreference proxy = (CheckBoxPreference) prefs.findPreference("proxy_enable");
        assertFalse(proxy.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.pref_proxy_host_id)).setText("localhost");
        ((EditText) dialog.findViewById(R.id.pref_proxy_port_id)).setText("3128");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proxy.isChecked());
        assertTrue(SettingsManager.getBooleanProperty("proxy_enable", false));
        assertEquals("localhost", SettingsManager.getStringProperty("proxy_url", null));
        assertEquals("3128", SettingsManager.getStringProperty("proxy_port", null));

        click(advanced, "proxy_enable");
        assertFalse(SettingsManager.getBooleanProperty("proxy_enable", true));
    }

    @Test
    public void tabletHeaderOpensPaneThatStoresItsOptions() {
        SettingsManager.setBooleanProperty("hidekeyboard", false);
        PreferencesTablet tablet = Robolectric.buildActivity(PreferencesTablet.class).setup().get();
        tablet.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PreferencesTabletFragment pane = (PreferencesTabletFragment) tablet.getFragmentManager().getFragments().get(0);
        click(pane.getView().findViewById(android.R.id.list), "hidekeyboard");
        assertTrue(SettingsManager.getBooleanProperty("hidekeyboard", false));
    }

    /** Taps the row of a sub-screen on the settings list and returns the list of the screen it opens. */
    static ListView openScreen(Preferences prefs, String title) {
        click(prefs.getListView(), title);
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }

    /** Taps the row whose preference has this key or title. */
    static void click(ListView list, String keyOrTitle) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(keyOrTitle);
    }
}

