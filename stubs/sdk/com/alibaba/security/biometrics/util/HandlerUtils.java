// Stand-in for Alibaba biometrics SDK HandlerUtils (not served here): runs a task on the main thread.
package com.alibaba.security.biometrics.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}
