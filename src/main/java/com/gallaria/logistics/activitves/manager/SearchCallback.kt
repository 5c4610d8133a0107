/*
 * Handles the vehicle search response on OkHttp's background thread and passes each outcome to the
 * activity's UI thread as a runnable. A successful body is parsed with Gson into SearchVehicle:
 * missing data leads to the no-result toast, and otherwise the result runnable fills the list.
 * Non-2xx responses and network failures each end in an error toast.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves.manager

import com.google.gson.Gson
import com.gallaria.logistics.entity.SearchVehicle
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SearchCallback(val activity: ManagerMainActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(SearchFailureRunnable(this))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // The body is read in full here, once; a null parse result (as Gson gives for an empty
            // body) also takes the no-result path, so SearchResultRunnable can assume data is
            // non-null.
            val json = response.body()!!.string()
            val vehicleSearch = Gson().fromJson<SearchVehicle>(json, SearchVehicle::class.java)
            if (null == vehicleSearch?.data || null == vehicleSearch?.data) {
                activity.runOnUiThread(NoSearchResultRunnable(this))
                return
            }
            activity.runOnUiThread(SearchResultRunnable(this, vehicleSearch))
        } else {
            activity.runOnUiThread(SearchErrorRunnable(this))
        }
    }
}
