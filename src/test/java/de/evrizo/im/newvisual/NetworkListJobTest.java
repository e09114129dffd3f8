package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.ExtrasManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

/** With no account, a status picked in the widget's status screen opens the network list; its Beep promo shows once. */
@RunWith(RobolectricTestRunner.class)
public class NetworkListJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    @Test
    public void statusWithoutAccountOpensNetworkList() {
        TransportsListActivity list = pickStatus();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo instanceof BeepPromoDialog && promo.isShowing());
        promo.findViewById(R.id.beep_promo_register).performClick();
        assertEquals(BeepConfActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(promo.isShowing());

        ShadowDialog.reset();
        list = pickStatus();
        assertNull(ShadowDialog.getLatestDialog());
        ListView rows = list.getListView();
        int pos = 0;
        while (((SimpleIconifiedText) rows.getAdapter().getItem(pos)).getCharKey() != 'J') {
            pos++;
        }
        rows.performItemClick(null, pos, pos);
        Intent conf = shadowOf(list).getNextStartedActivity();
        assertEquals(TransportConfActivity.class.getName(), conf.getComponent().getClassName());
        assertEquals("J", conf.getStringExtra(ExtrasManager.TR_TO_CONFIGURE_KEY));
        assertTrue(list.isFinishing());
    }

    /** No SIM or network country, on wifi, the last fix 2 h old: the cached IP location (RU) picks the grid's lists. */
    @Test
    public void cachedIpLocationPicksTheCountrysNetworkList() {
        Context app = IMplusApp.getInstance();
        boolean wasWifi = ConnectivityReceiver.isWifiConnection();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setTime(System.currentTimeMillis() - 2 * 3600000L);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
            SettingsManager.setStringProperty("ads-location-config", "<GeoLocation><CountryCode>RU</CountryCode></GeoLocation>");
            SettingsManager.setLongProperty("ads-location-update", System.currentTimeMillis());

            TransportsGridActivity grid = Robolectric.buildActivity(TransportsGridActivity.class).setup().get();
            GridView tiles = grid.findViewById(R.id.fragment_transports_grid_view_bottom);
            StringBuilder keys = new StringBuilder();
            for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
                keys.append(((SimpleIconifiedText) tiles.getAdapter().getItem(i)).getCharKey());
            }
            assertEquals("JXYAUD3H91", keys.toString()); // the RU/UA list
        } finally {
            ReflectionHelpers.setStaticField(ConnectivityReceiver.class, "isWifiConnection", wasWifi);
        }
    }

    private static TransportsListActivity pickStatus() {
        StatusWidgetActivity screen = Robolectric.buildActivity(StatusWidgetActivity.class).setup().get();
        ((ListView) screen.findViewById(R.id.statuseslist)).performItemClick(null, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransportsListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TransportsListActivity.class, next).setup().get();
    }
}
