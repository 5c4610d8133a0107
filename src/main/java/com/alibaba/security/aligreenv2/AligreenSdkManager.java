/*
 * Runs face-liveness detection behind a license check, through one lazily created shared instance.
 * Each public start method spawns a worker thread that calls checkLicense. That check reads the
 * stored license, renews it over the network when it is near expiry, and then fetches a server
 * time token. The outcome is posted to the main thread. On success the license bytes and time
 * token go into a Bundle with the session options, which is handed to an ALBiometricsNavigator.
 * Its event listener maps native results, errors and cancels onto the caller's callback. The
 * deprecated path saves images as files and returns their paths, while startBiometricsDetect
 * returns raw image bytes grouped per action.
 */
package com.alibaba.security.aligreenv2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.security.aligreenv2.model.BiometricsConfig;
import com.alibaba.security.aligreenv2.model.BiometricsResult;
import com.alibaba.security.aligreenv2.model.FaceResult;
import com.alibaba.security.aligreenv2.model.LicenseCheckListener;
import com.alibaba.security.aligreenv2.model.LicenseExpireResult;
import com.alibaba.security.aligreenv2.utils.ByteUtils;
import com.alibaba.security.aligreenv2.utils.FileHelper;
import com.alibaba.security.aligreenv2.utils.TopHelper;
import com.alibaba.security.biometrics.ALBiometricsEventListener;
import com.alibaba.security.biometrics.ALBiometricsNavigator;
import com.alibaba.security.biometrics.jni.ALBiometricsJni;
import com.alibaba.security.biometrics.service.model.result.ABActionResult;
import com.alibaba.security.biometrics.service.model.result.ABImageResult;
import com.alibaba.security.biometrics.service.model.result.ALBiometricsResult;
import com.alibaba.wireless.security.jaq.JAQException;
import com.alibaba.wireless.security.jaq.SecurityInit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AligreenSdkManager {

    /**
     * Created lazily by getInstance; the class has no instance fields, so every caller shares a
     * stateless object.
     */
    private static AligreenSdkManager mInstance;
    /**
     * Milliseconds in one day; the expiry read from native code is a day count, and multiplying by
     * this gives epoch milliseconds comparable with System.currentTimeMillis.
     */
    private static final long TIME_BASE = 86400000L;
    /**
     * License outcomes and early error notices are posted through this handler so callers receive
     * them on the main thread, although the license check itself runs on a worker thread.
     */
    private static final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * The outer null test skips the lock once the instance exists; the inner test stops two
     * threads that both saw null from each creating an instance.
     */
    public static AligreenSdkManager getInstance() {

        if (mInstance == null) {
            synchronized (AligreenSdkManager.class) {
                if (mInstance == null) {
                    mInstance = new AligreenSdkManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Sets up the security library, then copies the bundled license asset into place when
     * FileHelper reports no stored license for this package. A JAQException is only logged, so the
     * license step still runs after a failed security init.
     */
    public void init(Context context) {
        try {
            SecurityInit.Initialize(context);
        } catch(JAQException ex) {
            Log.e("AligreenSDK", "init SecurityGuard init got JAQException : " + ex.getErrorCode());
        }
        final String pname = getPackageName(context);
        if (!FileHelper.isLicenseExisted(context, pname)) {
            Log.w("AligreenSDK", "init license is not existed in /sdcard/iamgreen");
            FileHelper.copyAssetsFileToSDCard(context, "aligreen-license.bin", "aligreen-license.bin", pname);
        }
    }

    /**
     * Work moves to a new thread because checkLicense makes blocking network calls. Any
     * actionCount above 2 is rejected before the license is read; for example 3 gives
     * FaceResult(null, -1005) on the main thread.
     */
    @Deprecated
    public void startFaceLivenessWithActionCount(final Context context,
                                                 final int actionCount,
                                                 final boolean isAutoCollect,
                                                 final FaceImageResultCallback faceImageResultCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (actionCount > 2) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            faceImageResultCallback.onFinish(new FaceResult(null, -1005));
                        }
                    });
                    return;
                }
                checkLicense(context, new LicenseCheckListener() {
                    @Override
                    public void onFinish(final int code, final LicenseExpireResult licenseResult, final byte[] licenseTimeData) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A nonzero code from checkLicense, meaning a license error or a
                                // missing time token, ends the flow with that code and no image
                                // list.
                                if (code != 0) {
                                    faceImageResultCallback.onFinish(new FaceResult(null, code));
                                    return;
                                }
                                // Runs on the main thread, so the navigator is created and started
                                // from there.
                                livenessProcess(context, faceImageResultCallback, licenseResult, licenseTimeData, actionCount, isAutoCollect);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as startFaceLivenessWithActionCount with the action count fixed at 2, so the
     * upper-bound check is not needed.
     */
    @Deprecated
    public void startFaceLiveness(final Context context,
                           final boolean isAutoCollect,
                           final FaceImageResultCallback faceImageResultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkLicense(context, new LicenseCheckListener() {
                    @Override
                    public void onFinish(final int code, final LicenseExpireResult licenseResult, final byte[] licenseTimeData) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code != 0) {
                                    faceImageResultCallback.onFinish(new FaceResult(null, code));
                                    return;
                                }
                                livenessProcess(context, faceImageResultCallback, licenseResult, licenseTimeData, 2, isAutoCollect);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Uses a default-constructed BiometricsConfig, so the action count, tutorial flag and recap
     * threshold come from its defaults.
     */
    public void startBiometricsDetect(Context context, BiometricsDetectListener listener) {
        startBiometricsDetect(context, new BiometricsConfig(), listener);
    }

    /**
     * Order of notices: onStart, then either an early onFinish with an error code, or
     * bioDetectProcess starts the detector, whose listener later reports show, dismiss and the
     * final result.
     */
    public void startBiometricsDetect(final Context context,
                               final BiometricsConfig biometricsConfig,
                               final BiometricsDetectListener biometricsDetectListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted rather than called directly so onStart runs on the main thread; the
                // handler's queue is ordered, so onStart always reaches the caller before the
                // -1005 notice posted below.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        biometricsDetectListener.onStart();
                    }
                });

                // An action count above 2 ends the flow with -1005 before the license is checked
                // or the network is used.
                if (biometricsConfig.getActionCount() > 2) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            biometricsDetectListener.onFinish(new BiometricsResult(null, null, -1005));
                        }
                    });
                    return;
                }

                checkLicense(context, new LicenseCheckListener() {
                    @Override
                    public void onFinish(final int code, final LicenseExpireResult licenseResult, final byte[] licenseTimeData) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code != 0) {
                                    // The license bytes are not passed on when the check failed;
                                    // the caller gets no images, no best image and the failure
                                    // code.
                                    biometricsDetectListener.onFinish(new BiometricsResult(null, null, code));
                                    return;
                                }
                                bioDetectProcess(context, licenseResult, licenseTimeData, biometricsConfig, biometricsDetectListener);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread and reports through listener exactly once. Code 0
     * means the license passed and a server time token was fetched. -1006 means the license passed
     * but the time request failed. Any other code comes from getLicenseCheckResult, whose license
     * bytes are then null.
     */
    private void checkLicense(final Context context, final LicenseCheckListener listener) {
        final String pName = getPackageName(context);
        Log.i("AligreenSDK", "checkLicense start...");
        LicenseExpireResult licenseExpireResult = getLicenseCheckResult(context, pName);
        int code = licenseExpireResult.getCode();
        if (code != 0) {
            // For -1004 the native check rejected the license, so the bundled asset is copied
            // again for a later attempt; this call still reports the failure.
            if (code == -1004) {
                FileHelper.copyAssetsFileToSDCard(context, "aligreen-license.bin", "aligreen-license.bin", pName);
            }
        }
        Log.i("AligreenSDK", "checkLicense licenseExpireResult.getCode: " + licenseExpireResult.getCode());
        byte[] networkTime = null;
        // The time token is requested only after the license passes, so a failed license never
        // triggers this network call.
        if (code == 0) {
            networkTime = getNetworkTime(context);
            if (networkTime == null) {
                code = -1006;
            }
            Log.i("AligreenSDK", "checkLicense getNetworkTime=" + networkTime);
        }
        // networkTime is null whenever code is nonzero, and the license result is passed even on
        // -1006, although callers stop on any nonzero code.
        listener.onFinish(code, licenseExpireResult, networkTime);
    }

    private String getPackageName(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pName = appInfo.packageName;
        Log.i("AligreenSDK", "getPackageName : " + pName);
        return pName;
    }

    /**
     * Builds the detector options from the license bytes and time token and starts an
     * ALBiometricsNavigator. On success it saves up to two images per action plus the best image
     * as JPEG files and passes their paths with code 0. Detector errors pass through their code,
     * and a user cancel maps to -4.
     */
    @Deprecated
    private void livenessProcess(final Context context,
                                 final FaceImageResultCallback faceImageResultCallback,
                                 final LicenseExpireResult licenseExpireResult,
                                 final byte[] networkTime,
                                 final int actionCount,
                                 final boolean isAutoCollect) {
        Log.i("AligreenSDK", "livenessProcess start...");
        Bundle params = new Bundle();
        params.putByteArray("licenseData", licenseExpireResult.getLicense());
        params.putByteArray("licenseTimeData", networkTime);
        params.putBoolean("SHOW_CHECK_DIALOG", true);
        // A negative count leaves the actionCount key out of the Bundle; for example -1 adds no
        // key, while 0, 1 or 2 are stored as given.
        if (actionCount > -1) {
            params.putInt("actionCount", actionCount);
        }
        // stepAdjust is set to false for every count except 0; with 0 the key is simply absent.
        if (actionCount != 0) {
            params.putBoolean("stepAdjust", false);
        }
        // stepNav carries the caller's isAutoCollect flag.
        params.putBoolean("stepNav", isAutoCollect);
        params.putBoolean("saveImagesFile", false);
        // The anonymous subclass supplies the params Bundle and this listener to the navigator
        // through its overrides.
        new ALBiometricsNavigator(context) {
            @Override
            public Bundle getParams() {
                return params;
            }

            @Override
            public ALBiometricsEventListener getEventListener() {
                return new ALBiometricsEventListener() {
                    @Override
                    public void onSuccess(Bundle detectResultBundle) {
                        // A null bundle or one without K_RESULT_DATA produces no callback from
                        // this method.
                        if (detectResultBundle != null) {
                            if (detectResultBundle.containsKey("K_RESULT_DATA")) {
                                ALBiometricsResult detectResult = (ALBiometricsResult) detectResultBundle.getSerializable("K_RESULT_DATA");
                                // A null result is only logged, so in this case the callback is
                                // not invoked either.
                                if (detectResult == null) {
                                    Log.e("AligreenSDK", "startFaceLiveness process resulet got error");
                                    return;
                                }
                                List<String> list = new ArrayList<String>();
                                List<ABActionResult> actionResults = detectResult.getAs();
                                if (actionResults != null) {
                                    for (ABActionResult result : actionResults) {
                                        List<ABImageResult> abImageResults = result.getIs();
                                        int min = Math.min(abImageResults.size(), 2);//正常动作的两张图
                                        for (int i = 0; i < min; i++) {
                                            byte[] imageBytes = abImageResults.get(i).getBf();
                                            // The timestamp is taken per image, so the two files
                                            // of one action can carry different prefixes; the _1
                                            // or _2 suffix marks first or second image of that
                                            // action.
                                            long timestamp = System.currentTimeMillis();
                                            if (i == 0) {
                                                list.add(getImagePath(context, imageBytes, timestamp + "_1.jpeg"));
                                            } else {
                                                list.add(getImagePath(context, imageBytes, timestamp + "_2.jpeg"));
                                            }
                                        }
                                    }
                                }
                                // The best image is saved only when its getP() value is non-empty,
                                // and it reuses the _1 suffix with a fresh timestamp.
                                if (detectResult.getQi() != null && !TextUtils.isEmpty(detectResult.getQi().getP())) {
                                    long timestamp = System.currentTimeMillis();
                                    byte[] imageBytes = detectResult.getQi().getBf();
                                    list.add(getImagePath(context, imageBytes, timestamp + "_1.jpeg"));
                                }
                                // Paths are ordered action by action with the best image last; an
                                // empty list is still reported with code 0 when nothing was saved.
                                faceImageResultCallback.onFinish(new FaceResult(list, 0));
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, Bundle msg) {
                        // The detector's own error code is passed through unchanged, with a null
                        // image list.
                        faceImageResultCallback.onFinish(new FaceResult(null, errorCode));
                    }

                    @Override
                    public void onBiometricsStart() {

                    }

                    @Override
                    public void onBiometricsStop(boolean success) {

                    }

                    @Override
                    public void onLogRecord(final Bundle log) {

                    }

                    @Override
                    public void onUserCancel() {
                        // -4 marks a user cancel; bioDetectProcess reports the same code for a
                        // cancel.
                        faceImageResultCallback.onFinish(new FaceResult(null, -4));
                    }

                    @Override
                    public void onFinish(int errorCode) {

                    }

                    @Override
                    public int onBeforeRetry(Bundle msg) {
                        return 0;
                    }
                };
            }
        }.start(context);
    }

    /**
     * Uses the same license, action-count and stepAdjust options as livenessProcess, takes stepNav
     * from getShowTutorial, and turns on recap with the threshold from biometricsConfig. The
     * result keeps every image of each action as raw bytes, one inner list per action, plus the
     * best image's bytes, without writing files. Missing or unreadable result data maps to -2, and
     * the detector's start and stop events map to onShow and onDismiss.
     */
    private void bioDetectProcess(final Context context,
                                final LicenseExpireResult licenseExpireResult,
                                final byte[] networkTime,
                                final BiometricsConfig biometricsConfig,
                                final BiometricsDetectListener biometricsDetectListener) {
        Log.i("AligreenSDK", "bioDetectProcess start...");

        int actionCount = biometricsConfig.getActionCount();
        Bundle params = new Bundle();
        params.putByteArray("licenseData", licenseExpireResult.getLicense());
        params.putByteArray("licenseTimeData", networkTime);
        params.putBoolean("SHOW_CHECK_DIALOG", true);
        if (actionCount > -1) {
            params.putInt("actionCount", actionCount);
        }
        if (actionCount != 0) {
            params.putBoolean("stepAdjust", false);
        }
        params.putBoolean("stepNav", biometricsConfig.getShowTutorial());

        //复核相关
        params.putBoolean("recapEnable", true);
        //复核模式
        params.putInt("recapMode", 0);
        params.putBoolean("recapMNNEnable", true);
        //复核阈值
        params.putFloat("recapThreshold", biometricsConfig.getRecapThreshold());


        params.putBoolean("saveImagesFile", false);
        new ALBiometricsNavigator(context) {
            @Override
            public Bundle getParams() {
                return params;
            }

            @Override
            public ALBiometricsEventListener getEventListener() {
                return new ALBiometricsEventListener() {
                    @Override
                    public void onBiometricsStart() {
                        biometricsDetectListener.onShow();
                    }

                    @Override
                    public void onBiometricsStop(boolean success) {
                        biometricsDetectListener.onDismiss();
                    }

                    @Override
                    public void onSuccess(Bundle detectResultBundle) {
                        // Unlike livenessProcess, every missing-data case here still reports to
                        // the listener, using -2.
                        if (detectResultBundle == null) {
                            Log.e("AligreenSDK", "bioDetectProcess onSuccess: result is null");
                            biometricsDetectListener.onFinish(new BiometricsResult(null, null, -2));
                            return;
                        }
                        if (!detectResultBundle.containsKey("K_RESULT_DATA")) {
                            Log.e("AligreenSDK", "bioDetectProcess onSuccess: detectResult is empty");
                            biometricsDetectListener.onFinish(new BiometricsResult(null, null, -2));
                            return;
                        }
                        // The Throwable catch turns a failed cast or a null image list inside an
                        // action into a -2 result instead of an exception escaping the detector's
                        // callback.
                        try {
                            ALBiometricsResult detectResult = (ALBiometricsResult) detectResultBundle.getSerializable("K_RESULT_DATA");
                            if (detectResult == null) {
                                Log.e("AligreenSDK", "bioDetectProcess onSuccess: detectResult is null");
                                biometricsDetectListener.onFinish(new BiometricsResult(null, null, -2));
                                return;
                            }
                            List<List<byte[]>> images = new ArrayList<>();
                            List<ABActionResult> actionResults = detectResult.getAs();

                            if (actionResults != null) {
                                for (ABActionResult result : actionResults) {
                                    List<byte[]> actionImages = new ArrayList<>();
                                    List<ABImageResult> abImageResults = result.getIs();
                                    // All images of the action are kept, unlike livenessProcess,
                                    // which caps each action at two.
                                    for (ABImageResult imageResult : abImageResults) {
                                        actionImages.add(imageResult.getBf());
                                    }
                                    images.add(actionImages);
                                }
                            }
                            // A missing best image leaves bestImageData null while the code stays
                            // 0.
                            ABImageResult bestImage = detectResult.getQi();
                            byte[] bestImageData = null;
                            if (bestImage != null) {
                                bestImageData = bestImage.getBf();
                            }
                            // images may be an empty list when the detector returned no action
                            // results.
                            biometricsDetectListener.onFinish(new BiometricsResult(images, bestImageData, 0));
                        } catch (Throwable e) {
                            Log.e("AligreenSDK", "bioDetectProcess onSuccess: detectResult is null");
                            biometricsDetectListener.onFinish(new BiometricsResult(null, null, -2));
                        }
                    }

                    @Override
                    public void onError(int errorCode, Bundle msg) {
                        // Detector errors pass through with their own code and no image data.
                        biometricsDetectListener.onFinish(new BiometricsResult(null, null, errorCode));
                    }


                    @Override
                    public void onLogRecord(final Bundle log) {
                    }

                    @Override
                    public void onUserCancel() {
                        biometricsDetectListener.onFinish(new BiometricsResult(null, null, -4));
                    }

                    @Override
                    public void onFinish(int errorCode) {
                    }

                    @Override
                    public int onBeforeRetry(Bundle msg) {
                        return 0;
                    }
                };
            }
        }.start(context);
    }

    /**
     * Writes the bytes into the package's data directory and returns that directory, a separator
     * and the name, built from the same directory lookup used for the write.
     */
    private String getImagePath(Context context, byte[] imageBytes, String imageName) {
        final String pName = getPackageName(context);
        FileHelper.saveBytes2File(FileHelper.getAligreenDataDir(context, pName), imageBytes, imageName);
        return FileHelper.getAligreenDataDir(context, pName) + File.separator + imageName;
    }

    /**
     * Returns the license bytes with code 0 when usable; otherwise it returns null bytes and a
     * code. -1001 means no stored license, -1002 means the renewal download failed, -1003 means
     * the downloaded license has already expired, and -1004 means the native check returned an
     * error for either license. A stored license within 7 days of expiry is replaced by a
     * downloaded one, which is saved only if it is still valid.
     */
    private LicenseExpireResult getLicenseCheckResult(Context context, String pName) {
        byte[] licenseData = FileHelper.getLicenseData(context, pName);
        if (licenseData == null) {
            return new LicenseExpireResult(null, -1001);
        }
        // 1: expires within 7 days, -1: still valid, anything else: native error code
        int expireCheck = checkExpireDateBy7(context, licenseData);
        if (expireCheck == 1) {
            Log.w("AligreenSDK", "getLicenseCheckResult license almost expired and to get new license");
            licenseData = getNetworkLicense(context);
            if (licenseData == null) {
                return new LicenseExpireResult(null, -1002);
            } else {
                Log.i("AligreenSDK", "getLicenseCheckResult get network license success");
                // The downloaded license is checked against now, not the 7-day window, so one with
                // 3 days left is accepted, saved and returned.
                int expired = checkExpireDate(context, licenseData);
                if (expired == 1) {
                    Log.w("AligreenSDK", "getLicenseCheckResult license expired");
                    return new LicenseExpireResult(null, -1003);
                } else if (expired != -1) {
                    Log.w("AligreenSDK", "getLicenseCheckResult license is not right , " + expired);
                    return new LicenseExpireResult(null, -1004);
                } else {
                    // Overwrites the stored license file so the next call reads the renewed
                    // license.
                    FileHelper.saveBytes2File(FileHelper.getAligreenDir(context, pName), licenseData, "aligreen-license.bin");
                }
            }
        } else if (expireCheck != -1) {
            Log.w("AligreenSDK", "getLicenseCheckResult license is not right , " + expireCheck);
            return new LicenseExpireResult(null, -1004);
        }
        return new LicenseExpireResult(licenseData, 0);
    }

    /**
     * Asks native code for the license expiry. It returns 1 when the expiry is within 7 days from
     * now or already past, -1 when it is later, or the nonzero native error code. Example: expiry
     * day 20000 becomes 20000 * 86400000 = 1728000000000 ms; if that is 5 days ahead, it is not
     * beyond now plus 7 days, so the result is 1.
     */
    private int checkExpireDateBy7(Context context, byte[] data) {
        long[] timeInfo = new long[2];
        int getExpireError = ALBiometricsJni.getExpireDate(context, data, data.length, timeInfo);
        if (getExpireError == 0) {
            Log.w("AligreenSDK", "checkExpireDateBy7 : getExpireDate from license success , " + timeInfo[1]);
            long realExpireTime = timeInfo[1] * TIME_BASE;
            long currentTime = System.currentTimeMillis();
            // The comparison is strict, so exactly 7 days left also counts as expiring and gives
            // 1.
            boolean expired = realExpireTime > currentTime + TimeUnit.DAYS.toMillis(7) ? false : true;
            if (expired) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return getExpireError;
        }
    }

    /**
     * Same lookup as checkExpireDateBy7 with no margin: it returns 1 once the expiry is at or
     * before now, -1 while it is in the future, or the native error code.
     */
    private int checkExpireDate(Context context, byte[] data) {
        long[] timeInfo = new long[2];
        int getExpireError = ALBiometricsJni.getExpireDate(context, data, data.length, timeInfo);
        if (getExpireError == 0) {
            long realExpireTime = timeInfo[1] * TIME_BASE;
            long currentTime = System.currentTimeMillis();
            boolean expired = realExpireTime > currentTime ? false : true;
            if (expired) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return getExpireError;
        }
    }

    /**
     * Sends a native token, hex-encoded, to the gettimestamp remote method and returns the
     * Base64-decoded time_token from the JSON reply. It returns null when there is no response,
     * when error is true, or on any JSONException.
     */
    private byte[] getNetworkTime(Context context) {
        byte[] encrypt = ALBiometricsJni.getToken(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("token", ByteUtils.toHexString(encrypt));
        String response = TopHelper.callTopSync(context, "alibaba.security.green.liveness.gettimestamp", params);
        Log.i("AligreenSDK", "getNetworkTime : " + response);
        try {
            if (response == null) {
                Log.w("AligreenSDK", "getNetworkTime please check network");
                return null;
            } else {
                JSONObject responseObj = new JSONObject(response);

                // getBoolean throws JSONException when error is absent or not boolean-like; the
                // catch below then turns that into null.
                Object errorResponse = responseObj.getBoolean("error");

                if (Boolean.valueOf(errorResponse.toString())) {
                    Log.w("AligreenSDK", "getNetworkTime getData JSONObject error");
                    return null;
                }
                String timestamp_encoded = responseObj.getString("time_token");
                if (timestamp_encoded != null) {
                    // The decoded bytes are passed to the detector unchanged as licenseTimeData.
                    return Base64.decode(timestamp_encoded, Base64.DEFAULT);
                }
                return null;
            }
        } catch (JSONException e) {
            Log.e("AligreenSDK", "getNetworkTime JSONException : " + e.getMessage());
        }
        return null;
    }

    /**
     * Gets license info from native code as properties text and sends its pkg and me values, with
     * platform 1, to the getlicense remote method. It returns the Base64-decoded license_data.
     * Empty info, a parse failure, no response, error true or a JSONException each give null.
     */
    private byte[] getNetworkLicense(Context context) {
        String collectLicenseInfo = ALBiometricsJni.CollectLicenseInfo(context);
        if (collectLicenseInfo != null && collectLicenseInfo.length() != 0) {
            Log.i("AligreenSDK", "getNetworkLicense collectLicenseInfo : " + collectLicenseInfo);
            Properties pros = new Properties();
            String pName;
            String publicKey;
            try {
                // Properties.load parses key=value lines; a key that is absent yields null, which
                // is put into params as is.
                pros.load(new ByteArrayInputStream(collectLicenseInfo.getBytes()));
                pName = pros.getProperty("pkg");
                publicKey = pros.getProperty("me");
            } catch (IOException ex) {
                Log.e("AligreenSDK", "getNetworkLicense collectLicenseInfo got IOException : " + ex.getMessage());
                return null;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("package_name", pName);
            params.put("public_key", publicKey);
            params.put("platform", "1");
            String response = TopHelper.callTopSync(context, "alibaba.security.green.liveness.getlicense", params);
            Log.i("AligreenSDK", "getNetworkLicense : " + response);
            try {
                if (response == null) {
                    Log.w("AligreenSDK", "getNetworkLicense please check network");
                    return null;
                } else {
                    JSONObject responseObj = new JSONObject(response);

                    Object errorResponse = responseObj.getBoolean("error");

                    if (Boolean.valueOf(errorResponse.toString())) {
                        Log.w("AligreenSDK", "getNetworkLicense getData JSONObject error");
                        return null;
                    }
                    String licenseData = responseObj.getString("license_data");
                    if (licenseData != null) {
                        return Base64.decode(licenseData, Base64.DEFAULT);
                    }
                    return null;
                }
            } catch (JSONException e) {
                Log.e("AligreenSDK", "getNetworkLicense JSONException : " + e.getMessage());
            }
            return null;
        } else {
            Log.w("AligreenSDK", "getNetworkLicense collectLicenseInfo got error");
            return null;
        }
    }

    public String getSdkVersion(){
        return "2.0.0";
    }
}
