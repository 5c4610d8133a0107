/*
 * Lists courses followed by one footer row whose text says more data can be loaded or that there
 * is none. getItemCount adds one to a non-empty list, and getItemViewType gives the last position
 * the footer type. Course rows therefore map to list indexes one-to-one, and an empty list shows
 * neither rows nor footer. The footer view is kept when it is created so the changeFooter methods
 * can update it later. Click callbacks are attached at bind time, and only if a listener was
 * already set.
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
import com.gallaria.logistics.entity.CourseEntity
import com.gallaria.logistics.util.VideoUtils

class CourseAdapter(private var mContext: Activity?, private var mData: MutableList<CourseEntity.Result>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mOnItemClickListener: CourseAdapter.OnItemClickListener? = null
    /**
     * View type codes: 1 for course rows and 0 for the footer. getItemViewType returns one of them
     * and onCreateViewHolder switches on it.
     */
    private val item = 1//item
    private var footer = 0//project下方加载更多
    //上拉加载更多
    private var foot: View? = null

    /**
     * Set through setFirstPage and read only when the footer view is created.
     */
    private var firstPage: Boolean = false

    /**
     * 添加数据
     */
    fun addData(pos : Int) {
        notifyItemInserted(pos)
    }

    /**
     * This and the next two methods act on the most recently created footer view. They do nothing
     * until a non-empty list has laid out its footer row.
     */
    fun changeFooterMore() {
        if (foot != null) {
            foot!!.visibility = View.VISIBLE
            (foot!!.findViewById(R.id.footer) as TextView).text = "加载更多数据"
        }
    }

    fun changeFooterTextNoMore() {
        if (foot != null) {
            foot!!.visibility = View.VISIBLE
            (foot!!.findViewById(R.id.footer) as TextView).text = "没有更多数据"
        }
    }

    /**
     * Unlike the other two methods, this hides only the TextView inside the footer, not the footer
     * view itself.
     */
    fun changeFooterTextGone() {
        if (foot != null) {
            (foot!!.findViewById(R.id.footer) as TextView).visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // 根据不同的viewType 返回不同的ViewHolder
        var holder: RecyclerView.ViewHolder? = null
        if (i == item) {
            val layoutInflater: LayoutInflater? = LayoutInflater.from(mContext)
            val view = layoutInflater?.inflate(R.layout.item_course, viewGroup, false) as View
            holder = MyViewHolder(view)
        } else if (i == footer) {
            // Kept in foot so the changeFooter methods can reach it later. It starts invisible and
            // appears only once changeFooterMore or changeFooterTextNoMore runs.
            foot = LayoutInflater.from(mContext).inflate(R.layout.item_more_foot, viewGroup, false)
            foot!!.visibility = View.INVISIBLE
            if (firstPage) {
                foot!!.visibility = View.INVISIBLE
            }
            holder = FootViewHolder(foot)
        }
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 判断 ViewHolder 的实例对象类型
        if (holder is MyViewHolder) {
            // 根据位置把数据填充到 ViewHolder Item 组件
            val result = mData?.get(position)
            holder.tvCourseName?.setText("" + result?.title)
            // A course counts as finished once studied seconds reach its duration. With duration
            // 600 and studyDuration 650, both halves show 600 in green. With studyDuration 300,
            // the row shows 600 and then 300 in the normal item color.
            if (result?.studyDuration!! >= result!!.duration!!) {
                holder.tvCourseTime?.setText("${VideoUtils.secondToTime(result!!.duration!!)}/${VideoUtils.secondToTime(result!!.duration!!)}")
                holder.tvCourseName?.setTextColor(Color.GREEN)
            } else {
                holder.tvCourseTime?.setText("${VideoUtils.secondToTime(result!!.duration!!)}/${VideoUtils.secondToTime(result!!.studyDuration!!)}")
                holder.tvCourseName?.setTextColor(mContext!!.resources.getColor(R.color.black_item_font))
            }
            // A listener set after rows are bound only affects rows bound afterwards.
            if (mOnItemClickListener != null) {
                // 如果设置了回调,则设置点击事件
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // layoutPosition is read when the click happens, not captured at bind
                        // time, so the index stays correct if rows have moved since.
                        val position = holder.layoutPosition
                        mOnItemClickListener!!.onItemClick(holder.itemView, position)
                    }
                })
                holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        val position = holder.layoutPosition
                        mOnItemClickListener!!.onItemLongClick(holder.itemView, position)
                        // Returning false leaves the long press unconsumed, so the view may also
                        // deliver a click when the press ends.
                        return false
                    }
                })
            }
        }

    }

    // 下面是两个自定义的 ViewHolder

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCourseName: TextView?
        var tvCourseTime: TextView?

        init {
            tvCourseName = itemView.findViewById(R.id.tv_course_name) as TextView
            tvCourseTime = itemView.findViewById<View>(R.id.tv_course_time) as TextView
        }
    }

    class FootViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

    }

    fun setFirstPage(firstPage: Boolean) {
        this.firstPage = firstPage
    }

    override fun getItemViewType(position: Int): Int {
        // With 4 courses itemCount is 5, so position 4 is the footer and positions 0 to 3 are
        // courses.
        return if (position + 1 == itemCount) {
            footer
        } else {
            item
        }
    }

    override fun getItemCount(): Int {
        // 返回 RecyclerView 总个数
        if (mData == null) {
            return 0
        } else {
            // An empty list gives 0 instead of 1, so no footer appears on its own.
            return if (mData!!.size == 0) 0 else mData!!.size + 1
        }

    }

    //  自定义一个接口
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)
    }

    fun setOnItemClickLitener(listener: CourseAdapter.OnItemClickListener?) {
        this.mOnItemClickListener = listener
    }
}
