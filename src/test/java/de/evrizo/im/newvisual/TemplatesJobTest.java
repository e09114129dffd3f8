package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.implusfull.R;

/** Job 13: templates are created, picked, edited and deleted on the templates screen and kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    private List<String> templatesBefore;

    @Before
    public void keepTemplates() throws Exception {
        templatesBefore = TemplateManager.getTemplatesFromDB();
    }

    /** Templates live in the JVM-wide database: put back the ones there were. */
    @After
    public void putBackTemplates() throws Exception {
        TemplateManager.removeAllTemplates();
        for (int i = templatesBefore.size() - 1; i >= 0; i--) {
            TemplateManager.storeTemplate(templatesBefore.get(i));
        }
    }

    @Test
    public void createPickEditDeleteTemplate() {
        TemplateManager.removeAllTemplates();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplatesActivity.class).putExtra("DIALOG_ID", "J/alice/bob");
        TemplatesActivity screen = Robolectric.buildActivity(TemplatesActivity.class, intent).setup().get();

        shadowOf(screen).clickMenuItem(0);
        typeAndOk("See you at noon");
        shadowOf(screen).clickMenuItem(0);
        typeAndOk("Call me");
        assertEquals(Arrays.asList("Call me", "See you at noon"), TemplateManager.getTemplatesFromDB());
        ListView list = screen.findViewById(R.id.templatesList);
        assertEquals(2, list.getAdapter().getCount());

        contextItem(screen, 2, 1);
        typeAndOk("See you at one");
        assertEquals(Arrays.asList("See you at one", "Call me"), TemplateManager.getTemplatesFromDB());
        contextItem(screen, 1, 1);
        assertEquals(Arrays.asList("See you at one"), TemplateManager.getTemplatesFromDB());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unchangedOrEmptyTextStoresNothingAndClearAllEmpties() {
        TemplateManager.removeAllTemplates();
        TemplateManager.storeTemplate("Hello");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplatesActivity.class).putExtra("DIALOG_ID", "J/alice/bob");
        TemplatesActivity screen = Robolectric.buildActivity(TemplatesActivity.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(0);
        typeAndOk("");
        contextItem(screen, 2, 0);
        typeAndOk("Hello");
        assertEquals(Arrays.asList("Hello"), TemplateManager.getTemplatesFromDB());

        shadowOf(screen).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TemplateManager.getTemplatesFromDB().isEmpty());
        assertEquals(0, ((ListView) screen.findViewById(R.id.templatesList)).getAdapter().getCount());
    }

    @Test
    public void missingDialogIdClosesScreen() {
        assertTrue(Robolectric.buildActivity(TemplatesActivity.class).setup().get().isFinishing());
    }

    private static void typeAndOk(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        for (long now = System.currentTimeMillis(); now == System.currentTimeMillis(); ) {
            // the list is ordered by the millisecond of use: one template per millisecond
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row menu as the window delivers it: item id with the long-pressed row's position. */
    private static void contextItem(TemplatesActivity screen, int itemId, final int position) {
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }
}
