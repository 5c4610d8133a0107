/*
 * Lets the user view, edit and submit their driving licence details, together with photos of both
 * sides of the card. On creation the screen loads the stored licence from the server and fills the
 * text fields and the two previews. Tapping a preview opens the camera. The captured file is kept
 * as the face or back image according to photoSide. The upload button checks the text fields, then
 * the photos, and posts the text fields first. The photos are posted only after the server accepts
 * the text, and the screen closes only after the server accepts the photos.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entrty.CardLicense
import com.gallaria.logistics.entrty.CommonData
import com.gallaria.logistics.event.UserEvent
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.TimeUtils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class ReportDriveCardActivity : BaseActivity() {
    /**
     * 0 until a preview is tapped, then 1 for the face and 2 for the back; onActivityResult treats
     * any value other than 1 as the back.
     */
    private var photoSide: Int =0
    /**
     * Local captures for each side; a non-null file here is what reportDriveCardImage attaches to
     * the upload.
     */
    private var faceImageFile :File?=null
    private var backImageFile :File?=null
    /**
     * Server paths of photos already on record, set by updateDriveCard; checkImage accepts a side
     * that has either a local file or one of these, so an existing photo need not be retaken.
     */
    private var faceImageUrl:String?=null
    private var backImageUrl:String?=null
    private var uri: Uri? = null
    /**
     * Set by takePhoto before the camera starts and read back in onActivityResult, so each capture
     * must go through takePhoto first.
     */
    var cameraSavePath: File? = null
    /**
     * Used only to show the millisecond values from the server as yyyy-MM-dd text, in the device's
     * default time zone.
     */
    val dateFormat =SimpleDateFormat("yyyy-MM-dd")
    /**
     * Holds the last queryLicense response; updateDriveCard does nothing while it is null.
     */
    var cardLicense:CardLicense? =null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_drive_card)
        initData()
        initView()
        // The load runs after initView, so the EditTexts and ImageViews it fills already have
        // their listeners set.
        userDriveCardInfo()
    }
    private fun initView() {
        setTitle("驾驶证")
        findViewById<Button>(R.id.btn_upload).setOnClickListener {
            upload()
        }
        findViewById<ImageView>(R.id.iv_report_drive_face).setOnClickListener {
            // photoSide records which side is being captured. takePhoto and onActivityResult both read
            // it to choose the field and the ImageView.
            photoSide =1
            takePhoto()
        }
        findViewById<ImageView>(R.id.iv_report_drive_back).setOnClickListener {
            photoSide =2
            takePhoto()
        }
    }

    private fun initData() {

    }

    /**
     * Validation short-circuits: the text fields are checked before the photos, and no request is
     * sent unless both checks pass.
     */
    private fun upload() {
        if(checkReportDriveCardInfo()){
           if(checkImage()){
               reportDriveCardInfo()
            }
        }
    }

    /**
     * 校验图片
     */
    private fun checkImage():Boolean{
        // A side fails only when it has neither a new capture nor a stored URL; the face is
        // checked before the back, so only one message shows at a time.
        if(faceImageFile==null&&StringUtils.empty(faceImageUrl)){
            Toast.makeText(applicationContext,"请上传驾驶证正面照",Toast.LENGTH_SHORT).show()
            return false
        }
        if(backImageFile==null&&StringUtils.empty(backImageUrl)){
            Toast.makeText(applicationContext,"请上传驾驶证反面照",Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * 上报后台
     */
    private fun reportDriveCardInfo(){
        val okHttpClient = OkHttpClient()
        val builder = HttpUtils.doPost()
        // The six fields are read again from the EditTexts untrimmed, so surrounding spaces that
        // passed validation are sent as typed.
        builder.addFormDataPart("driverNumber",findViewById<EditText>(R.id.et_report_drive_card_number).text.toString())
        builder.addFormDataPart("fileEncoding",findViewById<EditText>(R.id.et_report_drive_card_record_number).text.toString())
        builder.addFormDataPart("model",findViewById<EditText>(R.id.et_report_drive_card_vehicle_type).text.toString())
        builder.addFormDataPart("initialCertificate",findViewById<EditText>(R.id.et_report_drive_card_first_time).text.toString())
        builder.addFormDataPart("startExpiryDate",findViewById<EditText>(R.id.et_report_drive_card_start_time).text.toString())
        builder.addFormDataPart("endExpiryDate",findViewById<EditText>(R.id.et_report_drive_card_end_time).text.toString())
        // Whatever HttpUtils.doGet returns is appended after the '?' as the query of the POST URL.
        val request = Request.Builder()
            .url(Constant.getServerPath().toString()+"/driver/reportLicense?"+HttpUtils.doGet())
            .post(builder.build())
            .build()
        val call: Call = okHttpClient.newCall(request)
        // OkHttp runs these callbacks on a worker thread, which is why every Toast and view change
        // below goes through runOnUiThread.
        call.enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                if(response.isSuccessful){
                    val gson =Gson()
                    var commonData  = gson.fromJson(response.body?.string(),CommonData::class.java)
                    // Code 1 means the text was accepted here; any other code shows the server's
                    // reason and stops the chain, with no photo upload.
                    if(commonData.error?.code==1){
                        runOnUiThread {
                            // Photo upload is chained here so it starts only after the text record
                            // was accepted; the reason Toast shows while it runs.
                            reportDriveCardImage()
                            Toast.makeText(applicationContext,""+commonData.error?.reason,Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(applicationContext,""+commonData.error?.reason,Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    runOnUiThread {
                        Toast.makeText(applicationContext,"服务出错啦",Toast.LENGTH_SHORT).show()
                    }
                }

            }

        })
    }
    /**
     * 上传驾驶证照片
     */
    fun reportDriveCardImage(){
        // The dialog is dismissed in both callbacks, on failure as well as on any response.
        showLoadDialog("上传中...")
        val okHttpClient = OkHttpClient()
        val builder = HttpUtils.doPost()
        // The values 2 and 10 are the same attachment codes updateDriveCard uses to tell the face
        // from the back.
        builder.addFormDataPart("type","1")
        builder.addFormDataPart("code","2")
        builder.addFormDataPart("code1","10")
        // Only new local captures are attached. A side known only by its stored URL is left out,
        // so re-uploading with unchanged photos sends the form fields without files.
        if(faceImageFile!=null){
            if(faceImageFile!!.isFile){
                val body = RequestBody.create(MediaType.parse("video/mpeg4"), faceImageFile!!)
                builder.addFormDataPart("file", faceImageFile!!.name, body)
            }
        }
        if(backImageFile!=null){
            if(backImageFile!!.isFile){
                val body = RequestBody.create(MediaType.parse("video/mpeg4"), backImageFile!!)
                builder.addFormDataPart("file1", backImageFile!!.name, body)
            }
        }
        val request = Request.Builder()
            .url(Constant.getServerPath().toString()+"/driver/reportCertificate?"+HttpUtils.doGet())
            .post(builder.build())
            .build()
        val call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                }
            }
            // The dialog is dismissed before the body is parsed, whatever the HTTP status.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    dismissLoadDialog()
                }
                if(response.isSuccessful){
                    val gson =Gson()
                    var commonData  = gson.fromJson(response.body?.string(),CommonData::class.java)
                    // Posted sticky for every successful HTTP response, before the code is
                    // checked, so later subscribers receive it even when the server rejects the
                    // photos.
                    EventBus.getDefault().postSticky(UserEvent(2))
                   // Only code 1 closes the screen; any other code shows the reason and keeps the
                   // entered data for another try.
                   if(commonData.error?.code==1){
                       runOnUiThread {
                           Toast.makeText(applicationContext,commonData.error?.reason,Toast.LENGTH_SHORT).show()
                           finish()
                       }
                   }else{
                       runOnUiThread {
                           Toast.makeText(applicationContext,commonData.error?.reason,Toast.LENGTH_SHORT).show()
                       }
                   }
                }else{
                    runOnUiThread {
                        Toast.makeText(applicationContext,"服务出错啦",Toast.LENGTH_SHORT).show()
                    }
                }

            }

        })
    }


    /**
     * 校验数据
     */
    private fun checkReportDriveCardInfo():Boolean{
        val number =findViewById<EditText>(R.id.et_report_drive_card_number).text.toString()
        // Each field is trimmed before the empty check, so a field of only spaces counts as empty;
        // the first failing field shows its message and stops the check.
        if(StringUtils.empty(number.trim().toString())){
            Toast.makeText(applicationContext,"请输入证件号",Toast.LENGTH_SHORT).show()
            return false
        }
        val recordNumber =findViewById<EditText>(R.id.et_report_drive_card_record_number).text.toString()
        if(StringUtils.empty(recordNumber.trim().toString())){
            Toast.makeText(applicationContext,"请输入档案编号",Toast.LENGTH_SHORT).show()
            return false
        }
        val driveType =findViewById<EditText>(R.id.et_report_drive_card_vehicle_type).text.toString()
        if(StringUtils.empty(driveType.trim().toString())){
            Toast.makeText(applicationContext,"请输入准驾车型",Toast.LENGTH_SHORT).show()
            return false
        }
        val firstTime =findViewById<EditText>(R.id.et_report_drive_card_first_time).text.toString()
        // A date must be non-empty and must also pass TimeUtils.isDate against the same yyyy-MM-dd
        // pattern used to show server dates.
        if(StringUtils.empty(firstTime.trim().toString())||!TimeUtils.isDate("yyyy-MM-dd",findViewById<EditText>(R.id.et_report_drive_card_first_time).text.toString())){
            Toast.makeText(applicationContext,"请检查初次领证日期输入内容",Toast.LENGTH_SHORT).show()
            return false
        }
        val startTime =findViewById<EditText>(R.id.et_report_drive_card_start_time).text.toString()
        if(StringUtils.empty(startTime.trim().toString())||!TimeUtils.isDate("yyyy-MM-dd",findViewById<EditText>(R.id.et_report_drive_card_start_time).text.toString())){
            Toast.makeText(applicationContext,"请检查起始日期输入内容",Toast.LENGTH_SHORT).show()
            return false
        }
        if(StringUtils.empty(findViewById<EditText>(R.id.et_report_drive_card_end_time).text.toString())||!TimeUtils.isDate("yyyy-MM-dd",findViewById<EditText>(R.id.et_report_drive_card_end_time).text.toString())){
            Toast.makeText(applicationContext,"请检查到期日期输入内容",Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }



    /**
     * 显示拍摄的驾驶证照片
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the startActivityForResult call in takePhoto. Only
        // RESULT_OK counts, so a cancelled capture leaves the preview unchanged.
        if(requestCode==1&&(resultCode==RESULT_OK)){
                // Both branches take the same cameraSavePath; only photoSide decides which field
                // and preview receive it.
                if(photoSide==1){
                    faceImageFile = cameraSavePath
                    Glide.with(this)
                        .load(cameraSavePath)
                        .placeholder(R.drawable.ic_default_image)
                        .into(findViewById<ImageView>(R.id.iv_report_drive_face))
                }else{
                    backImageFile = cameraSavePath
                    Glide.with(this)
                        .load(cameraSavePath)
                        .placeholder(R.drawable.ic_default_image)
                        .into(findViewById<ImageView>(R.id.iv_report_drive_back))
                }
        }
    }

    /**
     * 拍照获取驾驶证信息
     */
    private fun takePhoto(){
        // The three checks share request code 10111 and use &&, so a failing camera check skips
        // the two storage checks and shows the permission Toast.
        if(checkReadPermission(Manifest.permission.CAMERA, 10111)&&checkReadPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10111)&&checkReadPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10111)){
            // The app's own pictures folder (made on request), not the shared storage apps browse.
            val fileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
            // The millisecond timestamp gives each capture its own file name, for example
            // 1700000000000.jpg inside that folder.
            val path = fileDir +System.currentTimeMillis()+".jpg"
            cameraSavePath=File(path)
            // The File becomes the face or back image only when the camera returns RESULT_OK, so a
            // cancelled capture keeps the side's earlier photo, or none.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果在Android7.0以上,使用FileProvider获取Uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority string must match a FileProvider declared in the manifest that
                // covers this folder, or getUriForFile throws.
                uri = FileProvider.getUriForFile(this, "com.gallaria.logistics.fileprovider", cameraSavePath!!)
            } else { //否则使用Uri.fromFile(file)方法获取Uri
                uri = Uri.fromFile(cameraSavePath)
            }
            // EXTRA_OUTPUT makes the camera write the full image to this URI, so onActivityResult
            // reads the file at cameraSavePath rather than the returned Intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(intent, 1)
        }else{
            Toast.makeText(applicationContext,"请开启相机权限",Toast.LENGTH_SHORT).show()
        }
    }

    fun userDriveCardInfo(){
        // The dialog is dismissed in both callbacks, whatever the outcome of the request.
        showLoadDialog("加载中...")
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url(Constant.getServerPath().toString()+"/driver/queryLicense?"+HttpUtils.doGet())
            .get()
            .build()
        val call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoadDialog()
                    Toast.makeText(applicationContext,"网络出错啦",Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                dismissLoadDialog()
                if(response.isSuccessful){
                    val gson = Gson()
                    // The parsed result is kept in the field and not only passed on, because
                    // updateDriveCard checks cardLicense before it touches the views.
                    cardLicense = gson.fromJson(
                        response.body!!.string(),
                        CardLicense::class.java
                    )
                    // The load counts as found only with data present and code 0; any other
                    // response, including a failed HTTP status, shows the same not-found Toast and
                    // leaves the fields empty.
                    if(cardLicense?.data!=null&&cardLicense!!.error?.code==0){
                        runOnUiThread {
                            updateDriveCard(cardLicense!!.data!!)
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(applicationContext,"未获取到信息",Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    runOnUiThread {
                        Toast.makeText(applicationContext,"未获取到信息",Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    /**
     * 更新驾驶证信息
     */
    fun updateDriveCard(data:CardLicense.Data){
        // The text fields are filled first, so a record without attachments still fills the form
        // before the early return.
        if(cardLicense!=null){
            findViewById< EditText>(R.id.et_report_drive_card_number).setText(data.driverNumber)
            findViewById< EditText>(R.id.et_report_drive_card_record_number).setText(data.fileEncoding)
            findViewById< EditText>(R.id.et_report_drive_card_vehicle_type).setText(data.model)
            // Each date is a millisecond count turned into a Date; a null date leaves that field
            // blank, and the form then fails date validation until one is entered.
            if (data.initialCertificate!=null){
                findViewById< EditText>(R.id.et_report_drive_card_first_time).setText(dateFormat.format(Date(data.initialCertificate!!)))
            }
            if (data.startExpiryDate!=null){
                findViewById< EditText>(R.id.et_report_drive_card_start_time).setText(dateFormat.format(Date(data.startExpiryDate!!)))
            }
            if (data.endExpiryDate!=null){
                findViewById< EditText>(R.id.et_report_drive_card_end_time).setText(dateFormat.format(Date(data.endExpiryDate!!)))
            }
            if(data.attachments==null){
                return
            }
            // Codes other than 2 and 10 are ignored. If several attachments share a code, the last
            // one in the list sets the URL and the preview.
            for(item in data.attachments!!){
                if(item.code.equals("2")){
                    faceImageUrl = item.path
                    Glide.with(this)
                        .load(faceImageUrl)
                        .placeholder(R.drawable.ic_take_photo_default)
                        .into(findViewById<ImageView>(R.id.iv_report_drive_face))
                }else if(item.code.equals("10")){
                    backImageUrl = item.path
                    Glide.with(this)
                        .load(backImageUrl)
                        .placeholder(R.drawable.ic_take_photo_default)
                        .into(findViewById<ImageView>(R.id.iv_report_drive_back))
                }
            }
        }
    }
}
