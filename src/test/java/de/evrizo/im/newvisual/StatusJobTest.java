package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 16: custom statuses are made, checked, stored and applied; "I am here" needs consent and location; auto-away. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private Runnable putBackStatuses;

    @Before
    public void rememberStatuses() {
        putBackStatuses = keepStatuses();
    }

    @After
    public void putBackStatuses() {
        putBackStatuses.run();
    }

    /** Statuses live in the JVM-wide database, the global status in a static: returns what puts back what a test changes. */
    static Runnable keepStatuses() {
        List<StoredStatus> statuses = StatusManager.getInstance().getStatusesFromDB();
        byte status = IMplusApp.getTransport().getGlobalStatus();
        String psm = IMplusApp.getTransport().getGlobalStatusPsm();
        return () -> {
            StatusManager.getInstance().removeAllStatuses();
            for (StoredStatus stored : statuses) {
                StatusManager.getInstance().storeStatus(stored);
            }
            IMplusApp.getTransport().setGlobalStatus(status, psm, false);
        };
    }

    @Test
    public void customStatusSavedAndUsedFromStatusesScreen() {
        StatusManager.getInstance().removeAllStatuses();
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        CustomStatusesActivity.show(main);
        CustomStatusesActivity list = Robolectric.buildActivity(CustomStatusesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(0);
        EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.psm)).setText("Coffee break");
        ((Spinner) editor.findViewById(R.id.statuses)).setSelection(1);
        editor.findViewById(R.id.saveanduse_status_btn).performClick();

        assertTrue(editor.isFinishing() && list.isFinishing());
        assertTrue(StatusManager.getInstance().getStatusesFromDB().contains(new StoredStatus((byte) 2, "Coffee break")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TransportManager tm = IMplusApp.getTransport();
        assertEquals(2, tm.getGlobalStatus());
        assertEquals("Coffee break", tm.getGlobalStatusPsm());
        assertEquals(2, SettingsManager.getLastGlobalStatus((byte) 0));
    }

    @Test
    public void editorRefusesDuplicateEmptyAndOverlongText() {
        StatusManager.getInstance().removeAllStatuses();
        StatusManager.getInstance().storeStatus(new StoredStatus((byte) 1, "Here"));
        Robolectric.buildActivity(PhoneMainActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditGlobalStatusActivity.class)
                .putExtra("globalstatus", (byte) 1).putExtra("globalstatuspsm", "");
        EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class, intent).setup().get();
        EditText psm = editor.findViewById(R.id.psm);
        assertFalse(psm.getText().toString().isEmpty());
        for (String text : new String[] {"Here", "", StringUtils.repeat("x", 131)}) {
            psm.setText(text);
            editor.findViewById(R.id.save_status_btn).performClick();
            assertFalse(text, editor.isFinishing());
        }
        assertEquals(editor.getString(de.evrizo.R.string._no_longer_130), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StatusManager.getInstance().getStatusesFromDB().size());
        psm.setText(StringUtils.repeat("x", 130));
        editor.findViewById(R.id.save_status_btn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(2, StatusManager.getInstance().getStatusesFromDB().size());
    }

    @Test
    public void editingStoredStatusReplacesItsRow() {
        StatusManager.getInstance().removeAllStatuses();
        StatusManager.getInstance().storeStatus(new StoredStatus((byte) 1, "At work"));
        long id = StatusManager.getInstance().getStatusesFromDB().get(0).getId();
        Robolectric.buildActivity(PhoneMainActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditGlobalStatusActivity.class)
                .putExtra("globalstatusid", id).putExtra("globalstatus", (byte) 1).putExtra("globalstatuspsm", "At work");
        EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.psm)).setText("At home");
        ((Spinner) editor.findViewById(R.id.statuses)).setSelection(2);
        editor.findViewById(R.id.save_status_btn).performClick();

        StoredStatus only = StatusManager.getInstance().getStatusesFromDB().get(0);
        assertEquals(1, StatusManager.getInstance().getStatusesFromDB().size());
        assertEquals(id, only.getId());
        assertEquals(new StoredStatus((byte) 3, "At home"), only);
    }

    @Test
    public void iAmHereNeedsConsentAndLocationThenSendsMapLinkAndThePickerClosesForItsStatusList() throws Exception {
        StandInGate gate = new StandInGate();
        GateTestSupport.startGate(gate);
        try {
            TransportManager tm = StatusWidgetJobTest.connectJabber("harry");
            SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
            shadowOf(Utils.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(Utils.lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            StatusManager.getInstance().removeAllStatuses();
            PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PhoneMainActivity.class).putExtra("open_tab", "contacts")).setup().get();
            // a tap on the own status line reaches the view that holds it
            View statusLine = (View) main.findViewById(R.id.account_own_status).getParent();
            statusLine.performClick();
            ListView statuses = ShadowDialog.getLatestDialog().findViewById(R.id.statuseslist);
            byte before = tm.getGlobalStatus();
            statuses.performItemClick(null, 3, 3);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false));
            assertEquals(main.getString(de.evrizo.R.string.gps_is_disable),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertEquals(before, tm.getGlobalStatus());

            shadowOf(Utils.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            statuses.performItemClick(null, 3, 3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(7, tm.getGlobalStatus());
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(52.52);
            here.setLongitude(13.405);
            shadowOf(Utils.lm).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tm.getGlobalStatusPsm(), tm.getGlobalStatusPsm().endsWith("w.gpsed.com/w?lat=52.520000&lon=13.405000"));
            statuses.performItemClick(null, 0, 0);

            statusLine.performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            picker.findViewById(R.id.manage_all_statuses).performClick();
            assertFalse(picker.isShowing());
            assertEquals(CustomStatusesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
            GateTestSupport.stopGate(gate);
        }
    }

    @Test
    public void autoAwayOnPushAndRestore() {
        TransportManager tm = IMplusApp.getTransport();
        boolean autoAwayBefore = SettingsManager.isAutoAwayEnabled();
        try {
            SettingsManager.setBooleanProperty("push_autoaway", true);
            tm.setGlobalStatus((byte) 1, "Around", false);
            IMplusApp.setAutowayStatus();
            assertEquals(2, tm.getGlobalStatus());
            assertEquals(SettingsManager.getPushAutoawayText(), tm.getGlobalStatusPsm());
            IMplusApp.restorePrevGlobalStatus();
            assertEquals(1, tm.getGlobalStatus());
            assertEquals("Around", tm.getGlobalStatusPsm());

            tm.setGlobalStatus((byte) 3, "Busy", false);
            IMplusApp.setAutowayStatus();
            assertEquals(3, tm.getGlobalStatus());
            SettingsManager.setBooleanProperty("push_autoaway", false);
            tm.setGlobalStatus((byte) 1, "Around", false);
            IMplusApp.setAutowayStatus();
            assertEquals(1, tm.getGlobalStatus());
        } finally {
            SettingsManager.setBooleanProperty("push_autoaway", autoAwayBefore);
        }
    }
}
