package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 11: chats opened by pal's messages are listed on the chats tab with their unread counts, opened and closed from it. */
@RunWith(RobolectricTestRunner.class)
public class ChatsListJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private GateTestSupport.Peer pal;
    private ActivityController<PhoneMainActivity> mainScreen;
    private PhoneMainActivity main;

    @Before
    public void start() throws Exception {
        pal = ChatJobTest.connectWithPal(process.port);
        mainScreen = Robolectric.buildActivity(PhoneMainActivity.class).setup().visible();
        main = mainScreen.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("chats_list");
    }

    @After
    public void stop() throws Exception {
        pal.close();
    }

    @Test
    public void incomingChatIsListedOpenedAndClosed() {
        pal.msg("me", null, "ping");
        awaitRows("Today 1", "Pal: ping (1)");
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatFragmentActivity.class.getName(), open.getComponent().getClassName());
        mainScreen.pause();
        ActivityController<ChatFragmentActivity> chat = Robolectric.buildActivity(ChatFragmentActivity.class, open).setup();
        assertEquals(Arrays.asList("ping"), ChatJobTest.messages(chat.get()));
        chat.pause();
        mainScreen.resume();
        awaitRows("Today 1", "Pal: ping");

        pal.msg("me", null, "pong");
        awaitRows("Today 1", "Pal: pong (1)");
        contextItem(R.id.chatsMenuContextCloseDialog, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(de.evrizo.R.string.warning_close_dialog_not_read), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows();
    }

    @Test
    public void closeAllKeepsUnreadChatsUntilMarkedReadAndCanStopAsking() {
        pal.msg("me", null, "one");
        awaitRows("Today 1", "Pal: one (1)");
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.menuMarkAllChatsAsRead).isVisible());
        assertTrue(menu.findItem(R.id.menuCloseAllDialog).isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuCloseAllDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        awaitRows("Today 1", "Pal: one (1)");

        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuMarkAllChatsAsRead));
        awaitRows("Today 1", "Pal: one");
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.menuMarkAllChatsAsRead).isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuCloseAllDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        awaitRows();
        assertFalse(SettingsManager.getBooleanProperty("closealldialogsdialogshow", true));
        SettingsManager.setBooleanProperty("closealldialogsdialogshow", true);
    }

    @Test
    public void exportHoldsTheOpenChatsMessages() {
        pal.msg("me", null, "ping");
        awaitRows("Today 1", "Pal: ping (1)");
        GroupChatJobTest.chatsMenu(main, R.id.menuExportHistory);
        ExportChatsHistoryActivity export = Robolectric.buildActivity(ExportChatsHistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GateTestSupport.await("history exported", export::isFinishing);
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Pal: ping"));
    }

    private void awaitRows(String... expected) {
        GateTestSupport.awaitRows(this::rows, expected);
    }

    /** What the chats list shows: "group size" headers and "nick: last message (unread)" rows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = main.findViewById(android.R.id.list);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(main));
            TextView nick = row.findViewById(R.id.chats_item_nick);
            if (nick != null) {
                TextView unread = row.findViewById(R.id.chats_item_unread_count);
                rows.add(nick.getText() + ": " + ((TextView) row.findViewById(R.id.chats_item_status)).getText()
                        + (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : ""));
            } else if (row.findViewById(R.id.contact_group_name) != null) {
                rows.add(((TextView) row.findViewById(R.id.contact_group_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.contact_group_size)).getText());
            }
        }
        return rows;
    }

    /** A row menu item as the window delivers it: item id with the long-pressed row's position. */
    private void contextItem(int itemId, final int position) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }
}
