/*
 * Shows location areas as a tappable list labelled with each area's name. A tap passes that area,
 * together with the location type fixed for the whole list, to the optional selection listener.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.Support.R

class LocationAdapter(
    val locations: List<MBLXDockLocationArea>,
    private val listener: LocationFragment.LocationSelectionListener?,
    private val locationType: LocationFragment.LocationType
) : RecyclerView.Adapter<LocationAdapter.LocationViewHolder>() {

    inner class LocationViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val label: TextView = mView.findViewById(R.id.lblMessage)
        var location: MBLXDockLocationArea? = null
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onBindViewHolder(holder: LocationAdapter.LocationViewHolder, position: Int) {
        // The click handler reads holder.location when the tap happens, so it reports the area
        // most recently bound to this recycled holder.
        holder.location = locations[position]
        holder.itemView.setOnClickListener {
            // With no listener, taps are ignored.
            listener?.onLocationSelected(holder.location!!, locationType)
        }
        holder.label.text = holder.location?.LOCATION_AREA_NAME
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationAdapter.LocationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_message, parent, false)
        return LocationViewHolder(view)
    }
}
