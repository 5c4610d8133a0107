package com.gallaria.logistics.video.webviewvideo

import android.view.View
import android.webkit.WebChromeClient

/** Hands the page's full-screen video requests to VideoImpl. */
class BaseWebChromeClient(private val videoImpl: VideoImpl?) : WebChromeClient() {

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        videoImpl?.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        videoImpl?.onHideCustomView()
    }
}
