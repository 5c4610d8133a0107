// Stand-in for AMap location SDK AMapLocationClient (not served here): no GPS, so a started client only passes on the fixes handed to deliver().
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private static final List<AMapLocationClient> started = new ArrayList<>();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    /** The settings only matter to real locating, which does not happen here. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Only registers the client for deliver(); the real client starts locating here.
     */
    public void startLocation() {
        if (!started.contains(this)) started.add(this);
    }

    public void onDestroy() {
        started.remove(this);
        listener = null;
    }

    /** Test/start hook: hands a fix to the listener of every started client, on the main looper. */
    public static void deliver(AMapLocation location) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AMapLocationClient client : new ArrayList<>(started)) {
                if (client.listener != null) client.listener.onLocationChanged(location);
            }
        });
    }
}
