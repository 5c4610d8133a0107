/*
 * Lets the user pay by Alipay or WeChat, chosen by two checkboxes, and hands the request to that
 * provider's SDK. The WeChat path fills a WeixinPay, copies its fields into a PayReq and sends it
 * through the WXAPI instance. The Alipay path runs PayTask.payV2 on a new thread and passes the
 * result string to mHandler, which shows it on the main thread as a toast.
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import com.gallaria.logistics.entrty.WeixinPay
import kotlinx.android.synthetic.main.activity_pay.*

/**
 * 支付
 */
class PayActivity : BaseActivity() {

    // Only PAY_MODE_ALIPAY is used, as the message code; mHandler does not inspect it.
    var PAY_MODE_NO = 0
    var PAY_MODE_WEIXIN = 1
    var PAY_MODE_ALIPAY = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        initData()
        initView()
    }

    private fun initView() {
        btn_pay.setOnClickListener {
            pay()
        }
    }

    private fun pay() {
        // Alipay is checked first, so when both boxes are ticked, Alipay is used.
        if(cb_pay_alipay.isChecked){
            aliPay()
        }else if(cb_pay_weixin.isChecked){
            weixinPay()
        }else{
            Toast.makeText(this, "请选择一种支付方式", Toast.LENGTH_SHORT).show()
        }
    }

    private fun weixinPay() {
        val weixinPay = WeixinPay()
        weixinPay.appId = "WECHAT_APP_ID"
        weixinPay.partnerId = "WECHAT_PARTNER_ID"
        weixinPay.packageX = "Sign=WXPay"
        weixinPay.noncestr = "Sign=WXPay"
        weixinPay.timeStamp = "1546072240"
        weixinPay.prepayId = "WECHAT_PREPAY_ID"
        weixinPay.sign = "sign"
        val api = WXAPIFactory.createWXAPI(this,"WECHAT_APP_ID");
        val req = PayReq();
        // Each PayReq field is copied one to one from the WeixinPay object, so the two must be
        // kept in step.
        req.appId = weixinPay.appId
        req.partnerId = weixinPay.partnerId
        req.prepayId = weixinPay.prepayId
        req.nonceStr = weixinPay.noncestr
        req.timeStamp = weixinPay.timeStamp
        req.packageValue = weixinPay.packageX
        req.sign = weixinPay.sign
        api.sendReq(req);
    }

    private fun aliPay() {
        val payRunnable = Runnable {
            val alipay = PayTask(this@PayActivity)
            // The signed order string is passed as is; payV2 runs on this worker thread, not the
            // main thread.
            val result = alipay.payV2("app_id=ALIPAY_APP_ID&biz_content=%7B%22timeout_express%22%3A%2230m%22%2C%22seller_id%22%3A%22%22%2C%22product_code%22%3A%22QUICK_MSECURITY_PAY%22%2C%22total_amount%22%3A%220.02%22%2C%22subject%22%3A%221%22%2C%22body%22%3A%22%E6%88%91%E6%98%AF%E6%B5%8B%E8%AF%95%E6%95%B0%E6%8D%AE%22%2C%22out_trade_no%22%3A%22314VYGIAGG7ZOYY%22%7D&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=2016-08-15%2012%3A12%3A15&version=1.0&sign=MsbylYkCzlfYLy9PeRwUUIg9nZPeN9SfXPNavUCroGKR5Kqvx0nEnd3eRmKxJuthNUx4ERCXe552EV9PfwexqW%2B1wbKOdYtDIb4%2B7PL3Pc94RZL0zKaWcaY3tSL89%2FuAVUsQuFqEJdhIukuKygrXucvejOUgTCfoUdwTi7z%2BZzQ%3D",true)
            val msg = Message()
            msg.what = PAY_MODE_ALIPAY
            msg.obj = result
            // Results reach the main thread through mHandler.
            mHandler.sendMessage(msg)
        }

        val thread = Thread(payRunnable)
        thread.start()  //启动线程
    }

    // The no-argument Handler binds to the looper of the thread that creates the activity, so
    // handleMessage runs on the main thread; a null result is shown as "null".
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            Toast.makeText(this@PayActivity, "" + msg.obj,Toast.LENGTH_LONG).show()
        }
    }

    private fun initData() {

    }

}
