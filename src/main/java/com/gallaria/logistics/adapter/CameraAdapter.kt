/*
 * Shows vehicle camera entries as rows, each with a MultiSampleVideo player and a caption. The
 * type passed to the constructor picks one of two row layouts. Binding tags each player with its
 * position, lazily sets up the entry's stream URL and starts or pauses playback from the entry's
 * play flag. To change playback, a caller flips that flag and notifies the adapter. The list is
 * held by reference, so the caller edits it directly and then uses addData or the standard notify
 * calls.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaria.logistics.R
import com.gallaria.logistics.entity.VehicleCamera
import com.gallaria.logistics.video.MultiSampleVideo

class CameraAdapter : RecyclerView.Adapter<CameraAdapter.MyViewHolder> {
    private var arrayList: ArrayList<VehicleCamera.Data>? = null
    var inflater: LayoutInflater? = null
    var mOnItemClickListener: CameraAdapter.OnItemClickListener? = null
    var mContext : Activity? = null
    var type:Int = 0//0 使用item_camera_video布局，其他值使用item_video_normal布局
    /**
     * The list is stored as given, not copied, so changes the caller makes to it show up after the
     * next notify call.
     */
    constructor(context: Activity?, arrayList: ArrayList<VehicleCamera.Data>?,type :Int){
        this.arrayList = arrayList
        this.inflater = LayoutInflater.from(context)
        this.mContext = context
        this.type = type
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): CameraAdapter.MyViewHolder {
        var view: View? = null
        // Type 0 selects item_camera_video and any other value selects item_video_normal. Both
        // layouts need item_video, tv_info and tv_con, because MyViewHolder casts all three on
        // creation.
        if (this.type ==0 ){
            view = this.inflater?.inflate(R.layout.item_camera_video, viewGroup, false) as View
        }else{
            view = this.inflater?.inflate(R.layout.item_video_normal, viewGroup, false) as View
        }

        return CameraAdapter.MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: CameraAdapter.MyViewHolder, position: Int) {
        val data = if(arrayList!=null)arrayList!![position] else null
        val video = holder.video
        val tvInfo = holder.tvInfo

        tvInfo?.setText(data?.camerName)

        // The tag is the position as text, for example "3" for row 3, set together with
        // setPlayPosition so each player is tied to its row.
        video!!.setPlayTag(position.toString() + "")
        video!!.setPlayPosition(position)

        // Only the URL is passed here; the player is set up lazily rather than loaded right away.
        video!!.setUpLazy(data?.url, false, null, null, "")
        video!!.setIsTouchWiget(false)
        video!!.setLockLand(true)

        video!!.setReleaseWhenLossAudio(false)

        // Playback is decided again on every bind, so setting play on an entry and calling
        // notifyItemChanged for it starts or pauses that row.
        if(data?.play!!){
            video.startPlayLogic()
        }else{
            video.onVideoPause()
        }

    }

    override fun getItemCount(): Int {
        return arrayList!!.size
    }


    /**
     * 添加数据
     */
    fun addData(pos : Int) {
        // Only notifies RecyclerView; the entry must already be in the list at pos, or the count
        // and the inserted row will not match.
        notifyItemInserted(pos)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var video: MultiSampleVideo? = itemView.findViewById<View>(R.id.item_video) as MultiSampleVideo
        var tvInfo: TextView? = itemView.findViewById<View>(R.id.tv_info) as TextView
        var tvCon: TextView?  = itemView.findViewById<View>(R.id.tv_con) as TextView
    }

    //  自定义一个接口
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)
    }

    fun setOnItemClickLitener(listener: CameraAdapter.OnItemClickListener?) {
        this.mOnItemClickListener = listener
    }
}
