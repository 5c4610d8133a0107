/*
 * Dismisses the given dialog when clicked; with a null dialog the click does nothing.
 */
package com.gallaria.logistics.activitves

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissClickListener(private val dialog: AlertDialog?) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog?.dismiss()
    }
}
