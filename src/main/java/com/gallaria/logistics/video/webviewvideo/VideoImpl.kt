package com.gallaria.logistics.video.webviewvideo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import com.gallaria.logistics.widget.NovaWebView

/** Shows a web page's full-screen video over the activity, with the WebView hidden meanwhile. */
class VideoImpl(private val activity: Activity, private val webView: NovaWebView) {
    private var customView: View? = null
    private var callback: WebChromeClient.CustomViewCallback? = null

    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        this.callback = callback
        webView.visibility = View.GONE
        (activity.window.decorView as ViewGroup).addView(
            view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun onHideCustomView() {
        val view = customView ?: return
        (activity.window.decorView as ViewGroup).removeView(view)
        customView = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        webView.visibility = View.VISIBLE
        callback?.onCustomViewHidden()
        callback = null
    }
}
