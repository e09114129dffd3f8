/*
 * Keeps purchase state in two SQLite tables: markethistory holds one row per order, and
 * marketpurchased holds the latest state per product, with the state's ordinal stored in the
 * quantity column. Billing callbacks from the registered listener write through updatePurchase or
 * dropPurchase, then ask the transport and OTRManager to refresh their purchased flags. Readers
 * scan marketpurchased, convert each stored product id back with Security and compare it to a
 * plain product name, defaulting to CANCELED.
 */
package de.evrizo.inappbilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;
import de.evrizo.inappbilling.v3.Security;

import java.util.Calendar;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PurchaseStore {

	private static final String[] HISTORY_COLUMNS = { "_orderid", "orderproductId", "orderstate", "orderpurchaseTime",
			"developerPayload" };

	private static final String[] PURCHASED_COLUMNS = { "_id", "quantity" };

    /**
     * Each callback refreshes the Skype, OTR and Beep flags even when item is null, so those flags
     * are recomputed after every billing event, including ones without a purchase.
     */
    BillingEventsListener listener = new BillingEventsListener() {
        @Override
        public void itemWasVerified(Purchase item) {
            if (item != null) {
                // Ids are converted with the app-wide salt before storage; getInAppItemState
                // applies the reverse Security call, so both sides must use the same salt.
                String orderId = Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), item.getOrderId());
                String productId = Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), item.getSku());
                updatePurchase(orderId, productId, Consts.PurchaseState.valueOf(item.getPurchaseState()), item.getPurchaseTime(), item.getDeveloperPayload());
            }
            IMplusApp.getTransport().updateSkypePurchasedForLite();
            OTRManager.getInstance().updateOTRPurchased();
            IMplusApp.getTransport().updateBeepPurchased();
        }

        @Override
        public void itemWasPurchased(Purchase item) {
            if (item != null) {
                String orderId = Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), item.getOrderId());
                String productId = Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), item.getSku());
                // The analytics event carries the converted product id, not the SKU itself.
                FlurryManager.logEvent("iap-item-bought-by-user", "product-name", productId);
                updatePurchase(orderId, productId, Consts.PurchaseState.valueOf(item.getPurchaseState()), item.getPurchaseTime(), item.getDeveloperPayload());
            }
            IMplusApp.getTransport().updateSkypePurchasedForLite();
            OTRManager.getInstance().updateOTRPurchased();
            IMplusApp.getTransport().updateBeepPurchased();
        }

        @Override
        public void itemVerificationWasFailed(Purchase item) {
            if (item != null) {
                String productId = Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), item.getSku());
                // A failed verification keeps the product row but sets its state to CANCELED,
                // which checkInAppItemPurchased treats as not purchased.
                dropPurchase(productId);
            }
            IMplusApp.getTransport().updateSkypePurchasedForLite();
            OTRManager.getInstance().updateOTRPurchased();
            IMplusApp.getTransport().updateBeepPurchased();
        }
    };

	public PurchaseStore(Context context) {

		SQLiteDatabase myDB = null;
		try {
            IMplusApp.getMigrationHelper().execute(myDB, "Purchase", 1);
		} catch (Exception e) {
			Logger.w("Create purchase table error.", e);
		} finally {
			DBManager.safeClose(myDB);
		}
        // The listener is registered only in builds with useBeep; otherwise billing events do not
        // reach this store.
        if(BuildConfig.useBeep) {
            IMplusApp.getInstance().getBillingProcessor().addBillingListener(listener);
        }
	}

	/**
	 * Writes one markethistory row per order id via DBManager.replace; errors are logged and
	 * swallowed, so the caller cannot tell whether the row was saved.
	 */
	private static void insertOrder(String orderId, String productId, Consts.PurchaseState state, long purchaseTime,
			String developerPayload) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			ContentValues values = new ContentValues();
			values.put("_orderid", orderId);
			values.put("orderproductId", productId);
			values.put("orderstate", state.ordinal());
			values.put("orderpurchaseTime", purchaseTime);
			values.put("developerPayload", developerPayload);
			DBManager.replace(myDB, "markethistory", null, values);
		} catch (Exception e) {
			Logger.w("insertOrder error :", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * The quantity column receives a PurchaseState ordinal, which queryAllPurchasedItems parses
	 * back with PurchaseState.valueOf.
	 */
	private static void updatePurchasedItem(String productId, int quantity) {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			ContentValues values = new ContentValues();
			values.put("_id", productId);
			values.put("quantity", quantity);
			DBManager.replace(myDB, "marketpurchased", null, values);
		} catch (Exception e) {
			Logger.w("updatePurchasedItem error :", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

    /**
     * Equivalent to updatePurchasedItem(productId, CANCELED.ordinal()).
     */
    private static void dropPurchase(String productId) {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            ContentValues values = new ContentValues();
            values.put("_id", productId);
            values.put("quantity", Consts.PurchaseState.CANCELED.ordinal());
            DBManager.replace(myDB, "marketpurchased", null, values);
        } catch (Exception e) {
            Logger.w("updatePurchasedItem error :", e);
        } finally {
            DBManager.safeClose(myDB);
        }
    }

	/**
	 * Synchronized so two updatePurchase calls do not interleave; the history row is written
	 * first, then marketpurchased gets the new state.
	 */
	public static synchronized int updatePurchase(String orderId, String productId, Consts.PurchaseState purchaseState,
			long purchaseTime, String developerPayload) {

		Logger.v("Billing DB insert " + orderId + " " + productId + " " + purchaseState + " " + purchaseTime + " "
				+ developerPayload);

		int updatedRows = 0;
		insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try {
			myDB = DBManager.openWritableDB();

			c = DBManager.rawQuery(myDB, "markethistory", HISTORY_COLUMNS, "orderproductId=?",
					new String[] { productId }, null, null, null);
			// With no cursor the method returns before touching marketpurchased, leaving the
			// history row written but the product state unchanged.
			if (c == null) {
				return updatedRows;
			}

			updatePurchasedItem(productId, purchaseState.ordinal());

		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(myDB);
		}

		return updatedRows;
	}

	public static Vector<PurchaseItem> queryAllPurchasedItems() {
		// Returns null, not an empty vector, when the table is missing, the query yields no
		// cursor, or any row fails to parse; callers must check for null.
		if (!SQLUtils.existsTable("marketpurchased")) {
			return null;
		}
		SQLiteDatabase myDB = null;
		Cursor c = null;
		Vector<PurchaseItem> items = new Vector<PurchaseItem>();

		try {
			myDB = DBManager.openReadableDB();
			c = DBManager.rawQuery(myDB, "marketpurchased", PURCHASED_COLUMNS, null, null, null, null, null);
			if (c == null) {
				return null;
			}
			while (c.moveToNext()) {
				// getColumnIndexOrThrow makes a missing column end the read through the catch
				// below, which returns null.
				int productIdCol = c.getColumnIndexOrThrow("_id");
				int productQuCol = c.getColumnIndexOrThrow("quantity");
				// A stored value such as "2" is read as text, parsed to 2 and mapped through
				// PurchaseState.valueOf.
				items.add(new PurchaseItem(c.getString(productIdCol), Consts.PurchaseState.valueOf(Integer.parseInt(c
						.getString(productQuCol)))));
			}

			return items;
		} catch (Exception e) {
			Logger.w("Can't read dialog from DB ", e);
			return null;
		} finally {
			// Closing is wrapped separately so a failure there is logged instead of replacing the
			// value already being returned.
			try {
				if (c != null) {
					c.close();
				}
				DBManager.safeClose(myDB);
			} catch (Exception e) {
				Logger.w("Can't read dialog from DB ", e);
			}
		}

	}

	/**
	 * The subscription product counts at any time, the older package only before the cutoff
	 * checked in getInAppItemState(name, preName).
	 */
	public static boolean checkSkypePurchasedForLite() {
		return checkInAppItemSubscription("skype_for_lite_package_2013", "skype_subscribtion");
	}

    public static boolean checkBeepPurchased() {
        return checkInAppItemPurchased("implus_beep_service_package");
    }

    public static boolean checkOTRPurchased() {
        return true;
    }

	/**
	 * Scans every stored row, converts its id back and returns the state of the first match; no
	 * match, a missing table or any Throwable yields CANCELED.
	 */
	public static Consts.PurchaseState getInAppItemState(String name) {
		try {
			Vector<PurchaseItem> items = queryAllPurchasedItems();
			if (items != null) {
				for (int i = 0, size = items.size(); i < size; ++i) {
					String productId = Security.unobfuscate(IMplusApp.getInstance(), Security.getSalt(), items.get(i)
							.getName());
					Consts.PurchaseState quantity = items.get(i).getQuantity();
					if (StringUtils.equals(productId, name)) {
						return quantity;
					}
				}
			}
		} catch (Throwable e) {
			Logger.e("Get product info failed " + name, e);
		}
		return Consts.PurchaseState.CANCELED;
	}

    /**
     * A row matching name counts only while the current time is before the cutoff built on g; a
     * row matching preName counts at any time. The first qualifying row wins, so table order
     * decides between them.
     */
    public static Consts.PurchaseState getInAppItemState(String name, String preName) {
        try {
            Vector<PurchaseItem> items = queryAllPurchasedItems();
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    String productId = Security.unobfuscate(IMplusApp.getInstance(), Security.getSalt(), items.get(i)
                            .getName());
                    Consts.PurchaseState quantity = items.get(i).getQuantity();
                    if (StringUtils.equals(productId, name)) {
                        // the old product counts only before 2014-01-01 00:00:01
                        Calendar g = Calendar.getInstance();
                        g.set(2014, 0, 1, 0, 0, 1);
                        long adsOnTime = g.getTimeInMillis();
                        long currentTime = System.currentTimeMillis();
                        if (currentTime < adsOnTime) {
                            return quantity;
                        }
                    } if (StringUtils.equals(productId, preName)) {
                        return quantity;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e("Check Product Skype failed", e);
        }
        return Consts.PurchaseState.CANCELED;
    }

	/**
	 * True only for PURCHASED; any other state, including the CANCELED default, gives false.
	 */
	public static boolean checkInAppItemPurchased(String name) {
		return getInAppItemState(name) == Consts.PurchaseState.PURCHASED;
	}

    /**
     * Same PURCHASED test, applied to the two-name lookup.
     */
    public static boolean checkInAppItemSubscription(String name, String preName) {
        return getInAppItemState(name, preName) == Consts.PurchaseState.PURCHASED;
    }

}
