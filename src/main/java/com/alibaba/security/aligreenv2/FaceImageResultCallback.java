/*
 * Single result callback for the deprecated liveness methods, carrying image paths or an error
 * code.
 */
package com.alibaba.security.aligreenv2;

import com.alibaba.security.aligreenv2.model.FaceResult;

@Deprecated
public interface FaceImageResultCallback {
    void onFinish(FaceResult result);
}
