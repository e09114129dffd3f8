package de.evrizo.im.newvisual;

import android.app.Activity;
import android.view.View;

import de.evrizo.im.util.globals.Settings;
import de.evrizo.implusfull.R;

public class BeepPromoDialog extends SafeDialog {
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
     * Settings are saved after every dismissal, whichever button or code path closed the dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Settings.save();
    }


}
