/*
 * Shows the welcome screen and sends its buttons to the purchase page, the store listing,
 * registration, or back to the app. onClick dispatches on the clicked view's id. Only the use and
 * register buttons close the screen; the others open a page and leave it open. The checkbox writes
 * the inverse of its state to the "showwelcomescreen" setting on every change.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class WelcomeActivity extends IMplusActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.ver4_welcome_for_register);

        final CheckBox dontShowWelcomeScreenAgainBox = (CheckBox) findViewById(R.id.welcome_lite_dontShowWelcomeScreenAgain);
        dontShowWelcomeScreenAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // The property stores the opposite of the box, so checking "don't show again"
                // saves false.
                SettingsManager.setBooleanProperty("showwelcomescreen", !dontShowWelcomeScreenAgainBox.isChecked());
            }
        });
    }

    public void onClick(View target) {
        switch (target.getId()) {
            case R.id.welcome_lite_visit_site:
                AboutActivity.buyIMplusPro(this);
                break;
            case R.id.welcome_lite_use:
                // Clears the welcome-shown flag before closing, and leaves the app's main flow to
                // continue.
                MainActivity.setWelcomeShown(false);
                finish();
                break;
            case R.id.welcome_buy_online:
                FlurryManager.logAction("buy-online", "WelcomeActivity");
                IMplusActivity.openURL("http://vendor.example/en/products/details.php?product=im&platform=android", this);
                break;
            case R.id.welcome_register_btn:
                FlurryManager.logAction("register", "welcome-btn");
                // Registration replaces this screen: LicenceActivity starts and this activity
                // finishes.
                Intent intent = new Intent(this, LicenceActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.welcome_try:
                FlurryManager.logAction("try-free", "WelcomeActivity");
                IMplusActivity.openURL("market://details?id=de.evrizo.impluslite", this);
                break;
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The registration item is offered only while no licence is present; its id 0 matches
        // onOptionsItemSelected.
        if (!SettingsManager.isLicenced())
            menu.add(0, 0, 0, de.evrizo.R.string.registration).setIcon(R.drawable.registration_btn);

        return true;
    }

    /**
     * Always returns true, even for item ids it does not handle.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0: {
                FlurryManager.logAction("register", "WelcomeActivity");
                Intent in = new Intent(this, LicenceActivity.class);
                startActivity(in);
                finish();
                break;
            }
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    /**
     * Only delegates to the superclass, so key handling is unchanged.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
