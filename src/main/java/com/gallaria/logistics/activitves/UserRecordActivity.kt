/*
 * Shows the driver's record menu. Four rows start their screens directly. The PDF row goes through
 * openPdf, which looks up the stored upload.
 */
package com.gallaria.logistics.activitves

import com.alibaba.android.arouter.facade.annotation.Route
import com.gallaria.logistics.api.ARouterImpl

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.manager.UserManager

/**
 * 个人档案: the driver's documents, each row opening its screen.
 */
@Route(path = ARouterImpl.ACTIVITY_DRIVER_USER_RECORD)
class UserRecordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_record)
        showTitle("个人档案")
        findViewById<TextView>(R.id.tv_record_medical).setOnClickListener { startActivity(Intent(this, MedicalActivity::class.java)) }
        findViewById<TextView>(R.id.tv_record_contract).setOnClickListener { startActivity(Intent(this, LaborContractActivity::class.java)) }
        findViewById<TextView>(R.id.tv_record_safety).setOnClickListener { startActivity(Intent(this, SafetyResponsibilityActivity::class.java)) }
        findViewById<TextView>(R.id.tv_record_pdf_upload).setOnClickListener { startActivity(Intent(this, UploadPDFActivity::class.java)) }
        findViewById<TextView>(R.id.tv_record_pdf).setOnClickListener { openPdf() }
    }

    /**
     * Opens the uploaded PDF (attachment code "9" of the stored /user/info), read at tap time so a
     * fresh upload is seen once /user/info has been reloaded.
     */
    private fun openPdf() {
        // A missing attachment list or no entry with code "9" both give a null path.
        val path = UserManager.getInstance().currentUser.attachments?.firstOrNull { it.code == "9" }?.path
        if (path.isNullOrEmpty()) {
            toast("请先上传PDF文件")
            return
        }
        // The name extra is the last URL segment, so ".../files/a.pdf" gives "a.pdf".
        startActivity(Intent(this, PDFActivity::class.java)
            .putExtra("fileUrl", path)
            .putExtra("name", path.substringAfterLast('/')))
    }
}
