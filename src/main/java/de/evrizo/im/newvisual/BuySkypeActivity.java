/*
 * Activity that offers the Skype package or the Pro version through in-app billing. It follows the
 * same lifecycle as the No Ads screen. onCreate inflates the layout, creates a handler-backed
 * observer, wires the buttons, registers the observer and shows managed dialog 1 when the market
 * database is not initialized. onStart re-registers the observer and onStop unregisters it. The
 * static show and processClick are shared with BuySkypeDialog. Unlike the No Ads variant, show
 * attaches the dialog to the activity it is given.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.a_2;
import android.view.View;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Log;
import de.evrizo.im.util.globals.Analytics;
import de.evrizo.im.util.globals.Settings;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.Billing;
import de.evrizo.inappbilling.BillingDatabase;

public class BuySkypeActivity extends BuyItemsActivity {

    private Handler mHandler;
    private IMMarketPurchaseObserver purchaseObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_2.a(this);
        setContentView(R.layout.ver6_skype_billing_activity);

        // The Handler is created on the thread running onCreate, which is the thread the observer
        // is constructed with.
        mHandler = new Handler();
        purchaseObserver = new IMMarketPurchaseObserver(this, this, mHandler);
        setupWidgets();
        // Registering here and again in onStart keeps the observer in place after creation and
        // after each return from onStop.
        Billing.registerObserver(purchaseObserver);
        if(!Settings.isMarketDbInitialized())
            showDialog(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Billing.registerObserver(purchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on stop keeps billing events from reaching this screen while it is hidden.
        Billing.unregisterObserver();
    }

    private void setupWidgets() {
        logView = (TextView) findViewById(R.id.log);
        View buySkypePackageButton = findViewById(R.id.buy_skype_package);
		buySkypePackageButton.setOnClickListener(new BuySkypePackageListener(this));

        View buyProVersionButton = findViewById(R.id.buy_pro_version);
		buyProVersionButton.setOnClickListener(new BuySkypeProListener(this));
    }
    /**
     * In dialog mode managed dialog 34 is removed and shown again on the given activity, so it is
     * rebuilt each time; a null activity shows nothing. Otherwise this activity is launched from
     * the argument.
     */
    public static void show(Activity activity) {
        if (IMplusApp.isDialogMode()) {
            if (activity != null) {
                activity.removeDialog(34);
                activity.showDialog(34);
            }
        } else {
            Intent buyIntent = new Intent(activity, BuySkypeActivity.class);
            activity.startActivity(buyIntent);
        }
    }
    /**
     * Any id other than the three handled cases is ignored.
     */
    public static void processClick(View view, Activity ca) {
        switch (view.getId()) {
            case R.id.buy_skype_package:
                Analytics.trackEvent("buy-skype-package", "BuySkypeActivity");
                Log.log("Billing buying: Skype Package");
                // Dialog 2 is shown only while the skype_for_lite_package_2012 preference is
                // false; otherwise the click only tracks and logs.
                if(!IMplusApp.getPreferences().getBoolean("skype_for_lite_package_2012", ""))
                    ca.showDialog(2);
                break;
            case R.id.buy_pro_version:
                Analytics.trackEvent("buy-pro-version", "BuySkypeActivity");
                Log.log("Billing buying: Pro version");
                AboutActivity.buyIMplusPro(ca);
                break;
            case R.id.clear_db:
                Log.log("Clear db");
                // The billing database is cleared and the marketbdinit setting is set to false
                // together.
                BillingDatabase.clear();
                Settings.setBoolean("marketbdinit", false);
        }
    }

}
