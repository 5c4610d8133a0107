/*
 * Shows fleet vehicles as clustered markers on a Baidu map and opens a detail popup for a tapped
 * vehicle. A company event or a vehicle event starts an OkHttp GET. The query carries the token
 * from the login JSON in the "nova_manager" preferences. Gson parses the reply, and the map and
 * cluster items are replaced on the UI thread. Tapping a marker fetches that vehicle's status into
 * a popup, which in turn asks the server for a readable address. mBaiduMap and mClusterManager are
 * only assigned in onViewCreated, and every later handler dereferences them with !!, so none of
 * them may run before the view exists.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves.manager.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.alibaba.security.biometrics.util.HandlerUtils
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdate
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.district.DistrictResult
import com.baidu.mapapi.search.district.DistrictSearch
import com.baidu.mapapi.search.district.DistrictSearchOption
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.manager.TrackActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.entity.CompanyVehiclePos
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.entity.VehicleInfo
import com.gallaria.logistics.entity.VehiclePos
import com.gallaria.logistics.event.CompanyEvent
import com.gallaria.logistics.event.VehicleInfoEvent
import com.gallaria.logistics.map.MyItem
import com.gallaria.logistics.map.clusterutil.clustering.Cluster
import com.gallaria.logistics.map.clusterutil.clustering.ClusterManager
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment showing company or single-vehicle positions on a Baidu map with clustered markers. It
 * registers for EventBus with each new view and unregisters when that view is destroyed.
 */
class HomeFragment : Fragment(), OnMapLoadedCallback {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Built in onMapLoaded and holds only the zoom level; the center is left as the map already
     * has it.
     */
    private var mMapStatus: MapStatus? = null
    /**
     * Assigned from the vehicleMap view in onViewCreated; onDestroyView uses it to destroy the
     * map.
     */
    var mMapView: MapView? = null
    var mBaiduMap: BaiduMap? = null
    /**
     * Receives the map's status changes and marker clicks, so the listeners set in onViewCreated
     * see marker and cluster taps.
     */
    var mClusterManager: ClusterManager<MyItem>? = null
    /**
     * Zoom level used when the map first loads and when a vehicle event resets the view before its
     * fetch.
     */
    var zoom = 10f
    /**
     * Closer zoom level used when focusing on one vehicle, either a tapped marker or a fetched
     * single position.
     */
    var zoomMine = 12f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment was created without a bundle, and then both fields
        // keep their null defaults.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    /**
     * The inflated fragment_home layout is returned unattached, because the fragment manager adds
     * it to the container; the map is taken from its vehicleMap view in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mapOptions = BaiduMapOptions()
        mapOptions.mapType(BaiduMap.MAP_TYPE_NORMAL)

        //设置特定地图状态参数
        mapOptions.compassEnabled(false)
        mapOptions.rotateGesturesEnabled(false)
        mapOptions.logoPosition(LogoPosition.logoPostionRightBottom)

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Wires the map, the cluster manager and their click handlers, then draws the user's region
     * outline if the login names one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        mMapView = view.findViewById(R.id.vehicleMap)

        mBaiduMap = mMapView?.map

        // Makes onMapLoaded run once the map has loaded, which animates it to the zoom field.
        mBaiduMap!!.setOnMapLoadedCallback(this)

