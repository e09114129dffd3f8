/*
 * Base class for fragments with ad hooks; every ad method here is empty, so subclasses get no
 * banner (height 0), no ad display, and no restart. Only the top panel height holds logic, and
 * needShowContacts always answers true.
 */
package de.evrizo.im.newvisual.ads;

import android.content.res.Configuration;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.util.managers.SettingsManager;

public abstract class AdsFragment extends SafeFragment {
	
    /**
     * The fragment name passed in is not stored.
     */
    public AdsFragment(String fragmentName) {}
    protected void showAds() {}

    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /** This method defines height of banner container */
    protected int getBannerHeight() {
    	return 0;
    }

    protected void onSoftKeyboardShown(boolean isShowing) {}
    
    protected void restartAds(LinearLayout adBannersContainer) {}
    
    /** Calculates the top panel size. */
    protected int getTopPanelHeight() {
    	// Returns 50 for a tablet UI, for landscape, or when compact mode is disabled, and 39
    	// otherwise; for example, a phone in portrait with compact mode on gets 39.
    	return (IMplusApp.isTabletUI() || getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE || SettingsManager.isCompactModeDisabled() ? 50 : 39);
    }

    protected int getScreenOrientation() {
    	return IMplusApp.getInstance().getResources().getConfiguration().orientation;
    }
    
    public boolean needShowContacts() {
    	return true;
    }
}
