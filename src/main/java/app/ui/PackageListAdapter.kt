/*
 * Shows a list of crossdock packages as RecyclerView rows. Each row gets a main label picked by
 * filterType and a multi-line detail text built from destination, shipping order, ground tracking,
 * shipment id, master label, goods conditions, routing and location. onCreateViewHolder inflates
 * the row and stores the parent's context, which onBindViewHolder later uses for theme and color
 * lookups, so binding depends on a holder having been created first. Row colors are chosen in
 * priority order: not received, quarantine reason code 101703, any other quarantine, then shading
 * by row parity and location area. Clicks on a row or its alert icon go to the optional listener,
 * and several display switches come from the application's crossdock config.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.scanner.AppUtils
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

/**
 * packageGoods is matched to rows by EM_SHIPMENT_PACKAGE_ID and freightBonds by shipment or trip
 * instance; quarantineFlag is nullable and is only acted on when it equals true.
 */
class PackageListAdapter(
    private val packages: List<MBLXDockPkg>,
    private val listener: PackageListFragment.OnListFragmentInteractionListener?,
    private val filterType: FilterType,
    private val hideContent: Boolean,
    private val quarantineFlag: Boolean? = false,
    private val functionType: LocationAreaFunctionType,
    private val locationArea: MBLXDockLocationArea? = null,
    private val hideLocation: Boolean = false,
    private val packageGoods: ArrayList<MBLPackageGC>? = null,
    private val freightBonds: ArrayList<MBLFreightBond>? = null,
    private val loadingMode: Boolean = false,
    private val checkReceived: Boolean = false

) : RecyclerView.Adapter<PackageListAdapter.PackageViewHolder>() {

    /**
     * Each value picks the field shown in the main label; Package, LocationArea and
     * NonReceivedPackage have no branch of their own and fall to the else branch, which shows the
     * package label.
     */
    enum class FilterType {
        Package, Master, Dest, SO, LocationArea, NonReceivedPackage, GO, SID
    }

    /**
     * Assigned in onCreateViewHolder; being lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun getItemCount(): Int = packages.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PackageViewHolder, i: Int) {
        // Click listeners set below read holder.pkg when clicked, so a recycled holder reports the
        // package it was last bound to.
        holder.pkg = this.packages[i]
        val lbl = if (holder.pkg!!.PACKAGE_LABELIsNull) "" else holder.pkg!!.PACKAGE_LABEL
        val so = if (holder.pkg!!.SHIPPING_ORDER_NUMBER.isNullOrEmpty()) "" else holder.pkg!!.SHIPPING_ORDER_NUMBER
        val go = if (holder.pkg!!.GROUND_TRACKING_IDIsNull) "" else holder.pkg!!.GROUND_TRACKING_ID
        val dest = if (holder.pkg!!.ULTIMATE_DEST_ALIASIsNull) "" else holder.pkg!!.ULTIMATE_DEST_ALIAS
        val sti = holder.pkg!!.EM_SHIPMENT_ID
        // The base text leaves out whichever of SO, GO or STI the filter shows as the main label;
        // e.g. filter SO with go empty and sti 7 gives " - Dest: X\nSTI: 7".
        var content = " - Dest: $dest" +
                (if (filterType != FilterType.SO && (so != null && so.isNotEmpty())) "\nSO: $so" else "") +
                (if (filterType != FilterType.GO && (go != null && go.isNotEmpty())) "\nGO: $go" else "") +
                (if (filterType != FilterType.SID) "\nSTI: $sti" else "")

        // Supplies PACKAGE_LIST_DISPLAY and GC_DTQ, which gate the package count, goods conditions
        // and the quarantine handling below.
        val response = BraroFenApplication.getInstance().configData.CrossdockResponse
        val master = if (holder.pkg!!.MASTER_LABELIsNull) "" else holder.pkg!!.MASTER_LABEL

        when (filterType) {
            FilterType.Master -> {
                // group package list by master -> show Master label in main, label and detail on subtext
                holder.mainLabel.text = master
                content = "$lbl$content"
            }

            // Dest replaces the base text entirely, since the destination is already in the main
            // label, and here SO, GO and STI are all kept.
            FilterType.Dest -> {
                holder.mainLabel.text = "Dest: $dest"
                content = "$lbl - $master" +
                        (if (so != null && so.isNotEmpty()) "\nSO: $so" else "") +
                        (if (go != null && go.isNotEmpty()) "\nGO: $go" else "") +
                        "\nSTI: $sti"
            }
            FilterType.SO -> {
                holder.mainLabel.text = "SO: $so"
                content = "$lbl $content\n$master"
            }
            FilterType.GO -> {
                // An empty ground tracking id leaves the main label blank instead of showing "GO:
                // ".
                holder.mainLabel.text = if (go != null && go.isNotEmpty()) "GO: $go" else ""
                content = "$lbl $content\n$master"
            }
            FilterType.SID -> {
                holder.mainLabel.text = "STI: $sti"
                content = "$lbl $content\n$master"
            }
            else -> {
                holder.mainLabel.text = lbl
                content = "$master$content"
            }
        }
        // Only the text built so far is cleared; goods conditions, routing and location lines
        // appended later still appear.
        if (hideContent) {
            content = ""
        }

        // Example: main label "L1" with 5 packages and 3 scanned becomes "L1\t(PKGs: 5/Scanned:
        // 3)".
        if (response.PACKAGE_LIST_DISPLAY.contains("PACKAGE_COUNT")) {
            if (holder.pkg!!.pkgCountScan != null) {
                holder.mainLabel.text =
                    holder.mainLabel.text.toString() + "\t(PKGs: " + holder.pkg!!.pkgCountScan?.pkgCount + "/Scanned: " + holder.pkg!!.pkgCountScan?.pkgScnCount + ")"
            }
        }
        holder.alertImage.setOnClickListener { view ->
            if (null != this.listener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                listener.onPackageClicked(holder.pkg!!)
            }
        }

        // Holders are recycled, so colors are reset on every bind; otherwise white text from a red
        // row would carry over to a normal row.
        holder.contentLabel.setTextColor(Color.BLACK)
        holder.mainLabel.setTextColor(Color.BLACK)
        holder.bondLabel.setTextColor(Color.BLACK)
        holder.routingLabel.setTextColor(Color.BLACK)
        holder.scannedAtLabel.setTextColor(Color.BLACK)
        holder.alertImage.setColorFilter(Color.BLACK);

        // Display package in a different color if it has no inbound received milestone
        if (checkReceived && holder.pkg!!.IB_RECEIVED_MILESTONE_IDIsNull) {
            holder.itemView.setBackgroundColor(Color.YELLOW)
        }else if (!holder.pkg!!.QUARANTINE_EVENT_DATETIMEIsNull && (!holder.pkg!!.QUARANTINE_REASON_CODE_IDIsNull && holder.pkg?.QUARANTINE_REASON_CODE_ID == 101703)) {
            // Reason code 101703 gets yellow instead of red, and the branch order means a package
            // that is not received stays yellow even when quarantined.
            holder.itemView.setBackgroundColor(Color.YELLOW)
        }else if (!holder.pkg!!.QUARANTINE_EVENT_DATETIMEIsNull) {
            // Any other quarantined package gets a red background, with white text and a white
            // icon so they stay readable.
            holder.itemView.setBackgroundColor(Color.RED)
            holder.contentLabel.setTextColor(Color.WHITE)
            holder.mainLabel.setTextColor(Color.WHITE)
            holder.bondLabel.setTextColor(Color.WHITE)
            holder.routingLabel.setTextColor(Color.WHITE)
            holder.scannedAtLabel.setTextColor(Color.WHITE)
            holder.alertImage.setColorFilter(Color.WHITE);

        } else if (i % 2 != 1 && (locationArea == null || holder.pkg!!.LOCATION_AREA_ID == locationArea.LOCATION_AREA_ID)) {
            // use default background for items at even index that are at the scanned locationArea (or when none is set)
            val outValue = TypedValue()
            context.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            // With resolveRefs true, resourceId holds the theme's selectable background drawable;
            // e.g. rows 0, 2, 4 in the current area get it.
            holder.itemView.setBackgroundResource(outValue.resourceId)
        } else {
            // Odd rows, and even rows from another location area, get the list_color shading
            // instead.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_color))
            holder.contentLabel.setTextColor(Color.BLACK)
            holder.mainLabel.setTextColor(Color.BLACK)
        }

        // display pending icon for any package on pending list
        if (holder.pkg!!.isPending) {
            // INVISIBLE, unlike GONE, keeps the icon's space, so the layout does not shift between
            // pending and other rows.
            holder.pendingImage.visibility = View.VISIBLE
        } else {
            holder.pendingImage.visibility = View.INVISIBLE
        }

        // A bond for this package's shipment is preferred; otherwise any trip-instance bond is
        // used; the result is null when freightBonds is null or nothing matches.
        val bond = freightBonds?.firstOrNull { it.TMS_ENTITY_ID == holder.pkg?.EM_SHIPMENT_ID && it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType }
            ?: freightBonds?.firstOrNull {it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.TRIP_INSTANCE.numericType }

        // The bond found during this bind is captured and passed with the package.
        holder.itemView.setOnClickListener {
            listener?.onPackageSelected(holder.pkg!!, bond)
        }

        if (bond != null) {
            holder.bondLabel.visibility = View.VISIBLE
            // When the bond is not in transit the text ends with a trailing space, e.g. "Bonded: X
            // ".
            holder.bondLabel.text = "Bonded: ${bond.FREIGHT_BOND_STATUS_TYPE_CODE} ${if (bond.IN_TRANSIT) "(IN TRANSIT)" else ""}"
        }else {
            holder.bondLabel.visibility = View.GONE

        }
        // Both views start hidden on every bind and are shown again only by the goods and routing
        // checks below.
        holder.alertImage.visibility = View.GONE
        holder.routingLabel.visibility = View.GONE
        var skipRouting = false

        // This runs only when at least one goods condition belongs to this package.
        if (this.packageGoods != null && packageGoods.isNotEmpty() && packageGoods.find { it.EM_SHIPMENT_PACKAGE_ID == holder.pkg!!.EM_SHIPMENT_PACKAGE_ID } != null) {
            // With GC_DTQ set, the alert icon (when quarantineFlag is true) or the quarantine
            // label replaces routing, and skipRouting suppresses the whole routing section.
            if (response.GC_DTQ) {
                if (quarantineFlag == true) {
                    holder.alertImage.visibility = View.VISIBLE
                } else {
                    holder.routingLabel.visibility = View.VISIBLE
                    holder.routingLabel.text = "Take to: Quarantine"
                }
                skipRouting = true
            }

            if (response.PACKAGE_LIST_DISPLAY.contains("GOODS_CONDITIONS")) {
                holder.alertImage.visibility = View.VISIBLE
                var data = ""
                // Each matching entry adds "quantity code,", e.g. two entries give "2 A,1 B," with
                // the trailing comma kept.
                packageGoods.forEach {
                    if (it.EM_SHIPMENT_PACKAGE_ID == holder.pkg!!.EM_SHIPMENT_PACKAGE_ID) {
                        data += it.DISCREPANCY_QUANTITY.toString() + " " + it.DISCREPANCY_STATUS_CODE + ","
                    }
                }
                content += "\n" + data
            }
        }


        if (holder.pkg!!.shipmentRouting != null && !skipRouting) {
            // Next destination and schedule lines are added only on loading areas or in loading
            // mode; the routing label further down does not depend on this.
            if (functionType == LocationAreaFunctionType.Loading || loadingMode) {
                val shipmentRouting = holder.pkg!!.shipmentRouting

                var nextDest = if (!shipmentRouting!!.DEST_ALIASIsNull) "Next Dest: ${shipmentRouting!!.DEST_ALIAS}" else ""
                val sd = if (!shipmentRouting.SCHED_DEPART_DATETIMEIsNull) "Departs at: ${AppUtils.formatDate(shipmentRouting.SCHED_DEPART_DATETIME!!)}" else ""
                var ea = if (!shipmentRouting.ESTIMATED_ARRIVAL_DATETIMEIsNull) "Arrives at next Dest: ${AppUtils.formatDate(shipmentRouting.ESTIMATED_ARRIVAL_DATETIME!!)}" else ""

                // When both are known they merge into one line, "Next Dest: X - <arrival>", and
                // nextDest is cleared so it is not printed twice.
                if ((nextDest.isNotEmpty() && ea.isNotEmpty())) {
                    ea = "$nextDest - ${AppUtils.formatDate(shipmentRouting.ESTIMATED_ARRIVAL_DATETIME!!)}"
                    nextDest = ""
                }


                // Lines are appended in the order next destination, departure, arrival, and empty
                // ones are skipped.
                if ((nextDest.isNotEmpty() || sd.isNotEmpty() || ea.isNotEmpty())) {
                    if (nextDest.isNotEmpty())
                        content += "\n$nextDest"
                    if (sd.isNotEmpty())
                        content += "\n$sd"
                    if (ea.isNotEmpty())
                        content += "\n$ea"
                }
            }
            // An empty label from CrossdockHelper leaves routingLabel hidden, as it was set
            // earlier in this bind.
            var routingLabel = CrossdockHelper.getRoutingLabel(holder.pkg!!)
            if (!routingLabel.isEmpty()) {
                holder.routingLabel.visibility = View.VISIBLE
                holder.routingLabel.setText("Take to $routingLabel")
            }
        }

        // On trip staging, or when hideLocation is set, the location goes into the detail text; an
        // absent name shows as "Location - ".
        if(functionType == LocationAreaFunctionType.Trip_Staging || hideLocation) {
            val location = if(holder.pkg!!.LOCATION_AREA_NAMEIsNull) "" else holder.pkg!!.LOCATION_AREA_NAME
            content += "\nLocation - $location"
        }else if (holder.pkg!!.LOCATION_AREA_NAME != null) {
            // Otherwise a non-null area name is shown in its own label, and a null one hides that
            // label.
            holder.scannedAtLabel.visibility = View.VISIBLE
            holder.scannedAtLabel.text = "Scanned At: ${holder.pkg!!.LOCATION_AREA_NAME}"
        } else {
            holder.scannedAtLabel.visibility = View.GONE
        }
        // The detail text is set last, after every append above.
        holder.contentLabel.text = content
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): PackageViewHolder {
        // Captured here so onBindViewHolder can resolve theme attributes and colors.
        this.context = parent.context
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_xdockpkg, parent, false)
        return PackageViewHolder(view)
    }

    inner class PackageViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mainLabel: TextView
        val contentLabel: TextView
        val pendingImage: ImageView
        val alertImage: ImageView
        val routingLabel: TextView
        val bondLabel: TextView
        /**
         * Set on each bind and null until the first one.
         */
        var pkg: MBLXDockPkg? = null
        val scannedAtLabel: TextView


        init {
            // Views are looked up once per holder so that binding reuses them; a missing id or a
            // different view type makes these casts throw.
            mainLabel = itemView.findViewById<View>(R.id.lblMain) as TextView
            contentLabel = itemView.findViewById<View>(R.id.lblContent) as TextView
            pendingImage = itemView.findViewById<View>(R.id.imgPending) as ImageView
            alertImage = itemView.findViewById<View>(R.id.imgAlert) as ImageView
            routingLabel = itemView.findViewById<View>(R.id.lblRouting) as TextView
            bondLabel = itemView.findViewById<View>(R.id.lblBond) as TextView
            scannedAtLabel = itemView.findViewById<View>(R.id.lblScannedAt) as TextView
        }

        override fun toString(): String {
            // Adds the current label texts to the default ViewHolder description.
            return super.toString() + "Main: " + mainLabel.text + " - Content: " + contentLabel.text
        }
    }
}
