package de.evrizo.inappbilling.v3;

/**
 * Billing events of BillingHelperV3. Listeners override the events they need.
 */
public class BillingEventsListener {
    public void itemWasVerified(Purchase purchase) {
    }

    public void itemWasPurchased(Purchase purchase) {
    }

    public void itemVerificationWasFailed(Purchase purchase) {
    }
}
