/*
 * Collects road, other and fuel costs for a delivery task, attaches up to nine camera photos, and
 * reports the cost to the server. initData reads the ids, stage and type from intent extras. Each
 * photo tile records its slot and launches the camera with a file location kept in fields, and
 * onActivityResult turns the result into a FileEntity appended to fileList. Submitting needs at
 * least one cost and one photo, then hands fileList to UploadService and posts the cost form. A
 * successful report either closes the screen at the pick stage or offers ending the trip through
 * the end-task endpoint.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CommonData
import com.gallaria.logistics.entrty.FileEntity
import com.gallaria.logistics.event.OrderEvent
import com.gallaria.logistics.service.UploadService
import com.gallaria.logistics.util.EidtTextInputUtil
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import java.io.File
import java.io.IOException
import kotlinx.android.synthetic.main.activity_report_cost.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class ReportCostActivity : BaseActivity() {
    var dispatchOrderId: String? = null
    var type: String? = null
    /**
     * Grows by one entry per successful camera result and nothing here removes entries, so
     * retaking a slot keeps the earlier photo's entry as well. The whole list goes to
     * UploadService on submit.
     */
    val fileList = ArrayList<FileEntity>()
    var deliveryTaskId: String? = null
    /**
     * Set by each tile just before takePhoto; onActivityResult reads it to choose the fee field,
     * type label and target view. Slots 1-3 are road fee, 4-6 other fee and 7-9 fuel cost; the
     * default 0 matches no branch, so such a result adds nothing.
     */
    var photoSlot: Int = 0
    /**
     * Kept in a field because the camera result arrives in a later callback; on Android 7.0 and
     * above it is also the photo path stored in the entry.
     */
    var cameraSavePath: File? = null//拍照照片路径
    /**
     * A content uri on 7.0 and above, a file uri before; only the pre-7.0 branch of
     * onActivityResult reads its path.
     */
    private var uri: Uri? = null
    /**
     * Sent as stage with the cost form and copied into each FileEntity; the value "pick" makes a
     * successful report close the screen instead of opening the dialog.
     */
    var state: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_cost)
        showTitle("费用上报")
        initData()
        initView()
    }

    private fun initData() {
        // Missing extras leave these null. reportCost later force-unwraps deliveryTaskId and
        // state, so the caller must supply both or submitting throws.
        dispatchOrderId = intent.getStringExtra("dispatchOrderId")
        deliveryTaskId = intent.getStringExtra("deliveryTaskId")
        state = intent.getStringExtra("state")
        type = intent.getStringExtra("type")
    }

    private fun initView() {
        // Order on submit: cost check, photo check, then UploadService receives fileList before
        // the cost form is sent. The service is started whether or not the report later succeeds.
        findViewById<Button>(R.id.btn_sure).setOnClickListener {
            // The three cost fields; the fuel quantity (et_oil) alone is no cost.
            if (StringUtils.empty(et_oil_cost.text.toString())
                    && StringUtils.empty(et_other_fee.text.toString())
                    && StringUtils.empty(et_road_fee.text.toString())) {
                Toast.makeText(applicationContext, "请输入至少一项费用", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // With no photo the toast is the only effect and nothing is sent.
            if (fileList.size==0){
                Toast.makeText(applicationContext, "请至少上传一张图片", Toast.LENGTH_SHORT).show()
            }else{
                val intent = Intent(this, UploadService::class.java).putParcelableArrayListExtra("fileList", fileList)
                startService(intent)
                reportCost()
            }
        }
        // The tiles differ only by slot number; a new tile also needs a matching branch in
        // onActivityResult.
        iv_photo_1.setOnClickListener {
            photoSlot = 1
            takePhoto()
        }
        iv_photo_2.setOnClickListener {
            photoSlot = 2
            takePhoto()
        }
        iv_photo_3.setOnClickListener {
            photoSlot = 3
            takePhoto()
        }
        iv_photo_4.setOnClickListener {
            photoSlot = 4
            takePhoto()
        }
        iv_photo_5.setOnClickListener {
            photoSlot = 5
            takePhoto()
        }
        iv_photo_6.setOnClickListener {
            photoSlot = 6
            takePhoto()
        }
        iv_photo_7.setOnClickListener {
            photoSlot = 7
            takePhoto()
        }
        iv_photo_8.setOnClickListener {
            photoSlot = 8
            takePhoto()
        }
        iv_photo_9.setOnClickListener {
            photoSlot = 9
            takePhoto()
        }


        // Each fee field runs the same three helpers in this order on every change, with 3 passed
        // to the first; s is force-unwrapped, so a null text from the framework would throw.
        et_road_fee.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                EidtTextInputUtil.limitInputPointPlaces(et_road_fee, s!!, 3)
                EidtTextInputUtil.limitInputAddStratOneZero(et_road_fee, s)
                EidtTextInputUtil.limitInputClearStartMultiZero(et_road_fee, s)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        et_other_fee.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                EidtTextInputUtil.limitInputPointPlaces(et_other_fee, s!!, 3)
                EidtTextInputUtil.limitInputAddStratOneZero(et_other_fee, s)
                EidtTextInputUtil.limitInputClearStartMultiZero(et_other_fee, s)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        )
        // The fuel quantity field gets the same input handling; its value goes into the form only
        // with the fuel-cost type, but is copied into every FileEntity.
        et_oil.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                EidtTextInputUtil.limitInputPointPlaces(et_oil, s!!, 3)
                EidtTextInputUtil.limitInputAddStratOneZero(et_oil, s)
                EidtTextInputUtil.limitInputClearStartMultiZero(et_oil, s)
            }

        })

        et_oil_cost.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            EidtTextInputUtil.limitInputPointPlaces(et_oil_cost, s!!, 3)
                EidtTextInputUtil.limitInputAddStratOneZero(et_oil_cost, s)
                EidtTextInputUtil.limitInputClearStartMultiZero(et_oil_cost, s)
            }
        })
    }

    /**
     * 拍照
     */
    private fun takePhoto() {

        //用于保存调用相机拍照后所生成的文件
        cameraSavePath = File(
            (Environment.getExternalStorageDirectory().path + "/nova/"
                    + System.currentTimeMillis()) + ".jpg"
        )
        // The file is named after the current milliseconds under /nova/ on external storage. This
        // creates the directory so the camera app can write there; a false result from mkdirs is
        // not checked.
        cameraSavePath!!.parentFile?.mkdirs()
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        //跳转到调用系统相机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {   //如果在Android7.0以上,使用FileProvider获取Uri
            // The authority string must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws; the read grant flag is passed on to the camera app.
            uri = FileProvider.getUriForFile(
                this,
                "com.gallaria.logistics.fileprovider",
                cameraSavePath!!
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {    //否则使用Uri.fromFile(file)方法获取Uri
            uri = Uri.fromFile(cameraSavePath)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture returns another result code and leaves fileList and the tiles
        // unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val photoPath: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoPath = cameraSavePath.toString()
            } else {
                // Before 7.0 the uri is a file uri, so its encoded path is the file path with any
                // special characters still percent-encoded.
                photoPath = uri!!.getEncodedPath()
            }
            // Each branch snapshots the fee and fuel text at the moment of the photo; editing a
            // field afterwards does not update entries already in fileList. Example: slot 5 with
            // other fee 12.5 adds cost "12.5", type 其它费用, and loads the photo into iv_photo_5.
            when (photoSlot) {
                1 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_road_fee.text.toString()
                    fileEntity.type = "过路费"
                    fileEntity.stage = state
                    fileEntity.path = photoPath
                    fileEntity.oil=et_oil.text.toString()
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_1
                    )
                }
                2 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_road_fee.text.toString()
                    fileEntity.type = "过路费"
                    fileEntity.stage = state
                    fileEntity.path = photoPath
                    fileEntity.oil=et_oil.text.toString()
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_2
                    )
                }
                3 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_road_fee.text.toString()
                    fileEntity.type = "过路费"
                    fileEntity.stage = state
                    fileEntity.path = photoPath
                    fileEntity.oil=et_oil.text.toString()
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_3
                    )
                }
                4 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_other_fee.text.toString()
                    fileEntity.type = "其它费用"
                    fileEntity.stage = state
                    fileEntity.path = photoPath
                    fileEntity.oil=et_oil.text.toString()
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_4
                    )
                }
                5 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_other_fee.text.toString()
                    fileEntity.type = "其它费用"
                    fileEntity.stage = state
                    fileEntity.path = photoPath
                    fileEntity.oil=et_oil.text.toString()
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_5
                    )
                }
                6 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_other_fee.text.toString()
                    fileEntity.type = "其它费用"
                    fileEntity.stage = state
                    fileEntity.oil=et_oil.text.toString()
                    fileEntity.path = photoPath
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_6
                    )
                }
                // Slots 7-9 take the fuel cost field; all nine branches copy et_oil regardless of
                // their type.
                7 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_oil_cost.text.toString()
                    fileEntity.type = "加油费"
                    fileEntity.stage = state
                    fileEntity.path = photoPath
                    fileEntity.oil=et_oil.text.toString()
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_7
                    )
                }
                8 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_oil_cost.text.toString()
                    fileEntity.type = "加油费"
                    fileEntity.stage = state
                    fileEntity.oil=et_oil.text.toString()
                    fileEntity.path = photoPath
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_8
                    )
                }
                9 -> {
                    var fileEntity = FileEntity()
                    fileEntity.deliveryTaskId = deliveryTaskId
                    fileEntity.cost = et_oil_cost.text.toString()
                    fileEntity.type = "加油费"
                    fileEntity.stage = state
                    fileEntity.oil=et_oil.text.toString()
                    fileEntity.path = photoPath
                    fileList.add(fileEntity)
                    Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(
                        iv_photo_9
                    )
                }
            }
        }


    }


    /**
     *
     * 成本上报
     */
    private fun reportCost() {
        // This repeats the check in the submit handler, so reportCost() stays guarded if it is called
        // from elsewhere.
        if (StringUtils.empty(et_oil_cost.text.toString()) && StringUtils.empty(et_other_fee.text.toString()) && StringUtils.empty(et_road_fee.text.toString())) {
            Toast.makeText(applicationContext, "请输入至少一项费用", Toast.LENGTH_SHORT).show()
            return
        }

        // A new client per call. The request runs asynchronously and its callbacks come back on a
        // background thread, which is why every UI step below goes through runOnUiThread.
        val okHttpClient = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        // Throws a NullPointerException if the deliveryTaskId extra was absent.
        requestBody.addFormDataPart("deliveryTaskId", deliveryTaskId!!)

        // Only the first non-empty fee in the order road, other, fuel is sent. Example: road 20
        // and fuel 300 both filled send cost 20 with type 过路费, and the fuel cost and oil are left
        // out of this request.
        if (!StringUtils.empty(et_road_fee.text.toString())) {
            requestBody.addFormDataPart("cost", et_road_fee.text.toString())
            requestBody.addFormDataPart("type", "过路费")
        } else if (!StringUtils.empty(et_other_fee.text.toString())) {
            requestBody.addFormDataPart("cost", et_other_fee.text.toString())
            requestBody.addFormDataPart("type", "其它费用")
        } else if (!StringUtils.empty(et_oil_cost.text.toString())) {
            requestBody.addFormDataPart("cost", et_oil_cost.text.toString())
            requestBody.addFormDataPart("type", "加油费")
            requestBody.addFormDataPart("oil",et_oil.text.toString())
        }   //只能传一种类型

        // state must be non-null here as well, or this throws before any request is made.
        requestBody.addFormDataPart("stage", state!!)
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/cost/report")
            .post(requestBody.build())
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    val data = gson.fromJson(response.body()!!.string(), CommonData::class.java)
                    // Success here means the response carries an error object whose code is not
                    // -1; a missing error object or code -1 both end in the reason toast, where a
                    // missing object shows "null".
                    if (data.error!=null && -1!=data.error?.code){
                        runOnUiThread {
                            Toast.makeText(this@ReportCostActivity.applicationContext,"提交成功",Toast.LENGTH_SHORT).show()
                            // OrderEvent(0) tells subscribers a cost was reported. A pick-stage
                            // report closes the screen; any other stage offers ending the trip.
                            EventBus.getDefault().post(OrderEvent(0))
                            if (!state.equals("pick")) {
                                showDialog()
                            } else {
                                finish()
                            }
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(this@ReportCostActivity.applicationContext, "" + data.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Reached for any non-2xx HTTP status; the body is not read.
                    runOnUiThread { Toast.makeText(this@ReportCostActivity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@ReportCostActivity.applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

        })
    }

    fun showDialog() {
        // The layout's yes button ends the trip through sucessOrder, and its no button starts
        // another waybill in PickGoodsActivity.
        val view = View.inflate(this, R.layout.dialog_message, null)
        val dialog = AlertDialog.Builder(this)
            .setTitle(null)
            .setView(view)
            .show()
        val tvReason = view.findViewById<View>(R.id.tv_reason) as TextView
        val btn_no  = view.findViewById<View>(R.id.btn_no) as Button
        val btn_yes = view.findViewById<View>(R.id.btn_yes) as Button
        btn_yes?.text = "结束行程"
        btn_no?.text = "新增运单"

        tvReason?.text = "已完成当前运单，是否开始新的运单？"
        // The dialog stays open while the end-task call runs; the activity finishes only after the
        // server confirms.
        btn_yes.setOnClickListener {

            sucessOrder()
        }
        // Type "ganxian" leaves only the end-trip choice.
        if (type.equals("ganxian")){
            btn_no.visibility=View.GONE
        }
        btn_no.setOnClickListener {
            // Passes the same dispatch order, task and stage on, then closes this screen together
            // with the dialog.
            var intent = Intent(this, PickGoodsActivity::class.java)
                .putExtra("dispatchOrderId",dispatchOrderId)
                .putExtra("deliveryTaskId",deliveryTaskId)
                .putExtra("state",state)
              startActivity(intent)
            dialog?.dismiss()
            finish()

        }
    }

    private fun sucessOrder() {
        val okHttpClient = OkHttpClient()
        // dispatchOrderId is concatenated without encoding, and a null id becomes the text "null"
        // in the query; the output of HttpUtils.doGet() follows it directly.
        val request = Request.Builder()
            .url(Constant.getServerPath().toString() + "/order/endtask?&dispatchOrderId=" + dispatchOrderId + HttpUtils.doGet())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@ReportCostActivity.applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    // Parsed like reportCost, but the success test is the opposite: only an absent
                    // error object counts as ended.
                    val data = gson.fromJson(response.body()!!.string(), CommonData::class.java)
                    // No error means ended, as for the order screen's end button.
                    if (data != null && data.error == null) {

                        runOnUiThread {
                            Toast.makeText(this@ReportCostActivity.applicationContext, "订单已结束", Toast.LENGTH_SHORT).show()
                            // Posted sticky, so a subscriber registering after this screen closes
                            // still receives code 100.
                            EventBus.getDefault().postSticky(OrderEvent(100))
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@ReportCostActivity.applicationContext, "出错啦", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Reached for any non-2xx HTTP status; the body is not read.
                    runOnUiThread { Toast.makeText(this@ReportCostActivity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }
}
