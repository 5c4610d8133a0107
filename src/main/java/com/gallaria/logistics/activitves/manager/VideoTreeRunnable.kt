/*
 * On the UI thread, passes the tree data to the activity; VideoTreeRootCallback has already
 * checked that it is non-null.
 */
package com.gallaria.logistics.activitves.manager

import com.gallaria.logistics.entity.TreeParent

class VideoTreeRunnable(
    private val callback: VideoTreeRootCallback,
    private val rootTree: TreeParent
) : Runnable {

    override fun run() {
        callback.activity.addVideoTreeView(rootTree.data!!)
    }
}
