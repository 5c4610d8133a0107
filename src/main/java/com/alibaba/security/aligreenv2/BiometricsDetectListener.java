/*
 * Callbacks for startBiometricsDetect: start notice, detector shown and dismissed, and final
 * result.
 */
package com.alibaba.security.aligreenv2;

import com.alibaba.security.aligreenv2.model.BiometricsResult;

public interface BiometricsDetectListener {
    void onStart();

    void onFinish(BiometricsResult result);

    void onShow();

    void onDismiss();
}
