/*
 * Shows one delivery order received as the "order" intent extra, and moves the driver through it.
 * onCreate fills the views, picks which buttons show from the order state, may open the arrival or
 * end dialog, toasts the straight-line distance to the next stop, and sends the vehicle bind
 * request. Dialogs and buttons start the report, refusal and navigation screens, or call the
 * server to accept or end the task. The shared field order drives every view and request, so
 * initData must run before anything reads it. A sticky OrderEvent either closes the screen or
 * loads the next order from /order/first.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.Order
import com.gallaria.logistics.event.OrderEvent
import com.gallaria.logistics.manager.LocationManager
import com.gallaria.logistics.util.AppUtils
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import java.io.IOException

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @desc：订单信息
 */
class OrderInfoActivity : BaseActivity() {
    /**
     * Current order. It is set from the intent, then replaced on the UI thread when /order/first
     * returns a new one.
     */
    var order: Order.Data? = null

    /**
     * Last parsed /order/first response. It is written on the OkHttp callback thread.
     */
    var orderData: Order? = null
    /**
     * Order matters: initView reads order, so initData comes first. The sticky event is removed
     * before register, because registering a sticky subscriber delivers any stored event to
     * onGetEvent at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_info)
        showTitle("订单信息")
        initData()
        initView()
        // a sticky OrderEvent left by an earlier order's screens is not about this one
        EventBus.getDefault().removeStickyEvent(OrderEvent::class.java)
        EventBus.getDefault().register(this)
        // A distributed order shows Refuse and hides End, and opens no dialog. Every other state,
        // including a null one, opens a dialog through checkOrderState and shows End. The accepted
        // branch and the fallback branch are identical.
        if (order?.state == "distributed") {
            findViewById<Button>(R.id.btn_order_refuse).visibility =
                View.VISIBLE
            findViewById<Button>(R.id.btn_order_end).visibility =
                View.GONE
        } else if (order?.state == "accepted") {
            checkOrderState()
            findViewById<Button>(R.id.btn_order_refuse).visibility =
                View.GONE
            findViewById<Button>(R.id.btn_order_end).visibility =
                View.VISIBLE
        } else {
            checkOrderState()
            findViewById<Button>(R.id.btn_order_refuse).visibility =
                View.GONE
            findViewById<Button>(R.id.btn_order_end).visibility =
                View.VISIBLE
        }
        val selfLatitude = LocationManager.getInstance().latitude.toDouble()
        val selfLongitude = LocationManager.getInstance()
            .longitude.toDouble()
        // The target is the pickup point while the order is accepted and not yet picked, and the
        // delivery point once picked. The picked branch does not check state. If either coordinate
        // is empty, no distance is shown.
        if (order?.state == "accepted" && order?.taskState != "picked" && (!StringUtils.empty(order?.pickAddrLongitude)) && !(StringUtils.empty(
                order?.pickAddrLatitude
            ))
        ) {
            // The returned distance is unused; only the toast inside getDistance reaches the user.
            getDistance(
                selfLatitude,
                selfLongitude,
                order?.pickAddrLatitude!!.toDouble(),
                order?.pickAddrLongitude!!.toDouble()
            )
        } else if (order?.taskState == "picked" && (!StringUtils.empty(order?.deliveryAddrLatitude)) && !(StringUtils.empty(
                order?.deliveryAddrLongitude
            ))
        ) {
            getDistance(
                selfLatitude,
                selfLongitude,
                order?.deliveryAddrLatitude!!.toDouble(),
                order?.deliveryAddrLongitude!!.toDouble()
            )
        }
        // The bind request is sent on every creation of the screen, whatever the order state.
        bindVin()
    }

    /**
     * A delivered task gets the end-of-order dialog; any other task state gets the pickup or
     * unloading dialog.
     */
    private fun checkOrderState() {
        if (order?.taskState == "delivered") {
            showEndDialog()
        } else {
            showDialog()
        }
    }

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6378.137 km. For
     * example, two points one degree of latitude apart on the same meridian give a = 0.0174533 rad
     * and b = 0, so distance = 2·asin(sin(a/2)) = a, and 0.0174533 × 6378.137 ≈ 111.3195 km.
     */
    private fun getDistance(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double
    ): Double {
        var distance: Double
        val EARTH_RADIUS = 6378.137
        val radLat1 = lat1 * Math.PI / 180
        val radLat2 = lat2 * Math.PI / 180
        val a = radLat1 - radLat2
        val b = lng1 * Math.PI / 180 - lng2 * Math.PI / 180
        distance = 2 * asin(
            sqrt(
                sin(a / 2).pow(2.0) +
                        cos(radLat1) * cos(radLat2) * sin(b / 2).pow(2.0)
            )
        )
        distance *= EARTH_RADIUS
        // Rounds to four decimals by scaling by 10000, rounding to a long and scaling back, so
        // 111.319491 becomes 111.3195.
        distance = Math.round(distance * 10000).toDouble() / 10000
        Toast.makeText(applicationContext, "距离目的地$distance", Toast.LENGTH_SHORT)
            .show()
        return distance
    }

