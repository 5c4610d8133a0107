/*
 * Shows a vehicle's cameras as video tiles, paged in a ViewPager of RecyclerView grids with 1, 4
 * or 9 tiles per layout. A VehicleVideoEvent on the EventBus sets the title and vehicle id, then
 * initCamera fetches the camera list over HTTP; createVideoView builds the pages and page dots,
 * then refreshVideoView builds one channel check box per camera. Checking a box marks that
 * camera's play flag and asks the server for its stream through video(), while the full-screen box
 * checks or unchecks every channel at once. While resumed, a Timer runs ResumeTimerTask every five
 * seconds.
 */
package com.gallaria.logistics.activitves.manager.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.security.biometrics.util.HandlerUtils
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.CameraAdapter
import com.gallaria.logistics.adapter.ViewPagerAdapter
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.VehicleCamera
import com.gallaria.logistics.entity.VehicleCamera.Data
import com.gallaria.logistics.event.VehicleVideoEvent
import com.gallaria.logistics.util.CustomManager
import com.gallaria.logistics.util.SharedPreferencesUtils
import java.util.ArrayList
import java.util.Timer
import kotlin.math.ceil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VehicleVideoFragment : Fragment(){

    /**
     * Index of the page the ViewPager shows; the full-screen box redraws this page and the dot
     * listener greys out its dot.
     */
    private var curIndex = 0
    /**
     * Number of pages: camera count divided by pageSize, rounded up.
     */
    private var pageCount: Int = 0
    private var viewInflater: LayoutInflater? = null
    /**
     * One RecyclerView per page, rebuilt by createVideoView; channel listeners look up their
     * page's CameraAdapter here.
     */
    private val mPagerList = ArrayList<View>()
    /**
     * Tiles per layout: 1, 4 or 9. Any other value takes the single three-column page branch.
     */
    var pageSize = 4
    /**
     * Cameras added in the order their check boxes were checked, and removed when unchecked.
     */
    var playVideoData: ArrayList<Data> = ArrayList()
    var camera: VehicleCamera? = null
    var vehicleId: String? = null
    var isStart = false
    var timer: Timer?=null

    /**
     * Reset to 0 for each new vehicle and when the view is destroyed.
     */
    var times = 0
    var playTimes = 36

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept for inflating pages and dots later, after onCreateView has returned.
        viewInflater = LayoutInflater.from(requireContext())
        return inflater.inflate(R.layout.fragment_vehicle_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with the view and unregistered in onDestroyView, so onVideoEvent only runs
        // while requireView() has a view.
        EventBus.getDefault().register(this);
        view.findViewById<RadioButton>(R.id.one).setOnClickListener {
            pageSize = 1
            // Back to the first page, because the pages are rebuilt and the first dot is marked
            // selected.
            curIndex = 0
            view.findViewById<RadioButton>(R.id.one).setButtonDrawable(R.mipmap.video_segment1_select)
            view.findViewById<RadioButton>(R.id.four).setButtonDrawable(R.mipmap.video_segment4_normal)
            view.findViewById<RadioButton>(R.id.nine).setButtonDrawable(R.mipmap.video_segment9_normal)
            createVideoView()
        }
        view.findViewById<RadioButton>(R.id.four).setOnClickListener {
            pageSize = 4
            curIndex = 0
            view.findViewById<RadioButton>(R.id.one).setButtonDrawable(R.mipmap.video_segment1_normal)
            view.findViewById<RadioButton>(R.id.four).setButtonDrawable(R.mipmap.video_segment4_select)
            view.findViewById<RadioButton>(R.id.nine).setButtonDrawable(R.mipmap.video_segment9_normal)
            createVideoView()
        }
        view.findViewById<RadioButton>(R.id.nine).setOnClickListener {
            pageSize = 9
            curIndex = 0
            view.findViewById<RadioButton>(R.id.one).setButtonDrawable(R.mipmap.video_segment1_normal)
            view.findViewById<RadioButton>(R.id.four).setButtonDrawable(R.mipmap.video_segment4_normal)
            view.findViewById<RadioButton>(R.id.nine).setButtonDrawable(R.mipmap.video_segment9_select)
            createVideoView()
        }

        view.findViewById<CheckBox>(R.id.full_screen).setOnCheckedChangeListener { buttonView, isChecked ->
            // Before a vehicle's cameras have loaded, or for one with none, there is nothing to play.
            if (camera?.data.isNullOrEmpty()) return@setOnCheckedChangeListener
            if(isChecked){
                // Check box at position index in bottom_channel_group belongs to camera index,
                // because refreshVideoView adds one box per camera in list order. Setting
                // isChecked only fires a box's listener when its state changes, so only boxes that
                // were unchecked request a stream.
                for ((index,data) in camera?.data!!.withIndex()) {
                    val c = view.findViewById<RadioGroup>(R.id.bottom_channel_group).getChildAt(index) as CheckBox
                    c.isChecked = true
                    camera!!.data!![index].play = true
                }
            }else{
                for ((index,data) in camera?.data!!.withIndex()) {
                    val c = view.findViewById<RadioGroup>(R.id.bottom_channel_group).getChildAt(index) as CheckBox
                    c.isChecked = false
                    camera!!.data!![index].play = false
                }
            }
            (mPagerList[curIndex] as RecyclerView).adapter!!.notifyDataSetChanged()
        }

        val close = view.findViewById<TextView>(R.id.close)
        close.setOnClickListener(CloseClickListener(this))
    }

    private fun initCamera(vehicleId: String){
        val callback = CameraInitCallback(this)
        val client = OkHttpClient()
        // Sends the login token, read from the stored login JSON, together with the vehicle id.
        // The call is queued on OkHttp's threads, and CameraInitCallback gets the fragment to
        // handle the reply.
        val request = Request.Builder().url(Constant.getManagerServerPath() + "/vehicle/device/base/getCameraByVehicle?tuid=${Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&vehicleId=$vehicleId").get().build()
        client.newCall(request).enqueue(callback)
    }

    private fun refreshVideoView(){
        if(null == camera?.data)
            return
        camera?.let {
            if(it.data != null && it.data!!.size == 0){
                return
            }
        }
        // Clears the previous boxes, so that switching layout or vehicle does not add a second
        // set.
        requireView().findViewById<RadioGroup>(R.id.bottom_channel_group).removeAllViews()
        for ((index,channel) in camera?.data!!.withIndex()) {
            // Each camera takes the current vehicle id; video() later sends it as vehicleId.
            channel.id = vehicleId
            val btn = CheckBox(requireContext())
            btn.setButtonDrawable(R.drawable.drawable_radio_video_button)
            btn.text = channel.camerName
            btn.setTextColor(Color.WHITE)
            btn.textSize = 12f
            btn.setOnCheckedChangeListener { buttonView, isChecked ->
                if(mPagerList.size != 0){
                    // The page holding this camera, and its row there; the nine-way page holds them all.
                    val page = if (pageSize == 9) 0 else index / pageSize
                    val adapter = (mPagerList[page] as RecyclerView).adapter as CameraAdapter
                    if(isChecked){
                        playVideoData.add(channel)
                        camera!!.data!![index].play = true
                        // Requests the stream for this camera; the adapter and row let the
                        // callback update the right tile.
                        video(index, adapter, index - page * pageSize)
                    }else{
                        camera!!.data!![index].play = false
                        playVideoData.remove(channel)
                        adapter.notifyItemChanged(index - page * pageSize)
                    }
                }
            }
            requireView().findViewById<RadioGroup>(R.id.bottom_channel_group).addView(btn)
            // The first camera starts checked. Its listener is already set and mPagerList is
            // filled, so this also requests its stream.
            if(index == 0) {
                btn.isChecked = true
                camera!!.data!![index].play = true
            }
        }
    }

    fun createVideoView() {
        if(null == camera?.data)
            return
        camera?.let {
            if(it.data != null && it.data!!.size == 0){
                return
            }
        }
        // 6 cameras with pageSize 4 gives ceil(1.5) = 2 pages; with pageSize 1 it gives 6 pages.
        pageCount = ceil(camera?.data!!.size * 1.0 / pageSize).toInt()
        mPagerList.clear()
        // 1: one camera per page, 4: 2x2 grid pages, otherwise a single 3-column page with all cameras
        when (pageSize) {
            1 -> {
                for (i in 0 until pageCount) {
                    // Inflated against the ViewPager for layout params but not attached;
                    // ViewPagerAdapter places it.
                    val layoutView = viewInflater!!.inflate(R.layout.gridview, requireView().findViewById(R.id.viewpager), false) as RecyclerView
                    layoutView.layoutManager = GridLayoutManager(activity, pageSize)
                    var pageCameras = ArrayList<Data>()
                    // Page i holds only camera i.
                    pageCameras.add(camera?.data!![i])
                    layoutView.adapter = CameraAdapter(activity, pageCameras,1)
                    mPagerList.add(layoutView)
                }
            }
            4 -> {
                for (i in 0 until pageCount) {
                    val layoutView = viewInflater!!.inflate(R.layout.gridview, requireView().findViewById(R.id.viewpager), false) as RecyclerView
                    layoutView.layoutManager = GridLayoutManager(activity, 2)
                    var pageCameras = ArrayList<Data>()
                    val fromIndex = pageSize * i
                    Log.e("xlc-camera", "fromIndex$fromIndex")
                    var toIndex = pageSize * (i + 1)
                    // Caps the last page at the list end: for 6 cameras, page 1 asks for 4 until 8
                    // and gets subList(4, 6).
                    if (toIndex < camera?.data!!.size) {
                        toIndex = pageSize * (i + 1)
                    } else {
                        toIndex = camera?.data!!.size
                    }
                    Log.e("xlc-camera", "toIndex$toIndex")
                    // The page list holds the same Data objects as camera.data, so play flags set
                    // through camera.data show on the page.
                    pageCameras.addAll(camera?.data!!.subList(fromIndex, toIndex))
                    layoutView.adapter = CameraAdapter(activity, pageCameras,0)
                    mPagerList.add(layoutView)
                }
            }
            else -> {
                val layoutView = viewInflater!!.inflate(R.layout.gridview, requireView().findViewById(R.id.viewpager), false) as RecyclerView
                layoutView.layoutManager = GridLayoutManager(activity, 3)
                Log.e("xlc-camera", "toIndex${camera?.data?.size}")
                // The only page shows camera.data itself, not a copy.
                layoutView.adapter = CameraAdapter(activity, camera?.data,0)
                mPagerList.add(layoutView)
            }
        }
        if(mPagerList.size != 0){
            // Old pages are removed from the pager before the new adapter is set.
            requireView().findViewById<ViewPager>(R.id.viewpager).removeAllViews()
            requireView().findViewById<ViewPager>(R.id.viewpager).adapter = ViewPagerAdapter(mPagerList)
            // Draws one dot per page and marks the first one.
            setOvalLayout()
        }
        // Channel check boxes are built after the pages, because their listeners read
        // mPagerList to find the adapter to update.
        refreshVideoView()
    }

    /**
     * Asks the monitor endpoint to start the stream for camera pos, using its vehicle id, device
     * id and camera fields. VideoRequestCallback receives the adapter and row to update when the
     * reply arrives.
     */
    private fun video(pos: Int, currentAdapter: CameraAdapter, row: Int){
        val data = camera!!.data!![pos]
        val callback = VideoRequestCallback(this, pos, currentAdapter, row)
        val client = OkHttpClient()
        val request = Request.Builder().url(Constant.getManagerServerPath() + "/video/monitor/video/request?tuid=${Gson().fromJson(
            SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&vehicleId=${data.id}&deviceId=${data.deviceId}&camera=${data.camera}").get().build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * Sends the same stream request for a given camera, but RefreshCallback gets the reply, with
     * no adapter or row to update.
     */
    fun refresh(entity: VehicleCamera.Data){
        val client = OkHttpClient()
        val request = Request.Builder().url(Constant.getManagerServerPath() + "/video/monitor/video/request?tuid=${
            Gson().fromJson(
                SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token}&vehicleId=${entity.id}&deviceId=${entity.deviceId}&camera=${entity.camera}").get().build()
        client.newCall(request).enqueue(RefreshCallback())
    }

    /**
     * Delivered on the main thread, so requireView() and the text change below touch views on the
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoEvent(event: VehicleVideoEvent) {
        times = 0
        // Each new vehicle opens in the four-tile layout, and the segment icons below are set to
        // match.
        pageSize = 4
        HandlerUtils.runOnUiThread {
            view!!.findViewById<RadioButton>(R.id.one).setButtonDrawable(R.mipmap.video_segment1_normal)
            view!!.findViewById<RadioButton>(R.id.four).setButtonDrawable(R.mipmap.video_segment4_select)
            view!!.findViewById<RadioButton>(R.id.nine).setButtonDrawable(R.mipmap.video_segment9_normal)
            // Unchecks full screen; if it was checked and cameras are loaded, its listener
            // unchecks all channels.
            requireView().findViewById<CheckBox>(R.id.full_screen).isChecked = false
        }
        requireView().findViewById<TextView>(R.id.tv_title).text  = event.number
        vehicleId = event.id
        // Loads the new vehicle's cameras; pages are not rebuilt here.
        initCamera(event.id)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        times = 0
        // The timer is cancelled with the view so its task does not touch a destroyed view, and
        // dropped, since a cancelled Timer cannot take new tasks: the next onResume makes a new one.
        timer?.cancel()
        timer = null
        EventBus.getDefault().unregister(this);
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback through CustomManager while the fragment is paused.
        CustomManager.onPauseAll()
    }

    override fun onResume() {
        super.onResume()
        CustomManager.onResumeAll()
        // Creates a new timer if onDestroyView dropped the old one.
        if(timer == null){
            timer = Timer()
        }
        // The first run is immediate, then the task repeats every 5000 ms.
        timer?.schedule(ResumeTimerTask(this), 0, 5* 1000L)
    }

    /**
     * Rebuilds the page dots in the channel layout, one per page, and makes them follow the
     * ViewPager's page.
     */
    private fun setOvalLayout() {
        requireView().findViewById<LinearLayout>(R.id.channel).apply {
            removeAllViews()
            for (i in 0 until pageCount) {
                addView(viewInflater!!.inflate(R.layout.dot, null))
            }
        }
        // The first dot starts selected, matching curIndex 0 after a layout switch.
        requireView().findViewById<LinearLayout>(R.id.channel)!!.getChildAt(0).findViewById<View>(R.id.v_dot).setBackgroundResource(R.drawable.dot_selected)
        requireView().findViewById<ViewPager>(R.id.viewpager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Clears the dot of the page being left before marking the new one, then records
                // it in curIndex.
                requireView().findViewById<LinearLayout>(R.id.channel).getChildAt(curIndex).findViewById<View>(R.id.v_dot).setBackgroundResource(R.drawable.dot_normal)
                requireView().findViewById<LinearLayout>(R.id.channel).getChildAt(position).findViewById<View>(R.id.v_dot).setBackgroundResource(R.drawable.dot_selected)
                curIndex = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

}
