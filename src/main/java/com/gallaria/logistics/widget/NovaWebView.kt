package com.gallaria.logistics.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The lesson player's WebView (a plain android.webkit.WebView). */
class NovaWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
