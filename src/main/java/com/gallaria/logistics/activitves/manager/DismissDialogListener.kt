/*
 * Closes the held dialog on any click; a null dialog makes the click do nothing.
 */
package com.gallaria.logistics.activitves.manager

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissDialogListener(private val dialog: AlertDialog?) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog?.dismiss()
    }
}
