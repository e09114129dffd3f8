package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.implusfull.R;

/** Job 17: the home-screen widget is enabled and disabled, shows accounts and status, and opens the status picker. */
@RunWith(RobolectricTestRunner.class)
public class StatusWidgetJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(app, StatusWidgetProvider.class);
    private ShadowAppWidgetManager widgets;
    private Runnable putBackStatuses;

    @Before
    public void keepStatusesAndInstallWidget() {
        putBackStatuses = StatusJobTest.keepStatuses();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        widgets.addInstalledProvider(info);
    }

    @After
    public void putBackStatuses() {
        putBackStatuses.run();
        SettingsManager.setWidgetIsEnabled(false);
    }

    @Test
    public void widgetOpensPickerWhichSetsStatus() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsManager.isWidgetEnabled());
        int id = widgets.createWidget(StatusWidgetProvider.class, R.layout.status_appwidget);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.st_offline), text(widget));

        StatusManager.getInstance().removeAllStatuses();
        StatusManager.getInstance().storeStatus(new StoredStatus((byte) 3, "Meeting"));
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.appiconlayout).performClick();
        assertEquals(IMplusApp.getLaunchActivity().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.statusandtransportlayout).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(StatusWidgetActivity.class.getName(), picker.getComponent().getClassName());
        StatusWidgetActivity screen = Robolectric.buildActivity(StatusWidgetActivity.class, picker).setup().get();
        ListView list = screen.findViewById(R.id.statuseslist);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertTrue(screen.isFinishing());
        TransportManager tm = IMplusApp.getTransport();
        assertEquals(3, tm.getGlobalStatus());
        assertEquals("Meeting", tm.getGlobalStatusPsm());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!SettingsManager.isWidgetEnabled());
    }

    @Test
    public void widgetShowsConnectedAccountAndGlobalStatus() throws Exception {
        StandInGate gate = new StandInGate();
        GateTestSupport.startGate(gate);
        try {
            SettingsManager.setWidgetIsEnabled(true);
            int id = widgets.createWidget(StatusWidgetProvider.class, R.layout.status_appwidget);
            TransportManager tm = connectJabber("wanda");
            StatusManager.getInstance().removeAllStatuses();
            View widget = widgets.getViewFor(id);
            shadowOf(app).clearNextStartedActivities();
            widget.findViewById(R.id.statusandtransportlayout).performClick();
            ActivityController<StatusWidgetActivity> picker = Robolectric.buildActivity(StatusWidgetActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            ((ListView) picker.get().findViewById(R.id.statuseslist)).performItemClick(null, 1, 1);
            assertEquals(2, tm.getGlobalStatus());
            picker.destroy();
            GateTestSupport.await("widget updated", () -> app.getString(R.string.st_away).equals(text(widget)));
            assertEquals("wanda", ((TextView) widget.findViewById(R.id.transporttext)).getText().toString());
        } finally {
            GateTestSupport.stopGate(gate);
        }
    }

    /** Adds a Jabber account on the network grid and its settings screen, and waits until it is online. */
    static TransportManager connectJabber(String login) {
        jabberForm(login).findViewById(R.id.tr_save_and_connect_btn).performClick();
        TransportManager tm = IMplusApp.getTransport();
        GateTestSupport.await(login + " online", () -> tm.isConnected('J', login));
        shadowOf(Looper.getMainLooper()).idle();
        return tm;
    }

    /** The Jabber tile of the network grid opens the account form; login and password filled in. */
    static TransportConfActivity jabberForm(String login) {
        TransportsGridActivity grid = Robolectric.buildActivity(TransportsGridActivity.class).setup().get();
        GridView tiles = grid.findViewById(R.id.fragment_transports_grid_view_bottom);
        int pos = 0;
        while (((SimpleIconifiedText) tiles.getAdapter().getItem(pos)).getCharKey() != 'J') {
            pos++;
        }
        tiles.performItemClick(null, pos, pos);
        TransportConfActivity conf = Robolectric.buildActivity(TransportConfActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        ((EditText) conf.findViewById(R.id.loginbox)).setText(login);
        ((EditText) conf.findViewById(R.id.passwordbox)).setText("pw1");
        return conf;
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.status)).getText().toString();
    }
}
