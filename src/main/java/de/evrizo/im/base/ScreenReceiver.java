package de.evrizo.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

/**
 * Screen off sends the app to background (push timer, auto-away); screen on brings it back when
 * one of its screens is on top.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("ScreenReceiver: " + intent.getAction());
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            IMplusApp.onAppToBackground();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && !Utils.isApplicationInBackground()) {
            IMplusApp.onAppToForeground();
        }
    }
}
