package com.gallaria.logistics.activitves.manager

/**
 * Does nothing, so the tree view is left as it was.
 */
object VideoTreeEmptyRunnable : Runnable {

    override fun run() {
        // an empty tree response leaves the view unchanged
    }
}
