// Stand-in for the GCM client library: the push service is not available here.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    public static void checkDevice(Context context) {
        throw new UnsupportedOperationException("GCM is not available");
    }

    public static void checkManifest(Context context) {}

    /** Never registered: always the empty id. */
    public static String getRegistrationId(Context context) {
        return "";
    }

    public static void register(Context context, String... senderIds) {
        throw new UnsupportedOperationException("GCM is not available");
    }

    public static void unregister(Context context) {}
}
