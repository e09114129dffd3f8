// Stand-in for the GCM client library: hands push messages on to the app's de.evrizo.common.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, "de.evrizo.common.GCMIntentService"));
    }
}
