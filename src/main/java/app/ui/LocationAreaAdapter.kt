/*
 * Renders MBLXDockLocationArea items in a spinner as their LOCATION_AREA_NAME, in black text with
 * fixed padding, using one layout for closed and drop-down views. getAllItems gives callers the
 * current adapter contents as a separate list.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea

/**
 * context!! throws if the adapter is built without a context.
 */
class LocationAreaAdapter(context: Context?, private val resource: Int) : ArrayAdapter<MBLXDockLocationArea>(context!!, resource) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
            createItemView(position, parent)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            createItemView(position, parent)

    /**
     * Copies items in adapter order into a new list. getItem(i)!! throws if any slot holds null.
     */
    fun getAllItems(): List<MBLXDockLocationArea> {
        val items = ArrayList<MBLXDockLocationArea>()
        val size = count
        for (i in 0 until size) {
            items.add(getItem(i)!!)
        }
        return items
    }

    /**
     * A fresh view is inflated per call, and only text1 of the given layout is filled in.
     */
    private fun createItemView(position: Int, parent: ViewGroup?): View {
        val view = inflater.inflate(resource, parent, false)

        val text = view.findViewById(android.R.id.text1) as TextView
        text.text = getItem(position)?.LOCATION_AREA_NAME
        text.setPadding(8,30,8,30)
        text.setTextColor(Color.BLACK)

        return view
    }
}
