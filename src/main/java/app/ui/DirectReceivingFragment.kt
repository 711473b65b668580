/*
 * Shows a receiving screen where the user either enters a trip number or picks a destination
 * location area, then reports the choice to the host activity through TripListener. onCreate reads
 * the location to exclude, the direct-staging flag and a preselected location code from the
 * arguments. onResume then builds the list of allowed areas and wires the OK and Cancel buttons.
 * Short lists go into a spinner and long ones into an autocomplete field. Choosing a quarantine
 * area shows a reason-code spinner, and the chosen reason and search text are stored in the
 * activity-scoped ScanViewModel before the listener is called.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import corp.logistics.matrix.domainobjects.ReasonCode
import corp.logistics.matrix.domainobjects.utils.ReasonCodeArrayAdapter
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

import app.brarofen.LocalDataStore

import java.util.HashMap
import java.util.Locale

class DirectReceivingFragment : Fragment() {
    private lateinit var mLocations: List<MBLXDockLocationArea>
    private var location: String = ""
    /**
     * Set in onAttach and cleared in onDetach, so callbacks fired while detached reach no one.
     */
    private var listener: TripListener? = null
    private var locationToRemove: String=""
    private var directStaging: Boolean=false
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement TripListener; any other host fails here with a
        // RuntimeException when the fragment is attached.
        listener = if(context is TripListener) {
            context
        } else {
            throw RuntimeException("$context must implement TripListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // All three keys are written by newInstance, which passes a non-null string for each.
            locationToRemove = requireArguments().getString("mLocationToRemove")!!
            directStaging = requireArguments().getBoolean("mIsDirectStaging", false)
            location = requireArguments().getString("mLocation").toString()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_direct_receiving,
                container,
                false
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()

        val adapter: LocationAreaAdapter

        // Position 0 of this adapter always holds the "- Not Selected -" placeholder, so a
        // selected position greater than 0 means a real area was chosen.
        adapter = LocationAreaAdapter(context, android.R.layout.simple_spinner_item)
        val noLocation =MBLXDockLocationArea()

        noLocation.LOCATION_AREA_NAME = "- Not Selected -"
        // Text input is enabled on both fields only when the application does not report an
        // on-screen keyboard.
        if(!BraroFenApplication.getInstance().isOnScreenKeyboard){
            LocalDataStore.enableTextInput(requireView().findViewById<TextInputEditText>(R.id.txtTripIdDirect))
            LocalDataStore.enableTextInput(requireView().findViewById<AutoCompleteTextView>(R.id.txtLocationArea))


        }


        adapter.add(noLocation)

        val locationAreas = BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas

        // In a Direct receiving scenario we can only move a pallet to loading and quarantine
        // with direct staging, staging areas are allowed as well

        val allowedAreas = if (directStaging)
            // With direct staging, Loading, Quarantine and Staging areas are offered; otherwise
            // only Loading and Quarantine.
            locationAreas
                    .filter { a -> a.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Loading.typeId ||
                            a.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Quarantine.typeId ||
                            a.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Staging.typeId }
        else
            locationAreas
                    .filter { a -> (a.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Loading.typeId ||
                            a.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Quarantine.typeId)  }

        val locations = if (locationToRemove.isNotBlank()) {
            // Drops the area whose code matches locationToRemove, ignoring case; a blank value
            // keeps every allowed area.
            allowedAreas.filterNot {  area -> area.LOCATION_AREA_CODE.equals(locationToRemove, ignoreCase = true) }
        } else {
            allowedAreas
        }
        // Removes duplicate LOCATION_AREA_ID entries, keeping the first one seen. HashMap order is
        // not defined, so the spinner branch sorts by name afterwards.
        val allLocations = HashMap<Int?, MBLXDockLocationArea>()
        for (item in locations) {
            if (!allLocations.containsKey(item.LOCATION_AREA_ID)) {
                allLocations[item.LOCATION_AREA_ID] = item
            }
        }

        val realLocation = allLocations.values.toList()

        // The listener is attached again on every onResume, which replaces the previous one.
        view?.findViewById<MaterialButton>(R.id.btnOk)?.setOnClickListener {
            val txtTripId: TextInputEditText = view!!.findViewById(R.id.txtTripIdDirect)

            // A trip number counts only when it parses to an integer greater than 1. "1" gives 1
            // and "abc" gives 0, so neither counts. Supplying both a counting trip number and a
            // location is rejected.
            if (txtTripId.text!!.isNotEmpty() && (txtTripId.text.toString().toIntOrNull() ?: 0) > 1 && (view?.findViewById<Spinner>(R.id.spLocation)?.selectedItemPosition!! > 0
                            || !view?.findViewById<AutoCompleteTextView>(R.id.txtLocationArea)?.text.isNullOrBlank())) {
                AlertDialog.Builder(requireActivity()).setMessage("You have to fill either one. You can't scan both")
                        .setTitle("Error").setPositiveButton("Ok", null).show()
                return@setOnClickListener
            }
            if (txtTripId.text != null && txtTripId.text!!.isNotEmpty() && (txtTripId.text.toString().toIntOrNull() ?: 0) > 1) {

                val inputManager =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputManager?.hideSoftInputFromWindow(txtTripId.windowToken, 0)
                // The trip branch takes priority, and the location argument is passed as null.
                listener?.onReceivingSelected(
                        txtTripId.text.toString().toInt(),
                        null
                )
            }
            else if (view?.findViewById<Spinner>(R.id.spLocation)?.selectedItemPosition!! > 0 ){
                // Position 0 is the placeholder, so only real areas reach onLocationSelected.
                val locationArea = view?.findViewById<Spinner>(R.id.spLocation)?.selectedItem as MBLXDockLocationArea
                onLocationSelected(locationArea)
            } else if (!view?.findViewById<AutoCompleteTextView>(R.id.txtLocationArea)?.text.isNullOrBlank()) {
                val inputText = view!!.findViewById<AutoCompleteTextView>(R.id.txtLocationArea).text.toString().trim()
                // Typed text must equal an area name exactly, ignoring case and surrounding
                // spaces. Partial matches from the dropdown are not accepted.
                val matchingLocation = mLocations.find { it.LOCATION_AREA_NAME.equals(inputText, ignoreCase = true) }
                if (matchingLocation != null) {
                    onLocationSelected(matchingLocation)
                } else {
                    AlertDialog.Builder(requireActivity())
                            .setMessage("Location Are not found")
                            .setTitle("Error").setPositiveButton("Ok", null).show()
                }

            } else {
                view!!.findViewById<TextInputEditText>(R.id.txtTripIdDirect).requestFocus()

                AlertDialog.Builder(requireActivity())
                        .setMessage("You have to fill either one.")
                        .setTitle("Error").setPositiveButton("Ok", null).show()
            }

        }


        // At 200 or more areas, an autocomplete text field replaces the spinner. mLocations is
        // assigned only in this branch.
        if(realLocation.size >= 200){

            view!!.findViewById<TextInputLayout>(R.id.txtLocationAreaLayout).visibility = View.VISIBLE
            view!!.findViewById<Spinner>(R.id.spLocation).visibility= View.GONE
            mLocations=realLocation
            val items = mutableListOf<String>()
            for (a in mLocations) {
                items.add(a.LOCATION_AREA_NAME!!)
            }
            val adapter = ArrayAdapter(
                    activity!!,
                    android.R.layout.simple_list_item_1,
                    items
            )
            view?.findViewById<AutoCompleteTextView>(R.id.txtLocationArea)?.apply {
                setAdapter(adapter)
            }
            view!!.findViewById<LinearLayout>(R.id.layoutLocation).minimumHeight = 150
            view?.findViewById<AutoCompleteTextView>(R.id.txtLocationArea)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // On each edit, an exact case-insensitive name match updates the reason-code
                // section. Text that matches no area leaves that section as it was.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val text = view!!.findViewById<AutoCompleteTextView>(R.id.txtLocationArea).text.toString().trim()
                    val locationArea = mLocations.find { it.LOCATION_AREA_NAME.equals(text, ignoreCase = true) }
                    if (locationArea != null) {
                        populateReasonCodes(locationArea.LOCATION_AREA_FUNCTION_TYPE_ID)

                    }
                }
                override fun afterTextChanged(s: Editable) {}
            })
            view?.findViewById<AutoCompleteTextView>(R.id.txtLocationArea)
                    ?.setOnEditorActionListener { view, actionId, _ ->
                        val text = view?.text
                        // IME_NULL covers a hardware Enter key and IME_ACTION_DONE the keyboard's
                        // done action. Either one submits through the OK button's handler when the
                        // field is not blank.
                        if ((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) &&
                                !text.isNullOrBlank()) {
                            this.view!!.findViewById<MaterialButton>(R.id.btnOk).callOnClick()
                            return@setOnEditorActionListener true
                        }

                        false
                    }

        }else{



            // Sorted by LOCATION_AREA_NAME and appended after the placeholder, which stays at
            // position 0.
            adapter.addAll(realLocation.sortedWith { a, b -> compareValues(a.LOCATION_AREA_NAME, b.LOCATION_AREA_NAME) })

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view?.findViewById<Spinner>(R.id.spLocation)?.adapter = adapter
            view?.findViewById<Spinner>(R.id.spLocation)?.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                                parent: AdapterView<*>,
                                view: View?,
                                position: Int,
                                id: Long
                        ) {
                            // Any selection, including the placeholder, reruns populateReasonCodes
                            // with that item's function type.
                            val item = parent.getItemAtPosition(position) as MBLXDockLocationArea?
                            val functionTypeId = item?.LOCATION_AREA_FUNCTION_TYPE_ID
                            populateReasonCodes(functionTypeId)

                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    }
            // Runs only in the spinner branch, because selectLocationByCode casts the spinner's
            // adapter to LocationAreaAdapter.
            selectLocationByCode()
        }
        view?.findViewById<MaterialButton>(R.id.btnCancel)?.setOnClickListener {
            // Cancel reports both values as null.
            listener?.onReceivingSelected(null, null)
        }
    }
    /**
     * Returns false and shows lblError when a quarantine area has no reason code chosen. Returns
     * true after calling the listener otherwise. Non-quarantine areas go straight to the listener.
     */
    @SuppressLint("SetTextI18n")
    private fun onLocationSelected(locationArea: MBLXDockLocationArea): Boolean {
        // If user selected Quarantine they have to enter a reason code
        if (locationArea.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Quarantine.typeId) {
            val sp: Spinner = requireView().findViewById(R.id.spReasonCode)
            // The reason spinner's position 0 is the placeholder inserted by populateReasonCodes,
            // so the check uses position rather than REASON_CODE_ID.
            if (sp.selectedItemPosition <= 0) {
                requireView().findViewById<TextView>(R.id.lblError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.lblError).text = "Please select a reason code"
                return false
            } else {
                // Scoped to the activity, so the reason code and search text are shared with other
                // users of ScanViewModel in that activity.
                val model=ViewModelProvider(requireActivity())[ScanViewModel::class.java]
                if(view?.findViewById<Spinner>(R.id.spReasonCode)?.adapter!=null && view?.findViewById<Spinner>(R.id.spReasonCode)?.adapter?.isEmpty == false){
                    model.setReasonCode(sp.selectedItem as ReasonCode)

                    // searchText is set only when the trimmed field is non-empty; otherwise it
                    // keeps its earlier value.
                    if(!(view?.findViewById<TextInputEditText>(R.id.txtSearch)?.text?.toString()?.trim()).isNullOrEmpty()){
                        model.searchText = view?.findViewById<TextInputEditText>(R.id.txtSearch)?.text.toString().trim()
                    }
                }else{
                    // With no reason adapter or an empty one, both values are cleared before the
                    // listener is called.
                    model.setReasonCode(null)
                    model.searchText = null

                }

            }
        }
        listener?.onReceivingSelected(null, locationArea)
        return true
    }

    /**
     * Selects the spinner row whose code matches location, ignoring case, and auto-accepts it
     * through the OK handler when it is not a quarantine area.
     */
    private fun selectLocationByCode() {
        //Highlight the row for the location that we are receiving to.
        val sp = view?.findViewById<Spinner>(R.id.spLocation)
        val locationAdapter = sp?.adapter as LocationAreaAdapter
        // we only need those locations that already passed the find location test ( same as list item in spinner)
        val locations: List<MBLXDockLocationArea?> = locationAdapter.getAllItems()
        // Codes of one character or none are ignored.
        if (location.length > 1) {
            val pos = locations.indexOfFirst { it?.LOCATION_AREA_CODE.toString().lowercase(Locale.ROOT) == location.lowercase(Locale.ROOT) }

            sp?.setSelection(pos)
            for (a in locations) {
                // This comparison is case-sensitive. "ab" therefore selects a row coded "AB" but
                // does not auto-accept it.
                if (a?.LOCATION_AREA_CODE == location) {
                    //auto accepts the location.
                    if (a?.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Quarantine.typeId) {
                        requireView().findViewById<MaterialButton>(R.id.btnOk)?.callOnClick()
                    }
                }
            }
        }
    }

    /**
     * Lets the host push a new location code after the view exists. It relies on the spinner
     * adapter set in onResume.
     */
    fun updateLocation(location: String) {
        this.location = location
        selectLocationByCode()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    interface TripListener {
        /**
         * tripId is set for a trip choice and locationArea for a location choice. Both are null on
         * Cancel.
         */
        fun onReceivingSelected(
            tripId: Int?,
            locationArea: MBLXDockLocationArea?
        )
    }
    /**
     * For quarantine areas, shows the reason and search fields and rebuilds the reason spinner.
     * For any other type, including null, it hides them.
     */
    private fun populateReasonCodes(functionTypeId: Int?) {
        val braroFenApp: BraroFenApplication = BraroFenApplication.getInstance()
        if (functionTypeId != null && functionTypeId == LocationAreaFunctionType.Quarantine.typeId) {
            requireView().findViewById<LinearLayout>(R.id.layoutReasonCode).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.txtSearchLayout).visibility = View.VISIBLE
            val sp: Spinner = requireView().findViewById(R.id.spReasonCode)
            val codeArrayAdapter: ArrayAdapter<ReasonCode> = ReasonCodeArrayAdapter(
                requireActivity(),
                android.R.layout.simple_spinner_item
            )
            codeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            var allowedReasons: MutableList<Int?>? = null
            if (functionTypeId == LocationAreaFunctionType.Quarantine.typeId) {
                allowedReasons = braroFenApp.configData.CrossdockResponse.REASON_CODE_QUARANTINE_REASON_CODE
            }
            // A null or empty list, or one whose first entry is -1, falls back to the entry reason
            // codes.
            if (allowedReasons == null || allowedReasons.isEmpty() || allowedReasons[0] == -1) {
                //if the quarantine reason codes are missing, use the entry reason codes.
                allowedReasons = braroFenApp.configData.CrossdockResponse.REASON_CODE_ENTRY_REASON_CODE
            }

            // No reason codes are listed when the list is empty or starts with -1
            if (allowedReasons != null && allowedReasons.isNotEmpty() && allowedReasons[0] != -1) {
                // The adapter keeps the order of allowedReasons and adds the first ReasonCodes
                // entry per id. For example, allowed [5, 3] gives [placeholder, 5, 3] when both
                // ids exist.
                for (allowedReason in allowedReasons) {
                    for (reason in braroFenApp.configData.ReasonCodes) {
                        if (allowedReason != null && reason.REASON_CODE_ID == allowedReason) {
                            codeArrayAdapter.add(reason)
                            break
                        }
                    }
                }
            }
            val rc = ReasonCode()
            rc.REASON_CODE_ID = 1
            rc.REASON_CODE_DESCRIPTION = "- Not Selected -"
            // The placeholder is inserted at position 0 after the real codes are added.
            // onLocationSelected treats that position as "no reason chosen".
            codeArrayAdapter.insert(rc, 0)
            sp.adapter = codeArrayAdapter
        } else {
            requireView().findViewById<LinearLayout>(R.id.layoutReasonCode).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.txtSearchLayout).visibility = View.GONE
        }
    }


    companion object {

        /**
         * The bundle keys written here must match the ones read in onCreate.
         */
        fun newInstance(mLocationToRemove: String, mIsDirectStaging: Boolean,mLocation: String) =
            DirectReceivingFragment().apply {
                arguments = Bundle().apply {
                    putString("mLocationToRemove", mLocationToRemove)
                    putBoolean("mIsDirectStaging", mIsDirectStaging)
                    putString("mLocation", mLocation)
                }
            }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
