// Stand-in for Baidu OCR SDK OnResultListener (not served here): receives an OCR result or error.
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
