/*
 * Implements q on top of MNNRecapDetector. prepareNet starts the detector's asynchronous creation
 * with an r callback given this object and the listener. inference forwards each frame to
 * mMNNRecapDetector and returns null until that field holds a detector.
 */
package com.alibaba.security.biometrics.service.detector;

import android.content.Context;

import com.alibaba.security.biometrics.mnn.actor.MNNRecapDetector;
import com.alibaba.security.biometrics.service.build.q;
import com.alibaba.security.biometrics.service.build.r;
import com.alibaba.security.biometrics.service.build.s;

public class MNNRecapNet implements q {
    public static final String TAG = "MNNRecapNet";
    public MNNRecapDetector mMNNRecapDetector;

    @Override
    public float[] inference(byte[] image, int widthSrc, int heightSrc) {
        if (mMNNRecapDetector == null) {
            return null;
        }
        return mMNNRecapDetector.inference(image, widthSrc, heightSrc);
    }

    @Override
    public void prepareNet(Context context, final s listener) {
        MNNRecapDetector.createInstanceAsync(context, new r(this, listener));
    }
}
