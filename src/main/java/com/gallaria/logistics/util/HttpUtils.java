package com.gallaria.logistics.util;

import android.provider.Settings;

import com.gallaria.logistics.manager.UserManager;

import okhttp3.MultipartBody;

/** Auth and device parameters that every driver-side request carries. */
public class HttpUtils {

    /** Query fragment for calls made before login: "&deviceId=…". */
    public static String getDeviceId() {
        return "&deviceId=" + deviceId();
    }

    /** Query fragment with the driver's session: "&token=…&deviceId=…". */
    public static String doGet() {
        return "&token=" + token() + getDeviceId();
    }

    /** A form body that already carries the session, so it is never empty. */
    public static MultipartBody.Builder doPost() {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token())
                .addFormDataPart("deviceId", deviceId());
    }

    private static String token() {
        String token = UserManager.getInstance().getToken();
        return token == null ? "" : token;
    }

    private static String deviceId() {
        String id = Settings.Secure.getString(Utils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
