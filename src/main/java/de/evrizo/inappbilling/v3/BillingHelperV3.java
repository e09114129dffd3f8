/*
 * Wraps IabHelper to run in-app purchases and report their outcome to registered
 * BillingEventsListener objects. The constructor configures Security, collects the device's Google
 * accounts and starts billing setup; once setup succeeds, owned purchases are queried and each one
 * is passed to every listener as verified or failed. Purchases launched from the buy methods carry
 * a developer payload built from those account names, and the payload is checked again when a
 * purchase or inventory result arrives. The hosting activity must forward its activity results to
 * onProcessActivityResult and call destroy when finished.
 */
package de.evrizo.inappbilling.v3;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.inappbilling.Consts;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.items.PurchaseItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BillingHelperV3 {
    private IabHelper mHelper;
    private List<BillingEventsListener> listeners = new ArrayList<BillingEventsListener>();
    /**
     * Google accounts captured once at construction; payload creation and payload checking both
     * use this snapshot, so accounts added later are not considered.
     */
    private Account accounts[];

    public BillingHelperV3(Context context) {
        Logger.d("Creating IAB helper.");
        // Security must be configured before getKeyFromCurrentConfig is called below, because the
        // key handed to IabHelper comes from this configuration.
        Security.setConfiguration(new Security.IConfiguration() {
            public byte[] getObfuscationSalt() {
                return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            }

            public String getPublicKey() {
                return "hQGfG1MOzd3G0OA7W1PfA/Bb7s1PXvoibDuPR8le/kGBgN1GZskQ8ZdHCJ66un7tEZePwfBHdurD" +
                        "zxiEcShyy8T7nxhYPpGTpR5muBoafbrpSyuo5kXijlThkJALiEzX6Ys8wkS0nDVxoJlNfgm5IZ3yLm" +
                        "WrgIhfMVR8wy5h6r51oDj9+payEpCsmkdxIfUT17eIHzMlWXD6I9RjR8lfSj6YuXO54lkBbnTvEKlG" +
                        "jdSsq2z2vpEoJ+LgT6NdheaDDUC/dTSBtX2pDbDWJeTegZMheWtusa+P53PC4kcbNtyIvOqLFss7nN" +
                        "1KDxeFeXnPN83h394gGYqKYL6n4EeIe6TaQ51DiSm9arNeWlgg/dcYBcq+lBcNIiUO5s3J7X4TR9EG" +
                        "56GDB+z6tVkO+7kUxSgGjb8kNTJZ2tvKkpC0gR1oCR1ElEBEGwpbQEexhXUsWSB4gUJyoCsbN8KLry" +
                        "WCFJOIgOpEyCceM2zBRG0oA/Y7ta25ktvk7amI1a4yLlvTZyghCkYu0fCHOaXKaczZyj2oC8pKXfBp" +
                        "n/SSVGRezkukCZflZDld3artFix8sKf72GlTUI8QecyUWcB3khuGQAeY7jydtW2VaTnn2gyqoTQ=";
            }
        });
        accounts = AccountManager.get(IMplusApp.getInstance()).getAccountsByType("com.google");
        mHelper = new IabHelper(context, Security.getKeyFromCurrentConfig());
        mHelper.enableDebugLogging(true);
        Logger.d("Starting setup.");
        // Setup completes asynchronously; on failure it only logs, so no inventory query runs and
        // listeners receive nothing.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.d("IAP Setup finished.");
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                Logger.d("IAP Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    void complain(String message) {
        Logger.e("**** IAP Error: " + message);
    }

    /**
     * Receives the initial inventory; every listener gets one call per owned purchase,
     * itemWasVerified if its payload passes checkPayload and itemVerificationWasFailed otherwise,
     * while null entries are skipped.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d("Query IAP inventory finished.");
            // On failure no listener is called at all.
            if (result.isFailure()) {
                complain("Failed to query IAP inventory: " + result);
                return;
            }
            Logger.d("Query IAP inventory was successful.");
            List<Purchase> purchases = inventory.getAllPurchases();
            for (int j = 0; j < purchases.size(); j++) {
                for (int i = 0; i < listeners.size(); i++) {
                    Purchase item = purchases.get(j);
                    if (item != null && verifyDeveloperPayload(item)) {
                        listeners.get(i).itemWasVerified(item);
                    } else if (item != null) {
                        listeners.get(i).itemVerificationWasFailed(item);
                    }
                }
            }
            Logger.d("Initial inventory query finished.");
        }
    };

    /**
     * Receives the result of a flow started by either buy method; listeners hear only about
     * purchases that both succeeded and passed the payload check, while failures are only logged.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d("IAP Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Logger.d("IAP Purchase successful.");
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).itemWasPurchased(purchase);
            }

        }
    };


    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return checkPayload(payload);
    }

    /**
     * Accepts a non-blank payload only when at least one captured account name matches one of its
     * entries, so with no accounts every non-blank payload fails.
     */
    public boolean checkPayload(String payload) {
        if (StringUtils.isNotBlank(payload)) {
            if (accounts.length != 0) {
                for (int i = 0; i < accounts.length; i++) {
                    if (checkPayloadKey(payload, accounts[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
        // a purchase without a payload is accepted
        return true;
    }

    /**
     * Splits the payload on semicolons, Base64-decodes each entry and compares it with the account
     * name. For accounts a and b the buy methods send enc(a);enc(b); and split drops the trailing
     * empty piece, leaving two entries to compare. A decoding exception ends the whole check with
     * false instead of trying the remaining entries.
     */
    public static boolean checkPayloadKey(String payload, Account account) {
        try {
            String[] payloadKeys = payload.split(";");
            for (int i = 0; i < payloadKeys.length; i++) {
                String name = account.name;
                if (StringUtils.equals(new String(Base64.decode(payloadKeys[i].getBytes())), name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds the payload from each account name, Base64-encoded and followed by a semicolon, the
     * format checkPayloadKey splits; with no accounts the payload is empty, which checkPayload
     * accepts.
     */
    public void onBuyProductButtonClicked(Activity caller, PurchaseItem product) {
        Logger.d("Upgrade button clicked; launching purchase flow for upgrade.");
        StringBuffer payload = new StringBuffer();
        if (accounts.length != 0) {
            for (int i = 0; i < accounts.length; i++) {
                Account check = accounts[i];
                String name = check.name;
                payload.append(Base64.encode(name.getBytes())).append(";");
            }
        }
        // IabHelper expects request code 10001 back through onProcessActivityResult, so the caller
        // must forward that result unchanged.
        mHelper.launchPurchaseFlow(caller, product.getName(), 10001, mPurchaseFinishedListener, payload.toString());
    }

    /**
     * Sends the same payload as onBuyProductButtonClicked but launches a subs purchase, and only
     * when IabHelper reports subscription support; otherwise it only logs.
     */
    public void onBuySubscriptionButtonClicked(Activity caller, PurchaseItem subscription) {
        if (mHelper.subscriptionsSupported()) {
            StringBuffer payload = new StringBuffer();
            if (accounts.length != 0) {
                for (int i = 0; i < accounts.length; i++) {
                    Account check = accounts[i];
                    String name = check.name;

                    payload.append(Base64.encode(name.getBytes())).append(";");
                }

            }
            Logger.d("Launching purchase flow for infinite gas subscription.");
            mHelper.launchPurchaseFlow(caller, subscription.getName(), "subs",
                    10001, mPurchaseFinishedListener, payload.toString());
        } else {
            complain("Subscriptions not supported on your device yet. Sorry!");
        }
    }

    /**
     * Must receive the activity result for request 10001 so IabHelper can finish the flow and call
     * mPurchaseFinishedListener; exceptions thrown while handling are logged, not rethrown.
     */
    public void onProcessActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("IAP onProcessActivityResult " + requestCode + "," + resultCode + "," + data);
        try {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Logger.d("IAP result handled with error", e);
        }
        Logger.d("onActivityResult handled by IAP Util.");
    }

    /**
     * Clears mHelper after disposal, so the buy and result methods, which dereference it, must not
     * be called afterwards; calling destroy twice is harmless.
     */
    public void destroy() {
        Logger.d("Destroying IAP helper.");
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Null listeners are ignored so the notification loops never meet null; adding the same
     * listener twice makes it receive every event twice.
     */
    public void addBillingListener(BillingEventsListener billingEventsListener) {
        if (billingEventsListener != null) {
            listeners.add(billingEventsListener);
        }
    }

    public void removeBillingListener(BillingEventsListener billingEventsListener) {
        listeners.remove(billingEventsListener);
    }


    /**
     * Logs stored purchases as name (state) pairs separated by commas, for example two items give
     * "IAP purchases: x (s1), y (s2)"; any Throwable is logged as a warning, so logging never
     * breaks the caller.
     */
    public void logAllPurchasedItems(Context context) {
        try {
            Vector<PurchaseItem> items = PurchaseStore.queryAllPurchasedItems();
            if (items != null && items.size() > 0) {
                StringBuilder buf = new StringBuilder(100);
                buf.append("IAP purchases: ");
                final int size = items.size();
                int i = 0;
                String item;
                Consts.PurchaseState state;
                char ch;
                for (; i < size; i++) {
                    item = Security.unobfuscate(context, Security.getSalt(), items.get(i).getName());
                    state = items.get(i).getQuantity();
                    ch = ' ';
                    buf.append(item)
                            .append(ch).append('(').append(state).append(')');
                    if (i < size - 1) {
                        buf.append(',').append(' ');
                    }
                }
                Logger.i(buf.toString());
            } else {
                Logger.i("IAP: no iap items has been found");
            }
        } catch (Throwable e) {
            Logger.w("Error while logging all IAP", e);
        }
    }
}
