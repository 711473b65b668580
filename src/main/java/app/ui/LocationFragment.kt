/*
 * Shows a list of location areas taken from the application's crossdock configuration, and reports
 * the user's choice to the hosting activity through LocationSelectionListener. The list is
 * filtered by location type and function type, has one code removed, is de-duplicated and is
 * sorted by name. create packs the arguments; onCreate reads them back, onAttach binds the
 * activity as listener, onCreateView prepares the RecyclerView, and onActivityCreated builds the
 * list and wires the single text field. That field narrows the list by name prefix as the user
 * types. When the trip switch is on, Enter instead sends the field's number as a trip id, and the
 * switch moves the shared ScanViewModel between Staging and Trip_Staging. selectLocationByCode
 * reads the adapter that onActivityCreated installs, so it needs that method to have run first.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import app.brarofen.LocalDataStore
import app.scanner.LineDividerDecoration

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [LocationFragment
.LocationSelectionListener] interface.
 */
class LocationFragment : Fragment() {
    /**
     * Set only in onCreate from the arguments bundle; a fragment built without create's arguments
     * leaves it uninitialized, and onActivityCreated then throws on first read.
     */
    private lateinit var locationType: LocationType
    /**
     * Area code removed from the list, ignoring case; a blank value removes nothing.
     */
    private lateinit var locationToRemove: String
    /**
     * Read only on the FromTrip path in Staging mode, where it hides the trip switch so only a
     * location can be picked.
     */
    private var allowOnlyLocationPick: Boolean = false
    /**
     * On the FromTrip path outside Receiving and the Staging pick-only case, it turns the screen
     * into trip-id entry with the list hidden.
     */
    private var allowPicklist: Boolean = false
    /**
     * Hosting activity, set in onAttach and cleared in onDetach; every callback uses a safe call,
     * so events after detach are dropped.
     */
    private var listener: LocationSelectionListener? = null

    /**
     * Filtered and de-duplicated but unsorted list; the text watcher always filters this full set,
     * so deleting typed text brings every row back.
     */
    private lateinit var locationList: List<MBLXDockLocationArea>

    /**
     * onLocationSelected receives null when the no-location button is pressed.
     */
    interface LocationSelectionListener {
        fun onLocationSelected(area: MBLXDockLocationArea?, type: LocationType)
        fun onTripIdEntered(tripId: Int)
        fun onUnknownLocation(locationCode: String)
    }

    /**
     * Matches the code, ignoring case, against the adapter's current rows, which typed text may
     * already have narrowed, so a real code hidden by the filter goes to onUnknownLocation. Uses
     * requireView and casts the adapter, so it must run after onActivityCreated and while the view
     * exists.
     */
    fun selectLocationByCode(locationCode: String) {
        val adapter = requireView().findViewById<RecyclerView>(R.id.rvLocations).adapter as LocationAdapter
        val location =
            adapter.locations.firstOrNull { it.LOCATION_AREA_CODE.equals(locationCode, ignoreCase = true) }
        if (location != null)
            listener?.onLocationSelected(location, locationType)
        else
            listener?.onUnknownLocation(locationCode)

    }

