package com.gallaria.logistics.activitves

import android.view.View
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import kotlin.jvm.internal.Ref

/**
 * The Ref wrapper lets the listener see an OrientationUtils assigned after the listener is
 * created; it must be set before a click.
 */
class OrientationClickListener(private var orientationUtils: Ref.ObjectRef<OrientationUtils?>) : View.OnClickListener {
    constructor(orientationUtils: OrientationUtils) : this(Ref.ObjectRef<OrientationUtils?>().apply { element = orientationUtils })

    override fun onClick(v: View) {
        //直接横屏
        orientationUtils.element!!.resolveByClick()
    }
}
