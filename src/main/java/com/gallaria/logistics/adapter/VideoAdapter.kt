/*
 * Shows videos as RecyclerView rows, each with a title, a total-over-watched time line and a
 * signing or certification state. MyViewHolder caches three text views from item_video.
 * onBindViewHolder sets the text and the title colour of each row from its watch progress.
 * updateData appends videos to a copy of the current list and redraws everything, while addData
 * only announces one insertion. Click and long-click handlers pass the row's current layout
 * position to the listener from setOnItemClickListener, and only rows bound after it is set get
 * them.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VideoEntity
import com.gallaria.logistics.util.VideoUtils

class VideoAdapter(context: Activity?, data: List<VideoEntity.Video?>?) :
    RecyclerView.Adapter<VideoAdapter.MyViewHolder>() {
    var mData: List<VideoEntity.Video?>? = ArrayList()
    var inflater: LayoutInflater? = null
    var mContext: Activity?
    var mOnItemClickListener: OnItemClickListener? = null

    init {
        mData = data
        mContext = context
        inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        return MyViewHolder(inflater?.inflate(R.layout.item_video, viewGroup, false) as View)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val video = mData?.get(position)
        holder.tvVideoTitle?.setText(video?.title)

        // Each shown item must be non-null, with non-null watchDuration and duration. Completion
        // is tested first, so a watch time at or past the duration shows the duration on both
        // sides: duration 300 with watchDuration 400 shows 300 over 300 with a green title, and
        // duration 1 with watchDuration 1 also lands here, not in the next branch.
        if (video?.watchDuration!! >= video?.duration!!) {
            holder.tvVideoTime?.setText(
                "学习时长:" +
                        VideoUtils.secondToTime(video?.duration!!) + "/" +
                        VideoUtils.secondToTime(video?.duration!!)
            )
            holder.tvVideoTitle?.setTextColor(Color.GREEN)
        } else if (video?.watchDuration == 1) {
            // A watchDuration of exactly 1 is shown as zero watched, so duration 300 shows 300
            // over 0, while another partial value such as 120 is shown as it is in the last
            // branch.
            holder.tvVideoTime?.setText("学习时长:" +
                    VideoUtils.secondToTime(video?.duration!!) + "/" +
                    VideoUtils.secondToTime(0L)
            )
            // Every branch sets the title colour, since a recycled row would otherwise keep the
            // green of a completed video.
            holder.tvVideoTitle?.setTextColor(mContext!!.resources.getColor(R.color.black_item_font))
        } else {
            holder.tvVideoTime?.setText("学习时长:" +
                    VideoUtils.secondToTime(video?.duration!!) + "/" +
                    VideoUtils.secondToTime(video?.watchDuration!!.toLong())
            )
            holder.tvVideoTitle?.setTextColor(mContext!!.resources.getColor(R.color.black_item_font))
        }

        // A signed video shows the signed label whatever rzCount is. Otherwise zero means not
        // certified, a negative value means certification is in progress, and a positive one
        // shows no label (a recycled row keeps none of its last item's).
        if (video?.isSign() == 1) {
            holder.tvVideoState?.setText("已签名")
        } else if (video!!.rzCount == 0) {
            holder.tvVideoState?.setText("未认证")

        } else if (video.rzCount!! < 0) {
            holder.tvVideoState?.setText("认证中")
        } else {
            holder.tvVideoState?.setText("")
        }


        //Item的点击监听(在绑定的地方进行监听)
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val pos: Int = holder.layoutPosition
                    mOnItemClickListener!!.onItemClick(holder.itemView, pos)
                }
            })

            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    val pos: Int = holder.layoutPosition
                    mOnItemClickListener!!.onItemLongClick(holder.itemView, pos)
                    return false
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    /**
     * Only notifies; the item must already be in mData at pos.
     */
    fun addData(pos: Int) {
        notifyItemInserted(pos)
    }

    /**
     * Appends rather than replaces: 10 current videos plus 5 given become 15, duplicates included.
     * mData becomes a new list, so it no longer shares the constructor's list, and the whole list
     * is redrawn.
     */
    fun updateData(data: List<VideoEntity.Video?>) {
        var newList = data.toList()
        if (newList != null) {
            mData = mData!!.toMutableList().also { it.addAll(newList) }
        }
        notifyDataSetChanged()
    }

    //item的点击事件
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvVideoTitle: TextView? = null
        var tvVideoTime: TextView? = null
        var tvVideoState: TextView? = null

        init {
            // The layout must provide these ids as TextViews, since each lookup is cast without a
            // check.
            tvVideoTitle = itemView.findViewById<View>(R.id.tv_video_title) as TextView
            tvVideoTime = itemView.findViewById<View>(R.id.tv_video_time) as TextView
            tvVideoState = itemView.findViewById<View>(R.id.tv_video_state) as TextView
        }
    }

    class FooterHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var ivLoad: ImageView? = null
    }
}
