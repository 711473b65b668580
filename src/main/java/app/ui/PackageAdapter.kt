/*
 * Lists cross-dock packages, with each row showing the label, a block of detail text and a
 * quarantine marker. For each row it derives a receipt-verified flag from the optional milestone
 * instances and a last-milestone line from the last of the optional milestone items. It then
 * builds the detail text from the package fields. The context captured in onCreateViewHolder is
 * used in onBindViewHolder for the striped background, so binding relies on a holder having been
 * created first.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLMilestoneListItem
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R

import app.scanner.AppUtils

class PackageAdapter(private val packages: List<MBLXDockPkg>, private val instances: List<MBLMilestoneInstance>?, private val items: List<MBLMilestoneListItem>?) :
    RecyclerView.Adapter<PackageAdapter.PackageViewHolder>() {
    /**
     * Set from the parent on each onCreateViewHolder call; it is read only when binding odd rows.
     */
    private lateinit var context: Context

    override fun getItemCount(): Int {
        return packages.size
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        val pkg = packages[position]
        holder.mainLabel.text = pkg.PACKAGE_LABEL

        // Gives "Yes" only when the package has a stop detail instance id and the first
        // STOPDETAILINSTANCE instance with that entity id has PROCESS_STATE_TYPE_ID 100001. A null
        // instance list, a missing id or no match all give "No".
        val receiptVerified = if (instances != null && !pkg.IB_STOP_DETAIL_INSTANCE_IDIsNull) {
            val stopDetailInstance =  instances.firstOrNull{x-> (x.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.STOPDETAILINSTANCE.numericType && x.TMS_ENTITY_ID == pkg.IB_STOP_DETAIL_INSTANCE_ID)}
            if (stopDetailInstance != null && stopDetailInstance.PROCESS_STATE_TYPE_ID == 100001) "Yes" else "No"
        } else {
            "No"
        }

        // Every row gets the same line, since it comes from the last item in items: date,
        // description and location joined by " - ". A null date shows as "null" through
        // joinToString, and a null description or location shows as "null" through toString.
        val milestoneInfo = if (items == null || items.isEmpty()) {
            ""
        } else {
            "\nLast Milestone" + "\n" + listOf(
                items.lastOrNull()?.EVENT_DATETIME?.let {
                    AppUtils.formatDate(
                        it
                    )
                },
                (items.lastOrNull()?.MILESTONE_TYPE_DESCRIPTION).toString(),
                items.lastOrNull()?.LOCATION_IDENTIFIER.toString()
            ).joinToString(" - ")
        }
        val sb: String = when {
            // A package whose label is exactly this text gets an empty detail block.
            pkg.PACKAGE_LABEL == "Cant find any packages with that label!" -> {
                ""
            }
            else -> {
                "Master Label: ${if (pkg.MASTER_LABELIsNull) "" else pkg.MASTER_LABEL}\n" + "Location Area: ${if (pkg.LOCATION_AREA_NAMEIsNull) "" else pkg.LOCATION_AREA_NAME}\n" + "Updated By: ${if (pkg.LAST_UPDATE_SOURCEIsNull) "" else pkg.LAST_UPDATE_SOURCE}\n" + "Updated Date: ${if (!pkg.EVENT_DATETIMEIsNull) {AppUtils.formatDate(pkg.EVENT_DATETIME!!)} else ""}\n" + "Is Quarantine: ${if (pkg.QUARANTINE_IDIsNull) "No" else "Yes"}\n" + "Ultimate Dest: ${pkg.ULTIMATE_DEST_ALIAS}\n" + "Shipment Id: ${pkg.EM_SHIPMENT_ID}\n" + "Receipt Verified: $receiptVerified" + milestoneInfo
            }
        }

        holder.contentLabel.text = sb

        // The image is shown only when a quarantine id is present, matching the "Is Quarantine"
        // line.
        if (!pkg.QUARANTINE_IDIsNull) {
            holder.alertImage.visibility = View.VISIBLE
        } else holder.alertImage.visibility = View.GONE


        // Odd positions get list_color, and even ones are set transparent explicitly, because
        // recycled holders keep the colour of the row they last showed.
        if (position % 2 == 1) {
            holder.view.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.list_color))
        } else {
            holder.view.setBackgroundColor(Color.TRANSPARENT)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_xdockpkg, parent, false)
        return PackageViewHolder(view)
    }

    inner class PackageViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val view: View = mView
        val mainLabel: TextView = mView.findViewById(R.id.lblMain)
        val contentLabel: TextView = mView.findViewById(R.id.lblContent)
        val alertImage: ImageView = mView.findViewById(R.id.imgAlert)
    }
}
