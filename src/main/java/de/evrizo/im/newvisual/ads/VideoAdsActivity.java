/*
 * Offers two ways to get rid of ads, buying a package or watching video ads. onCreate sets the
 * layout, stores the log text view in the inherited logView field, and gives each button a click
 * listener built with this activity. The static handleAdsClick only records analytics and logs for
 * each button id. For the clear_db id it also wipes the billing database.
 */
package de.evrizo.im.newvisual.ads;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import de.evrizo.im.newvisual.iap.BaseActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.PushPreferences;
import de.evrizo.im.util.common.Tracker;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.BillingDatabase;

public class VideoAdsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GCMRegistrar.c(this);

        setContentView(R.layout.ver6_video_ads_activity);
        // logView is not declared in this class, so it belongs to a superclass. It must be
        // assigned after setContentView, because findViewById returns null before a layout is set.
        logView = (TextView) findViewById(R.id.log);

        findViewById(R.id.buy_no_ads_package).setOnClickListener(new BuyNoAdsListener(VideoAdsActivity.this));
        findViewById(R.id.watch_video_ads).setOnClickListener(new WatchVideoAdsListener(VideoAdsActivity.this));
    }

    public static void handleAdsClick(View v) {
        switch (v.getId()) {

            case R.id.watch_video_ads: {
                Tracker.trackEvent("watch-video-ads-button-click","VideoAdsActivity");
                break;

            }

            case R.id.buy_no_ads_package: {
                Tracker.trackEvent("iap-click-noads-package","VideoAdsActivity");
                Logger.info("Billing buying: No ads Package");
                break;
            }

            // Besides emptying the billing database, this resets the marketbdinit preference to
            // false. Any view id not listed here is ignored.
            case R.id.clear_db: {
                Logger.info("Clear db");
                BillingDatabase.clear();
                PushPreferences.putBoolean("marketbdinit", false);
                break;
            }
        }
    }
}
