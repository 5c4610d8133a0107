/*
 * Starts the app process by setting up the map SDK in BD09LL coordinates, identity verification,
 * the SD card folder, routing, analytics and push, and finally the X5 web core, whose callbacks
 * only log. Push setup goes in a fixed order: initUM creates and registers mPushAgent, and only
 * when a stored login has a non-empty uid does initPush bind that uid as an alias and install the
 * message and click handlers. The message handler counts incoming pushes in the companion
 * counters, refreshes the badge and posts a sticky EventBus event of one of two kinds, chosen by
 * the message title. A custom-action click resets the count and posts the matching click event.
 */
package com.gallaria.logistics

import android.app.Application
import android.app.Notification
import android.content.Context
import android.os.Handler
import android.util.Log
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.security.realidentity.RPVerify
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.google.gson.Gson
import com.tencent.smtt.sdk.QbSdk
import com.gallaria.logistics.config.Constant
import com.gallaria.logistics.entity.Login
import com.gallaria.logistics.event.AuditClickEvent
import com.gallaria.logistics.event.AuditEvent
import com.gallaria.logistics.event.NotifyClickEvent
import com.gallaria.logistics.event.NotifyEvent
import com.gallaria.logistics.util.BadgeUtils
import com.gallaria.logistics.util.SharedPreferencesUtils
import com.gallaria.logistics.util.StringUtils
import com.gallaria.logistics.util.Utils
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import org.greenrobot.eventbus.EventBus
import java.io.File

class App : Application() {
    private val TAG = "BaseApplication"
    private var mPushAgent: PushAgent? = null
    private var mManagerUser: Login? = null

    /**
     * Process-wide counters that are not persisted, so each new process starts them at 0.
     * mNotifyCount counts every non-null push. mEventNotifyCount counts titled pushes whose title
     * equals the fixed literal, and mEventAuditCount counts all other titled pushes.
     */
    companion object {
        var mNotifyCount: Int = 0
        var mEventNotifyCount: Int = 0
        var mEventAuditCount: Int = 0
    }

    override fun onCreate() {
        super.onCreate()
        // mNotifyCount is still 0 here, so this clears any badge left over from an earlier
        // process.
        BadgeUtils.setCount(mNotifyCount, applicationContext)

        SDKInitializer.initialize(this)
        // Positions exchanged with the map SDK are in BD09LL coordinates.
        SDKInitializer.setCoordType(CoordType.BD09LL)
        RPVerify.init(this)
        // Creates the whole Constant.SD_CARD path if it is absent; the mkdirs result is ignored.
        val file = File(Constant.SD_CARD)
        if (!file.exists()) {
            file.mkdirs()
        }

        commonInit()
        val cb: QbSdk.PreInitCallback = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) {
                Log.d(TAG, "onViewInitFinished" + isX5Core)
            }

