package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

/** Job 28: About with rate, support and the hidden debug entry, the Debug screen's gate and SSL settings, What's new. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean debugOffered(AboutActivity about) {
        RoboMenu menu = new RoboMenu(about);
        about.onCreateOptionsMenu(menu);
        about.onPrepareOptionsMenu(menu);
        return menu.findItem(105) != null;
    }

    private static DebugActivity openDebug() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View version = about.findViewById(R.id.version_text);
        View logo = about.findViewById(R.id.bigimpluslogo);
        version.performClick();
        logo.performClick();
        logo.performClick();
        version.performClick();
        assertFalse(debugOffered(about));

        version.performClick();
        logo.performClick();
        logo.performClick();
        logo.performClick();
        version.performClick();
        assertTrue(debugOffered(about));
        shadowOf(about).clickMenuItem(105);
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), next.getComponent().getClassName());
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, next).setup().visible().get();
        idle();
        return debug;
    }

    @Test
    public void aboutRatesAndItsHiddenDebugScreenStoresTheGateChoice() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.version_text)).getText().toString().endsWith("6.0.0"));
        about.findViewById(R.id.ratebutton).performClick();
        assertEquals("market://details?id=de.evrizo.implusfull", shadowOf(about).getNextStartedActivity().getDataString());

        SettingsManager.setBooleanProperty("connectbyssl", true);
        DebugActivity debug = openDebug();
        Spinner gates = debug.findViewById(R.id.servers);
        CheckBox ssl = debug.findViewById(R.id.sslbox);
        assertEquals(6, gates.getSelectedItemPosition());
        assertEquals(View.VISIBLE, debug.findViewById(R.id.connectcustomgateip).getVisibility());
        assertTrue(ssl.isChecked());

        gates.setSelection(1);
        idle();
        assertFalse(ssl.isChecked());
        assertEquals(View.GONE, debug.findViewById(R.id.connectcustomgateip).getVisibility());
        gates.setSelection(6);
        idle();
        ((EditText) debug.findViewById(R.id.connectcustomgateip)).setText("127.0.0.1");
        ((EditText) debug.findViewById(R.id.connectcustomport)).setText("4567");
        debug.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(6, SettingsManager.getIntProperty("CONNECT_VIA", 0));
        assertEquals(4567, SettingsManager.getIntProperty("customgateport", 0));
        assertEquals("127.0.0.1", SettingsManager.getStringProperty("customgateurl", null));
        assertFalse(SettingsManager.connectWithSSL());
    }

    @Test
    public void supportUploadsTheLogToTheGateAndOpensTheSupportFormWithItsLink() throws Exception {
        Logger.i("a line of the log");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.support).performClick();
        GateTestSupport.await("support form opened", () -> shadowOf(about).peekNextStartedActivity() != null);
        Intent form = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        String log = form.getData().getQueryParameter("gzlog_url");
        assertTrue(log, log.startsWith("http://127.0.0.1:" + process.gate.web.port() + "/"));
        try (InputStream in = new GZIPInputStream(new URL(log).openStream())) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("a line of the log"));
        }
    }

    @Test
    public void customGateWithoutHostOrWithBadPortIsNotSaved() {
        SettingsManager.setIntProperty("customgateport", 1234);
        DebugActivity debug = openDebug();
        EditText port = debug.findViewById(R.id.connectcustomport);
        port.setText("port");
        assertFalse(debug.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(debug.getString(de.evrizo.R.string._check_is_hostname_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(1234, SettingsManager.getIntProperty("customgateport", 0));

        port.setText("999");
        ((EditText) debug.findViewById(R.id.connectcustomgateip)).setText(" ");
        assertFalse(debug.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1234, SettingsManager.getIntProperty("customgateport", 0));
        assertEquals("127.0.0.1", SettingsManager.getStringProperty("customgateurl", null));
    }

    @Test
    public void whatsNewShowsTheVersionAndCloses() {
        SettingsManager.setWhatsNewVersion("1.0");
        WhatsNewActivity news = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        String title = ((TextView) news.findViewById(R.id.whats_new_title)).getText().toString();
        assertTrue(title, title.contains("1.0"));
        assertNotNull(((android.view.ViewGroup) news.findViewById(R.id.whats_new_main_features)).getChildAt(0));
        news.findViewById(R.id.whats_new_more_apps_button).performClick();
        assertTrue(shadowOf(news).getNextStartedActivity().getDataString().endsWith("changelog.php"));
        news.findViewById(R.id.close_whats_new).performClick();
        assertTrue(news.isFinishing());
    }
}
