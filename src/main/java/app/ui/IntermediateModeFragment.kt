/*
 * Lets the user pick an intermediate location area and report it as a check-in or check-out to the
 * attached context, which must implement LocationSelectListener. Once the activity exists, it
 * keeps only the configured areas of the intermediate function type, fills the spinner with them,
 * and hides the chooser when exactly one qualifies. The two buttons call submitLocation with true
 * or false. The listener lives from onAttach to onDetach.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

class IntermediateModeFragment : Fragment() {
    private var listener: LocationSelectListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intermediate_mode, container, false)
    }

    /**
     * When the spinner is shown, no selection is refused with a message. When it is hidden, the
     * single area at position 0 is submitted as is.
     */
    private fun submitLocation(checkIn: Boolean) {
        val spnLoc = requireView().findViewById<Spinner>(R.id.spnLocation)

        // The check applies only while the spinner is visible; a hidden spinner still submits its
        // default first item.
        if (spnLoc.visibility == View.VISIBLE && spnLoc.selectedItemPosition == -1) {
            Snackbar.make(spnLoc, "Location selection is required", Snackbar.LENGTH_SHORT).show()
            return
        }

        listener?.onLocationSelected(checkIn, spnLoc.selectedItem as MBLXDockLocationArea)
    }

    interface LocationSelectListener {
        fun onLocationSelected(checkIn: Boolean, location: MBLXDockLocationArea)
    }

    private fun onCheckInClick(v: View){
        submitLocation(true)
    }

    private fun onCheckOutClick(v: View){
        submitLocation(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<Button>(R.id.btnCheckIn).setOnClickListener { v -> onCheckInClick(v) }
        requireView().findViewById<Button>(R.id.btnCheckOut).setOnClickListener { v -> onCheckOutClick(v) }

        // Keeps an area only when its LOCATION_AREA_FUNCTION_TYPE_ID equals the Intermediate type
        // id.
        val location = BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas.filter {
                it -> when(it.LOCATION_AREA_FUNCTION_TYPE_ID){
                    LocationAreaFunctionType.Intermediate.typeId -> true
                    else -> false
                }
        }

        // With a single intermediate area there is nothing to choose
        if(location.size == 1){
            // INVISIBLE keeps the space the views take in the layout. The spinner still gets the
            // adapter below, so its selected item is the single area.
            requireView().findViewById<TextView>(R.id.lblLocation).visibility = View.INVISIBLE
            requireView().findViewById<Spinner>(R.id.spnLocation).visibility = View.INVISIBLE
        }

        val adapterLoc = LocationAreaAdapter(activity, android.R.layout.simple_spinner_item)
        adapterLoc.addAll(location)
        adapterLoc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spnLocation).adapter = adapterLoc
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any context that is not a LocationSelectListener makes attaching throw.
        if (context is LocationSelectListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object Factory {
        /**
         * Takes no arguments, so the fragment reads everything it needs from the application
         * config.
         */
        fun newInstance() = IntermediateModeFragment()
    }
}
