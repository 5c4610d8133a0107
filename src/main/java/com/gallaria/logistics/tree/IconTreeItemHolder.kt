package com.gallaria.logistics.tree

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.TreeChild
import com.gallaria.logistics.entity.TreeChildVehicle
import com.unnamed.b.atv.model.TreeNode

/** Row of the organisation and video trees: icon and text, indented by the node's level. */
class IconTreeItemHolder(context: Context) : TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem>(context) {

    /** A tree entry: a vehicle, or a hierarchy entry (company, org or vehicle) in children. */
    class IconTreeItem(
        val icon: Int,
        val text: String?,
        val vehicle: TreeChildVehicle.Vehicle? = null,
        val children: TreeChild.Children? = null
    )

    override fun createNodeView(node: TreeNode, value: IconTreeItem): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tree_node, null, false)
        view.findViewById<ImageView>(R.id.iv_tree_icon).setImageResource(value.icon)
        view.findViewById<TextView>(R.id.tv_tree_text).text = value.text
        val indent = (16 * context.resources.displayMetrics.density).toInt() * (node.level - 1).coerceAtLeast(0)
        view.setPadding(view.paddingLeft + indent, view.paddingTop, view.paddingRight, view.paddingBottom)
        return view
    }
}
