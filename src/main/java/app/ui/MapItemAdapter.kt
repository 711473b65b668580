/*
 * Shows a map of BuildMasterFragment modes to labels as a RecyclerView list, one bold row per
 * entry. Rows are tied to map entries by position through keys and values at the same index, so
 * the row order follows the map's iteration order. Tapping a row passes that row's mode key to the
 * listener's onModeSelected.
 */
package app.ui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.Support.R

class MapItemAdapter(private val values: Map<BuildMasterFragment.Mode, String>, private val listener: BuildMasterFragment.OnFragmentInteractionListener) : RecyclerView.Adapter<MapItemAdapter.ItemViewHolder>() {
    /**
     * Saved from the parent in onCreateViewHolder and used only to resolve the theme's selectable
     * background.
     */
    private var context: Context? = null

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.lblMain)
        /**
         * Set on each bind and read on click, so a recycled holder always reports its current
         * row's mode.
         */
        var boundItem: BuildMasterFragment.Mode? = null
    }

    private fun onItemClick(holder: ItemViewHolder, v: View) {
        listener.onModeSelected(holder.boundItem!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_simple_bold, parent, false)

        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = values.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // elementAt walks the map's iteration order, so keys and values at the same index belong
        // to one entry.
        holder.boundItem = values.keys.elementAt(position)
        holder.label.text = values.values.elementAt(position)
        holder.itemView.setOnClickListener { v -> onItemClick(holder, v) }

        // Odd rows get the alternate background and even rows the theme's selectable background;
        // for example, row 3 is alternate and row 2 is not. Both branches set a background, so a
        // recycled holder never keeps the previous row's one.
        if (position % 2 == 1) {
            holder.itemView.setBackgroundResource(R.drawable.alt_list_bg)
        } else {
            val typedValue = TypedValue()
            context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            holder.itemView.setBackgroundResource(typedValue.resourceId)
        }
    }
}
