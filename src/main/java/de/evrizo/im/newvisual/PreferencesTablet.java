/*
 * Tablet preference-headers screen. It loads headers from XML, then appends information headers
 * that have a title but no fragment. Clicks on those headers are matched by title in
 * `onListItemClick`. About and shop clicks set a static flag and finish this screen, and `onStop`
 * then opens the requested screen. `onAttachFragment` tracks the shown `PreferenceFragment` so
 * that the proxy and master-password dialogs can reach its preferences. `isValidFragment` accepts
 * only fragment names that the headers declare.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This activity shows Preferences
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesTablet extends PreferenceActivity {

    /**
     * Static so the request outlives this instance; set in `onListItemClick`, consumed and reset
     * in `onStop`.
     */
    private static boolean isAboutPressed = false;
    private static boolean isShopPressed = false;
    /**
     * The last attached preference fragment; null until one attaches, and needed by dialog ids 38
     * and 36.
     */
    private PreferenceFragment currentFragmentActivity;

    /**
     * True between `onResume` and `onPause`.
     */
    private boolean isActive;
    private LayoutInflater inflater;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings theme is applied before `super.onCreate` so the views built there use it.
        ThemeUtils.onActivityCreateSetSettingsTheme(this);
        super.onCreate(savedInstanceState);

        if(inflater == null)
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout rateAndLikeLayout = (RelativeLayout)inflater.inflate(R.layout.ver4_rate_and_like_layout,
                null);

        Logger.d("+ " + this.getClass().getSimpleName() + ".onCreate();");
        // The footer is added only in header mode and when both rate checks pass; otherwise the
        // inflated layout is discarded.
        if (this.hasHeaders() && SettingsManager.showRateDialog() && IMplusActivity.checkOptionsForShowingRateAndLikeButtons()) {
            rateAndLikeLayout.findViewById(R.id.rateandlike).setVisibility(View.VISIBLE);
            ImageView ratebuttonTXT = (ImageView)rateAndLikeLayout.findViewById(R.id.ratebutton);
            ratebuttonTXT.setVisibility(View.VISIBLE);
            ratebuttonTXT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("rate button clicked from Settings");
                    FlurryManager.logAction("rate-app-market", "PreferencesTablet");
                    IMplusActivity.openMarketPageForApp(PreferencesTablet.this);
                }
            });

            // The like button appears only with an FSB account, and clicks are ignored while
            // `isFbTaskFlag` is set.
            if (IMplusApp.getInstance().isHasFSBAccount()) {
                ImageView likebuttonTXT = (ImageView)rateAndLikeLayout.findViewById(R.id.likebutton);
                likebuttonTXT.setVisibility(View.VISIBLE);
                likebuttonTXT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.d("like button clicked from Settings");
                        if (!IMplusApp.isFbTaskFlag()) {
                            FlurryManager.logAction("like-app-fb", "PreferencesTablet");
                            new IMplusApp.PostOnFacebookWallTask(findViewById(R.id.progressBar1)).execute("");
                        }
                    }
                });
            }
            setListFooter(rateAndLikeLayout);
        }
    }

    /**
     * @see android.preference.PreferenceActivity#onBuildHeaders(java.util.List)
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
        addInformationHeaders(target);
    }

    /**
     * Appended after the XML headers in this order: shop (only when `BuildConfig.useBeep`), about,
     * what's new.
     */
    private void addInformationHeaders(List<Header> target) {
        if(BuildConfig.useBeep) {
            target.add(createNewHeader(de.evrizo.R.string.menu_iap_shop));
        }
        target.add(createNewHeader(de.evrizo.R.string.about));
        target.add(createNewHeader(de.evrizo.R.string.preferences_show_new));
    }

    /**
     * Only the title is set, so these headers open nothing by themselves and are recognised by
     * title text.
     */
    private Header createNewHeader(int resId) {
        Header header = new Header();
        header.title = getString(resId);
        return header;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onPause();");
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onResume();");
        // `finish()` does not return early, so the master-password check and active-activity
        // registration below still run.
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
        }

        if (MasterPasswordActivity.isNeeded()) {
            MasterPasswordActivity.show(this);
        } else {
            MasterPasswordActivity.resetTimer();
        }

        IMplusApp.setActiveActivity(this);
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Deferring to `onStop` lets this screen leave before the next one opens; about is shown
        // from whatever activity is registered as active at that point.
        if (isAboutPressed) {
            isAboutPressed = false;
            AboutActivity.show(IMplusApp.getActiveActivity());
        }

        if (isShopPressed) {
            isShopPressed = false;
            Intent openStoreActivityIntent = new Intent(this, IAPShopActivity.class);
            startActivity(openStoreActivityIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted to the handler so the check runs after destruction completes, not inside it.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageManager.checkBackgroundState();
            }
        });
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
        Dialog dialog = null;

        // Unlisted ids return null. Cases 38 and 36 dereference `currentFragmentActivity`, so they
        // need an attached fragment.
        switch (id) {
            case 29:
                dialog = UIUtils.createEnforcementDialog(this);
                break;
            case 30:
                dialog = UIUtils.createEnforcementUIConfirmationDialog(this, "ChangeViewTabletPhone");
                break;
            case 38:
                dialog = UIUtils.createProxyDialog(this, currentFragmentActivity.getPreferenceManager().findPreference("proxy_enable"));
                break;
            case 36:
                dialog = UIUtils.createMasterPasswordDialog(this, currentFragmentActivity.getPreferenceManager().findPreference("use_master_password"));
                break;
            case 44:
                dialog = UIUtils.createGCMNotSupportedAlert(this);
                break;
            case 45:
                dialog = UIUtils.createOTROfferAlert(this);
                break;
        }

        return dialog;
    }

    @Override
    public void onAttachFragment(Fragment aFragment) {
        // Cast directly, so every fragment attached here is expected to be a `PreferenceFragment`.
        currentFragmentActivity = (PreferenceFragment)aFragment;
        super.onAttachFragment(aFragment);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Titles are compared against localised resource strings. About and shop finish the screen
        // (see `onStop`), the UI-style entry opens dialog 29, and what's new starts a new task.
        // Any other header falls back to the default behaviour, which opens its fragment.
        Header header = (Header)l.getItemAtPosition(position);
        Resources resources = IMplusApp.getInstance().getResources();
        String title = header.getTitle(resources).toString();
        if(StringUtils.equals(title, resources.getString(de.evrizo.R.string.about))) {
            isAboutPressed = true;
            finish();
        } else if(StringUtils.equals(title, resources.getString(de.evrizo.R.string.enforcement_ui_style))) {
            showDialog(29);
        } else if(StringUtils.equals(title, resources.getString(de.evrizo.R.string.preferences_show_new))) {
            FlurryManager.logAction("whats-new-shown", "PreferencesTablet");
            Intent i = new Intent(this, WhatsNewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if(StringUtils.equals(title, resources.getString(de.evrizo.R.string.menu_iap_shop))) {
            isShopPressed = true;
            finish();
        } else {
            super.onListItemClick(l, v, position, id);
        }
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The header list is rebuilt and the name is accepted only if some header's fragment
        // equals it; information headers have a null fragment and never match a non-null name.
        if (fragmentName == null) {
            return false;
        }
        List<Header> headers = new ArrayList<Header>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (StringUtils.equals(fragmentName, header.fragment)) {
                return true;
            }
        }
        return false;
    }
}
