/*
 * Renders LocationAreaFunctionType entries in a spinner, using one layout for both the closed view
 * and the drop-down rows. Each row shows the entry's name with every underscore turned into a
 * space, inside fixed padding.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType

/**
 * context!! throws at construction if no context is given.
 */
class AreaFunctionTypeAdapter(context: Context?, private val resource: Int) : ArrayAdapter<LocationAreaFunctionType>(context!!, resource) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
            createItemView(position, parent)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            createItemView(position, parent)

    private fun createItemView(position: Int, parent: ViewGroup?): View {
        // A new view is inflated on every call, so each row shows the item at its position
        // freshly.
        val view = inflater.inflate(resource, parent, false)

        val text = view.findViewById(android.R.id.text1) as TextView
        text.text = getItem(position)?.name

        //name contains underscore and you need to replace it by whitespace
        if(getItem(position)!!.name.contains("_"))
            // replace changes all underscores, so a name like A_B_C shows as "A B C".
            text.text = getItem(position)!!.name.replace("_", " ")

        text.setPadding(8,30,8,30)


        return view
    }
}
