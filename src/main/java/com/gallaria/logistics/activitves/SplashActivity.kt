/*
 * Shows a full-screen splash that reveals its background in a circle, then sends the user to
 * consent, driver home, driver login or the manager screen. Each resume starts a thread that waits
 * two seconds and then routes on the UI thread. Routing reads the stored consent flag first, then
 * the driver token, then the manager login string. Consent is asked in a dialog, and onStop
 * dismisses that dialog.
 */
package com.gallaria.logistics.activitves

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.gallaria.logistics.R
import com.gallaria.logistics.activitves.manager.ManagerMainActivity
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.manager.UserManager
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity() {
    // Only two keys are read from these stores: the manager store's "login" and the nova store's
    // "show".
    var manager= SharedPreferencesUtils("nova_manager")
    var driver= SharedPreferencesUtils("nova_leader")
    var nova= SharedPreferencesUtils("nova")
    // The dialog is kept so that onStop can dismiss it. onStop then sets it to null, so a second
    // stop does nothing.
    var dialog: AlertDialog? = null
    private var delay: Thread? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mDecorView = window.decorView
        // Hides the navigation and status bars before the layout is set.
        mDecorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_splash)
        // Posting waits for layout, so the width and height are measured. A view 1080 wide grows
        // from radius 0 at its centre to radius 1080 over 2000 ms.
        bg_splash.post {
            val scaleAnimator = ViewAnimationUtils.createCircularReveal(bg_splash, bg_splash.width / 2, bg_splash.height / 2, 0f, bg_splash.width.toFloat())
            scaleAnimator.duration = 2000
            scaleAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }

            })
            scaleAnimator.start()
        }

    }

    override fun onResume() {
        super.onResume()
        start()
    }

    // Leaving or pressing back during the delay ends its wait, so only the wait of the latest
    // resume routes or asks.
    override fun onPause() {
        super.onPause()
        delay?.interrupt()
    }

    fun startManager(){
        startActivity(Intent(this,ManagerMainActivity::class.java))
        finish()
    }

    fun show(){
        var view = View.inflate(this, R.layout.dialog_start, null)
        dialog = AlertDialog.Builder(this)
                .setTitle(null)
                .setView(view)
                .show()
        dialog?.setCanceledOnTouchOutside(false)
        var btn_yes=view.findViewById<Button>(R.id.btn_yes)
        var btn_no=view.findViewById<Button>(R.id.btn_no)
        // Accepting routes only by the driver token: a token goes to home, and no token goes to
        // login. It then stores "show" as true, so later starts skip the dialog.
        btn_yes.setOnClickListener {
            if (!StringUtils.empty(UserManager.getInstance().token)) {
                enterHome()
            } else {
                login()
            }
            nova.put("show",true)
        }
        // Declining stores nothing, so the next launch asks again.
        btn_no.setOnClickListener {
            dialog?.dismiss()
            finish()
        }
        dialog?.show()

    }

    // After the splash delay, ask for consent first, then route by driver token or manager login
    private fun start() {
        delay = Thread(Runnable {
            try {
                Thread.sleep(2000)
                // The stored consent flag is checked before any token.
                if (nova==null|| !nova.getBoolean("show",false)) {
                    runOnUiThread {
                        show()
                    }
                } else if (!StringUtils.empty(UserManager.getInstance().token)) {
                    runOnUiThread {
                        enterHome()
                    }
                } else  {
                    // The manager screen is chosen only when the driver token is empty and a
                    // manager "login" string is stored.
                    if(manager==null||StringUtils.empty(manager.getString("login"))){
                        runOnUiThread {
                            login()
                        }
                    }else{
                        runOnUiThread {
                            startManager()
                        }
                    }
                }


            } catch (e: Exception) {
                // An interrupt during the sleep lands here, so that wait routes nowhere.
                e.printStackTrace()
            }
        })
        delay!!.start()
    }

    fun enterHome(){
        MobclickAgent.onEvent(this, "0000")
            // Finishing after navigating keeps back presses from returning to the splash.
            ARouter.getInstance().build("/driver/main").navigation()
            finish()
    }

    fun login(){
            ARouter.getInstance().build("/driver/login").navigation()
            finish()
    }

    override fun onStop() {
        super.onStop()
        if(dialog!=null){
            dialog?.dismiss()
            dialog=null
        }
    }
}
