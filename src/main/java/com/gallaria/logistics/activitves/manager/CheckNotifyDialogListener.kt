/*
 * Handles a dialog button click by doing nothing, whichever button was pressed.
 */
package com.gallaria.logistics.activitves.manager

import android.content.DialogInterface

internal object CheckNotifyDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
