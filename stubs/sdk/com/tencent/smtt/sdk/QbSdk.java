// Stand-in for Tencent X5's QbSdk (not served here): no X5 core can load, so the system WebView is used.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Answers at once, unlike X5's background loading.
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    /** The document types the reader stand-in opens. */
    public static boolean isSuportOpenFile(String extension, int mode) {
        return extension != null && TbsReaderView.TYPES.contains(extension.toLowerCase());
    }
}
