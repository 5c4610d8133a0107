/*
 * Receives the OkHttp result of uploading one captured face image. It deletes that image unless
 * Constant.DEBUG_DATA is set, parses the body as FaceResult and posts one of four runnables to the
 * UI thread: failure, match, mismatch or no data. Those runnables read and write the shared
 * capture state on the NovaVideoActivity held in activity.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.util.Log
import com.google.gson.Gson
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.FaceResult
import com.gallaria.logistics.util.CompareFace
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CompareImageCallback(val activity: NovaVideoActivity,
                           private val file: File?) : Callback {
    /**
     * On a transport failure the image is discarded the same way as after a response, and
     * CompareFailureRunnable counts the attempt.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (file != null) {
            if (file.isFile && !Constant.DEBUG_DATA){
                file.delete()
            }
        }
        activity.runOnUiThread(CompareFailureRunnable(this))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!Constant.DEBUG_DATA){
            if (file != null){
                if (file.isFile){
                    file.delete()
                }
            }
        }
        // An unsuccessful HTTP status posts no runnable, so captureCount and takePhoto stay as
        // they were.
        if (response.isSuccessful) {
            //请求成功
            val data = response.body()!!.string()
            val gson = Gson()

            val faceResult:FaceResult = gson.fromJson(data, FaceResult::class.java)

            Log.d(activity.TAG, "data-----------$data")
            if (faceResult.data != null) {
                val result:FaceResult.Data = faceResult.data!!
                val resultFlag: Boolean = CompareFace.CompareResult(result.similarityScore)
                if (resultFlag){
                    //比对匹配
                    activity.runOnUiThread(CompareMatchRunnable(this))
                }else{
                    //比对不匹配
                    activity.runOnUiThread(CompareMismatchRunnable(this))
                }
            } else {
                activity.runOnUiThread(CompareNoDataRunnable(this))
            }
        }
    }

}
