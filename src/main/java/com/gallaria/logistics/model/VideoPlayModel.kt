/*
 * Declares entry points for reporting playback time and playback success and for loading a PDF by
 * URL, the last two taking an OkHttp Callback.
 */
package com.gallaria.logistics.model

import okhttp3.Callback

class VideoPlayModel {

    fun uploadPlayTime(second: Int) {

    }

    fun uploadPlaySuccess(success: Int, callback: Callback) {

    }

    fun loadPdfFile(url: String?, callback: Callback) {
    }
}
