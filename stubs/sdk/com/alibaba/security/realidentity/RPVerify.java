// Stand-in for Alibaba real-person verification's RPVerify (not served here): init does nothing offline.
package com.alibaba.security.realidentity;

import android.content.Context;

public class RPVerify {
    public static void init(Context context) {
    }
}
