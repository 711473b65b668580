/*
 * Binds a fixed list of FGOMSPart items to RecyclerView rows that show the part number and unit
 * location, and passes a tap on a row's put-away button to the listener with that row's part.
 */
package app.teldavia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSPart
import corp.logistics.matrixmobilescan.Support.R

class FGOMSPartAdapter
(private val parts: List<FGOMSPart>,
  private val listener: FGOMSPartListFragment.PutAwayListener) : RecyclerView.Adapter<FGOMSPartAdapter.PartViewHolder>() {


        override fun getItemCount(): Int {
            return parts.size
        }

        override fun onBindViewHolder(holder: PartViewHolder, position: Int) {
            // The holder keeps the bound part, so the click handler reads the part the recycled
            // holder shows now, not the one from an earlier bind.
            holder.part = parts[position]
            holder.partNumberView.text = parts[position].PART_NUMBER
            holder.locationView.text = parts[position].UNIT_LOCATION

            // Each bind replaces the previous listener, and part is set just above, so the !!
            // cannot meet null here.
            holder.putAwayButton.setOnClickListener {
                listener.onPutAwayRequested(holder.part!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartViewHolder {
            val adapterLayout =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.fgomspart_list_item, parent, false)
            return PartViewHolder(adapterLayout)
        }

        inner class PartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val partNumberView: TextView = itemView.findViewById(R.id.lblPartNumber)
            val locationView: TextView = itemView.findViewById(R.id.lblLocation)
            val putAwayButton: Button = itemView.findViewById(R.id.btnPutAway)
            var part: FGOMSPart? = null
        }
    }
