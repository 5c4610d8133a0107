/*
 * Handles the server reply to one captured frame sent for face comparison. The temporary image is
 * deleted first unless Constant.DEBUG_DATA keeps it. A similarity score accepted by
 * CompareFace.CompareResult marks verification as done. A rejected score, a reply without data or
 * a network failure counts as a miss: misses re-arm takePhoto so the preview callback grabs
 * another frame, and the third resets the counters and falls back to faceVerify. Every change to
 * the activity's shared flags runs on the UI thread, where the capture timer also reads and writes
 * them.
 */
package com.gallaria.logistics.activitves

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.FaceResult
import com.gallaria.logistics.util.CompareFace
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CompareImageCallback(private val activity: WebViewVideoActivity, private val file: File?) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The file is removed before anything else, so it is gone whatever the outcome unless
        // debugging keeps it.
        if (file != null && file.isFile && !Constant.DEBUG_DATA) {
            file.delete()
        }

        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // The count rises before the guard, so it also advances once the face prompt is
                // shown or verification has succeeded.
                activity.captureCount += 1
                if (!activity.isFaceShow && !activity.isFaceSuccess) {
                    // Misses 1 and 2 re-arm capture; the third shows the failure toast, zeroes the
                    // count, sets captureTime to -1 to stop the timer's ticks and hands over to
                    // faceVerify.
                    if (activity.captureCount == 3) {
                        Toast.makeText(activity.applicationContext, "认证失败", Toast.LENGTH_SHORT)
                            .show()
                        activity.captureCount = 0
                        activity.captureTime = -1
                        activity.takePhoto = false
                        activity.faceVerify()
                    } else {
                        activity.takePhoto = true
                    }
                }
            }

        })
    }

    override fun onResponse(call: Call, response: Response) {
        if (!Constant.DEBUG_DATA) {
            if (file != null && file.isFile) {
                file.delete()
            }
        }


        if (response.isSuccessful) {
            // The body is read once here on the callback thread; an OkHttp response body cannot be
            // read a second time.
            val data = response.body!!.string()
            val gsonBuilder = Gson()
            val faceResult: FaceResult =
                gsonBuilder.fromJson(data, FaceResult::class.java)
            Log.d(activity.TAG, "data-----------${data}")
            faceResult.data?.let {
                // CompareResult decides from similarityScore alone whether the face matches.
                val result = CompareFace.CompareResult(it.similarityScore)
                if (result) {
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            // isFaceShow is set when the capture window ran out, so a match
                            // arriving after that is ignored.
                            if (!activity.isFaceShow) {

                                Toast.makeText(
                                    activity.applicationContext,
                                    "认证成功",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                activity.faceVerifySuccess()
                                // Setting isFaceSuccess makes later timer ticks and later miss
                                // handling do nothing.
                                activity.isFaceSuccess = true
                                activity.captureCount = 0
                                activity.captureTime = -1
                                activity.takePhoto = false
                            }
                        }

                    })


                } else {
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (!activity.isFaceShow && !activity.isFaceSuccess) {


                                activity.captureCount += 1
                                if (activity.captureCount == 3) {
                                    Toast.makeText(
                                        activity.applicationContext,
                                        "认证失败",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                    activity.captureCount = 0
                                    activity.captureTime = -1
                                    activity.takePhoto = false
                                    activity.faceVerify()
                                } else {
                                    activity.takePhoto = true
                                }

                            }
                        }

                    })

                }

            } ?: kotlin.run {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (!activity.isFaceShow && !activity.isFaceSuccess) {
                            activity.captureCount += 1
                            Toast.makeText(
                                activity.applicationContext,
                                "认证失败",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            // Unlike the score branch, this branch shows the failure toast on
                            // every miss, not only the third.
                            if (activity.captureCount == 3) {
                                activity.captureCount = 0
                                activity.captureTime = -1
                                activity.takePhoto = false
                                activity.faceVerify()
                            } else {
                                activity.takePhoto = true
                            }
                        }
                    }

                })

            }

        }
    }
}
