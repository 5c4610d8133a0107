/*
 * Shows a vehicle's recorded route on a Baidu map. onCreate first reads the vehicle id from the
 * intent, then sets up the map and marker icons and starts an asynchronous HTTP request for the
 * track points. The OkHttp callback runs off the UI thread: it parses the JSON into Track, appends
 * every point that has both coordinates to polyLineList, and then posts drawPolyLine to the UI
 * thread. drawPolyLine draws the textured line, fits the camera to the points and places the car,
 * start and end markers. A network error, a non-2xx reply or a track without usable points shows a
 * toast instead.
 */
package com.gallaria.logistics.activitves.manager

import android.os.Bundle
import android.widget.Toast
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.Track
import com.gallaria.logistics.util.SharedPreferencesUtils
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TrackActivity : BaseActivity() {
    private  var vehicleId:String = ""
    private var mMap: BaiduMap? = null
    var track: Track? = null
    private var mMoveMarker: Marker? = null
    /**
     * Texture for the route line, loaded when the activity instance is constructed.
     */
    private val mGreenTexture = BitmapDescriptorFactory
        .fromResource(R.drawable.map_alr_night)
    /**
     * Written by the network callback and read by drawPolyLine; the loop finishes before
     * runOnUiThread posts the draw, so drawPolyLine sees the full list.
     */
    var polyLineList: MutableList<LatLng> = ArrayList()
    /**
     * These stay null until initView sets them, which happens before the request that later
     * triggers drawPolyLine is started.
     */
    private var startBmp: BitmapDescriptor? = null
    private var endBmp: BitmapDescriptor? = null
    private var currentBmp: BitmapDescriptor? = null

    /**
     * Order matters: initData must run before initView, because initView starts the request with
     * vehicleId and would otherwise send an empty id.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)
        initData()
        initView()
    }

    private fun initView() {
        showTitle("行驶轨迹")
        // The map calls use ?. so a null map skips the settings, but drawPolyLine later uses
        // mMap!!.
        mMap = findViewById<MapView>(R.id.map).map
        mMap?.uiSettings?.isRotateGesturesEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = true
        mMap?.uiSettings?.isCompassEnabled = true
        mMap?.isTrafficEnabled = false
        mMap?.isBuildingsEnabled = false
        mMap?.setIndoorEnable(false)
        mMap?.uiSettings?.setAllGesturesEnabled(true)
        startBmp = BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_start)
        endBmp = BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_end)
        currentBmp = BitmapDescriptorFactory.fromResource(R.mipmap.ic_history_car)
        vehicleTrack(vehicleId)
    }

    private fun vehicleTrack(vehicleId:String) {
        val mOkHttpClient = OkHttpClient()
        // The token comes from the "login" JSON stored in the "nova_manager" preferences, parsed
        // into Login; data!! throws if that object has no data. For vehicleId "V1" the query ends
        // with "&vehicleId=V1".
        val request = Request.Builder()
            .url(Constant.getManagerServerPath() + "/anomaly2/anomaly/track/today?"+ "tuid=" + Gson().fromJson(SharedPreferencesUtils("nova_manager").getString("login"), Login::class.java).data!!.token +"&vehicleId=" +vehicleId)
            .get()
            .build()
        var call = mOkHttpClient.newCall(request)
        // enqueue runs these callbacks on an OkHttp worker thread, so every toast and the drawing
        // go through runOnUiThread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        applicationContext,
                        "服务出错啦",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any status outside 200–299 shows the same toast as a transport failure.
                if (response.isSuccessful) {
                    val res = response.body!!.string()
                    track = Gson().fromJson(res, Track::class.java)
                    // A null track list, or one without a point that has both coordinates, goes
                    // to the "no track" toast, so drawPolyLine only ever runs with at least one
                    // point and the [0] and [size - 1] lookups below stay in range.
                    if (track?.data?.tracks?.any { it.latitude != null && it.longitude != null } == true) {
                        // Example: points (30, 120), (null, 121) and (31, 122) pass the any()
                        // check because of the first point, and the loop adds two LatLngs.
                        for (data in track!!.data!!.tracks!!) {
                            // A track point with a null latitude or longitude is skipped.
                            polyLineList.add(LatLng(data.latitude ?: continue, data.longitude ?: continue))
                        }
                        runOnUiThread {
                            drawPolyLine()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                "未获取到轨迹信息",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                } else {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        })
    }

    fun drawPolyLine() {
        // The line is 15 pixels wide and drawn with mGreenTexture instead of a plain color.
        val mColorfulPolylineOption = PolylineOptions().width(15)
            .customTexture(mGreenTexture).points(polyLineList)
        mMap!!.addOverlay(mColorfulPolylineOption)
        // The bounds cover every point, so the animation zooms to fit the whole route; with a
        // single point the bounds shrink to that point.
        val b: LatLngBounds.Builder = LatLngBounds.Builder()
        for (m in polyLineList) {
            b.include(m)
        }
        mMap!!.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(b.build()))
        val markerOption = MarkerOptions()
            .flat(true)
            .anchor(0.5f, 0.5f)
            .icon(currentBmp)
            .position(polyLineList[0])
        // addOverlay returns an Overlay, so the cast is needed to keep the car marker as a Marker.
        mMoveMarker = mMap!!.addOverlay(markerOption) as Marker
        val startMarker = MarkerOptions()
            .icon(startBmp)
            .position(polyLineList[0])
        mMap!!.addOverlay(startMarker)
        val endMarker = MarkerOptions()
            .icon(endBmp)
            .position(polyLineList[polyLineList.size - 1])
        mMap!!.addOverlay(endMarker)
    }


    private fun initData() {
        // The id is read from the "vehicle_id" extra and later goes into the request query.
        vehicleId = intent.getStringExtra("vehicle_id")
    }
}
