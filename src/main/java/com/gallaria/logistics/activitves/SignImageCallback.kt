/*
 * Receives the OkHttp result of uploading a signature image. Any response sets planSign to 1, and
 * a successful one is parsed as CommonData to choose between SignSuccessRunnable, which deletes
 * imageFile, and a failure toast. Transport failures go to SignFailureRunnable, which also sets
 * planSign to 1 and keeps the file.
 */
@file:Suppress("DEPRECATION_ERROR")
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

class SignImageCallback(val activity:NovaVideoActivity,val imageFile:File) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(SignFailureRunnable(this))
    }

    override fun onResponse(call: Call, response: Response) {
        // Set on the OkHttp thread before the status check, so it changes even for unsuccessful
        // statuses, which post nothing.
        activity.planSign = 1
        if (response.isSuccessful) {
            val data = response.body()!!.string().toString()
            val gson = Gson()
            val commonData: CommonData? = try {
                gson.fromJson(
                    data,
                    CommonData::class.java
                )
            } catch (e: JsonSyntaxException) {
                null
            }
            // Gson returns null for an empty body and fails on one that is not JSON; both are
            // reported as a failed signature.
            if (commonData != null) {
                activity.runOnUiThread(SignSuccessRunnable(this))
            } else {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity.getApplicationContext(), "签名失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

}
