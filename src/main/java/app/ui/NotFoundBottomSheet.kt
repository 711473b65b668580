/*
 * A bottom sheet shown when a scanned label is not found. It lets the user either move the label
 * to a quarantine location or confirm adding or receiving it, then returns a new MBLXDockPkg, or
 * null, to OnNotFoundResultListener. The arguments read in onCreate fix the mode: with no trip
 * code and receiving false, the sheet inflates the location layout and fills a spinner with
 * quarantine areas; otherwise it inflates the add layout and shows a question. onCreateView picks
 * the layout and derives hasTrip, onActivityCreated fills the view and wires Confirm and Cancel,
 * and selectLocationByCode lets a scanned code pick the spinner entry.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import java.util.ArrayList
import java.util.Date

class NotFoundBottomSheet : BottomSheetDialogFragment() {
    private var label: String = ""
    private var master = false
    private var listener: OnNotFoundResultListener? = null


    private var tripCode: String? = null
    private var hasTrip = false
    private var receiving = false

    /**
     * Receives a built package on Confirm and null on Cancel or dismissal. hasTrip reports whether
     * a trip code was passed.
     */
    interface OnNotFoundResultListener {
        fun onResult(pkg: MBLXDockPkg?, hasTrip: Boolean)
    }


    private fun showSnackbar(message: String) {
        val snackbar: Snackbar = Snackbar.make(requireView().findViewById(R.id.spnLocation), message, Snackbar.LENGTH_LONG)
        snackbar.show()
    }

    /**
     * Offers only the configured crossdock areas whose function type is Quarantine. If none match,
     * the spinner has no entries and Confirm then rejects the choice.
     */
    private fun populateLocations() {
        val adapter = LocationAreaAdapter(activity, android.R.layout.simple_spinner_item)
        val areas = BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas
        val quarantines: MutableList<MBLXDockLocationArea?> = ArrayList<MBLXDockLocationArea?>()
        for (locationArea in areas) {
            if (locationArea!!.LOCATION_AREA_FUNCTION_TYPE_ID ==
                LocationAreaFunctionType.Quarantine.typeId
            ) quarantines.add(locationArea)
        }
        adapter.addAll(quarantines)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spnLocation).adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtTitle).text = "$label Not Found!"

        if (tripCode == null && !receiving) {
            populateLocations()
        } else {
            var message: String
            // Receiving takes precedence over a trip code. For label "P1", receiving gives "P1 not
            // found on trip. Would you still like to receive?", while trip "T7" without receiving
            // gives "Add P1 to trip T7?".
            message = if (receiving) label + " not found on trip. Would you still like to receive?" else "Add $label to trip $tripCode?"

            requireView().findViewById<TextView>(R.id.txtMessage).text = message

        }

        requireView().findViewById<Button>(R.id.btnConfirm).setOnClickListener { v: View? ->
            var locationAreaId = 0
            // A location is only chosen when the package is neither added to a trip nor received
            if (tripCode == null && !receiving) {
                // A position of -1 means no entry is selected, which happens when the spinner has
                // no quarantine areas.
                if (requireView().findViewById<Spinner>(R.id.spnLocation).selectedItemPosition == -1) {
                    showSnackbar("Select a To location")
                    return@setOnClickListener
                }
                locationAreaId = (requireView().findViewById<Spinner>(R.id.spnLocation).selectedItem as MBLXDockLocationArea).LOCATION_AREA_ID
            }
            // A locationAreaId of 0, which trip and receiving mode always give, yields reason code 0
            // with no location. A positive id yields QUARANTINE_REASON_CODE_ID 139. A master
            // label also fills MASTER_LABEL and gives MASTER_SCANNED "Y".
            val pkg = MBLXDockPkg(
                    PACKAGE_LABEL = label,
                    PACKAGE_LABELIsNull = false,
                    MASTER_LABEL = if (master) label else null,
                    MASTER_LABELIsNull = !master,
                    EVENT_DATETIME = Date(),
                    EVENT_DATETIMEIsNull = false,
                    QUARANTINE_REASON_CODE_ID = if (locationAreaId > 0) 139 else 0,
                    LOCATION_AREA_IDIsNull = locationAreaId == 0,
                    LOCATION_AREA_ID = locationAreaId,
                    QUARANTINE_REASON_CODE_IDIsNull = locationAreaId == 0,
                    MASTER_SCANNED = if (master) "Y" else "N",
                    isReceivedAdded = false
            )
            listener!!.onResult(pkg, hasTrip)
        }
        // Cancel reports null but keeps the real hasTrip, unlike onDismiss.
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener { v: View? ->
            listener?.onResult(null, hasTrip)

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred when non-null, otherwise the context is used. Either cast throws if the
        // object does not implement the listener.
        listener = if (parentFragment != null) parentFragment as OnNotFoundResultListener? else context as OnNotFoundResultListener?
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every dismissal reports null with hasTrip false, so the listener may receive this after
        // a Confirm or Cancel result as well.
        listener?.onResult(null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay: an empty label, not master, no trip and not
        // receiving, which puts the sheet in location mode.
        if (arguments != null) {
            // When arguments are present, the label key must be set or the !! throws.
            label = requireArguments().getString("label")!!
            master = requireArguments().getBoolean("master")
            tripCode = requireArguments().getString("trip")
            receiving = requireArguments().getBoolean("receiving", false)
        }
    }

    /**
     * Matches the scanned code case-insensitively against all configured areas, then requires that
     * area to be one of the spinner's quarantine entries. An unknown or non-quarantine code shows
     * "Scanned Location is invalid". It expects the spinner to have been filled by
     * populateLocations, so it fits only location mode.
     */
    fun selectLocationByCode(location: String) {
        val adapter = requireView().findViewById<Spinner>(R.id.spnLocation).adapter as LocationAreaAdapter
        val areas = BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas
        val locationArea = areas.firstOrNull { a: MBLXDockLocationArea -> a.LOCATION_AREA_CODE.equals(location, ignoreCase = true) }

         if (locationArea != null && adapter.getPosition(locationArea) >= 0) {
            val index = adapter.getPosition(locationArea)
            requireView().findViewById<Spinner>(R.id.spnLocation).setSelection(index, true)
        } else showSnackbar("Scanned Location is invalid")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                             savedInstanceState: Bundle?): View? {
        val dialog = getDialog()
        dialog?.setCanceledOnTouchOutside(false)

        // The width is the full display width in pixels and the height is a fixed 130 pixels.
        getDialog()?.window?.setLayout(resources.getDisplayMetrics().widthPixels, 130)

        // hasTrip depends only on the trip code, so receiving without a trip reports false.
        hasTrip = tripCode != null
        // The add layout serves a trip or receiving. Only the case with neither uses the location
        // layout.
        return if (!(tripCode == null && !receiving)) inflater.inflate(R.layout.fragment_not_found_dialog_add, container,
                false) else inflater.inflate(R.layout.fragment_not_found_dialog, container,
                false)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The argument keys here must match those read in onCreate. A null trip keeps the sheet in
         * location mode unless receiving is true.
         */
        fun newInstance(label: String,
                        master: Boolean,
                        trip: String?,
                        receiving: Boolean): NotFoundBottomSheet {
            val fragment = NotFoundBottomSheet()
            val args = Bundle()
            args.putString("label", label)
            args.putBoolean("master", master)
            args.putString("trip", trip)
            args.putBoolean("receiving", receiving)
            fragment.arguments = args
            return fragment
        }
    }
}
