// Stand-in for the Facebook SDK: sign-in can't be had here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {}
}
