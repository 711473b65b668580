/*
 * Lists goods-condition entries for one package and decides, row by row, what a tap does. Entries
 * flagged as the user's own ask for confirmation and then pass the entry to removeListener. Other
 * entries open GoodsConditionDialog for that single entry unless the adapter is read-only, in
 * which case taps do nothing. The context captured at holder creation is later used for the alert
 * and the fragment manager.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R

class GoodsConditionAdapter(val items: ArrayList<MBLPackageGC>, private val pkg: MBLXDockPkg, private val readOnly: Boolean, private val removeListener: GoodsConditionRemoveListener) : RecyclerView.Adapter<GoodsConditionAdapter.GoodsConditionViewHolder>() {

    interface GoodsConditionRemoveListener {
        fun onRemove(item: MBLPackageGC)
    }

    inner class GoodsConditionViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val typeLabel: TextView = mView.findViewById(R.id.lblType)
        val codeLabel: TextView = mView.findViewById(R.id.lblCode)
        val quantityLabel: TextView = mView.findViewById(R.id.lblQuantity)
        val commentLabel: TextView = mView.findViewById(R.id.lblComment)
    }

    /**
     * Set in onCreateViewHolder, which always runs before a holder is bound, so click handlers can
     * use it.
     */
    private lateinit var context: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsConditionAdapter.GoodsConditionViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_xdockgc, parent, false)
        return GoodsConditionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: GoodsConditionViewHolder, position: Int) {
        val gc = items[position]

        holder.typeLabel.text = "Type: ${gc.DISCREPANCY_TYPE_CODE}"
        holder.codeLabel.text = "Code: ${gc.DISCREPANCY_STATUS_CODE}"
        holder.quantityLabel.text = "Quantity: ${gc.DISCREPANCY_QUANTITY}"
        // Missing comments show as an empty string rather than the text null.
        holder.commentLabel.text = "Comments: ${gc.COMMENTS ?: ""}"

        // Own entries are checked first, so they stay removable even when readOnly is true.
        if (gc.isIS_MINE()!!) {
            holder.itemView.setOnClickListener {
                AlertDialog.Builder(context)
                        .setTitle("Remove")
                        .setMessage("Are you sure you want to delete GC?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes") { di, _ ->
                            di.dismiss()
                            // The adapter leaves items unchanged; removing the entry and
                            // refreshing the list is left to the listener.
                            removeListener.onRemove(gc)
                        }
                        .show()
            }
        } else if (!readOnly) {
            holder.itemView.setOnClickListener {
                // Relies on the parent view's context being an AppCompatActivity; the cast throws
                // otherwise.
                val activity = context as AppCompatActivity
                val gcls = ArrayList<MBLPackageGC>()
                gcls.add(gc)

                GoodsConditionDialog(gcls, pkg).show(activity.supportFragmentManager, "Goods Condition")
            }
        } else {
            // Holders are recycled, so the handler from an earlier row must be cleared here.
            holder.itemView.setOnClickListener(null)
        }
    }
}