    /**
     * The function type is read here once, so later switch toggles that change it do not refilter
     * the list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so this view model state is shared with the activity and its
        // other fragments.
        val scanViewModel = ViewModelProvider(requireActivity()).get(
            ScanViewModel::class.java
        )
        val application = BraroFenApplication.getInstance()
        val areas: List<MBLXDockLocationArea> =
            application.configData.CrossdockResponse.LocationAreas
        // Branch order matters because the conditions overlap. Quarantine with To or
        // IntermediateFrom is tested before the All/From case, and All is tested before the
        // non-Quarantine From/FromTrip case. Every branch drops Intermediate, Check_In and
        // Check_Out areas.
        val selectedList: List<MBLXDockLocationArea> = when {
            // Quarantine mode with To or IntermediateFrom keeps only Quarantine areas.
            scanViewModel.functionType.value == LocationAreaFunctionType.Quarantine &&
                    (locationType == LocationType.To || locationType == LocationType.IntermediateFrom) ->
                areas.filter {
                    it.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Quarantine
                        .typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Intermediate.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_In.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_Out.typeId
                }

            // All in any mode, or From in Quarantine mode, keeps every area except the three
            // excluded kinds, so Quarantine areas stay in.
            locationType == LocationType.All || (scanViewModel.functionType.value ==
                    LocationAreaFunctionType.Quarantine
                    && locationType == LocationType.From) ->
                areas.filter {
                    it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType
                        .Intermediate.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_In.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_Out.typeId
                }

            // A null function type also lands here, because null is not equal to Quarantine; this
            // branch drops Quarantine areas too.
            scanViewModel.functionType.value != LocationAreaFunctionType.Quarantine
                    && (locationType == LocationType.From || locationType == LocationType.FromTrip) ->
                areas.filter {
                    it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType
                        .Quarantine.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType
                        .Intermediate.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_In.typeId
                            && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_Out.typeId
                }

            else -> areas.filter {
                // Remaining cases, such as To or IntermediateFrom outside Quarantine, or FromTrip
                // in Quarantine, keep Staging areas only.
                it.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Staging
                    .typeId
                        && it.LOCATION_AREA_FUNCTION_TYPE_ID !=
                        LocationAreaFunctionType.Intermediate.typeId
                        && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_In.typeId
                        && it.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Check_Out.typeId
            }
        }

        locationList = selectedList
        if (locationToRemove.isNotBlank()) {
            locationList =
                locationList.filter { !it.LOCATION_AREA_CODE.equals(locationToRemove, ignoreCase = true) }
        }
        // HashSet.add returns false for a code already seen, so only the first area per code
        // survives, in list order; all null codes count as one key.
        val set = HashSet<String?>()
        val uniqueList: List<MBLXDockLocationArea> = locationList
            .filter { set.add(it.LOCATION_AREA_CODE) }
        // IntermediateFrom and FromTrip fall to else; the picklist path overwrites this title
        // below.
        val titleText = when (locationType) {
            LocationType.All -> "Choose Location Area"
            LocationType.To -> "To Location Area"
            LocationType.From -> "From Location Area"
            else -> "Choose Location Area"

        }
        requireView().findViewById<TextView>(R.id.lblTitle).text = titleText
        locationList = uniqueList
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvLocations)
        // sortedBy places null names before any non-null name.
        val sorted = locationList.sortedBy { it.LOCATION_AREA_NAME }
        recyclerView.adapter =
            LocationAdapter(sorted, listener, locationType)
        requireView().findViewById<Button>(R.id.btnNoLocation).setOnClickListener { v: View? -> listener?.onLocationSelected(null,locationType) }
        requireView().findViewById<TextInputLayout>(R.id.layoutTripId).hint = "Location Area"
        if (locationType == LocationType.FromTrip) {
            // The view model must hold a function type on the FromTrip path, or the !! throws. In
            // Receiving mode the switch is hidden and stays off, so Enter only ever picks a single
            // match.
            if (scanViewModel.functionType.value!! == LocationAreaFunctionType.Receiving) {
                requireView().findViewById<SwitchCompat>(R.id.switchTripId).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.lblTripId).visibility = View
                    .INVISIBLE
            } else if (scanViewModel.functionType.value!! == LocationAreaFunctionType.Staging && allowOnlyLocationPick) {
                requireView().findViewById<TextView>(R.id.lblTripId).visibility = View
                    .INVISIBLE
                requireView().findViewById<SwitchCompat>(R.id.switchTripId).visibility = View
                    .GONE
            } else {
                if (allowPicklist) {
                    // Hidden but on, so the editor action hands the text to onTripIdEntered.
                    requireView().findViewById<SwitchCompat>(R.id.switchTripId).isChecked = true
                    requireView().findViewById<SwitchCompat>(R.id.switchTripId).visibility = View
                        .GONE
                    requireView().findViewById<TextView>(R.id.lblTripId).visibility = View
                        .GONE
                    requireView().findViewById<TextView>(R.id.lblTitle).text =
                        "Enter/Scan Trip Id"
                    recyclerView.visibility = View.INVISIBLE
                    requireView().findViewById<TextInputEditText>(R.id.txtTripId).setInputType(InputType.TYPE_CLASS_NUMBER)
                    requireView().findViewById<TextInputLayout>(R.id.layoutTripId).hint = "Trip Id"
                    // Rewrites the shared function type, which other users of ScanViewModel see,
                    // after the list above was already filtered with the old type.
                    scanViewModel.setFunctionType(LocationAreaFunctionType.Trip_Staging)
                } else {
                    // Each toggle swaps list visibility, the keyboard input type and the hint, and
                    // writes Trip_Staging or Staging into the view model. The rows themselves stay
                    // as they are.
                    requireView().findViewById<SwitchCompat>(R.id.switchTripId)
                        .setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
                            if (b) {
                                requireView().findViewById<RecyclerView>(R.id.rvLocations).visibility = View.INVISIBLE
                                requireView().findViewById<TextInputEditText>(R.id.txtTripId).inputType = InputType.TYPE_CLASS_NUMBER
                                scanViewModel.setFunctionType(LocationAreaFunctionType.Trip_Staging)
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.rvLocations).visibility = View.VISIBLE
                                requireView().findViewById<TextInputEditText>(R.id.txtTripId).inputType = InputType.TYPE_CLASS_TEXT
                                scanViewModel.setFunctionType(LocationAreaFunctionType.Staging)
                            }
                            requireView().findViewById<TextInputLayout>(R.id.layoutTripId)
                                .hint = if (b) "Trip Id" else "Location Area"
                        }
                }
            }
        } else {
            requireView().findViewById<TextView>(R.id.lblTripId).visibility =
                View.INVISIBLE
            requireView().findViewById<SwitchCompat>(R.id.switchTripId).visibility =
                View.GONE

        }
        // Acts only on DONE or an unspecified action id with non-blank text; in every other case
        // it returns false, so default handling continues.
        requireView().findViewById<TextInputEditText>(R.id.txtTripId).setOnEditorActionListener { textView: TextView, actionId: Int, keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                if (textView.text != null && !textView.text.isBlank()) {
                    // Hide keyboard after writing text
                    val imm =
                        activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow( requireView().findViewById<TextInputEditText>(R.id.txtTripId).windowToken, 0)
                    if ( requireView().findViewById<SwitchCompat>(R.id.switchTripId).isChecked) {
                        try {
                            // toInt throws on non-digits or on values past Int.MAX_VALUE
                            // (2147483647). The field then shows an error, and no trip id is
                            // dispatched.
                            listener?.onTripIdEntered(textView.text.toString().toInt())
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            textView.error = "Invalid Trip Id"
                        }
                    } else {
                        // With the switch off, Enter picks an area only when the filter left
                        // exactly one row. For example, "dock" with areas "Dock A" and "Dock B"
                        // leaves two rows, so nothing is picked, but the action is still consumed.
                        val adapter = recyclerView.adapter as LocationAdapter
                        if (adapter.itemCount == 1) listener?.onLocationSelected(adapter.locations[0], locationType)
                    }
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        // Rebuilds the adapter on every change from locationList by case-insensitive name prefix.
        // For example, "st" matches "Staging 1" and "STORE". It also runs while a trip id is
        // typed, narrowing the hidden list.
        requireView().findViewById<TextInputEditText>(R.id.txtTripId).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(
                s: CharSequence, i: Int, i1: Int,
                i2: Int
            ) {
                val text = requireView().findViewById<TextInputEditText>(R.id.txtTripId).text
                val filteredList =
                    if (text == null || text.isBlank()) locationList else locationList.filter { it.LOCATION_AREA_NAME!!.startsWith(text
                        .toString(), true) }
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvLocations)
                val sorted =
                    filteredList.sortedBy { it.LOCATION_AREA_NAME }
                // A fresh adapter per keystroke; selectLocationByCode and the Enter handler then
                // see only the narrowed rows.
                recyclerView.adapter = LocationAdapter(sorted, listener, locationType)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // enableTextInput is called only when the application's isOnScreenKeyboard flag is false.
        if (!BraroFenApplication.getInstance().isOnScreenKeyboard) {
            LocalDataStore.enableTextInput(requireView().findViewById<TextInputEditText>(R.id.txtTripId))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attach fail with a RuntimeException.
        if (context is LocationSelectionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, the lateinit fields stay unset; locationToRemove must be present
        // because of the !!, and create always puts it.
        arguments?.let {
            locationType = it.getSerializable("locationType") as LocationType
            locationToRemove = it.getString("locationToRemove")!!
            allowOnlyLocationPick = it.getBoolean("allowOnlyLocationPick")
            allowPicklist = it.getBoolean("allowPicklist")
        }
    }

    /**
     * Only the layout manager and divider are set here; the adapter arrives in onActivityCreated,
     * so the list is empty until then.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_location, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rvLocations)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(LineDividerDecoration(requireActivity()))
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Passed through the arguments bundle as a Serializable; Kotlin enum entries are serializable.
     */
    enum class LocationType {
        To,
        From,
        All,
        IntermediateFrom, FromTrip
    }

    companion object {
        /**
         * Pass a blank locationToRemoveCode to exclude nothing; both flags default to false.
         */
        fun create(
            locationType: LocationType, locationToRemoveCode: String,
            allowOnlyLocationPick: Boolean = false, allowPicklist: Boolean = false
        ): LocationFragment {
            val fragment = LocationFragment()
            val args = Bundle()
            // These keys must match the ones onCreate reads.
            args.putSerializable("locationType", locationType)
            args.putString("locationToRemove", locationToRemoveCode)
            args.putBoolean("allowOnlyLocationPick", allowOnlyLocationPick)
            args.putBoolean("allowPicklist", allowPicklist)
            fragment.arguments = args
            return fragment
        }
    }
}
