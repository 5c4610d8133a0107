/*
 * Records an unloading: task ids come from the launching intent, the user enters a weight and may
 * take a photo with the system camera, and both are posted as form parts to the server's
 * /order/delivery endpoint. takePhoto fixes the target file and URI, onActivityResult turns them
 * into photoPath only when the camera returns RESULT_OK, and submitDelivery attaches the file only
 * if photoPath is set. On success a sticky OrderEvent(0) is posted and a dialog either closes the
 * screen or forwards the same ids to ReportCostActivity. The OkHttp callbacks run off the UI
 * thread, so each UI change is wrapped in runOnUiThread.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CommonData
import com.gallaria.logistics.event.OrderEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class DeliveryGoodsActivity : BaseActivity() {
    /**
     * Set from intent extras in initData; a missing extra leaves it null and it is forwarded as is
     * to ReportCostActivity.
     */
    var dispatchOrderId: String? = null
    /**
     * Must be non-null when the user submits, since submitDelivery unwraps it with !! for the form
     * part.
     */
    var deliveryTaskId: String? = null
    var state: String? = null
    var type: String? = null
    /**
     * URI handed to the camera as EXTRA_OUTPUT; below Android 7.0 its path is read back in
     * onActivityResult.
     */
    private var uri: Uri? = null
    /**
     * Replaced by each takePhoto call with a new timestamped file, so only the latest shot is
     * kept.
     */
    var cameraSavePath //照相机拍照得到的图片
            : File? = null
    /**
     * Empty means no photo yet; it stays unchanged when the camera is cancelled, so an earlier
     * photo is still sent.
     */
    private var photoPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_goods)
        showTitle("卸货")
        initData()
        initView()
    }

    private fun initData() {
        dispatchOrderId = intent.getStringExtra("dispatchOrderId")
        deliveryTaskId = intent.getStringExtra("deliveryTaskId")
        state = intent.getStringExtra("state")
        type = intent.getStringExtra("type")
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_order_state).setText("卸货")
        findViewById<Button>(R.id.btn_sure).setOnClickListener(View.OnClickListener { submitDelivery() })
        findViewById<ImageView>(R.id.iv_weight_photo).setOnClickListener(View.OnClickListener { takePhoto() })
    }

    private fun submitDelivery() {
        // The weight is the only required input; an empty field stops here before any request is
        // built.
        if (StringUtils.empty(findViewById<EditText>(R.id.et_goods_weight).getText().toString())) {
            Toast.makeText(applicationContext, "请输入货物重量", Toast.LENGTH_SHORT).show()
            return
        }
        val client = OkHttpClient()
        val builder = HttpUtils.doPost()
        if (!StringUtils.empty(photoPath)) {

            val file = File(photoPath)
            // A path whose file no longer exists is skipped, and the form is sent without a photo
            // part.
            if (file.isFile) {
                val body = RequestBody.create(MediaType.parse("video/mpeg"), file)
                builder.addFormDataPart("file", file.name, body)
            }
        }
        val path = Constant.getServerPath().toString() + "/order/delivery"
        builder?.addFormDataPart("deliveryTaskId", deliveryTaskId!!)
        // The weight is sent as the raw typed text, with no number parsing.
        builder?.addFormDataPart("deliveryAmount", findViewById<EditText>(R.id.et_goods_weight).getText().toString())
        val request = Request.Builder().url(path).post(builder?.build()!!).build()
        // enqueue returns at once; the callbacks below run later on an OkHttp worker thread.
        client.newCall(request).enqueue(object : Callback {
            // A network failure is told; the form stays filled, so the user can submit again.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(applicationContext, "网络出错啦", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val gson = Gson()
                    // string() reads and closes the body, so it can be read only once.
                    val msg = gson.fromJson(
                            response.body()!!.string(),
                            CommonData::class.java)
                    // A null error field is taken as success; a non-2xx HTTP status is told below.
                    if (msg.error == null) {
                        runOnUiThread(Runnable {
                            Toast.makeText(applicationContext, "提交成功", Toast.LENGTH_SHORT).show()
                            // A sticky post is kept by EventBus, so a subscriber that registers
                            // later still receives it.
                            EventBus.getDefault().postSticky(OrderEvent(0))
                            showDialog()
                        })
                    } else {
                        runOnUiThread(Runnable {
                            Toast.makeText(applicationContext, "" + msg.error?.reason, Toast.LENGTH_SHORT).show()
                        })
                    }
                } else {
                    runOnUiThread { Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show() }
                }
            }
        })

    }

    /**
     * Both buttons dismiss the dialog and finish this screen; only "费用上报" opens ReportCostActivity
     * first.
     */
    fun showDialog() {
        val dialog_view = View.inflate(this, R.layout.dialog_message, null)
        var builder: AlertDialog.Builder? = null
        builder = AlertDialog.Builder(this)
                .setTitle(null)
                .setView(dialog_view)
        // show() returns the dialog that the button listeners dismiss; the inner views are found
        // in dialog_view, which was inflated above.
        val dialog = builder?.show()
        val tv_msg = dialog_view.findViewById<TextView>(R.id.tv_reason)
        val btn_no = dialog_view.findViewById<Button>(R.id.btn_no)
        val btn_sure = dialog_view.findViewById<Button>(R.id.btn_sure)
        btn_sure.setText("费用上报")
        btn_no.setText("结束上报")
        tv_msg?.setText("已到完成卸货上报，是否上报费用？")
        btn_no.setOnClickListener(View.OnClickListener {
            dialog?.dismiss()
            finish()
        })
        btn_sure.setOnClickListener(View.OnClickListener {
            // Inside this lambda, this is the activity, which supplies the Context for the Intent.
            val intent = Intent(this, ReportCostActivity::class.java)
            intent.putExtra("deliveryTaskId", deliveryTaskId);
            intent.putExtra("dispatchOrderId", dispatchOrderId);
            // The state passed on is the fixed value "delivery", not the state this screen
            // received.
            intent.putExtra("state", "delivery");
            intent.putExtra("type", type);
            startActivity(intent)
            dialog?.dismiss()
            finish()
        })

    }

    private fun takePhoto() {
        //用于保存调用相机拍照后所生成的文件
        cameraSavePath = File(Environment.getExternalStorageDirectory().path + "/nova/"
                + System.currentTimeMillis() + ".jpg")
        // Creates /nova/ if it is missing; the camera cannot write to the file otherwise.
        cameraSavePath!!.parentFile?.mkdirs()
        //跳转到调用系统相机
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {   //如果在Android7.0以上,使用FileProvider获取Uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
        } else {    //否则使用Uri.fromFile(file)方法获取Uri
            uri = Uri.fromFile(cameraSavePath)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Request code 1 is the value onActivityResult checks.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other code or a cancelled capture leaves photoPath as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                photoPath = cameraSavePath.toString();
            } else
            {
                photoPath = uri?.encodedPath!!;

            }
            // The placeholder shows until Glide has decoded the local file into the weight photo
            // view.
            Glide.with(this).load(photoPath).placeholder(R.drawable.ic_head_default).into(findViewById<ImageView>(R.id.iv_weight_photo));
        }

    }

}
