/*
 * Handles the reply to an uploaded signature image. A successful reply with a parsable body shows
 * a success toast and deletes the image file. A body that cannot be parsed shows a failure toast
 * and keeps the file, and a network failure shows the service-error toast.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.gallaria.logistics.entity.CommonData
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SignImageCallback(
    private val activity: WebViewVideoActivity,
    private val imageFile: File
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // planSign is set to 1 on every outcome. This keeps RefreshVideoCallback's
                // sign-dialog branch, guarded by planSign == 0, closed until a refresh reloads the
                // value from the server.
                activity.planSign = 1
                Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()

            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        // Here the flag is set on the callback thread, before any hop to the UI thread.
        activity.planSign = 1
        if (response.isSuccessful) {
            val responseData = response.body!!.string().toString()
            val gsonBuilder = Gson()
            val commonData: CommonData? = try {
                gsonBuilder.fromJson(responseData, CommonData::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
            // fromJson returns null for an empty body and fails on one that is not JSON; both
            // are reported as a failed signature.
            if (commonData != null) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {

                        Toast.makeText(
                            activity.applicationContext,
                            "签名成功",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        // The image is deleted only after a parsed reply, so after a failure it
                        // stays on disk.
                        if (imageFile.isFile) {
                            imageFile.delete()
                        }
                    }
                })


            } else {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity.applicationContext,
                        "签名失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }


            }
        }
    }
}
