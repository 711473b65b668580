/*
 * Binds a list of MBLXDockPkg records into rows of list_item_xdockpkg. Each row shows the label on
 * top and a second line whose fields depend on the DisplayType chosen by PkgReviewFragment.
 * onCreateViewHolder saves the parent's Context, which onBindViewHolder needs for the stripe
 * colour, so binding relies on RecyclerView creating a holder before it binds one.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R

class PkgListAdapter(
    private val mValues: List<MBLXDockPkg>,
    private val displayType: PkgReviewFragment.DisplayType
) : RecyclerView.Adapter<PkgListAdapter.PkgViewHolder>() {

    inner class PkgViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val titleView: TextView = mView.findViewById(R.id.lblMain)
        val contentView: TextView = mView.findViewById(R.id.lblContent)
    }

    /**
     * Set in onCreateViewHolder; reading it before any holder has been created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun getItemCount() = mValues.size

    override fun onBindViewHolder(holder: PkgViewHolder, position: Int) {
        val pkg = mValues.get(position)
        holder.titleView.text = pkg.PACKAGE_LABEL

        // Review and Break build the same text. The IsNull flags, not the field values, decide
        // when a placeholder such as n/a or an empty string is shown, while the SO number falls
        // back to n/a when it is null or empty.
        holder.contentView.text = when (displayType) {
            PkgReviewFragment.DisplayType.Review -> "" +
                    "${if(pkg.MASTER_LABELIsNull) "" else pkg.MASTER_LABEL} - Dest: ${if(pkg.ULTIMATE_DEST_ALIASIsNull) "n/a" else pkg.ULTIMATE_DEST_ALIAS}"
            PkgReviewFragment.DisplayType.Break -> "" +
                    "${if(pkg.MASTER_LABELIsNull) "" else pkg.MASTER_LABEL} - Dest: ${if(pkg.ULTIMATE_DEST_ALIASIsNull) "n/a" else pkg.ULTIMATE_DEST_ALIAS}"
            PkgReviewFragment.DisplayType.FacilityReview ->
                "${if(pkg.MASTER_LABELIsNull) "" else pkg.MASTER_LABEL} - Location: ${if(!pkg.LOCATION_AREA_NAMEIsNull) pkg.LOCATION_AREA_NAME else ""}"
            PkgReviewFragment.DisplayType.BlindReview ->
                "SO: ${if(pkg.SHIPPING_ORDER_NUMBER.isNullOrEmpty()) "n/a" else pkg.SHIPPING_ORDER_NUMBER} - Dest: ${if(pkg.ULTIMATE_DEST_ALIASIsNull) "n/a" else pkg.ULTIMATE_DEST_ALIAS}"
        }

        // Alter bg color for every other row (custom "striping")
        if ((displayType == PkgReviewFragment.DisplayType.FacilityReview || displayType == PkgReviewFragment.DisplayType.BlindReview) && !pkg.QUARANTINE_IDIsNull)
            // For FacilityReview and BlindReview, a package with a quarantine ID is yellow
            // whatever its position, overriding the stripe.
            holder.mView.setBackgroundColor(Color.YELLOW)
        else {
            // Odd positions get list_color and even ones are cleared, so rows 0, 1, 2 come out
            // clear, tinted, clear; clearing matters because a recycled view keeps the colour of
            // its earlier row.
            if (position % 2 == 1)
                holder.mView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_color))
            else
                holder.mView.setBackgroundColor(Color.TRANSPARENT)   // Removes background
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PkgViewHolder {
        // Set context (for use later in onBindViewHolder)
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_xdockpkg,
            parent,
            false
        )
        return PkgViewHolder(view)
    }
}
