/*
 * Base dialog fragment that logs its activity-created, pause, resume and destroy callbacks under
 * the concrete subclass's simple name, and logs any exception raised during dismissal instead of
 * throwing it.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.evrizo.im.util.Logger;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getClass() returns the runtime subclass, so each subclass's log entries carry its own
        // name rather than BaseDialogFragment.
        Logger.d("+++ " + getClass().getSimpleName() + ".onActivityCreated();");
    }

    @Override
    public void dismiss() {
        // Callers never see an exception thrown by dismissal; it only reaches the error log.
        try {
            super.dismiss();
        } catch (Exception e) {
            Logger.e("BaseDialogFragment dismiss exception", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("+++ " + getClass().getSimpleName() + ".onPause();");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("+++ " + getClass().getSimpleName() + ".onResume();");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("+++ " + getClass().getSimpleName() + ".onDestroy();");
    }
}
