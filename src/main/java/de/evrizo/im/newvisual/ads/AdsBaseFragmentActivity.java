package de.evrizo.im.newvisual.ads;

import android.os.Bundle;

import de.evrizo.im.injection.Injector;
import de.evrizo.im.newvisual.BaseFragmentActivity;

/**
 * Base activity of the main screens. No ads are shown; the ad stack is not part of this build.
 */
public abstract class AdsBaseFragmentActivity extends BaseFragmentActivity {

    /**
     * activityName is ignored.
     */
    public AdsBaseFragmentActivity(String activityName) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.graph.inject(this);
    }
}
