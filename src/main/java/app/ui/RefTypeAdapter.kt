/*
 * Binds one TextInputLayout row per reference qualifier, using the qualifier's description as the
 * hint. Required types are marked with helper text and a true tag, which CloseLoadDialog reads
 * back when validating. Rows alternate between a striped background and the theme's selectable
 * background.
 */
package app.ui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import corp.logistics.matrix.domainobjects.ReferenceNumberQualifier
import corp.logistics.matrixmobilescan.Support.R

class RefTypeAdapter(private val refs: Array<ReferenceNumberQualifier>, private val requiredRefs: Map<Int, Boolean>) : RecyclerView.Adapter<RefTypeAdapter.RefTypeViewHolder>() {

    inner class RefTypeViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val layout: TextInputLayout = mView.findViewById(R.id.txtLayoutRefType)

        var qualifier: ReferenceNumberQualifier? = null
    }

    /**
     * The row count comes from the required-type map while content comes from refs by position, so
     * refs needs at least as many entries as the map.
     */
    override fun getItemCount(): Int {
        return requiredRefs.count()
    }

    override fun onBindViewHolder(holder: RefTypeViewHolder, position: Int) {
        holder.qualifier = refs[position]

        // A qualifier whose description is flagged null gets an empty hint.
        holder.layout.hint = if (holder.qualifier!!.isDESCRIPTIONIsNull) "" else holder.qualifier?.DESCRIPTION

        val typeId = refs[position].TYPE_ID
        // getValue throws if a shown qualifier's type id has no entry in the map.
        if (requiredRefs.getValue(typeId)) {
            holder.layout.helperText = "*Required"
            holder.layout.tag = true
        } else {
            // Cleared explicitly because a recycled row may still carry the required mark from an
            // earlier binding.
            holder.layout.helperText = null
            holder.layout.tag = null
        }

        // Odd positions (1, 3, 5) get the stripe; even positions get the theme's ripple
        // background.
        if (position % 2 == 1) {
            // Set the background color for alternate row
            holder.itemView.setBackgroundResource(R.drawable.alt_list_bg)
        } else {

            val outValue = TypedValue()
            // context is set in onCreateViewHolder, which runs before any row is bound.
            context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            holder.itemView.setBackgroundResource(outValue.resourceId)
        }
    }

    private var context: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RefTypeAdapter.RefTypeViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_reftypes, parent, false)
        return RefTypeViewHolder(view)
    }
}
