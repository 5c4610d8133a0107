/*
 * Shows an exam result passed in the intent and, on a pass, collects a signature. initData fills
 * the text views and stores planId, then initView compares score with passPoints. A pass opens a
 * drawing dialog whose confirmed signature is saved to a file and uploaded with planId. A fail
 * reveals a button that routes back to the exam page with the same planId.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.gallaria.logistics.R
import com.gallaria.logistics.api.Api
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.entity.CommonData
import com.gallaria.logistics.util.HttpUtils
import com.gallaria.logistics.util.StringUtils
import java.io.File
import java.io.IOException
import kotlinx.android.synthetic.main.activity_paper_result.*
import kotlinx.android.synthetic.main.dialog_draw_view.view.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Registers this screen with ARouter so it can be opened by the route path constant.
 */
@Route(path = ARouterImpl.ACTIVITY_TRAIN_PAPER_RESULT)
class PaperResultActivity : BaseActivity() {
    //是否通过考试
    var isPass = false
    // 考试ID
    var planId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paper_result)
        initData()
        initView()
    }

    private fun initView() {
        // Both extras must be integer strings or toInt throws; score "59" with passPoints "60" is
        // a fail and shows "继续考试".
        val score = intent.getStringExtra("score").toInt()
        val passPoints = intent.getStringExtra("passPoints").toInt()
        if (score >= passPoints) {
            isPass = true
        }
        if (isPass) {
            showSignDialog()
        } else {
            btn_exam_start.text = "继续考试"
            btn_exam_start.visibility = View.VISIBLE
        }
        // The handler is attached in both cases; it reads planId when clicked.
        btn_exam_start.setOnClickListener {
            //跳转考试
            ARouter.getInstance()
                .build("/train/paper")
                .withString("PLAN_ID", planId)
                .navigation()
            // Finishes so going back from the exam does not return to this old result.
            finish()
        }
    }

    private fun initData() {
        this.planId = intent.getStringExtra("planId")
        tv_use_time.text = intent.getStringExtra("time")
        tv_paper_name.text = intent.getStringExtra("name")
        tv_pass_points.text = intent.getStringExtra("passPoints") + "分"
        tv_score.text = intent.getStringExtra("score")
    }

    private fun showSignDialog() {
        val view = View.inflate(this, R.layout.dialog_draw_view, null)
        // Built without a title around the inflated drawing layout.
        val dialog = AlertDialog.Builder(this).setTitle(null).setView(view).show()
        val drawView = view.draw
        view.btn_clear.setOnClickListener { drawView.reset() }
        view.btn_confirm.setOnClickListener {
            // Submission is allowed only when drawState is true; otherwise the user is asked to
            // sign first.
            if (drawView.drawState) {
                // 保存签名图片到本地
                drawView.saveBitmap()
                // 图片上传后台返回
                val imageFile = drawView.imageFile
                // The upload is asynchronous; the dialog closes at once without waiting for its
                // result.
                uploadSignImage(imageFile)
                dialog?.dismiss()
            } else {
                Toast.makeText(this@PaperResultActivity.applicationContext, "请签名后再提交", Toast.LENGTH_SHORT).show()
            }
        }
        view.btn_leave.setOnClickListener { dialog?.dismiss() }
        // Touching outside does not close it, so only confirm or the leave button dismisses it.
        dialog?.setCanceledOnTouchOutside(false)
        if (!isFinishing) {
            dialog?.show()
        }
    }


    /**
     * 上传签名图片
     */
    private fun uploadSignImage(imageFile: File) {

        val client = OkHttpClient()

        val builder = HttpUtils.doPost()
        val fileBody = RequestBody.create(MediaType.parse("video/mpeg"), imageFile)
        // The signature file is sent in the form field "userSing" under its own file name.
        builder.addFormDataPart("userSing", imageFile.name, fileBody)

        // planId goes in the query string, followed by the common parameters from
        // HttpUtils.doGet().
        val url = StringUtils.jointStr(Api.API_TRAINING_VIDEO_SIGN, "?planId=", planId, HttpUtils.doGet())
        val request = Request.Builder().url(url).post(builder.build())
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // Gson returns null for an empty body, which the null check below catches.
                    val data: CommonData = Gson().fromJson<CommonData>(
                        response.body()!!.string(),
                        CommonData::class.java
                    )

                    if (data!=null) {
                        runOnUiThread {
                            Toast.makeText(this@PaperResultActivity.applicationContext, "签名成功", Toast.LENGTH_SHORT).show()
                            // The local signature image is deleted only after a successful upload.
                            if (imageFile.isFile) {
                                imageFile.delete()
                            }
                        }
                    } else {
                        Toast.makeText(this@PaperResultActivity.applicationContext, "签名失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Network errors show "服务出错啦"; a non-success HTTP status shows nothing.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@PaperResultActivity.applicationContext, "服务出错啦", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

}