            override fun onCoreInitFinished() {
                Log.d(TAG, "onCoreInitFinished")
            }
        }
        //x5内核初始化接口
        QbSdk.initX5Environment(this, cb)
    }

    private fun commonInit() {

        if (Constant.DEBUG) {
            ARouter.openLog()     // 打印日志
            ARouter.openDebug()   // 开启调试模式
            ARouter.printStackTrace()
            MobclickAgent.setCatchUncaughtExceptions(false)
            UMConfigure.isDebugLog()
            UMConfigure.setLogEnabled(false);

        }
        ARouter.init(this)
        Utils.init(this);
        initUM()
        // Reads the saved login JSON from preference file "nova_manager", key "login". If it is
        // empty, no alias is bound and no custom handlers are installed.
        val shareLoginData = SharedPreferencesUtils("nova_manager")
        val data = shareLoginData.getString("login")
        if (!StringUtils.empty(data)) {
            mManagerUser = Gson().fromJson(data, Login::class.java)
            // Also rejects a null result, which Gson returns when the stored text is the JSON
            // literal null.
            if (mManagerUser is Login) {
                // A stored login without a data object counts as having no uid.
                if (!StringUtils.empty(mManagerUser!!.data?.uid)) {
                    // Depends on initUM having run first, because initPush dereferences mPushAgent
                    // with !!.
                    initPush()
                }
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }
    /**
     * 初始化友盟SDK
     */
    private fun initUM() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", 1, "YOUR_UMENG_MESSAGE_SECRET")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
        MobclickAgent.setCatchUncaughtExceptions(true);  //设置是否打开错误收集
        UMConfigure.setProcessEvent(true);//支持多进程打点
        UMConfigure.setEncryptEnabled(true);
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent!!.setNoDisturbMode(0, 0, 0, 0);
        mPushAgent!!.setPushCheck(false);
        mPushAgent!!.setNotificationPlaySound(1);
        mPushAgent!!.setNotificationPlayLights(1);
        mPushAgent!!.setNotificationPlayVibrate(1);
        // The device token is only logged here; it is not stored or sent.
        mPushAgent!!.register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Log.i(TAG, "onSuccess:------->" + deviceToken)
            }

            override fun onFailure(s: String, s1: String) {
                Log.i(TAG, "onFailure------>s:" + s + ",s1:" + s1)

            }

        })


    }

    private fun initPush() {
        // The uid is bound under alias type "leader". The uid was already checked as non-empty in
        // commonInit.
        mPushAgent!!.addAlias(mManagerUser!!.data!!.uid, "leader", object : UTrack.ICallBack {
            override fun onMessage(isSuccess: Boolean, message: String) {
                Log.i(TAG, "addAlias：-------->  " + message)
            }
        });
        // getNotification runs for each notification push. For example, three pushes of which two
        // have titles, one equal to the literal, give mNotifyCount 3, mEventNotifyCount 1 and
        // mEventAuditCount 1.
        val messageHandler = object : UmengMessageHandler() {
            override fun getNotification(context: Context?, uMessage: UMessage?): Notification? {
                if (mManagerUser is Login) {
                    if (!StringUtils.empty(mManagerUser!!.data!!.uid)) {
                        if (uMessage != null) {
                            Log.i(TAG, "getNotification-------->  " + uMessage.raw)
                            // Untitled messages still raise the count, but they neither update the
                            // badge nor post an event.
                            mNotifyCount++
                            if (!StringUtils.empty(uMessage.title)) {
                                BadgeUtils.setNotificationBadge(mNotifyCount, baseContext, uMessage)
                                // The exact title literal picks the notify kind; any other
                                // non-empty title counts as audit. The events are sticky, so a
                                // subscriber that registers later still receives the latest one.
                                if (uMessage.title == "人工干预事件") {
                                    mEventNotifyCount++
                                    EventBus.getDefault().postSticky(NotifyEvent(1))
                                } else {
                                    mEventAuditCount++
                                    EventBus.getDefault().postSticky(AuditEvent(1))
                                }
                            }
                        }
                    }
                }

                // Returning the default notification keeps the SDK's own display of the push.
                return super.getNotification(context, uMessage)
            }

            override fun dealWithCustomMessage(context: Context?, msg: UMessage?) {
                super.dealWithCustomMessage(context, msg)
                // Click tracking for custom messages is posted to the main looper of the given
                // context.
                val handler = Handler(context?.mainLooper)
                handler.post {
                    UTrack.getInstance(context).trackMsgClick(msg)
                }
            }
        }
        val notificationClickHandler = object : UmengNotificationClickHandler() {
            // launchApp, openUrl and openActivity keep the SDK's default action and only add a log
            // line.
            override fun launchApp(context: Context?, msg: UMessage?) {
                super.launchApp(context, msg)
                Log.i(TAG, "launchApp")

            }

            override fun openUrl(context: Context?, msg: UMessage?) {
                super.openUrl(context, msg)
                Log.i(TAG, "openUrl")
            }

            override fun openActivity(context: Context?, msg: UMessage?) {
                super.openActivity(context, msg)
                Log.i(TAG, "openActivity")
            }

            override fun dealWithCustomAction(context: Context?, msg: UMessage?) {
                super.dealWithCustomAction(context, msg)
                Log.i(TAG, "dealWithCustomAction--" + msg!!.raw)
                // A custom-action click clears the unread count; the badge is updated only when
                // the message has a title, and the manager home opens the tab of its kind.
                mNotifyCount = 0
                if (!StringUtils.empty(msg.title)) {
                    BadgeUtils.setCount(  mNotifyCount,applicationContext)
                    // Sticky, so the screen that handles it receives the click even if it
                    // registers after the post.
                    EventBus.getDefault().postSticky(if (msg.title == "人工干预事件") NotifyClickEvent() else AuditClickEvent())
                }
            }
        }
        // Both handlers are installed only on the logged-in path, after the alias call.
        mPushAgent!!.setNotificationClickHandler(notificationClickHandler)
        mPushAgent!!.messageHandler = messageHandler
    }

    override fun onTerminate() {
        super.onTerminate()
        // Releases ARouter's resources when the application terminates.
        ARouter.getInstance().destroy();
    }

}
