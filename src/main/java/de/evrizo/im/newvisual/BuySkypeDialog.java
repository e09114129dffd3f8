/*
 * Dialog form of the Skype purchase screen, inflating the same layout as BuySkypeActivity. A
 * purchase observer bound to this dialog is registered in the constructor and unregistered in
 * dismiss. Clicks are handed, with the owning activity, to BuySkypeActivity.processClick.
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

public class BuySkypeDialog extends BuyItemsDialog {

    private Activity activity;
	private Handler mHandler;
	private IMMarketPurchaseObserver purchaseObserver;

    public BuySkypeDialog(Activity act) {
        super(act, "Buy Skype dialog");
		activity = act;

		// The layout is inflated with the caller activity's context.
		setContentView(a_2.a((Context) act).inflate(R.layout.ver6_skype_billing_activity, null));
		mHandler = new Handler();

		purchaseObserver = new IMMarketPurchaseObserver(this, act, mHandler);
		// Registration happens only here, so showing the dialog again after a dismissal leaves no
		// observer registered.
		Billing.registerObserver(purchaseObserver);

        logView = (TextView) findViewById(R.id.log);

        View buySkypePackageButton = findViewById(R.id.buy_skype_package);
		buySkypePackageButton.setOnClickListener(new BuySkypeDialogPackageListener(this));

        View buyProVersionButton = findViewById(R.id.buy_pro_version);
		buyProVersionButton.setOnClickListener(new BuySkypeDialogProListener(this));
	}
    final void onClickHandler(View view) {  //it has to call activity.showDialog
          BuySkypeActivity.processClick(view, activity);
    }
	@Override
	public void dismiss() {
        // Unregistering comes before super.dismiss so no callback writes into a closing dialog.
        Billing.unregisterObserver();
		super.dismiss();
	}
	@Override
	public void show() {
		// Pure delegation; no billing setup happens on show.
		super.show();
	}

}