        //点击覆盖物返回Marker的零一个参数即是我们自定义类继承自ClusterItem
        mClusterManager = ClusterManager<MyItem>(context, mBaiduMap)
        // The cluster manager is set as both the status-change and the marker-click listener, so
        // it gets zoom changes and marker taps before the two listeners below do.
        mBaiduMap!!.setOnMapStatusChangeListener(mClusterManager)
        mBaiduMap!!.setOnMarkerClickListener(mClusterManager)
        mClusterManager!!.setOnClusterClickListener(object :
            ClusterManager.OnClusterClickListener<MyItem> {
            override fun onClusterClick(cluster: Cluster<MyItem>?): Boolean {
                // Tapping a cluster zooms in by one step, and returning false leaves the click
                // unconsumed.
                mBaiduMap!!.animateMapStatus(MapStatusUpdateFactory.zoomIn())
                return false
            }
        })
        mClusterManager!!.setOnClusterItemClickListener(object :
            ClusterManager.OnClusterItemClickListener<MyItem> {
            override fun onClusterItemClick(item: MyItem?): Boolean {
                // Centers on the tapped vehicle with an animation, then jumps straight to
                // zoomMine, and finally asks the server for that vehicle's details; item and its
                // id are assumed non-null.
                mBaiduMap!!.animateMapStatus(
                    MapStatusUpdateFactory.newLatLng(
                        item!!.getPosition()!!
                    )
                )
                mBaiduMap!!.setMapStatus(MapStatusUpdateFactory.zoomTo(zoomMine))

                vehicleInfo(item.id!!)
                return false
            }
        })
        // The same preference read and parse is repeated inside each request builder below to get
        // the token for the URL.
        val login = Gson().fromJson(
            SharedPreferencesUtils("nova_manager").getString("login"),
            Login::class.java
        )
        // The outline is drawn only when the login data exists and its regionName is not empty.
        login.data?.let {
            if (!StringUtils.empty(it.regionName)) {
                addressSearch(it.regionName!!)
            }
        }
    }

    /**
     * Builds a bottom popup from one VehicleInfo record. Passing true as the last constructor
     * argument makes the popup focusable. The address line is filled first from data.address and
     * may later be replaced asynchronously by address().
     */
    fun showVehicleInfo(data: VehicleInfo.Data) {
        // A null root is passed because the popup content has no parent view.
        val view = layoutInflater.inflate(
            R.layout.popuwindow_vehicle_info,
            null
        )
        // 创建PopupWindow对象,分别设置宽高
        val vehiclePopupWindow = PopupWindow(
            view,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        val tv_vehicle_number = view.findViewById<TextView>(R.id.tv_vehicle_number)
        tv_vehicle_number.setText("车牌号：" + data.vin)
        val tv_vehicle_color = view.findViewById<TextView>(R.id.tv_vehicle_color)
        tv_vehicle_color.setText("车牌颜色：" + data.vinColor)
        val tv_vehicle_sim = view.findViewById<TextView>(R.id.tv_vehicle_sim)
        tv_vehicle_sim.setText("sim：" + data.sim)
        val tv_vehicle_id = view.findViewById<TextView>(R.id.tv_vehicle_id)
        tv_vehicle_id.setText("ID：" + data.deviceSN)
        val tv_vehicle_gps_state = view.findViewById<TextView>(R.id.tv_vehicle_gps_state)
        tv_vehicle_gps_state.setText("定位状态：" + data.gpsState)
        val tv_vehicle_speed = view.findViewById<TextView>(R.id.tv_vehicle_speed)
        // The speed is passed through StringUtils.showNumberStr as a string, and the km/h unit is
        // appended afterwards.
        tv_vehicle_speed.setText("速度：" + StringUtils.showNumberStr(data.speed.toString()) + "km/h")
        val tv_vehicle_type = view.findViewById<TextView>(R.id.tv_vehicle_type)
        tv_vehicle_type.setText("营运类型：" + StringUtils.showNumberStr(data.operateType))
        val tv_vehicle_lat = view.findViewById<TextView>(R.id.tv_vehicle_lat)
        tv_vehicle_lat.setText("经度：" + StringUtils.showNumberStr(data.longitude.toString()))
        val tv_vehicle_lan = view.findViewById<TextView>(R.id.tv_vehicle_lan)
        tv_vehicle_lan.setText("纬度：" + StringUtils.showNumberStr(data.latitude.toString()))
        val tv_vehicle_report_time = view.findViewById<TextView>(R.id.tv_vehicle_report_time)
        tv_vehicle_report_time.setText("上报时间：" + StringUtils.showNumberStr(data.reportTime))
        // The network-entry line is set only when createTime is present; otherwise the layout's
        // own text stays.
        data.createTime?.let {
            val tv_vehicle_add_time = view.findViewById<TextView>(R.id.tv_vehicle_add_time)
            tv_vehicle_add_time.setText("入网时间：" + TimeUtils.date2String(Date(data.createTime!!)))
        }

        val tv_vehicle_company = view.findViewById<TextView>(R.id.tv_vehicle_company)
        tv_vehicle_company.setText("所属企业：" + data.companyName)
        val tv_vehicle_address = view.findViewById<TextView>(R.id.tv_vehicle_address)
        tv_vehicle_address.setText("当前位置：" + data.address)
        val tv_vehicle_address2 = view.findViewById<TextView>(R.id.tv_vehicle_address)
        tv_vehicle_address2.setText("当前位置：" + data.address)
        // When longitude is present, latitude is assumed present as well, and a lookup is started
        // that rewrites the address line when it succeeds.
        if (data.longitude != null) {
            address(LatLng(data.latitude!!, data.longitude!!), tv_vehicle_address2)
        }
        // Defaults to offline; a status is only chosen from the speed when reportTime is non-empty
        // and recent. For example, a span of 120 gives stopped at speed 0.0 and driving otherwise,
        // while a span of 400 keeps offline.
        var stateStr = "已离线"
        if (!StringUtils.empty(data.reportTime)) {
            var reportMilliss = TimeUtils.string2Millis(data.reportTime)
            var seconds = TimeUtils.getTimeSpanByNow(reportMilliss, 1000);
            // 上报时间距今不足301秒视为在线
            if (seconds.toInt() < 301) {
                // The speed must not be null here, and it is compared for exact equality with 0.0.
                stateStr = if (data.speed!! == 0.0) {
                    "已停止"
                } else {
                    "行驶中..."
                }
            }
        }
        val tv_vehicle_state = view.findViewById<TextView>(R.id.tv_vehicle_state)
        tv_vehicle_state.setText("车辆状态：" + stateStr)

        // Opens TrackActivity for this vehicle, passing its vehicleId under the extra key
        // "vehicle_id".
        val btn_leave: Button = view.findViewById(R.id.btn_leave)
        btn_leave.setOnClickListener {
            startActivity(
                Intent(activity, TrackActivity::class.java)
                    .putExtra("vehicle_id", data.vehicleId)
            )
        }
        // 设置PopupWindow是否响应外部点击
        vehiclePopupWindow.isOutsideTouchable = false
        // 设置PopupWindow背景
        vehiclePopupWindow.setBackgroundDrawable(BitmapDrawable())
        //设置PopupWindow动画效果
        vehiclePopupWindow.animationStyle = R.style.pop_window_anim_style
        // Shown at the bottom edge with zero x and y offsets.
        vehiclePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Sends the coordinates with type=wgs84 and puts the returned location text into textView.
     * OkHttp's enqueue callbacks run off the main thread, so every view or Toast action is handed
     * to HandlerUtils.runOnUiThread.
     */
    private fun address(ll: LatLng, textView: TextView) {
        val client = OkHttpClient()
        val request: Request = Request.Builder()
            .url(
                Constant.getManagerServerPath() + "/panoramic/monitor/locate?tuid=" + Gson().fromJson(
                    SharedPreferencesUtils("nova_manager").getString("login"),
                    Login::class.java
                ).data!!.token
                        + "&latitude=" + ll.latitude +
                        "&longitude=" + ll.longitude +
                        "&type=wgs84"
            )
            .get()
            .build()

        // enqueue returns at once; only one of onFailure or onResponse runs later.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HandlerUtils.runOnUiThread {
                    // If the fragment is no longer attached, context is null and the block returns
                    // without showing a Toast.
                    Toast.makeText(
                        context?.applicationContext ?: return@runOnUiThread,
                        "服务出错啦",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // isSuccessful covers HTTP 2xx only; other statuses fall through to the generic
                // service-error Toast.
                if (response.isSuccessful) {
                    val locateData: CommonData =
                        Gson().fromJson(response.body()!!.string(), CommonData::class.java)
                    // Treats an error code of -1, or missing data, as no result; the error object
                    // itself is assumed present.
                    if (locateData.error!!.code != -1 && locateData.data != null) {
                        HandlerUtils.runOnUiThread {
                            textView.setText("当前位置:" + locateData.data)
                        }
                    } else {
                        HandlerUtils.runOnUiThread {
                            Toast.makeText(
                                context?.applicationContext ?: return@runOnUiThread,
                                "未获取到信息",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    HandlerUtils.runOnUiThread {
                        Toast.makeText(
                            context?.applicationContext ?: return@runOnUiThread,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Loads every vehicle position for a company, replaces all markers with one per vehicle, and
     * fits the map to all of them. Failures show a Toast, as in address().
     */
    private fun positions(companyId: String) {
        val client = OkHttpClient()
        val request: Request = Request.Builder()
            .url(
                Constant.getManagerServerPath() + "/panoramic/monitor/company/vehicle/positions?tuid=" + Gson().fromJson(
                    SharedPreferencesUtils("nova_manager").getString("login"),
                    Login::class.java
                ).data!!.token
                        + "&companyId=" + companyId
            )
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HandlerUtils.runOnUiThread {
                    Toast.makeText(
                        context?.applicationContext ?: return@runOnUiThread,
                        "服务出错啦",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val posData: CompanyVehiclePos =
                        Gson().fromJson(response.body()!!.string(), CompanyVehiclePos::class.java)
                    if (posData.error!!.code != -1 && posData.data != null) {
                        HandlerUtils.runOnUiThread {
                            // Clears both the map overlays and the cluster items, so the previous
                            // markers and the district outline from addressSearch disappear before
                            // the new set is added.
                            mBaiduMap?.clear();
                            mClusterManager?.clearItems()
                            val builder = LatLngBounds.Builder()
                            // Each position is added to the bounds and passed to the cluster
                            // manager as a one-item list. Latitude and longitude must both be
                            // non-null.
                            for (data in posData.data!!) {
                                val ll = LatLng(data.latitude!!, data.longitude!!)
                                builder.include(ll)
                                mClusterManager?.addItems(
                                    mutableListOf<MyItem>(
                                        MyItem(
                                            activity,
                                            ll,
                                            data.id,
                                            data.vehicleNumber
                                        )
                                    )
                                )
                                // Centers on each vehicle in turn, so the last vehicle is the
                                // center until the bounds animation below takes over.
                                mBaiduMap?.setMapStatus(MapStatusUpdateFactory.newLatLng(ll))
                            }
                            // Fits all vehicles on screen. For example, vehicles at (30, 120) and
                            // (31, 121) give bounds from latitude 30 to 31 and longitude 120 to
                            // 121.
                            mBaiduMap!!.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()))
                        }
                    } else {
                        HandlerUtils.runOnUiThread {
                            Toast.makeText(
                                context?.applicationContext ?: return@runOnUiThread,
                                "未获取到信息",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    HandlerUtils.runOnUiThread {
                        Toast.makeText(
                            context?.applicationContext ?: return@runOnUiThread,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Loads one vehicle's position, replaces all markers with that single vehicle, and centers on
     * it at zoomMine. The failure Toast shows the server's reason text.
     */
    private fun vehiclePositions(vehicleId: String) {
        val client = OkHttpClient()
        val request: Request = Request.Builder()
            .url(
                Constant.getManagerServerPath() + "/anomaly2/anomaly/findAssignVehicle?tuid=" + Gson().fromJson(
                    SharedPreferencesUtils("nova_manager").getString("login"),
                    Login::class.java
                ).data!!.token
                        + "&vehicleId=" + vehicleId
            )
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HandlerUtils.runOnUiThread {
                    Toast.makeText(
                        context?.applicationContext ?: return@runOnUiThread,
                        "服务出错啦",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val posData: VehiclePos =
                        Gson().fromJson(response.body()!!.string(), VehiclePos::class.java)
                    if (posData.error!!.code != -1 && posData.data != null) {
                        HandlerUtils.runOnUiThread {
                            mBaiduMap?.clear();
                            mClusterManager?.clearItems()
                            // Both coordinates must be non-null, or the !! throws inside the
                            // UI-thread block.
                            val ll = LatLng(posData.data?.latitude!!, posData.data?.longitude!!)
                            // The zoom is applied instantly, before the marker is added, and only
                            // the move to the vehicle is animated.
                            mBaiduMap!!.setMapStatus(MapStatusUpdateFactory.zoomTo(zoomMine))
                            mClusterManager?.addItems(
                                mutableListOf<MyItem>(
                                    MyItem(
                                        activity,
                                        ll,
                                        posData.data?.id,
                                        posData.data?.vehicleNumber,
                                    )
                                )
                            )
                            mBaiduMap?.animateMapStatus(
                                MapStatusUpdateFactory.newLatLng(
                                    ll
                                )
                            )
                        }
                    } else {
                        HandlerUtils.runOnUiThread {
                            Toast.makeText(
                                context?.applicationContext ?: return@runOnUiThread,
                                posData.error?.reason.toString() + "",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    HandlerUtils.runOnUiThread {
                        Toast.makeText(
                            context?.applicationContext ?: return@runOnUiThread,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * Fetches the status of the vehicle whose marker was tapped and, when the code is not -1 and
     * data is present, opens the popup from it on the UI thread.
     */
    private fun vehicleInfo(vehicleId: String) {
        val client = OkHttpClient()
        val request: Request = Request.Builder()
            .url(
                Constant.getManagerServerPath() + "/anomaly2/anomaly/status?tuid=" + Gson().fromJson(
                    SharedPreferencesUtils("nova_manager").getString("login"),
                    Login::class.java
                ).data!!.token
                        + "&vehicleId=" + vehicleId
            )
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HandlerUtils.runOnUiThread {
                    Toast.makeText(
                        context?.applicationContext ?: return@runOnUiThread,
                        "服务出错啦",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val info: VehicleInfo =
                        Gson().fromJson(response.body()!!.string(), VehicleInfo::class.java)
                    if (info.error!!.code != -1 && info.data != null) {
                        HandlerUtils.runOnUiThread {
                            showVehicleInfo(info.data!!)
                        }
                    } else {
                        HandlerUtils.runOnUiThread {
                            Toast.makeText(
                                context?.applicationContext ?: return@runOnUiThread,
                                "未获取到车辆信息",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    HandlerUtils.runOnUiThread {
                        Toast.makeText(
                            context?.applicationContext ?: return@runOnUiThread,
                            "服务出错啦",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Forwards the fragment's resume to the map view. The view is looked up again here instead
        // of using mMapView, and it must exist, which holds between onViewCreated and
        // onDestroyView.
        view!!.findViewById<MapView>(R.id.vehicleMap).onResume()
    }

    override fun onPause() {
        super.onPause()
        // Forwards the pause to the map view in the same way as onResume.
        view!!.findViewById<MapView>(R.id.vehicleMap).onPause()
    }

    /**
     * Called once the map has loaded, because onViewCreated registered this fragment as the
     * map-loaded callback; it animates to the zoom field.
     */
    override fun onMapLoaded() {
        mMapStatus = MapStatus.Builder()
            .zoom(zoom)
            .build()
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        val mMapStatusUpdate: MapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus)
        //改变地图状态
        mBaiduMap!!.animateMapStatus(mMapStatusUpdate)
    }

    /**
     * Resets to the zoom field at once, before the fetch; only a successful fetch moves the map to
     * zoomMine, so a failed one leaves it at zoom.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    fun onVehicleEvent(event: VehicleInfoEvent) {
        mBaiduMap!!.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom))
        vehiclePositions(event.id)
    }

    /**
     * A company selection replaces the markers with all of that company's vehicles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    fun onCompanyEvent(event: CompanyEvent) {
        positions(event.id)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register in onViewCreated, so a view made again registers again.
        EventBus.getDefault().unregister(this)
        // The map view is destroyed together with the fragment's view, after unregistering, so no
        // event can reach a destroyed map.
        mMapView?.onDestroy()
    }

    /**
     * Looks up a district by city name, draws each boundary ring as a red dotted polyline of width
     * 10, and jumps without animation to the bounds of every point. Results other than NO_ERROR
     * are ignored, and a null result throws at the !!.
     */
    private fun addressSearch(address: String) {
        val mDistrictSearch = DistrictSearch.newInstance()
        mDistrictSearch.setOnDistrictSearchListener(object : OnGetDistricSearchResultListener {
            override fun onGetDistrictResult(result: DistrictResult?) {
                if (result!!.error == SearchResult.ERRORNO.NO_ERROR) {
                    val mPoints: MutableList<MutableList<LatLng>> = result.getPolylines()
                    val builder = LatLngBounds.Builder()
                    for (list in mPoints) {
                        val polyline: OverlayOptions =
                            PolylineOptions().width(10).points(list).dottedLine(true).color(Color.RED)
                        mBaiduMap!!.addOverlay(polyline)

                        for (ll in list){
                            builder.include(ll)
                        }

                    }
                    mBaiduMap!!.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()))
                }
            }
        })
        // The listener is attached first so that the result of this search is delivered to it.
        mDistrictSearch.searchDistrict(DistrictSearchOption().cityName(address))
    }

}
