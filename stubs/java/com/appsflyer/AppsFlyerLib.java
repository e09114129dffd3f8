// Stand-in for the AppsFlyer SDK: tracks nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    public static void sendTracking(Context context, String devKey) {}
}
