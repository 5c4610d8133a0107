/*
 * Shared base for the app's screens. onCreate injects ARouter fields, reports app start to the
 * Umeng push agent, then calls the overridable init, which creates the progress dialog and turns
 * on the action bar's up button. Subclasses then use the title, toast, loading-dialog and
 * permission helpers, and pressing the up button finishes the activity. onPause and onResume
 * forward to Umeng analytics for session tracking.
 */
package com.gallaria.logistics.base

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

/**
 * 基类
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Created in init, and showLoadDialog needs it set, so a subclass that overrides init must
     * call super.
     */
    private var mProgressDialog: ProgressDialog? = null

    private var textView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills ARouter-injected fields from the launching intent's extras before init runs, so
        // init and its overrides can already read them.
        ARouter.getInstance().inject(this)
        val mPushAgent = PushAgent.getInstance(this)
        mPushAgent.onAppStart()
        init()
    }

    open fun setBackEnabled(isOpen: Boolean) {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(isOpen)
            supportActionBar!!.setHomeButtonEnabled(isOpen)
        }
    }

    open fun setBackShowEnabled(isOpen: Boolean) {
        if (supportActionBar != null) {
            supportActionBar!!.hideOffset
            supportActionBar!!.setHomeButtonEnabled(isOpen)
        }
    }

    open fun init() {
        mProgressDialog = ProgressDialog(this)
        setBackEnabled(true)
    }

    @SuppressLint("SetTextI18n")
    open fun showTitle(message: String?) {
        supportActionBar?.setDisplayShowCustomEnabled(true)
        textView = TextView(this)

        textView?.textSize = 18f
        textView?.setTextColor(Color.WHITE)
        textView?.layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)
        textView?.gravity = Gravity.CENTER

        val linearLayout = LinearLayout(this)
        linearLayout.setPadding(0, 0, 130, 0)

        val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT)

        linearLayout.addView(textView)

        supportActionBar?.setCustomView(linearLayout, layoutParams)

        textView!!.text = message
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    open fun showLoadDialog(message: String?) {
        // Skips showing the dialog while the activity is finishing, since its window may already
        // be gone.
        if (!isFinishing) {
            mProgressDialog!!.setMessage(message)
            mProgressDialog!!.show()
        }
    }

    open fun dismissLoadDialog() {
        if (!isFinishing) {
            if (mProgressDialog != null && mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
    }

    /**
     * Unlike dismiss, cancel also fires the dialog's cancel listener, if one is set.
     */
    open fun cancelLoadDialog() {
        if (!isFinishing) {
            if (mProgressDialog != null && mProgressDialog!!.isShowing) {
                mProgressDialog!!.cancel()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    open fun toast(show: String) {
        Toast.makeText(this, show, Toast.LENGTH_SHORT).show()
    }

    open fun toast(resId: Int) {
        Toast.makeText(this, resources.getString(resId), Toast.LENGTH_SHORT).show()
    }

    open fun showLongToast(show: String) {
        Toast.makeText(this, show, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts the system
     * request and returns false, and the result arrives later in onRequestPermissionsResult under
     * request_code.
     */
    fun checkReadPermission(string_permission: String, request_code: Int): Boolean {
        val ret: Boolean
        //检查权限是否已授予，未授予则申请
        val permissionCheck = ContextCompat.checkSelfPermission(this, string_permission)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ret = false
            ActivityCompat.requestPermissions(this, arrayOf(string_permission), request_code)
        } else {
            ret = true
        }
        return ret
    }

}