    /**
     * Precondition: the starting intent must carry a serializable Order.Data under "order". A
     * missing extra makes this non-null cast throw.
     */
    private fun initData() {
        order = intent.getSerializableExtra("order") as Order.Data
    }

    /**
     * Also re-run when /order/first delivers a new order. It refreshes texts and sets the click
     * listeners again, replacing the earlier ones. It does not recompute button visibility or
     * distance, which only onCreate does.
     */
    private fun initView() {
        findViewById<TextView>(R.id.tv_order_id).text =
            "订单编号：" + order?.id
        findViewById<TextView>(R.id.tv_deliver_name).text =
            order?.deliveryName
        findViewById<TextView>(R.id.tv_deliver_address).text =
            order?.deliveryAddress
        findViewById<TextView>(R.id.tv_pick_name).text = order?.pickName
        findViewById<TextView>(R.id.tv_pick_address).text =
            order?.pickAddress
        findViewById<TextView>(R.id.tv_order_car_time).text =
            "出车时间：" + order?.startTime
        findViewById<TextView>(R.id.tv_order_car_brand).text =
            order?.brandName
        findViewById<TextView>(R.id.tv_order_car_address).text =
            "车辆位置：" + StringUtils.showString(order?.vehicleAddress)
        findViewById<TextView>(R.id.tv_order_car_number).text = order?.vin
        findViewById<TextView>(R.id.tv_order_trailer_addresss).text =
            "挂车位置：" + StringUtils.showString(order?.trailerAddress)
        findViewById<TextView>(R.id.tv_order_trailer_number).text =
            order?.trailerNumber
        //商品
        findViewById<TextView>(R.id.tv_goods_name).text =
            "商品：" + order?.goodsName
        findViewById<TextView>(R.id.tv_goods_weight).text =
            "重量：" + order?.totalWeight

        //拒绝
        findViewById<Button>(R.id.btn_order_refuse).setOnClickListener {
            refuse()
        }
        //导航
        findViewById<Button>(R.id.btn_navigation_start).setOnClickListener {
            startNavigation()
        }
        //接单
        findViewById<Button>(R.id.btn_order_start).setOnClickListener {
            // A still-distributed order is first sent to /order/reject with state accepted. The
            // dialog then opens without waiting for that request's result.
            if (order?.state == "distributed") {
                reject()
            }
            checkOrderState()
        }

        //完成
        findViewById<Button>(R.id.btn_order_end).setOnClickListener {
            endOrder()
        }
    }

    /**
     * The pickup report screen receives the dispatch order id, the delivery task id and the
     * current task state.
     */
    private fun pickReport() {
        val intent = Intent(this@OrderInfoActivity, PickGoodsActivity::class.java)
            .putExtra("dispatchOrderId", order?.dispatchOrderId)
            .putExtra("deliveryTaskId", order?.deliveryTaskId)
            .putExtra("state", order?.taskState)
        startActivity(intent)
    }

