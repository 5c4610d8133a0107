// Stand-in for Baidu OCR SDK OCR (not served here): the OCR service can't be reached offline, so every call reports an OCRError on the main looper.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;

public class OCR {
    private static final OCR INSTANCE = new OCR();

    public static OCR getInstance(Context context) {
        return INSTANCE;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        fail(listener, "OCR service unreachable: no access token");
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        fail(listener, "OCR service unreachable: ID card not recognised");
    }

    private static void fail(OnResultListener<?> listener, String message) {
        OCRError error = new OCRError(-1, message);
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(error));
    }
}
