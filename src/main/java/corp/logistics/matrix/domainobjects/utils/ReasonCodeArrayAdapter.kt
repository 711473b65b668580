package corp.logistics.matrix.domainobjects.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import corp.logistics.matrix.domainobjects.ReasonCode

class ReasonCodeArrayAdapter(
    context: Context,
    private val mResource: Int
) : ArrayAdapter<ReasonCode>(context, mResource) {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Modify the View to our liking
        return createItem(position, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Modify the View to our liking
        return createItem(position, parent)
    }

    /**
     * A new view is inflated on every call and convertView is ignored, so rows are never recycled.
     */
    private fun createItem(position: Int, parent: ViewGroup?): View {
        // Inflate a view template
        val view: View = mInflater.inflate(mResource, parent, false)

        // Get the TextView element to modify -
        // You can also modify ImageViews, but don't forget to check for null views
        val text = view.findViewById<View>(android.R.id.text1) as TextView

        // A null item shows an empty row rather than leaving the template text.
        if (getItem(position) != null) {
            text.text = getItem(position)?.REASON_CODE_DESCRIPTION
        } else {
            text.text = ""
        }
        // These padding values are raw pixels, so they look smaller on denser screens.
        text.setPadding(8, 30, 8, 30)

        return view
    }

}
