// Stand-in for the Flurry analytics SDK: records nothing, sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static int getAgentVersion() {
        return 0;
    }

    public static void setLogLevel(int level) {}

    public static void setLogEnabled(boolean enabled) {}

    public static void setLogEvents(boolean enabled) {}

    public static void setReportLocation(boolean report) {}

    public static void setGender(byte gender) {}

    public static void setAge(int age) {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onPageView() {}

    public static void onEndSession(Context context) {}

    public static void onEvent(String eventId) {}

    public static void onEvent(String eventId, Map<String, String> params) {}

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {}
    }
}
