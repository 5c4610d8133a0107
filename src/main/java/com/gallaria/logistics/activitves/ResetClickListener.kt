/*
 * Calls reset on the given DrawView when the bound view is clicked; nothing happens if it is null.
 */
package com.gallaria.logistics.activitves

import android.view.View
import com.gallaria.logistics.widget.DrawView

class ResetClickListener(private val drawView:DrawView?):View.OnClickListener{
    override fun onClick(view:View){
        if (drawView != null) {
            drawView.reset()
        }
    }
}
