/*
 * Binds event types to a spinner. The closed view and the drop-down rows both go through row,
 * which differ only in the platform layout they inflate.
 */
package com.gallaria.logistics.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.gallaria.logistics.entity.EventType

/** Spinner rows showing each event type's eventName. */
class EventTypeAdapter(private val activity: Activity, private val list: List<EventType.Data>) : BaseAdapter() {
    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    /**
     * The position doubles as the item id.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?) =
        row(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?) =
        row(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun row(position: Int, convertView: View?, parent: ViewGroup?, layout: Int): View {
        // Reuses convertView when given; both platform spinner layouts have a TextView as their
        // root, so the cast holds.
        val view = convertView ?: activity.layoutInflater.inflate(layout, parent, false)
        (view as TextView).text = list[position].eventName
        return view
    }
}
