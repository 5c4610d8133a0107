package com.gallaria.logistics.activitves.manager.fragment

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Keep-alive re-request of a playing stream; the answer is not needed.
 */
class RefreshCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        // Closes the unread response so its connection is released; leaving it open would hold the
        // connection.
        response.close()
    }
}
