package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.ExtrasManager;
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

    private static TransportsListActivity pickStatus() {
        StatusWidgetActivity screen = Robolectric.buildActivity(StatusWidgetActivity.class).setup().get();
        ((ListView) screen.findViewById(R.id.statuseslist)).performItemClick(null, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransportsListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TransportsListActivity.class, next).setup().get();
    }
}
