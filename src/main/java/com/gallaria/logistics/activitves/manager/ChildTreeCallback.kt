/*
 * Handles the response to a request for one tree node's children and appends them under
 * parentNode, either as vehicle nodes or as company nodes. NodeClickListener sets the activity's
 * isLoading flag before the request. Both outcomes here clear it first, so later clicks can start
 * another load. The JSON is parsed on the OkHttp callback thread, but nodes are only added inside
 * runOnUiThread: into videoTreeView when lastIndex is 1, otherwise into orgTreeView. A network
 * failure or a non-success status shows the same short error toast.
 */
package com.gallaria.logistics.activitves.manager

import android.text.Html
import android.widget.Toast

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.TreeChild
import com.gallaria.logistics.entity.TreeChildVehicle
import com.gallaria.logistics.tree.IconTreeItemHolder
import com.gallaria.logistics.util.StringUtils
import com.unnamed.b.atv.model.TreeNode

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

//子节点目录树回调事件
class ChildTreeCallback(
    private val activity: ManagerMainActivity,
    private val parentNode: TreeNode
) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Cleared even on failure; otherwise every later click in NodeClickListener would be
        // ignored.
        activity.isLoading = false
        activity.runOnUiThread {
            Toast.makeText(
                activity.applicationContext,
                "服务出错啦",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        activity.isLoading = false
        if (response.isSuccessful) {
            val body = response.body!!
            // The body can be read only once, so the same text is parsed twice: by JSONObject to
            // decide which shape arrived, then by Gson into a typed model.
            val json = body.string()
            // A response without a "data" object (an error payload) adds nothing to the tree.
            val jsonObject = JSONObject(json).optJSONObject("data") ?: return
            // The vehicle shape is chosen only when "hierarchy" is empty and "vehicle" is not.
            // getString throws JSONException if either key is absent from "data".
            if (StringUtils.empty(jsonObject.getString("hierarchy")) && !StringUtils.empty(
                    jsonObject.getString("vehicle")
                )
            ) {
                // Stored on the activity rather than in a local, so the parsed vehicle list stays
                // reachable after this callback returns.
                activity.childTreeData = Gson().fromJson(json, TreeChildVehicle::class.java)
                if (activity.childTreeData?.data != null) {
                    activity.runOnUiThread {
                        val vehicleData = activity.childTreeData?.data!!
                        val vehicleList = vehicleData.vehicle!!
                        for (vehicle in vehicleList) {
                            // The icon follows the state: "v-offline" gets the gray icon,
                            // "v-online" the plain one, and any other value, including null, the
                            // green one.
                            val childNode: TreeNode = when (vehicle.state) {
                                "v-offline" -> {
                                    // A vehicle item carries the vehicle in the third argument and
                                    // null in the fourth; NodeClickListener checks these slots to
                                    // decide whether a click posts an event or loads more
                                    // children.
                                    TreeNode(
                                        IconTreeItemHolder.IconTreeItem(
                                            R.mipmap.ic_vehicle_gray,
                                            Html.fromHtml(vehicle.vehicleNumber).toString(),
                                            vehicle,null
                                        )
                                    )
                                }
                                "v-online" -> {
                                    TreeNode(
                                        IconTreeItemHolder.IconTreeItem(
                                            R.mipmap.ic_vehicle,
                                            Html.fromHtml(vehicle.vehicleNumber).toString(),
                                            vehicle,null
                                        )
                                    )
                                }
                                else -> {
                                    TreeNode(
                                        IconTreeItemHolder.IconTreeItem(
                                            R.mipmap.ic_vehicle_green,
                                            Html.fromHtml(vehicle.vehicleNumber).toString(),
                                            vehicle,null
                                        )
                                    )
                                }
                            }
                            // lastIndex 1 means the video monitoring tree is showing; any other
                            // value targets the organization tree.
                            if (activity.lastIndex == 1) {
                                activity.videoTreeView?.addNode(parentNode, childNode)
                            } else {
                                activity.orgTreeView?.addNode(parentNode, childNode)
                            }
                        }
                    }
                } else {
                    activity.runOnUiThread { }
                }
            } else if (!StringUtils.empty(jsonObject.getString("hierarchy"))) {
                val treeChild = Gson().fromJson(json, TreeChild::class.java)
                activity.runOnUiThread {
                    val data = treeChild?.data!!
                    val hierarchyList = data.hierarchy!!
                    for (hierarchy in hierarchyList) {
                        //视频监控树下的子节点companyFlag设为1
                        if (activity.lastIndex == 1) {
                            hierarchy.companyFlag = 1
                        }
                        // Company items carry the hierarchy in the fourth argument, so clicking
                        // this node later calls childTree with its code and orgCode and loads the
                        // next level.
                        val childNode = TreeNode(
                            IconTreeItemHolder.IconTreeItem(
                                R.mipmap.ic_company,
                                Html.fromHtml(hierarchy.name).toString(),
                                null,hierarchy
                            )
                        )
                        if (activity.lastIndex == 1)
                            activity.videoTreeView?.addNode(
                                parentNode,
                                childNode
                            )
                        else activity.orgTreeView?.addNode(
                            parentNode, childNode
                        )
                    }
                }
            }
        } else {
            // A non-2xx status gets the same toast as a network failure; isLoading was already
            // cleared above.
            activity.runOnUiThread {
                Toast.makeText(
                    activity.applicationContext,
                    "服务出错啦",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
