package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.evrizo.gate.StandInGate;
import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.TransportConfActivity;
import de.evrizo.im.newvisual.TransportsGridActivity;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job "stay connected": add a Jabber account (Add account grid, its configuration screen), see it online with its contacts, disconnect and connect all (also at once), survive a gate drop, exit. */
@RunWith(RobolectricTestRunner.class)
public class StayConnectedJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private final StandInGate gate = process.gate;

    @Test
    public void addConnectDisconnectReconnectExit() throws Exception {
        ActivityController<PhoneMainActivity> mainScreen = Robolectric.buildActivity(PhoneMainActivity.class).setup().visible();
        PhoneMainActivity main = mainScreen.get();
        TransportsGridActivity.show(main);
        TransportsGridActivity grid = Robolectric.buildActivity(TransportsGridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView tiles = findTiles(grid.getWindow().getDecorView(), 'J');
        for (int i = 0; i < tiles.getCount(); i++) {
            if (((SimpleIconifiedText) tiles.getAdapter().getItem(i)).getCharKey() == 'J') {
                tiles.performItemClick(tiles.getChildAt(i), i, i);
            }
        }
        Intent conf = shadowOf(grid).getNextStartedActivity();
        assertEquals(TransportConfActivity.class.getName(), conf.getComponent().getClassName());
        mainScreen.pause();
        TransportConfActivity screen = Robolectric.buildActivity(TransportConfActivity.class, conf).setup().get();
        ((EditText) screen.findViewById(R.id.loginbox)).setText("stayer");
        ((EditText) screen.findViewById(R.id.passwordbox)).setText("s3cret");
        screen.findViewById(R.id.tr_save_and_connect_btn).performClick();
        assertTrue(screen.isFinishing());
        mainScreen.resume();

        TransportManager tm = IMplusApp.getTransport();
        GateTestSupport.await("stayer online", () -> tm.isConnected('J', "stayer"));
        tm.sendAddContact('J', "stayer", "pal", "Pal", "Friends");
        GateTestSupport.await("pal listed", () -> palShown());
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("contacts");
        GateTestSupport.await("Pal on the contacts tab", () -> shows(main.getWindow().getDecorView(), "Pal"));

        tabs.setCurrentTabByTag("accounts");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnDisconnectAll).performClick();
        GateTestSupport.await("stayer offline", () -> tm.getPoster() == null && !tm.isConnected('J', "stayer") && !palShown());
        main.findViewById(R.id.btnConnectAll).performClick();
        GateTestSupport.await("stayer back", () -> tm.isConnected('J', "stayer") && palShown());
        main.findViewById(R.id.btnDisconnectAll).performClick();
        main.findViewById(R.id.btnConnectAll).performClick(); // at once: the disconnect's delayed stop must spare the new login
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("disconnect-all".equals(t.getName())) {
                t.join(15000);
            }
        }
        GateTestSupport.await("stayer back at once", () -> tm.getPoster() != null && tm.isConnected('J', "stayer") && palShown());

        Poster before = tm.getPoster();
        gate.stop();
        gate.start(process.port);
        GateTestSupport.await("reconnected", () -> tm.getPoster() != before && tm.isConnected('J', "stayer") && palShown());

        shadowOf(main).clickMenuItem(R.id.menuSignOut);
        String exitAlert = main.getString(de.evrizo.R.string.first_exit_app_alert);
        GateTestSupport.await("exit alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && exitAlert.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GateTestSupport.await("exited", () -> tm.getPoster() == null && main.isFinishing());
    }

    private static GridView findTiles(View v, char tr) {
        if (v instanceof GridView) {
            GridView g = (GridView) v;
            for (int i = 0; i < g.getCount(); i++) {
                if (((SimpleIconifiedText) g.getAdapter().getItem(i)).getCharKey() == tr) {
                    return g;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = findTiles(((ViewGroup) v).getChildAt(i), tr);
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean palShown() {
        for (ContactListElement c : IMplusApp.getContactList().getContactLists('J', "stayer")) {
            if (c.getID().equals("pal") && c.isVisibleInCL()) {
                return true;
            }
        }
        return false;
    }
}
