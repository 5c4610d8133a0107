/*
 * Runs one vehicle check screen: it loads the check items for the given check type, lets the user
 * photograph each item, and uploads the photos with a JSON log of the results. onCreate reads the
 * intent and restores any saved state, wires the views, then requests the items from the server.
 * The one ArrayList mutableList is shared with the adapter. initInfo fills it, onActivityResult
 * adds photo paths to it, and reportCheckImage reads it. A tap on an item stores its index in
 * imagePos before the camera starts, and onActivityResult later reads that index to know which
 * item the photo belongs to.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.adapter.VehicleCheckAdapter
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.CheckItemReport
import com.gallaria.logistics.entity.VehicleCheckReport
import com.gallaria.logistics.entity.send.CheckSuccess
import com.gallaria.logistics.event.VehicleEvent
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.BitmapUtils
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils
import com.gallaria.logistics.widget.MultiStateView

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class VehicleCheckActivity : BaseActivity() {


    var checkType = ""
    var vehicleNumber: String? = null
    var ruleContent = ""
    var multiStateView: MultiStateView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_check)
        showTitle("车辆检查")
        // A screen recreated while the camera app is in front gets back the file it asked for,
        // the item it is for and the photos taken so far.
        savedInstanceState?.let {
            cameraSavePath = it.getSerializable("cameraSavePath") as File?
            imagePos = it.getInt("imagePos")
            // The restored list is assigned here, before initView, so the adapter is built on the
            // list that already holds the saved photo paths.
            mutableList = Gson().fromJson(it.getString("checkItems"), Array<VehicleCheckReport.Data>::class.java).toCollection(ArrayList())
        }
        // The order of these calls matters: initView shows vehicleNumber and initInfo sends
        // checkType, and both values are read from the intent by initData.
        initData()
        initView()
        initInfo()
    }
    /**
     * The adapter keeps this list object. Later code must change it in place and call
     * notifyDataSetChanged, because assigning a new list after initView would leave the adapter
     * showing the old one.
     */
    var mutableList :ArrayList<VehicleCheckReport.Data> = ArrayList()
    var adapter : VehicleCheckAdapter? = null
    /**
     * The file the camera app writes to. takePhoto sets it, and onActivityResult reads it when the
     * camera returns.
     */
    var cameraSavePath :File ?= null
    var imagePos = 0

    private fun initView() {
        findViewById<TextView>(R.id.tv_vehicleNumber).text = vehicleNumber
        findViewById<TextView>(R.id.tv_company).text = UserManager.getInstance().currentUser.companyName
        multiStateView = findViewById(R.id.layout_vehicle_check)
        findViewById<RecyclerView>(R.id.rv_check).layoutManager = LinearLayoutManager(this)
        adapter = VehicleCheckAdapter(this,mutableList)
        findViewById<RecyclerView>(R.id.rv_check).adapter = adapter
        findViewById<TextView>(R.id.tv_check_content).setOnClickListener {
            startActivity(Intent(this,VehicleCheckContentActivity::class.java).putExtra("rule",ruleContent))
        }
        findViewById<Button>(R.id.btn_check_commit).setOnClickListener {
            reportCheckImage()

        }
        // Tapping an item records its position before the camera opens. onActivityResult then uses
        // that position to attach the photo to the right item.
        adapter!!.setOnItemClickListener(object : VehicleCheckAdapter.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int) {
                imagePos = position
                takePhoto()
            }
            override fun onItemLongClick(view: View?, position: Int) {

            }

        })
    }


    /**
     * Builds one multipart POST. Every photo path of every item becomes a "files" part, and a
     * "log" part carries the check type and, for each item, its code, qualified flag and photo
     * file names.
     */
    private fun reportCheckImage() {
        showLoadDialog("上传中...")
        val client = OkHttpClient()
        val requestBody = HttpUtils.doPost()
        requestBody.setType(MultipartBody.FORM)
        val checkItem = CheckItemReport()
        checkItem.checkType = checkType
        checkItem.checkItems = ArrayList()
        for (i in mutableList){
            val itemData = CheckItemReport.Data()
            itemData.checkItem = i.checkItem
            itemData.qualified = i.qualified
            // This local list shadows the field and collects only file names. The log then refers
            // to each uploaded part by its name, so an item with photos a.jpg and b.jpg adds two
            // "files" parts and lists images ["a.jpg","b.jpg"].
            val mutableList = ArrayList<String>()
            for (j in i.image.indices){
                val file = File(i.image[j])
                requestBody.addFormDataPart("files", file.name, RequestBody.create(MediaType.parse("image/png; charset=utf-8"), file))
                mutableList.add(File(i.image[j]).name)
            }
            itemData.images = mutableList
            checkItem.checkItems!!.add(itemData)
        }
        requestBody.addFormDataPart("log",Gson().toJson(checkItem))
        Log.d("nova_log",Gson().toJson(checkItem))
        // The query string from HttpUtils.doGet() is appended after the "?".
        val path = Constant.getServerPath().toString() + "/vehicle/check/log?" + HttpUtils.doGet()
        val request = Request.Builder().url(path).post(requestBody.build()).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                dismissLoadDialog()
                runOnUiThread {
                    toast(R.string.toast_server_error)
                }
            }
            // On an HTTP success the screen closes in both branches: a non-empty checkLogId posts
            // VehicleEvent(100) before closing, and any other body shows the error reason. Only a
            // non-success status keeps the screen open so the user can commit again.
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if (response.isSuccessful){
                    val gson = Gson()
                    val json = response.body()?.string()
                    val success = gson.fromJson(json, CheckSuccess::class.java)
                    val data = success.data
                    if (!StringUtils.empty(data?.checkLogId)){
                        runOnUiThread {
                            EventBus.getDefault().post(VehicleEvent(100))
                            toast("上传成功")
                            finish()
                        }
                    }else{
                        runOnUiThread {
                            toast("" + success.error?.reason)
                            finish()
                        }
                    }
                }else{
                    runOnUiThread {
                        toast(R.string.toast_server_error)
                    }
                }
            }

        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the one takePhoto passes to startActivityForResult, so only returns
        // from the camera with RESULT_OK are handled here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The photo is compressed and written back to the same path, so the path stored below
            // points at the compressed file.
            BitmapUtils.compressBitmap(cameraSavePath!!.path, cameraSavePath!!.path, 1024f)
            // Item 600 keeps up to three photos; every other item holds a single photo
            when(mutableList[imagePos].checkItem){
                600 -> {
                    // For item 600 the oldest path is dropped once three are held. For example,
                    // [a,b,c] plus a new photo d becomes [b,c,d].
                    if ( mutableList[imagePos].image.size >= 3){
                        mutableList[imagePos].image.removeAt(0)
                        mutableList[imagePos].image.add(cameraSavePath!!.path)
                    }else{
                        mutableList[imagePos].image.add(cameraSavePath!!.path)
                    }
                }
                else -> cameraSavePath?.let {
                    // Other items replace their photo only when the camera actually produced the
                    // file.
                    if (it.isFile) {
                        mutableList[imagePos].image.clear()
                        mutableList[imagePos].image.add(it.path)
                    }
                }

            }
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Saves the three values that onCreate restores under the same keys. This lets a photo taken
     * while the activity is destroyed still reach its item.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("cameraSavePath", cameraSavePath)
        outState.putInt("imagePos", imagePos)
        outState.putString("checkItems", Gson().toJson(mutableList))
    }

    private var uri: Uri? = null
    /**
     * Each permission check only runs if the one before it passed, because of &&. If any check
     * returns false, the method shows a toast and returns without opening the camera.
     */
    private fun takePhoto() {
        if (!(this.checkReadPermission(Manifest.permission.CAMERA, 10111)
                && this.checkReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10111)
                && this.checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111))
        ) {
            Toast.makeText(applicationContext, "请开启相机权限", Toast.LENGTH_SHORT).show()
            return
        }
        val file = File(Constant.SD_CARD)
        if (!file.isDirectory){
            file.mkdirs()
        }
        // The file name is the current time in milliseconds, so each shot gets a new file and
        // earlier photos are not overwritten.
        cameraSavePath = File(Constant.SD_CARD + File.separator + System.currentTimeMillis() + ".jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // From Android N a content URI from the FileProvider authority is passed, with read
        // permission granted; older versions take a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this@VehicleCheckActivity, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(cameraSavePath!!)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, 1)
    }

    private fun initData() {
        vehicleNumber = intent.getStringExtra("VEHICLE_NUMBER")
        // Both checkType and ruleContent are required extras, and the `!!` fails at once if either
        // is missing. vehicleNumber may be null.
        checkType = intent.getStringExtra("checkType")!!
        ruleContent = intent.getStringExtra("ruleContent")!!
    }

    /**
     * Fetches the check items for checkType. All view changes run on the UI thread because the
     * OkHttp callbacks arrive on a background thread.
     */
    private fun initInfo(){
        val client = OkHttpClient()
        val path = Constant.getServerPath().toString() + "/vehicle/check/detail/init?checkType=" + checkType + HttpUtils.doGet()
        val request = Request.Builder()
            .url(path)
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                // A network error shows the same error state and retry as a failed response.
                runOnUiThread {
                    multiStateView?.setViewState(MultiStateView.ViewState.ERROR)
                    // A tap on the error image calls initInfo again. The retry is the same
                    // request, and a success replaces the error state with the content.
                    multiStateView?.findViewById<ImageView>(R.id.iv_error)!!.setOnClickListener {
                        initInfo()
                    }
                    Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful){
                    val json = response.body()!!.string()
                    val report = Gson().fromJson(json,VehicleCheckReport::class.java)
                    val error = report.error
                    // A response body without an error object fails here. A non-zero code only
                    // shows the reason and leaves the view state unchanged.
                    if (error!!.code == 0){
                        runOnUiThread {
                            multiStateView?.setViewState(MultiStateView.ViewState.CONTENT)
                            if (report.data != null){
                                // Filled only while empty: a list already loaded, or restored
                                // with its photos after a recreation, is kept as it is.
                                if (mutableList.isEmpty()) mutableList.addAll(report.data)
                                adapter?.notifyDataSetChanged()
                                // The date and time labels show the moment the items loaded on the
                                // device, not a value from the server.
                                findViewById<TextView>(R.id.tv_date).text = TimeUtils.getNowTimeString("yyyy-MM-dd")
                                findViewById<TextView>(R.id.tv_now_time).text = TimeUtils.getNowTimeString("HH:mm:ss")
                            }else{
                                // If the server sends no data, the content state is still shown,
                                // with the date and time labels left blank.
                                findViewById<TextView>(R.id.tv_date).text = ""
                                findViewById<TextView>(R.id.tv_now_time).text = ""
                            }

                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(applicationContext, report.error?.reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    // A non-success status gets the same error state, retry handler and toast as a
                    // network failure.
                    runOnUiThread {
                        multiStateView?.setViewState(MultiStateView.ViewState.ERROR)
                        val ivFail = multiStateView?.findViewById<ImageView>(R.id.iv_error)
                        ivFail!!.setOnClickListener {
                            initInfo()
                        }
                        Toast.makeText(applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                    }

                }
            }

        })
    }





}
