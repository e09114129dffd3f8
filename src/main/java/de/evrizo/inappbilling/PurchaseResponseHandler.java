package de.evrizo.inappbilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.evrizo.im.ads.AdwhirlBanner;
import de.evrizo.im.base.IMplusApp;

/**
 * Forwards billing responses to at most one purchase observer and one restore observer, each held
 * in a static field.
 */
public class PurchaseResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * The PurchaseObserver gets callbacks about purchases so that the UI can
	 * be updated.
	 */
	private static PurchaseObserver sPurchaseObserver;

	private static RestoreObserver sRestoreObserver;


    /**
     * Only one observer is kept; registering replaces any earlier one.
     */
    public synchronized static void register(PurchaseObserver purchaseObserver) {
        sPurchaseObserver = purchaseObserver;
    }

    /**
     * The argument is ignored; whichever observer is registered is cleared.
     */
    public synchronized static void unregister(PurchaseObserver purchaseObserver) {
        sPurchaseObserver = null;
    }

    public synchronized static void registerRestorer(RestoreObserver restoreObserver) {
        sRestoreObserver = restoreObserver;
    }

    public synchronized static void unregisterRestorer(RestoreObserver restoreObserver) {
        sRestoreObserver = null;
    }


	public static void checkBillingSupportedResponse(boolean billingSupported) {
		if (sRestoreObserver != null)
			sRestoreObserver.onBillingSupported(billingSupported);
	}

	/**
	 * Called with information about a purchase. The purchase is stored on a
	 * background thread and the registered observer, if any, is notified.
	 * 
	 * @param context
	 *            the context
	 * @param purchaseState
	 *            the purchase state of the product
	 * @param productId
	 *            the product ID
	 * @param orderId
	 *            a string representing the order
	 * @param purchaseTime
	 *            the time the product was purchased
	 * @param developerPayload
	 *            the developer provided "payload" associated with the order
	 */
	public static void purchaseResponse(final Context context,
			final Consts.PurchaseState purchaseState, final String productId,
			final String orderId, final long purchaseTime,
			final String developerPayload) {
		// Storing runs on a new thread, so the caller returns before the purchase is saved or the
		// observer is notified.
		new Thread(new Runnable() {
			public void run() {
				// save the purchase
				String oId = PurchaseSecurity.obfuscate(context,
						PurchaseSecurity.getSalt(), orderId);
				String pId = PurchaseSecurity.obfuscate(context,
						PurchaseSecurity.getSalt(), productId);
				int quantity  = PurchaseStore.updatePurchase(oId, pId,
						purchaseState, purchaseTime, developerPayload);

				// Runs only after the store update above has returned.
				AdwhirlBanner.getConfiguration().checkAdsDisabled();
				
				IMplusApp.getTransport().updateSkypePurchasedForLite();
				
				// Same lock as register/unregister, so the observer cannot be swapped while it is
				// read and called.
				synchronized (PurchaseResponseHandler.class) {
					final PurchaseObserver observer = sPurchaseObserver;
					if (observer != null) {
						observer.postPurchaseStateChange(purchaseState,
								productId, quantity, purchaseTime, developerPayload);
					}
				}
			}
		}).start();

	}

	/**
	 * Called when a response to a request purchase message arrives. The
	 * response code indicates whether the request has failed or succeeded.
	 * 
	 * @param context
	 *            the context
	 * @param request
	 *            the request that this response is for
	 * @param responseCode
	 *            the response code for the request
	 */
	public static void responseCodeReceived(final Context context,
			final PurchaseBillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		// Copied to a local so the null check and the call use the same observer.
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.onRequestPurchaseResponse(request, responseCode);
		}

	}

	/**
	 * Called when a response to a restore transactions request arrives; it is
	 * forwarded to the registered restore observer, if any.
	 * 
	 * @param context
	 *            the context
	 * @param request
	 *            the request that this response is for
	 * @param responseCode
	 *            the response code for the request
	 */
	public static void responseCodeReceived(final Context context,
			final PurchaseBillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		if (sRestoreObserver != null)
			sRestoreObserver.onRestoreTransactionsResponse(request, responseCode);
	}

	/**
	 * Called when the billing service needs to interact with the user. The
	 * intent is forwarded to the running activity, if it is there; otherwise
	 * this is only logged.
	 * 
	 * @param pendingIntent
	 *            the pending intent for the buy page
	 * @param intent
	 *            the intent containing the information about how to display a
	 *            purchase dialog to the user
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent intent) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			Log.d(TAG, "UI is not running");
		} else {
			observer.startBuyPageActivity(pendingIntent, intent);
		}	
	}
}
