package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.elvaza.kate.api.Auth;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.implusfull.R;

/** Jobs 3 and 4: add or configure an account for every network, manage the accounts list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsJobsTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    @Before
    public void noAccountsAndNoHistoryPrompt() {
        noAccounts();
        SettingsManager.webHistoryDialogWasShown(); // no "Load the chat history?" prompt over the screens
    }

    @After
    public void noAccountsLeft() {
        noAccounts();
        SettingsManager.setBooleanProperty("web_histroy_dialog", true); // settings too outlive the test
    }

    /** The app's database and settings are static and outlive a test in Robolectric: start and end without accounts. */
    static void noAccounts() {
        SettingsManager.setBooleanProperty("use_master_password", false); // as installed: passwords stored plain
        for (Hashtable<String, String> a : TransportSettings.getInstance().loadAllAcounts()) {
            IMplusApp.getTransport().removeTransport(a.get("tr").charAt(0), a.get("login"));
        }
        DBManager.delete(DBManager.openWritableDB(), "TRANSPORT_SETTINGS", null, null);
    }

    @Test
    public void job3_addIcqAccountFromGrid() {
        Intent open = clickTile('I');
        assertEquals(TransportConfActivity.class.getName(), open.getComponent().getClassName());
        Activity conf = Robolectric.buildActivity(TransportConfActivity.class, open).setup().get();
        save(conf, "alice", "secret");

        assertTrue(conf.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        Hashtable<String, String> stored = TransportSettings.getInstance().loadAllAcounts().get(0);
        assertEquals("[I, alice, secret, true]", Arrays.asList(stored.get("tr"), stored.get("login"), stored.get("password"), stored.get("autoconn")).toString());
        assertNotNull(IMplusApp.getTransport().getDescriptor('I', "alice"));
    }

    /** Every tile opens the screen of its network; the login/password screens save under that network. */
    @Test
    public void everyNetworkTileOpensItsScreenAndSavesUnderItsNetwork() throws Exception {
        for (GridView g : openGrids()) {
            for (int i = 0; i < g.getAdapter().getCount(); i++) {
                char tr = ((SimpleIconifiedText) g.getAdapter().getItem(i)).getCharKey();
                Intent open = clickTile(tr);
                String screen = open.getComponent().getClassName();
                if (tr == 'B') {
                    assertEquals(IAPShopActivity.class.getName(), screen); // Beep not purchased
                    continue;
                }
                Activity conf = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), open).setup().get();
                if (tr == '4') {
                    assertEquals(VkConfigurationActivity.class.getName(), screen);
                    continue;
                }
                assertTrue(tr + " " + screen, conf instanceof TransportConfActivity);
                assertEquals(tr == 'G', conf instanceof GtalkConfActivity);
                save(conf, "user" + tr, "pw");
                assertNotNull("saved under " + tr, IMplusApp.getTransport().getDescriptor(tr, "user" + tr));
            }
        }
        assertEquals(14, TransportSettings.getInstance().loadAllAcounts().size());
    }

    @Test
    public void saveRefusesEmptyLoginOrPasswordAndDuplicates() {
        Activity conf = Robolectric.buildActivity(TransportConfActivity.class, clickTile('J')).setup().get();
        save(conf, "bob@example.org", "");
        assertEquals(conf.getString(de.evrizo.R.string._login_and_pass_cantbe_empty), ShadowToast.getTextOfLatestToast());
        save(conf, "  ", "pw");
        assertEquals(conf.getString(de.evrizo.R.string._login_and_pass_cantbe_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(conf.isFinishing());
        assertEquals(0, TransportSettings.getInstance().loadAllAcounts().size());

        save(conf, "bob@example.org", "pw");
        Activity again = Robolectric.buildActivity(TransportConfActivity.class, clickTile('J')).setup().get();
        save(again, "bob@example.org", "other");
        assertEquals(conf.getString(de.evrizo.R.string.duplicate_account), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals("pw", TransportSettings.getInstance().loadAllAcounts().get(0).get("password"));
    }

    /** Facebook and VK sign in outside the gate; here their sign-in fails, and the screens say so and store nothing. */
    @Test
    public void oauthSignInFailureIsReportedAndNothingStored() {
        Activity fb = Robolectric.buildActivity(FbConfActivity.class).setup().get(); // new account: no extras
        fb.findViewById(R.id.fb_login_button).performClick();
        idle();
        assertEquals("Facebook sign-in is not available", ShadowToast.getTextOfLatestToast());

        Activity vk = Robolectric.buildActivity(VkConfigurationActivity.class, clickTile('4')).setup().get();
        vk.findViewById(R.id.vk_login_button).performClick();
        Intent oauth = shadowOf(vk).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(VKOauth2Activity.class, oauth).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(oauth.getStringExtra("oauth_url"), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, Auth.redirect_url + "#error=access_denied&error_reason=user_denied", null);
        assertEquals(page.getString(de.evrizo.R.string.user_denied_native_authorization),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_notification_text)).getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        assertEquals(0, TransportSettings.getInstance().loadAllAcounts().size());
    }

    @Test
    public void job4_manageAccountsFromList() throws Exception {
        addWithoutAutoconnect('I', "alice");
        addWithoutAutoconnect('J', "bob@example.org");
        ListView list = openAccountsTab();
        assertEquals(3, list.getAdapter().getCount()); // two accounts and the add-account row

        contextMenu("alice", "Disabled");
        assertTrue(IMplusApp.getTransport().isDisabled('I', "alice"));
        GateTestSupport.await("disabled stored", () -> "5".equals(TransportSettings.getInstance().loadAllAcounts().get(0).get("status")));
        contextMenu("alice", "Enable");
        assertFalse(IMplusApp.getTransport().isDisabled('I', "alice"));

        contextMenu("alice", "Edit"); // shows the stored account; a new login replaces it
        Activity edit = Robolectric.buildActivity(TransportConfActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("alice", ((EditText) edit.findViewById(R.id.loginbox)).getText().toString());
        assertFalse(((CheckBox) edit.findViewById(R.id.autoconnectbox)).isChecked());
        save(edit, "alice2", "pw2");
        mainScreen.pause().resume(); // back on the list
        assertNull(IMplusApp.getTransport().getDescriptor('I', "alice"));
        assertEquals("false", IMplusApp.getTransport().getDescriptor('I', "alice2").getString("autoconn"));

        contextMenu("alice2", "Remove");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(IMplusApp.getTransport().getDescriptor('I', "alice2"));
        assertEquals(1, TransportSettings.getInstance().loadAllAcounts().size());
        assertEquals(2, openAccountsTab().getAdapter().getCount());
    }

    /** Connect and disconnect from the list; a connected account is neither removed nor disabled; a disabled one offers Enable only. */
    @Test
    public void connectedAccountIsKeptAndDisabledOneOnlyEnables() throws Exception {
        addWithoutAutoconnect('I', "carol");
        addWithoutAutoconnect('J', "dave@example.org");
        assertEquals(Arrays.asList("Edit", "Connect", "Disabled", "Remove"), contextMenu("carol", "Connect").subList(0, 4)); // Avatar may follow
        GateTestSupport.await("connected", () -> IMplusApp.getTransport().getCurrentStatus('I', "carol") == 1);
        assertEquals(Arrays.asList("Edit", "Disconnect", "Disabled", "Remove"), contextMenu("carol", "Remove").subList(0, 4));
        assertEquals(main.getString(de.evrizo.R.string._cant_remove_connected_acc), ShadowToast.getTextOfLatestToast());
        contextMenu("carol", "Disabled");
        assertEquals(main.getString(de.evrizo.R.string.disconnect_account_first), ShadowToast.getTextOfLatestToast());
        assertFalse(IMplusApp.getTransport().isDisabled('I', "carol"));
        contextMenu("carol", "Disconnect");
        assertFalse(IMplusApp.getTransport().isConnected('I', "carol"));
        assertNotNull(IMplusApp.getTransport().getDescriptor('I', "carol"));

        contextMenu("dave@example.org", "Disabled");
        assertEquals(Arrays.asList("Enable", "Remove"), contextMenu("dave@example.org", null));
    }

    /** On a tablet the accounts screen shows in its toolbar that the network is lost, with a spinning icon, and that the connection is back. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi") // a 9.4" screen: the app starts with the tablet UI
    public void tabletAccountsScreenShowsLostConnectionInToolbar() {
        assertTrue(IMplusApp.isTabletUI());
        GateTestSupport.connectAccount('J', "bob@example.org", "pw");
        Robolectric.buildActivity(TabletMainActivity.class).setup();
        Activity accounts = Robolectric.buildActivity(AccountsFragmentActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) accounts.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        accounts.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String lost = accounts.getString(de.evrizo.R.string.connection_lost_title);
        GateTestSupport.await("title " + lost, () -> lost.equals(connectionTitle(accounts)));
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.v5_connection_icon).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        accounts.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        IMplusApp.getTransport().startConnecting('J', "bob@example.org"); // connects again, as the Connect of the accounts list
        String back = accounts.getString(de.evrizo.R.string.connection_back_title);
        GateTestSupport.await("title " + back, () -> back.equals(connectionTitle(accounts)));
        assertEquals(View.GONE, accounts.findViewById(R.id.v5_connection_icon).getVisibility());
    }

    private static String connectionTitle(Activity screen) {
        TextView title = screen.findViewById(R.id.v5_connection_status_title);
        return title == null ? "no connection message" : title.getText().toString();
    }

    private void addWithoutAutoconnect(char tr, String login) {
        Activity conf = Robolectric.buildActivity(TransportConfActivity.class, clickTile(tr)).setup().get();
        ((CheckBox) conf.findViewById(R.id.autoconnectbox)).setChecked(false);
        save(conf, login, "pw");
    }

    private ActivityController<PhoneMainActivity> mainScreen;
    private PhoneMainActivity main;

    /** The accounts tab of the main screen, selected again (the app shows the contacts once an account connects). */
    private ListView openAccountsTab() {
        if (main == null) {
            mainScreen = Robolectric.buildActivity(PhoneMainActivity.class).setup().visible();
            main = mainScreen.get();
        }
        main.setTab("accounts", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the list lay out its rows
        return ((AccountsFragment) main.getSupportFragmentManager().findFragmentByTag("accounts")).getListView();
    }

    /** Taps the account's row and picks the item (if any) from the context menu it opens; returns the items offered. */
    private List<String> contextMenu(String login, String item) {
        ListView list = openAccountsTab();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (login.equals(((AccountRow) list.getAdapter().getItem(i)).getLogin())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idle();
                ListView menu = null;
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    menu = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getListView() : menu;
                }
                for (int m = 0; m < menu.getAdapter().getCount(); m++) {
                    offered.add(((MenuItem) menu.getAdapter().getItem(m)).getTitle().toString());
                }
                assertTrue(item + " in " + offered, item == null || offered.contains(item));
                if (item != null) {
                    menu.performItemClick(null, offered.indexOf(item), 0);
                    idle();
                }
                return offered;
            }
        }
        throw new AssertionError("no row " + login);
    }

    private static void save(Activity conf, String login, String password) {
        ((EditText) conf.findViewById(R.id.loginbox)).setText(login);
        ((EditText) conf.findViewById(R.id.passwordbox)).setText(password);
        conf.findViewById(R.id.tr_save_btn).performClick();
    }

    private GridView[] openGrids() {
        Activity grid = Robolectric.buildActivity(TransportsGridActivity.class).setup().get();
        idle();
        return new GridView[] { grid.findViewById(R.id.fragment_transports_grid_view_top), grid.findViewById(R.id.fragment_transports_grid_view_bottom) };
    }

    /** Taps the tile of the transport in a fresh picker and returns the screen it starts. */
    private Intent clickTile(char tr) {
        for (GridView g : openGrids()) {
            for (int i = 0; i < g.getAdapter().getCount(); i++) {
                if (((SimpleIconifiedText) g.getAdapter().getItem(i)).getCharKey() == tr) {
                    g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
                    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no tile " + tr);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
