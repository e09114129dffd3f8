package de.evrizo.inappbilling;

/**
 * Base class for observers of billing-support and restore-transactions
 * responses. {@link PurchaseResponseHandler} forwards these responses to the
 * registered instance; subclasses override the callbacks they need.
 */
public class RestoreObserver {

	/**
	 * Callback telling whether In-app Billing is supported.
	 * 
	 * @param supported
	 *            true if In-app Billing is supported, false otherwise.
	 */
	public void onBillingSupported(boolean supported) {
	}

	/**
	 * Called with the response to a restore transactions request.
	 * 
	 * @param request
	 *            the RestoreTransactions request associated with this response
	 * @param responseCode
	 *            the response code indicating whether the request was
	 *            successfully sent.
	 */
	public void onRestoreTransactionsResponse(PurchaseBillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
	}

}
