package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.base.LockService;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 23: the master password is set in Settings, locks the app after it was in the background, and is cleared again. */
@RunWith(RobolectricTestRunner.class)
public class MasterPasswordJobTest {

    @Rule
    public final TestRule process = GateTestSupport.NEW_PROCESS;

    @After
    public void clearMasterPassword() throws Exception {
        MasterPasswordManager.getInstance().changeMasterPassword(null);
        MasterPasswordActivity.resetTimer();
    }

    @Test
    public void setLockAfterBackgroundUnlockAndClear() {
        showOnTop(RuntimeEnvironment.getApplication().getPackageName());
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView advanced = SettingsJobTest.openScreen(prefs, "Advanced");
        SettingsJobTest.click(advanced, "use_master_password");
        enter((MasterPasswordPreferenceDialog) ShadowDialog.getLatestDialog(), "tulip", "tulip", "flower");
        assertTrue(((CheckBoxPreference) prefs.findPreference("use_master_password")).isChecked());
        assertTrue(SettingsManager.getBooleanProperty("use_master_password", false));
        assertFalse(MasterPasswordActivity.isNeeded());

        showOnTop("com.example.launcher");
        showOnTop(RuntimeEnvironment.getApplication().getPackageName());
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        Intent lockIntent = shadowOf(main).getNextStartedActivity();
        while (!MasterPasswordActivity.class.getName().equals(lockIntent.getComponent().getClassName())) {
            lockIntent = shadowOf(main).getNextStartedActivity();
        }
        MasterPasswordActivity lock = Robolectric.buildActivity(MasterPasswordActivity.class, lockIntent).setup().get();
        assertEquals("flower", ((TextView) lock.findViewById(R.id.mpwd_hint_title)).getText().toString());
        assertEquals(View.GONE, lock.findViewById(R.id.mpwd_wrong_password_title).getVisibility());
        ((EditText) lock.findViewById(R.id.mpwd_edittext)).setText("tulips");
        lock.findViewById(R.id.mpwd_enter_button).performClick();
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.mpwd_wrong_password_title).getVisibility());
        assertTrue(MasterPasswordActivity.isNeeded());
        ((EditText) lock.findViewById(R.id.mpwd_edittext)).setText("tulip");
        lock.findViewById(R.id.mpwd_enter_button).performClick();
        assertTrue(lock.isFinishing());
        assertFalse(MasterPasswordActivity.isNeeded());

        SettingsJobTest.click(advanced, "use_master_password");
        assertFalse(SettingsManager.getBooleanProperty("use_master_password", true));
        assertFalse(MasterPasswordManager.getInstance().setMasterPasswordIfValid("tulip"));
    }

    @Test
    public void shortOrMismatchedPasswordIsRefused() {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        SettingsJobTest.click(SettingsJobTest.openScreen(prefs, "Advanced"), "use_master_password");
        MasterPasswordPreferenceDialog dialog = (MasterPasswordPreferenceDialog) ShadowDialog.getLatestDialog();
        enter(dialog, "ab", "ab", "");
        enter(dialog, "abcd", "abce", "");
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getPasswordChanged());
        assertFalse(((CheckBoxPreference) prefs.findPreference("use_master_password")).isChecked());
        assertFalse(SettingsManager.getBooleanProperty("use_master_password", false));
    }

    @Test
    public void accountPasswordsAreStoredEncryptedWhileTheOptionIsOn() {
        GateTestSupport.deleteAllAccounts();
        TransportConfActivity form = StatusWidgetJobTest.jabberForm("sam");
        ((CheckBox) form.findViewById(R.id.autoconnectbox)).setChecked(false);
        form.findViewById(R.id.tr_save_btn).performClick();
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView advanced = SettingsJobTest.openScreen(prefs, "Advanced");
        SettingsJobTest.click(advanced, "use_master_password");
        enter((MasterPasswordPreferenceDialog) ShadowDialog.getLatestDialog(), "tulip", "tulip", "");
        assertEquals("", storedPassword("sam"));
        assertEquals("pw1", TransportSettings.getInstance().loadAllAcounts().get(0).get("password"));

        SettingsJobTest.click(advanced, "use_master_password");
        assertEquals("pw1", storedPassword("sam"));
        GateTestSupport.deleteAllAccounts();
    }

    @Test
    public void lockServiceHoldsWakeLockUntilStopped() {
        IMplusApp.startLockService();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LockService.class.getName(), start.getComponent().getClassName());
        ServiceController<LockService> service = Robolectric.buildService(LockService.class, start).create();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        IMplusApp.stopLockService();
        assertEquals(LockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static String storedPassword(String login) {
        SQLiteDatabase db = DBManager.openReadableDB();
        try (Cursor c = db.rawQuery("SELECT password FROM TRANSPORT_SETTINGS WHERE login=?", new String[] {login})) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /** The task on top of the screen as the app's background watch sees it, then that watch's check. */
    private static void showOnTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        MessageManager.checkBackgroundState();
    }

    private static void enter(MasterPasswordPreferenceDialog dialog, String password, String confirm, String hint) {
        ((EditText) dialog.findViewById(R.id.mpwd_pref_master_password_edittext)).setText(password);
        ((EditText) dialog.findViewById(R.id.mpwd_pref_confirm_master_password_edittext)).setText(confirm);
        ((EditText) dialog.findViewById(R.id.mpwd_pref_hint_edittext)).setText(hint);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
