/*
 * Handles the response for the root of the organization/vehicle tree. The body is parsed into
 * TreeParent. Error code 20 sends the user to login; any other code hands the data list to
 * addTreeView on the UI thread. A network failure or a non-success status shows a short error
 * toast. Unlike ChildTreeCallback, this callback never touches isLoading.
 */
package com.gallaria.logistics.activitves.manager

import android.widget.Toast

import com.google.gson.Gson
import com.gallaria.logistics.entity.TreeParent

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

//获取组织车辆树列表异步回调事件
class OrgTreeRootCallback(private val activity: ManagerMainActivity) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val body = response.body!!
            val json = body.string()
            val treeParent = Gson().fromJson(json, TreeParent::class.java)
            // The error object must be present even on success, since its code decides between
            // login and building the tree.
            val error = treeParent!!.error!!
            // Code 20 leads to activity.login() instead of building the tree.
            if (error.code == 20) {
                activity.runOnUiThread { activity.login() }
            } else {
                val list = treeParent?.data!!
                if (list != null)
                    activity.runOnUiThread {
                        activity.addTreeView(list)
                    }
                else activity.runOnUiThread { }
            }
        } else {
            activity.runOnUiThread {
                Toast.makeText(
                    activity.applicationContext,
                    "服务出错啦",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