    /**
     * Same extras as pickReport plus the order type, for the unloading report.
     */
    private fun deliveryReport() {
        val intent = Intent(this@OrderInfoActivity, DeliveryGoodsActivity::class.java)
            .putExtra("dispatchOrderId", order?.dispatchOrderId)
            .putExtra("deliveryTaskId", order?.deliveryTaskId)
            .putExtra("state", order?.taskState)
            .putExtra("type", order?.type)
        startActivity(intent)
    }

    private fun costReport() {
        val intent = Intent(this@OrderInfoActivity, ReportCostActivity::class.java)
            .putExtra("dispatchOrderId", order?.dispatchOrderId)
            .putExtra("deliveryTaskId", order?.deliveryTaskId)
            .putExtra("state", order?.taskState)
        startActivity(intent)
    }

    /**
     * The refusal screen receives the order id and dispatch order id; this screen sends no request
     * itself.
     */
    private fun refuse() {
        val intent = Intent(this@OrderInfoActivity, RefuseReasonActivity::class.java)
            .putExtra("id", order?.id)
            .putExtra("dispatchOrderId", order?.dispatchOrderId)
        startActivity(intent)
    }

    /**
     * Arrival dialog built on the shared dialog_message layout. A picked task offers the unloading
     * report; any other task state offers the pickup report. The second button is hidden, so the
     * only action is confirming or cancelling the dialog.
     */
    fun showDialog() {
        val view: View =
            View.inflate(this@OrderInfoActivity, R.layout.dialog_message, null)
        val dialog: AlertDialog =
            AlertDialog.Builder(this@OrderInfoActivity)
                .setTitle(null)
                .setView(view)
                .show()

        val tv: TextView = view.findViewById(R.id.tv_reason)
        val btn_no: Button = view.findViewById(R.id.btn_no)
        val btn_yes: Button = view.findViewById(R.id.btn_yes)
        if (order?.taskState == "picked") {
            btn_yes?.text = "开始卸货"
            tv?.text = "已到达卸货点附近，开始上报卸货信息"
        } else {
            btn_yes?.text = "开始取货"
            tv?.text = "已到达取货点附近，开始上报取货信息"
        }
        btn_yes?.setOnClickListener {
            if (order?.taskState == "picked") {
                deliveryReport()
            } else {
                pickReport()
            }
            dialog?.dismiss()
        }
        btn_no?.visibility = View.GONE
    }

