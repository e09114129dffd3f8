package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

/**
 * Smiley picker in two tabs: the smileys of the chat's network and, when enabled, the rage faces.
 * The chosen tab comes back to the chat in "selectedSmileTabTag" (request code 14).
 */
public class SmilesTabsFragmentActivity extends BaseFragmentActivity {

    public static final String TRANSPORT_SMILES_TAB_TAG = "transport_smiles";
    public static final String RAGE_FACES_TAB_TAG = "rage_faces";

    /** SmileysStorage code of the rage-face set. */
    private static final char RAGE_FACES_KEY = '#';

    /**
     * bundle holds "tr" (the chat's network) and "currentSmileTabTag" (the tab to open).
     */
    public static void show(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, SmilesTabsFragmentActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 14);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        char tr = extras != null ? extras.getChar("tr") : 0;

        FragmentTabHost tabHost = new FragmentTabHost(this);
        setContentView(tabHost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec(TRANSPORT_SMILES_TAB_TAG).setIndicator(getString(de.evrizo.R.string.tab_smileys)),
                RageFacesFragment.class, arguments(tr, TRANSPORT_SMILES_TAB_TAG));
        if (SettingsManager.isRageFacesEnabled()) {
            tabHost.addTab(tabHost.newTabSpec(RAGE_FACES_TAB_TAG).setIndicator(getString(de.evrizo.R.string.tab_rage_faces)),
                    RageFacesFragment.class, arguments(RAGE_FACES_KEY, RAGE_FACES_TAB_TAG));
        }
        if (savedInstanceState == null && extras != null) {
            tabHost.setCurrentTabByTag(extras.getString("currentSmileTabTag"));
        }
    }

    private static Bundle arguments(char key, String tag) {
        Bundle args = new Bundle();
        args.putChar("tr", key);
        args.putString("selectedSmileTabTag", tag);
        return args;
    }
}
