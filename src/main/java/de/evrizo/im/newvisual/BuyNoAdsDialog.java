/*
 * Dialog form of the No Ads purchase screen, inflating the same layout as BuyNoAdsActivity. The
 * constructor registers a purchase observer bound to this dialog, and dismiss unregisters it, so
 * callbacks reach the log only while the dialog is open. Button actions are handed to
 * BuyNoAdsActivity.processClick together with the owning activity.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.b.a_2;
import android.view.View;
import android.widget.TextView;

import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.Billing;

public class BuyNoAdsDialog extends BuyItemsDialog  {

    private Activity activity;
	private Handler mHandler;
	private IMMarketPurchaseObserver purchaseObserver;
	
	public BuyNoAdsDialog(Activity act) {
        super(act, "Buy no Ads dialog");
		activity = act;
		// The layout is inflated with the caller activity's context.
		setContentView(a_2.a((Context) act).inflate(R.layout.ver6_noads_billing_activity, null));
		mHandler = new Handler();

		purchaseObserver = new IMMarketPurchaseObserver(this, act, mHandler);
		// Registration happens once, at construction; show() does not register again after a
		// dismissal.
		Billing.registerObserver(purchaseObserver);

        logView = (TextView) findViewById(R.id.log);

        View buyNoAdsPackageButton = findViewById(R.id.buy_no_ads_package);
		buyNoAdsPackageButton.setOnClickListener(new BuyNoAdsDialogPackageListener(this));

        View buyProVersionButton = findViewById(R.id.buy_pro_version);
		buyProVersionButton.setOnClickListener(new BuyNoAdsDialogProListener(this));
	}
    final void onClickHandler(View view) {  //it has to call activity.showDialog
          BuyNoAdsActivity.processClick(view, activity);
    }
	@Override
	public void dismiss() {
        // The observer is dropped before the dialog closes, so a late billing callback cannot
        // write to the log of a closed dialog.
        Billing.unregisterObserver();
		super.dismiss();
	}
	@Override
	public void show() {
		// Only delegates; no billing setup happens on show.
		super.show();
	}

}
