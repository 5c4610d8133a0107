/*
 * Wraps a native model library that a static block loads once per process. createInstanceAsync
 * checks that both native libraries are available, then builds the instance on a new worker thread
 * through b and reports to the listener. inference then hands image bytes and their size to native
 * code and returns its float array.
 */
package com.alibaba.security.biometrics.mnn.actor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.android.mnnkit.actor.MNNKitBaseActor;
import com.alibaba.android.mnnkit.intf.InstanceCreatedListener;
import com.alibaba.security.biometrics.mnn.build.b;

public class MNNRecapDetector extends MNNKitBaseActor {

    public static Handler sMainHandler = new Handler(Looper.getMainLooper());
    public static boolean sLibLoaded = false;

    /**
     * Compared against -1 in inference, which returns null while it still holds this value.
     */
    public static int sHandle = -1;
    public static native int nativeCreateFrom(String modelPath);
    public static native void nativeRelease();
    public static native float[] nativeInference(byte[] image, int widthSrc, int heightSrc);

    static {
        try {
            System.loadLibrary("ALBiometricsMNNRecap");
            sLibLoaded = true;
        } catch (Throwable e) {
            // native lib unavailable, sLibLoaded stays false
        }
    }

    public static void createInstanceAsync(final Context context, final InstanceCreatedListener<MNNRecapDetector> listener) {
        // Fails fast with code 1 when either this class's library or the base library is missing,
        // so no thread is started.
        boolean valid = sLibLoaded && isBaseNativeLibAvailable();
        if (!valid) {
            listener.onFailed(1, new Error("native lib not available!"));
            return;
        }
        Thread thread = new Thread(new b(context, listener));
        thread.start();
    }


    public static String getModelCacheDir(Context context, String name) {
        return MNNKitBaseActor.getModelCacheDir(context, name);
    }

    /**
     * synchronized so calls on one instance reach the native code one at a time.
     */
    public synchronized float[] inference(byte[] image, int widthSrc, int heightSrc) {
        if (-1 == sHandle)
            return null;

        long start = System.currentTimeMillis();
        float[] rst = nativeInference(image, widthSrc, heightSrc);
        long end = System.currentTimeMillis();
        if (rst != null) {
            int d = rst.length;
        }
        return rst;
    }

    @Override
    public void release() {
        // Calls the static native release, which takes no handle.
        nativeRelease();
    }

    public MNNRecapDetector(Context context, b config) {

    }
}
