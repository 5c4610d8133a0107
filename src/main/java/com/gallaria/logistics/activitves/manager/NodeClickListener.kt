/*
 * Handles clicks on tree nodes. A leaf that holds a vehicle posts a VehicleInfoEvent and closes
 * the drawer. A leaf that holds a company starts an asynchronous child load. Clicks on nodes that
 * already have children are ignored, and so are clicks made while a load is pending. The isLoading
 * flag set here is cleared by ChildTreeCallback.
 */
package com.gallaria.logistics.activitves.manager

import com.gallaria.logistics.event.VehicleInfoEvent
import com.gallaria.logistics.tree.IconTreeItemHolder
import com.unnamed.b.atv.model.TreeNode

import org.greenrobot.eventbus.EventBus

internal class NodeClickListener(private val activity: ManagerMainActivity) :
    TreeNode.TreeNodeClickListener {
    override fun onClick(node: TreeNode, value: Any?) {
        // A node whose children were already added never reloads, and only one child request can
        // be in flight at a time.
        if (node.children.size < 1 && !activity.isLoading) {
            if (value is IconTreeItemHolder.IconTreeItem) {
                // A company-shaped item whose type is "vehicle" is treated as a vehicle, the same
                // as an item built with a vehicle object.
                if (value.children != null && value.children.type == "vehicle") {
                    EventBus.getDefault().post(
                        VehicleInfoEvent(value.children.id, value.children.number)
                    )
                    activity.runOnUiThread { activity.drawerLayout?.closeDrawers() }
                } else if (value.vehicle != null) {
                    EventBus.getDefault().post(
                        VehicleInfoEvent(value.vehicle.id, value.vehicle.vehicleNumber)
                    )
                    activity.runOnUiThread { activity.drawerLayout?.closeDrawers() }
                } else {
                    //加载该节点的子节点
                    activity.isLoading = true
                    // isLoading is set before the request so that quick repeated taps don't send
                    // duplicate requests or add the same children twice.
                    activity.childTree(
                        value.children!!.code!!, value.children!!.orgCode!!,
                        node
                    )
                }
            }
        }
    }
}
