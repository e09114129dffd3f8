/*
 * Abstract base for purchase dialogs that keep an on-screen log of billing events.
 * logProductActivity formats an entry as a bold product id followed by text, and prependLogEntry
 * puts each new entry above the older ones. The nested IMMarketPurchaseObserver turns billing
 * callbacks into such entries and closes the dialog once an item reaches PURCHASED. Subclasses
 * inflate their layout, assign logView, and register an observer bound to themselves.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.b.a_2;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import de.evrizo.im.util.Log;
import de.evrizo.inappbilling.ProductInfo;
import de.evrizo.inappbilling.PurchaseObserver;
import de.evrizo.inappbilling.PurchaseState;
import de.evrizo.inappbilling.ResponseCode;

public abstract class BuyItemsDialog extends SafeDialog {

    /**
     * Subclasses must assign this before any billing callback arrives, because each log call reads
     * and writes its text.
     */
    protected TextView logView;

	public BuyItemsDialog(Activity activity, String caller) {
		super(activity, a_2.V(), caller);
	}

    final void logProductActivity(String product, String activity) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Html.fromHtml renders the product id in bold, followed by ": " and the activity text.
        sb.append(Html.fromHtml("<b>"+product+"</b>: "));
        sb.append(activity);
        prependLogEntry(sb);
    }

    /**
     * Newest entry first: with the log holding "a\n", adding "b" yields "b\na\n", and an empty log
     * yields just "b\n".
     */
    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
        contents.append(logView.getText());
        logView.setText(contents);
    }

    protected static class IMMarketPurchaseObserver extends PurchaseObserver {
		private BuyItemsDialog dialog;
		
		public IMMarketPurchaseObserver(BuyItemsDialog act, Activity activity, Handler handler) {
			super(activity, handler);
			dialog = act;
		}

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
            Log.log("Billing onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            // Without a payload only the state is logged; otherwise the payload goes on a new line
            // indented by a tab, for example "PURCHASED\n\tabc".
            if (developerPayload == null) {
                dialog.logProductActivity(itemId, purchaseState.toString());
            } else {
                dialog.logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            // Only a completed purchase closes the dialog; other states are just logged.
            if (purchaseState == PurchaseState.PURCHASED) {
                dialog.dismiss();
            }
        }

        @Override
        public void onRequestPurchaseResponse(ProductInfo request, ResponseCode responseCode) {
            Log.log("Billing responce for product" + request.productId + ": " + responseCode);

            // RESULT_OK means the request was sent, not that the item was bought; that is reported
            // later through onPurchaseStateChange.
            if (responseCode == ResponseCode.RESULT_OK) {
                Log.log("Billing purchase was successfully sent to server");
                dialog.logProductActivity(request.productId, "sending purchase request");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                Log.log("Billing user canceled purchase");
                dialog.logProductActivity(request.productId, "dismissed purchase dialog");
            } else {
                Log.log("Billing purchase failed");
                dialog.logProductActivity(request.productId, "request purchase returned " + responseCode);
            }
        }

	}

}
