/*
 * Shows the Beep promo layout as a full-screen activity with a register button and a close button.
 * Both buttons record the promo as shown through SettingsManager and then finish the activity. The
 * register button also opens BeepConfActivity before finishing.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class BeepPromoActivity extends IMplusActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver6_beep_promo_dialog);
        View buttonReg = findViewById(R.id.beep_promo_register);
        buttonReg.setOnClickListener(new BeepPromoRegisterListener(this));

        View buttonClose = findViewById(R.id.close_promo);
        buttonClose.setOnClickListener(new BeepPromoCloseListener(this));
    }

    /**
     * Static nested listener that holds an explicit reference to its activity and does not capture
     * the enclosing instance.
     */
    private static class BeepPromoRegisterListener implements View.OnClickListener {
        private final BeepPromoActivity activity;

        BeepPromoRegisterListener(BeepPromoActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // The flag is set before leaving, so the promo counts as seen whichever button the
            // user taps.
            SettingsManager.setBeepPromoShowed(true);
            // The configuration screen is started before finish(), so it replaces the promo on the
            // back stack.
            activity.startActivity(new Intent(activity, BeepConfActivity.class));
            activity.finish();
        }
    }

    private static class BeepPromoCloseListener implements View.OnClickListener {
        private final BeepPromoActivity activity;

        BeepPromoCloseListener(BeepPromoActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            SettingsManager.setBeepPromoShowed(true);
            activity.finish();
        }
    }
}
