package com.gallaria.logistics.util

import android.os.Handler
import android.os.Looper
import android.widget.TextView

/**
 * Typewriter effect: shows text one more character every itemShowLength ms. The newest
 * ShowTextUtil started on a TextView (kept as its tag) stops the older ones on it.
 */
class ShowTextUtil(private val textView: TextView?, private val text: String, private val itemShowLength: Long) {

    private val handler = Handler(Looper.getMainLooper())

    fun startTv(startLength: Int) {
        textView?.tag = this
        show(startLength.coerceIn(0, text.length))
    }

    private fun show(length: Int) {
        if (textView == null || textView.tag !== this) {
            return
        }
        textView.text = text.substring(0, length)
        if (length < text.length) {
            handler.postDelayed({ show(length + 1) }, itemShowLength)
        }
    }
}
