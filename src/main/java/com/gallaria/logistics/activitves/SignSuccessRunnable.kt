/*
 * Shows the signature-success toast on the UI thread, then deletes the uploaded image if it still
 * exists as a regular file.
 */
package com.gallaria.logistics.activitves

import android.widget.Toast

class SignSuccessRunnable(private val callback: SignImageCallback) : Runnable {
    override fun run() {
        Toast.makeText(
            callback.activity.getApplicationContext(), "签名成功",
            Toast.LENGTH_SHORT
        ).show()
        if (callback.imageFile.isFile){
            callback.imageFile.delete()
        }
    }
}
