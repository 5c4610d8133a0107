// Stand-in for Umeng's UMConfigure (not served here): keeps the settings, sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static boolean logEnabled;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static boolean isDebugLog() {
        return logEnabled;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setProcessEvent(boolean enabled) {
    }

    public static void setEncryptEnabled(boolean enabled) {
    }
}
