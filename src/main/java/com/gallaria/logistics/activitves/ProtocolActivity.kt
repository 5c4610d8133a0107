/*
 * Opens the privacy-policy page from the intent's "url" extra in a WebView titled "隐私协议".
 */
package com.gallaria.logistics.activitves

import android.os.Bundle
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

/**
 * @description:隐私政策协议
 */
class ProtocolActivity : BaseActivity() {
    var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        showTitle("隐私协议")
        initData()
        initView()
    }

    private fun initView() {
        webview.loadUrl(url)
    }

    private fun initData() {
        url = intent.getStringExtra("url")
    }

    // Stops loading and detaches the clients so no callback reaches this finished activity;
    // destroy comes last because the WebView cannot be used afterwards.
    override fun onDestroy() {
        super.onDestroy()
        webview?.clearCache(true)
        webview?.stopLoading()
        webview?.webViewClient = null
        webview?.webChromeClient = null
        webview?.removeAllViews()
        webview?.destroy()
    }
}
