/*
 * Displays vehicle check records in a RecyclerView, one row per VehicleCheck.CheckInfo. The
 * constructor keeps the caller's list and builds a LayoutInflater from the activity.
 * onCreateViewHolder inflates a row whose child views MyViewHolder looks up once, and
 * onBindViewHolder fills those views and picks the result label, its colour and the button text
 * for each record. Row taps and long presses go to an optional OnItemClickListener, which must be
 * set before rows are bound.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VehicleCheck
import com.gallaria.logistics.util.StringUtils

class MainCheckAdapter(context: Activity?, datas: List<VehicleCheck.CheckInfo>?) : RecyclerView.Adapter<MainCheckAdapter.MyViewHolder>() {
    private var mData: List<VehicleCheck.CheckInfo>? = null
    var mContext: Activity? = null
    var inflater: LayoutInflater? = null
    var mOnItemClickListener: OnItemClickListener? = null

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCheckType: TextView? = null
        var tvCheckUserName: TextView? = null
        var tvCheckTime: TextView? = null
        var tvCheckResult: TextView? = null
        var btnCheck: TextView? = null

        init {
            tvCheckUserName = itemView.findViewById<View>(R.id.tv_check_user_name) as TextView
            tvCheckType = itemView.findViewById<View>(R.id.tv_check_type) as TextView
            tvCheckTime = itemView.findViewById<View>(R.id.tv_check_time) as TextView
            tvCheckResult = itemView.findViewById<View>(R.id.tv_check_result) as TextView
            btnCheck = itemView.findViewById<View>(R.id.btn_check) as TextView
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        // The cast throws if the inflater is unset.
        val itemView = inflater?.inflate(R.layout.item_vehicle_check, viewGroup, false) as View
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position :Int) {
        val info = mData?.get(position)
        holder.tvCheckUserName?.setText(StringUtils.emptyStr(info?.checkUserName))
        holder.tvCheckType?.setText(StringUtils.emptyStr(info?.checkTypeName))
        holder.tvCheckTime?.setText("检查时间：" + StringUtils.emptyStr(info?.checkTime))

        // There are three outcomes. A qualified record shows a green pass label and a view button.
        // An unqualified record with no checkLogId shows an empty result, so it reads as not yet
        // checked. An unqualified record that has a checkLogId shows a red fail label. The last
        // two both offer the check button.
        if (info?.qualified!!) {
            holder.tvCheckResult?.setText("合格")
            holder.tvCheckResult?.setTextColor(Color.GREEN)
            holder.btnCheck?.setText("查看")
        } else {
            if (StringUtils.empty(info?.checkLogId)) {
                holder.tvCheckResult?.setText("")
            } else {
                holder.tvCheckResult?.setText("不合格")
                holder.tvCheckResult?.setTextColor(Color.RED)
            }
            holder.btnCheck?.setText("检查")
        }
        // Listeners are attached only if one was registered before this row was bound, so
        // registering later affects only rows bound afterwards.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener{
                // The position is read at click time instead of using the bound position, so items
                // inserted above the row since binding are taken into account.
                val pos = holder.layoutPosition
                mOnItemClickListener!!.onItemClick(holder.itemView, pos)
            }
            holder.itemView.setOnLongClickListener {
                val pos = holder.layoutPosition
                mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                // Returning false leaves the long press unconsumed.
                false
            }
        }
    }

    override fun getItemCount(): Int {
        // The constructor must have received a non-null list.
        return mData!!.size
    }


    /**
     * This only notifies RecyclerView. The caller must already have inserted the item into the
     * list passed to the constructor, because mData refers to that same list.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)

    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    init {
        mData = datas
        mContext = context
        inflater = LayoutInflater.from(context)
    }
}
