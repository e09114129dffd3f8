/*
 * Builds the catalogue of purchasable items for the in-app shop, one per ProductsCode. Each item
 * pairs a store product id with its current purchase state from PurchaseStore, and with the
 * drawable and string resources used to render it. getAllItemProducts calls
 * createPurchaseItemByCode for every code in a fixed order, so the list order is SKYPE, BEEP,
 * NOADS, OTR.
 */
package de.evrizo.inappbilling.items;

import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.Consts;
import de.evrizo.inappbilling.PurchaseStore;

import java.util.Vector;

public class PurchaseItemsFactory {

    public PurchaseItemsFactory() {

    }

    /**
     * Returns null for a code not handled below; the purchase state is read from the store at call
     * time, so each call reflects the latest stored state.
     */
    public PurchaseItem createPurchaseItemByCode(ProductsCode code) {
        PurchaseItem purchaseItem = null;
        switch (code) {
        case SKYPE:
            // SKYPE and NOADS look up their state with two product ids, an older one and the id
            // they are now sold under, and pass 1 as the fourth argument; BEEP and OTR have a
            // single id and pass 0.
            purchaseItem = new PurchaseItem(code, "skype_subscribtion", getStateFromStore("skype_for_lite_package_2013",
                    "skype_subscribtion"), 1, new int[]{R.drawable.shop_skype_icon_white, R.drawable.shop_skype_icon_black}, new int[]{R.drawable.ver6_iap_blue_button_selector, R.drawable.ver6_iap_blue_button_selector_black}, de.evrizo.R.string.billing_skype_in_lite_title, de.evrizo.R.string.billing_skype_in_lite_post_title, de.evrizo.R.string.billing_skype_in_lite_detailed_text);
            break;
        case BEEP:
            purchaseItem = new PurchaseItem(code, "implus_beep_service_package", getStateFromStore("implus_beep_service_package"), 0, new int[]{R.drawable.shop_beep_icon_white, R.drawable.shop_beep_icon_black}, new int[]{R.drawable.ver6_iap_green_button_selector, R.drawable.ver6_iap_green_button_selector_black}, de.evrizo.R.string.beep_billing_header_title, de.evrizo.R.string.beep_billing_description_1, de.evrizo.R.string.beep_billing_description_long);
            break;
        case NOADS:
            purchaseItem = new PurchaseItem(code, "noads_subscription", getStateFromStore("no_ads_package_2013", "noads_subscription"), 1, new int[]{R.drawable.shop_no_ads_icon_white, R.drawable.shop_no_ads_icon_black}, new int[]{R.drawable.ver6_iap_red_button_selector, R.drawable.ver6_iap_red_button_selector_black}, de.evrizo.R.string.billing_no_ads_package, de.evrizo.R.string.billing_title_info, de.evrizo.R.string.billing_adsfree_option_description);
            break;
        case OTR:
            purchaseItem = new PurchaseItem(code, "implus_otr_package", getStateFromStore("implus_otr_package"), 0, new int[]{R.drawable.shop_otr_icon_white, R.drawable.shop_otr_icon_black}, new int[]{R.drawable.ver6_iap_brown_button_selector, R.drawable.ver6_iap_brown_button_selector_black}, de.evrizo.R.string.otr_billing_header_title, de.evrizo.R.string.otr_billing_description_1, de.evrizo.R.string.otr_billing_description_long);
            break;
        }
        return purchaseItem;
    }

    private Consts.PurchaseState getStateFromStore(String itemCode) {
        return PurchaseStore.getInAppItemState(itemCode);
    }

    /**
     * Delegates to the two-id PurchaseStore lookup; how the two stored states are combined is
     * decided there.
     */
    private Consts.PurchaseState getStateFromStore(String oldIapItem, String newIapItem) {
        return PurchaseStore.getInAppItemState(oldIapItem, newIapItem);
    }

    public Vector<PurchaseItem> getAllItemProducts() {
        Vector<PurchaseItem> productsVector = new Vector<PurchaseItem>();

        productsVector.add(createPurchaseItemByCode(ProductsCode.SKYPE));
        productsVector.add(createPurchaseItemByCode(ProductsCode.BEEP));
        productsVector.add(createPurchaseItemByCode(ProductsCode.NOADS));
        productsVector.add(createPurchaseItemByCode(ProductsCode.OTR));

        return productsVector;
    }
}
