/*
 * Broadcast receiver whose onReceive ignores every intent it is handed and does nothing.
 */
package de.evrizo.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
    }
}