    //导航
    private fun startNavigation() {
        //先判断是否安装高德地图
        if (AppUtils.isAvilible(this, "com.autonavi.minimap")) {
            // Same target rule as the distance check: the delivery coordinates once picked,
            // otherwise the pickup coordinates, inserted unchanged into the navi URI.
            var uri: String? = null;
            if (order?.taskState == "picked") {
                uri = "androidamap://navi?sourceApplication=amap&" +
                        "lat=" + order?.deliveryAddrLatitude + "&lon=" + order?.deliveryAddrLongitude +
                        "&dev=1&style=0"
            } else {
                uri = "androidamap://navi?sourceApplication=amap&" +
                        "lat=" + order?.pickAddrLatitude + "&lon=" + order?.pickAddrLongitude +
                        "&dev=1&style=0"
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Setting the package limits the intent to the installed navigation app checked above,
            // so no chooser appears.
            intent.setPackage("com.autonavi.minimap")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            Toast.makeText(
                applicationContext, "未发现高德地图",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * End dialog: confirming ends the task through endOrder, and the other button starts a pickup
     * report for a new waybill. For type ganxian the second button is hidden and the text changes,
     * leaving only the end action.
     */
    fun showEndDialog() {
        val view: View =
            View.inflate(this@OrderInfoActivity, R.layout.dialog_message, null)
        val dialog: AlertDialog =
            AlertDialog.Builder(this@OrderInfoActivity)
                .setTitle(null)
                .setView(view)
                .show()
        val tv: TextView = view.findViewById(R.id.tv_reason)
        val btn_no: Button = view.findViewById(R.id.btn_no)
        val btn_yes: Button = view.findViewById(R.id.btn_yes)
        btn_yes.setText("结束行程")
        btn_no.setText("新增运单")
        tv.setText("已到完成当前运单，是否开始新的运单？")
        if (order?.type == "ganxian") {
            tv?.text = "当前运单已完成，结束当前任务！"
            btn_no?.visibility = View.GONE
        }
        btn_yes.setOnClickListener {
            dialog?.dismiss()
            endOrder()
        }
        btn_no.setOnClickListener {
            dialog?.dismiss()
            pickReport()
        }
    }

    /**
     * GET /order/endtask with the dispatch order id plus the common query suffix from
     * HttpUtils.doGet(). The response is handled by EndOrderCallback, which holds a reference to
     * this activity.
     */
    private fun endOrder() {
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(
            Constant.getServerPath().toString() +
                    "/order/endtask?" +
                    "&dispatchOrderId=" + order?.dispatchOrderId + HttpUtils.doGet()
        ).get()
            .build()
        okHttpClient.newCall(request).enqueue(
            EndOrderCallback(
                this@OrderInfoActivity
            )
        )
    }

    /**
     * Delivered on the main thread, including an event stored before registration. Message 100
     * closes the screen; any other message reloads the current order from the server.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onGetEvent(event: OrderEvent) {
        if (event.message == 100) {
            finish()
        } else {
            order()
        }
    }

    /**
     * Pairs with the register call in onCreate, so a destroyed activity no longer receives events.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Network failures and non-2xx responses are ignored silently, so the screen keeps the old
     * order.
     */
    private fun order() {
        val okHttpClient = OkHttpClient()
        val request = Request.Builder().url(
            Constant.getServerPath().toString() + "/order/first?" + HttpUtils.doGet()
        ).get().build()
        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val gson = Gson()
                        // Runs on the OkHttp thread. The body can be read only once. The order is
                        // replaced and the views refreshed together on the UI thread.
                        orderData = gson.fromJson(
                            response.body()!!.string(),
                            Order::class.java
                        )
                        // A missing data object or an empty id means there is no next order, and
                        // the screen closes through NoNextOrderRunnable.
                        if (orderData?.data == null || StringUtils.empty(orderData?.data?.id)) {
                            runOnUiThread(NoNextOrderRunnable())
                        } else {
                            val next = orderData?.data
                            // The new order is captured before switching threads. The field and
                            // the views are then updated together on the UI thread, so initView
                            // never reads a half-replaced order.
                            runOnUiThread { order = next; initView() }
                        }
                    }
                }
            })
    }

    /**
     * GET /travel/bind with the order's vin; BindVinCallback handles the reply.
     */
    fun bindVin() {
        val okHttpClient = OkHttpClient()
        val request: Request =
            Request.Builder().url(Constant.getServerPath().toString() +
                    "/travel/bind?vin=" + order?.vin + HttpUtils.doGet())
                .get().build()
        okHttpClient.newCall(request).enqueue(
            BindVinCallback(
                this@OrderInfoActivity
            )
        )
    }

    //拒绝
    private fun reject() {
        // Multipart form from HttpUtils.doPost(). The !! on id and dispatchOrderId throws before
        // any request is sent if either is null. rejectReason is sent as an empty string.
        val okHttpClient = OkHttpClient()
        val mBuilder = HttpUtils.doPost()
        mBuilder.addFormDataPart("orderId", order?.id!!)
        mBuilder.addFormDataPart("dispatchOrderId", order?.dispatchOrderId!!)
        mBuilder.addFormDataPart("state", "accepted")
        mBuilder.addFormDataPart("rejectReason", "")
        val request = Request.Builder().url(
            Constant.getServerPath().toString() +
                    "/order/reject"
        ).post(mBuilder.build()).build()
        okHttpClient.newCall(request).enqueue(
            RejectCallback(
                this@OrderInfoActivity
            )
        )
    }

    /** /order/first found no further order: nothing is left to show here. */
    inner class NoNextOrderRunnable : Runnable {
        /**
         * Posted through runOnUiThread, so the toast and finish happen on the main thread.
         */
        override fun run() {
            Toast.makeText(applicationContext, "暂无新的订单", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
