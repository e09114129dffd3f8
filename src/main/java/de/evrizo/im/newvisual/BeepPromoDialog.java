/*
 * Presents the same Beep promo layout as a dialog over a caller activity. The register button
 * opens BeepConfActivity from that caller and then dismisses the dialog; the close button only
 * dismisses it. The overridden dismiss marks the promo as shown, so both buttons share that
 * bookkeeping without setting the flag themselves.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class BeepPromoDialog extends SafeDialog {
    /**
     * Package-private so the nested listeners can start activities from the caller, because a
     * dialog cannot start an activity on its own.
     */
    Activity activity;
    public BeepPromoDialog(Activity activityCaller) {
        super(activityCaller, R.style.HoneyCombDialog, "Promo dialog");
        activity = activityCaller;
        setContentView(R.layout.ver6_beep_promo_dialog);
        View buttonReg = findViewById(R.id.beep_promo_register);
        buttonReg.setOnClickListener(new BeepDialogRegisterListener(this));

        View buttonClose = findViewById(R.id.close_promo);
        buttonClose.setOnClickListener(new BeepDialogCloseListener(this));

    }
    /**
     * The promo is marked shown after every dismissal, whichever button or code path closed the dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        SettingsManager.setBeepPromoShowed(true);
    }

    private static class BeepDialogRegisterListener implements View.OnClickListener {
        private final BeepPromoDialog dialog;

        BeepDialogRegisterListener(BeepPromoDialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View v) {
            // The activity is launched before dismissal, and dismiss() then records the promo as
            // shown.
            dialog.activity.startActivity(new Intent(dialog.activity, BeepConfActivity.class));
            dialog.dismiss();
        }
    }

    private static class BeepDialogCloseListener implements View.OnClickListener {
        private final BeepPromoDialog dialog;

        BeepDialogCloseListener(BeepPromoDialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View v) {
            // Closing relies on the dismiss override to set the shown flag.
            dialog.dismiss();
        }
    }


}
