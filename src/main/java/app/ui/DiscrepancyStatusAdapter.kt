/*
 * Spinner adapter for discrepancy status codes that draws every entry, in the closed spinner or
 * the drop-down, as a newly inflated row showing the code's description in black with extra
 * vertical padding.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import corp.logistics.matrixmobilescan.DomainObjects.MBLDiscrepancyStatusCode

/**
 * The context must be non-null, or construction throws.
 */
internal class DiscrepancyStatusAdapter(context: Context?, private val resource: Int) : ArrayAdapter<MBLDiscrepancyStatusCode>(context!!, resource) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Inflates a fresh row on each call, ignoring convertView; a null item leaves the text empty.
     */
    private fun createItemView(position: Int, parent: ViewGroup?): View {
        val view = inflater.inflate(resource, parent, false)
        val text = view.findViewById<TextView>(android.R.id.text1)

        val stat = getItem(position)

        text.text = stat?.DESCRIPTION
        text.setPadding(8, 30, 8, 30)
        text.setTextColor(Color.BLACK)

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createItemView(position, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, parent)
    }
}
