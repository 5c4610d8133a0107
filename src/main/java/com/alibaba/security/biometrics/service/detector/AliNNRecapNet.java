/*
 * Implements q on top of LivenessFullNet. prepareNet asks LivenessFullNet to prepare through a p
 * callback given this object and the listener. inference forwards each frame to livenessFullNet
 * and returns null until that field is set.
 */
package com.alibaba.security.biometrics.service.detector;

import android.content.Context;

import com.alibaba.security.biometrics.service.build.p;
import com.alibaba.security.biometrics.service.build.q;
import com.alibaba.security.biometrics.service.build.s;
import com.taobao.android.alinnkit.net.LivenessFullNet;

public class AliNNRecapNet implements q {

    public static final String TAG = "AliNNRecapNet";
    public LivenessFullNet livenessFullNet;

    @Override
    public float[] inference(byte[] image, int widthSrc, int heightSrc) {
        if (livenessFullNet == null) {
            return null;
        }
        return livenessFullNet.inference(image, widthSrc, heightSrc);
    }

    @Override
    public void prepareNet(Context context, final s listener) {

        LivenessFullNet.prepareNet(context, new p(this, listener), null);

    }
}
