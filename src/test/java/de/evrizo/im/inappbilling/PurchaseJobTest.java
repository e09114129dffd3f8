package de.evrizo.im.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.android.vending.billing.IInAppBillingService;

import de.evrizo.im.GateTestSupport;
import de.evrizo.gate.StandInGate;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryJobTest;
import de.evrizo.im.newvisual.AboutActivity;
import de.evrizo.im.newvisual.LicenceActivity;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.iap.IAPShopItemActivity;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.items.ProductsCode;

/** Job 25: the shop, buying through the store stand-in, and the licence key screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private static final String BEEP = "{\"orderId\":\"o1\",\"productId\":\"implus_beep_service_package\",\"purchaseState\":0,\"purchaseTime\":1}";

    /** A store that claims the Beep package is owned and sells anything, all with a signature that is not the store's. */
    static class ForgedStore extends IInAppBillingService.Stub {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = super.getPurchases(apiVersion, packageName, type, token);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(java.util.Collections.singletonList(BEEP)));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(java.util.Collections.singletonList("Zm9yZ2Vk")));
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
    }

    /** The app as started on a device whose store answers as ForgedStore; set by this test's own call. */
    public static class AppWithForgedStore extends IMplusApp {
        @Override
        public void onCreate() {
            IInAppBillingService.Stub.setTestService(new ForgedStore());
            super.onCreate();
        }
    }

    @After
    public void unpaidStore() throws Exception {
        IInAppBillingService.Stub.setTestService(null);
    }

    private static IAPShopItemActivity openBeepInShop() {
        Activity caller = Robolectric.buildActivity(AboutActivity.class).setup().get();
        IAPShopActivity.showBuyItemScreen(caller, ProductsCode.BEEP, "test", "test");
        IAPShopActivity shop = Robolectric.buildActivity(IAPShopActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.buy_beep_package).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.buy_otr_package).getVisibility());
        Intent item = shadowOf(shop).getNextStartedActivity();
        assertEquals(IAPShopItemActivity.class.getName(), item.getComponent().getClassName());
        IAPShopItemActivity details = Robolectric.buildActivity(IAPShopItemActivity.class, item).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.iap_buy_item).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.iap_get_free).getVisibility());
        return details;
    }

    @Test
    public void shopOffersBeepAndTheStoreAnswersUnpaid() {
        IAPShopItemActivity details = openBeepInShop();
        details.findViewById(R.id.iap_buy_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(details.isFinishing());
        assertFalse(PurchaseStore.checkBeepPurchased());
        assertFalse(IMplusApp.getTransport().isBeepPurchased());
    }

    @Test
    @Config(application = AppWithForgedStore.class)
    public void purchasesWithoutTheStoreSignatureUnlockNothing() throws Exception {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PurchaseStore.checkBeepPurchased());

        IAPShopItemActivity details = openBeepInShop();
        details.findViewById(R.id.iap_buy_item).performClick();
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", BEEP)
                .putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk");
        ReflectionHelpers.callInstanceMethod(details, "onActivityResult", ClassParameter.from(int.class, 10001),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, bought));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(details.isFinishing());
        assertFalse(PurchaseStore.checkBeepPurchased());
        assertFalse(IMplusApp.getTransport().isBeepPurchased());
    }

    @Test
    public void licenceKeyIsCheckedStoredAndRegisteredAtTheGate() throws Exception {
        StandInGate gate = new StandInGate();
        SettingsManager.setIntProperty("customgateport", gate.start(0));
        try {
            final LicenceActivity act = Robolectric.buildActivity(LicenceActivity.class).setup().get();
            EditText box = act.findViewById(R.id.licenceCodeBox);
            box.setText("abc");
            act.findViewById(R.id.registerlicence_btn).performClick();
            assertEquals(act.getString(de.evrizo.R.string._lic_incorrect_pls_check_input), ShadowToast.getTextOfLatestToast());
            assertEquals(null, SettingsManager.getStringProperty("LICENCE_KEY", null));

            box.setText(" AB12CD34EF56GH7 ");
            act.findViewById(R.id.registerlicence_btn).performClick();
            assertEquals("ab12cd34ef56gh7", SettingsManager.getStringProperty("LICENCE_KEY", null));
            HistoryJobTest.waitFor(() -> act.isFinishing());
        } finally {
            gate.stop();
        }
    }
}
