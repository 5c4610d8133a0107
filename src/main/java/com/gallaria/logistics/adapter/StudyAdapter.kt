/*
 * Binds a list of study records to RecyclerView rows, showing title, type, start month and day,
 * planned minutes and a verification count, plus a state badge and action button chosen from the
 * user state. onCreateViewHolder inflates a row, MyViewHolder looks up its text views once, and
 * onBindViewHolder fills them from the list at that position. The list is held by reference, so
 * callers change it first and then call addData. Rows bound while no listener is set get no click
 * handlers.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.Study
import com.gallaria.logistics.util.TimeUtils
import java.util.Date

class StudyAdapter(context: Activity?, data: List<Study.Result>?) :
    RecyclerView.Adapter<StudyAdapter.MyViewHolder>() {

    var inflater: LayoutInflater? = LayoutInflater.from(context)
    /**
     * Kept as the caller's list, not a copy; getItemCount and onBindViewHolder require it
     * non-null.
     */
    private var mResults: List<Study.Result>? = data
    var mContext: Activity? = context
    var mOnItemClickListener: OnItemClickListener? = null


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        //创建自定义的ViewHolder
        return MyViewHolder(inflater?.inflate(R.layout.item_study, viewGroup, false) as View)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Prefixing an empty string turns a null name or type into the text null instead of
        // failing.
        holder.tv_study_title?.text = "" + mResults?.get(position)?.name
        holder.tv_type?.text = "" + mResults?.get(position)?.type
        //userState: 0：待学习  1：未完成  3：已过期
        if (mResults?.get(position)?.userState == 1) {
            holder.tv_state?.text = "未完成"
            holder.tv_state?.setBackgroundResource(R.drawable.bg_shape_rect_blue)
            holder.btn_study?.visibility = View.VISIBLE
            holder.btn_study?.text = "继续学习"
        } else if (mResults?.get(position)?.userState == 0) {
            holder.tv_state?.text = "待学习"
            holder.tv_state?.setBackgroundResource(R.drawable.bg_shape_rect_yellow)
            holder.btn_study?.visibility = View.VISIBLE
            holder.btn_study?.text = "开始学习"
        } else if (mResults?.get(position)?.userState == 3) {
            holder.tv_state?.text = "已过期"
            holder.tv_state?.setBackgroundResource(R.drawable.bg_shape_rect_gray)
            // Expired rows show the button only when isRemedy is 1; otherwise the button is
            // removed from layout.
            if (mResults?.get(position)?.isRemedy == 1) {
                holder.btn_study?.text = "可补学"
                holder.btn_study?.visibility = View.VISIBLE
            } else {
                holder.btn_study?.visibility = View.GONE
            }
        } else {
            // Any userState other than 0, 1 or 3, null included, lands here and is shown as
            // completed; isExam must be non-null or binding throws.
            when (mResults?.get(position)?.isExam!!) {
                true -> holder.btn_study?.text = "考试"
                false -> holder.btn_study?.text = "可补学"
            }
            holder.tv_state?.text = "已完成"
            holder.tv_state?.setBackgroundResource(R.drawable.bg_shape_rect_green)
            holder.btn_study?.visibility = View.GONE
        }
        // startTime is read as epoch milliseconds and must be non-null; the same instant is
        // formatted twice, once with the month pattern and once with the day pattern.
        holder.tv_month?.text =
            TimeUtils.date2String(
                Date(mResults?.get(position)?.startTime?.toLong()!!),
                "MMM"
            )
        holder.tv_day?.text =
            TimeUtils.date2String(
                Date(mResults?.get(position)?.startTime?.toLong()!!),
                "dd"
            )
        // planDuration must be non-null and is divided by 60 before the minute label, so 900 shows
        // as 15.
        holder.tv_play_time?.text =
            (mResults?.get(position)?.planDuration!! / 60).toString() + "分钟"
        holder.tv_verify?.text =
            "身份核验:" + mResults?.get(position)?.takeCount + "分钟"

        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener {
                // Read at click time rather than captured at bind, so a row shifted by later
                // inserts reports where it now sits.
                val position = holder.layoutPosition //获取当前position
                mOnItemClickListener!!.onItemClick(
                    holder.itemView,
                    position
                )
            }
            holder.itemView.setOnLongClickListener {
                val position = holder.layoutPosition //获取当前position
                mOnItemClickListener!!.onItemLongClick(
                    holder.itemView,
                    position
                )
                // Returning false leaves the long press unconsumed.
                false
            }
        }
    }

    override fun getItemCount(): Int {
        return mResults!!.size
    }

    //数据插入,增加动画
    fun addData(pos: Int) {
        // Only notifies; the item must already be at pos in the list given to the constructor.
        notifyItemInserted(pos)
    }


    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //通过itemView找到需要的TextView
        var tv_study_title: TextView? = itemView.findViewById<View>(R.id.tv_study_title) as TextView
        var tv_type: TextView? = itemView.findViewById<View>(R.id.tv_type) as TextView
        var tv_state: TextView? = itemView.findViewById<View>(R.id.tv_state) as TextView
        var tv_month: TextView? = itemView.findViewById<View>(R.id.tv_month) as TextView
        var tv_day: TextView? = itemView.findViewById<View>(R.id.tv_day) as TextView
        var tv_play_time: TextView? = itemView.findViewById<View>(R.id.tv_play_time) as TextView
        var tv_verify: TextView? = itemView.findViewById<View>(R.id.tv_verify) as TextView
        var btn_study: TextView? = itemView.findViewById<View>(R.id.btn_study) as TextView

    }

    //声明自定义的接口
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    //定义方法并给外部提供设置监听的方法
    fun setOnItemClickLitener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

}
