// Stand-in for Baidu OCR SDK AccessToken (not served here): the token the OCR service hands out.
package com.baidu.ocr.sdk.model;

public class AccessToken {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
