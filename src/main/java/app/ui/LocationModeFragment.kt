/*
 * Drives a mode-selection screen from the application's configData. populateModeSpinner fills the
 * mode list from the quarantine, loading and dockSweep flags. Each mode selection rebuilds the
 * location-area choice (a spinner, or an autocomplete text field at 200 or more areas) and the
 * reason-code spinner. onResume repopulates and wires the confirm button, while
 * handleScannedLocation stores a scanned code, repopulates, and may select the matching area and
 * press confirm itself. onConfirmClicked checks the choices and, once the listener accepts, writes
 * the mode, area, reason code and comments into the activity-scoped ScanViewModel.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import corp.logistics.matrix.domainobjects.ReasonCode
import corp.logistics.matrix.domainobjects.utils.ReasonCodeArrayAdapter
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType.*
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.BraroFenApplication

import app.brarofen.LocalDataStore
import corp.logistics.matrixmobilescan.Support.R
import app.scanner.AppUtils

/**
 * Lets the user pick a location-area function type (mode), a target location area and, where
 * configured, a reason code and comments. Results go into the shared ScanViewModel, but only
 * after the host's OnModeListener accepts the mode.
 */
class LocationModeFragment : Fragment() {

    /**
     * Assigned in onAttach; onConfirmClicked dereferences it with !!, so confirm works only while
     * attached to an OnModeListener host.
     */
    private var listener: OnModeListener? = null
    /**
     * Mode to preselect when the mode spinner is filled, read from ARG_PARAM1 in onCreate.
     */
    private var initialFunctionType: LocationAreaFunctionType? = null
    /**
     * Location code, passed in or scanned, matched against LOCATION_AREA_CODE ignoring case;
     * populateModeSpinner dereferences it with !!, so it must be non-null whenever that runs.
     */
    private var location: String? = null
    private var quarantine = false
    /**
     * When set, the mode list offers Loading and UndoQuarantine, and choosing Loading lists only
     * the area built by createLoadingArea.
     */
    private var loading = false
    /**
     * When set, the mode spinner is disabled in onResume, location-driven mode selection is
     * skipped, and handleScannedLocation always alerts instead of selecting.
     */
    private var lockMode = false
    /**
     * Assigned only in the autocomplete branch of the mode listener; onConfirmClicked searches it
     * by name when the text field layout is shown.
     */
    private lateinit var locations: List<MBLXDockLocationArea>
    private var directReceiving = false
    /**
     * When set, the Undo mode is left out of the non-quarantine mode list.
     */
    private var dockSweep = false

    /**
     * The host context must implement this, or onAttach throws. Returning false from onModeChosen
     * leaves the view model untouched.
     */
    interface OnModeListener {
        fun onModeChosen(type: LocationAreaFunctionType): Boolean
    }

    /**
     * The Snackbar is anchored to the reason-code spinner, so this needs the fragment's view to
     * exist.
     */
    private fun showSnackbar(msg: String) {
        Snackbar.make(requireView().findViewById<Spinner>(R.id.spinnerReasonCode), msg, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Loading has no configured area list here, so a single area is built from the view model's
     * filterText, with id 1 and the Loading type id.
     */
    private fun createLoadingArea(): MBLXDockLocationArea {
        val model = ViewModelProvider(requireActivity())[ScanViewModel::class.java]
        val area = MBLXDockLocationArea()
        area.LOCATION_AREA_NAME = model.filterText
        area.LOCATION_AREA_ID = 1
        area.LOCATION_AREA_FUNCTION_TYPE_ID = Loading.typeId
        return area
    }

    /**
     * Mode sets: quarantine gives Quarantine, Remove_From_Quarantine and Review; loading gives
     * Loading and UndoQuarantine; otherwise Receiving and Quarantine. In both non-quarantine cases
     * Undo is added unless dockSweep is set. For example, loading with dockSweep gives just
     * Loading and UndoQuarantine.
     */
    private fun populateModeSpinner() {
        val adapter = AreaFunctionTypeAdapter(activity, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        if (quarantine) {
            adapter.add(Quarantine)
            adapter.add(Remove_From_Quarantine)
            adapter.add(Review)
        } else {
            if (loading) {
                adapter.add(Loading)
                adapter.add(UndoQuarantine)
            } else {
                adapter.add(Receiving)
                adapter.add(Quarantine)
            }
            if (!dockSweep) {
                adapter.add(LocationAreaFunctionType.Undo)
            }
        }
        requireView().findViewById<Spinner>(R.id.spinnerMode).adapter = adapter
        // getPosition returns -1 when the initial type is not one of the modes added above.
        initialFunctionType?.let { requireView().findViewById<Spinner>(R.id.spinnerMode).setSelection(adapter.getPosition(it)) }

        requireView().findViewById<Spinner>(R.id.spinnerMode)
            .setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                // Every selection first re-enables the location and reason controls and shows the
                // location label, undoing what an earlier Review selection hid. It then maps the
                // chosen mode to the function type whose areas are listed.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    var funcTypeId = (parent?.getItemAtPosition(position)
                            as LocationAreaFunctionType).typeId
                    requireView().findViewById<Spinner>(R.id.spinnerLocationArea).isEnabled = true
                    requireView().findViewById<AutoCompleteTextView>(R.id.txtLocationArea).isEnabled =
                        true
                   requireView().findViewById<Spinner>(R.id.spinnerReasonCode).setEnabled(true);
                    requireView().findViewById<TextView>(R.id.lblLocation).setVisibility(View.VISIBLE)
                    // Mapping: Undo lists Receiving areas, Remove_From_Quarantine lists Staging
                    // areas and UndoQuarantine lists Quarantine areas; other modes list their own
                    // type.
                    if (funcTypeId == Undo.typeId)
                        funcTypeId = Receiving.typeId
                    else if (funcTypeId == Remove_From_Quarantine.typeId) {
                        funcTypeId = Staging.typeId
                    } else if (funcTypeId == UndoQuarantine.typeId) {
                        funcTypeId = Quarantine.typeId
                    } else if (funcTypeId == Review.typeId) {
                        // Review has no target area, so the location controls are disabled, the
                        // spinner loses its adapter and it is hidden with its label.
                        requireView().findViewById<Spinner>(R.id.spinnerLocationArea).isEnabled = false
                        requireView().findViewById<AutoCompleteTextView>(R.id.txtLocationArea).isEnabled =
                            false

                        requireView().findViewById<Spinner>(R.id.spinnerLocationArea).adapter = null
                        requireView().findViewById<Spinner>(R.id.spinnerLocationArea).setVisibility(View.INVISIBLE)
                        requireView().findViewById<TextView>(R.id.lblLocation).setVisibility(View.INVISIBLE)

                    }
                    // Stays empty for Review, because only the non-Review branch below adds codes;
                    // the reason section is then hidden.
                    val reasonCodeAdapter =
                        ReasonCodeArrayAdapter(activity!!, android.R.layout.simple_spinner_item)
                    reasonCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


                    if (funcTypeId != Review.typeId) {
                        val adapter = LocationAreaAdapter(activity, android.R.layout.simple_spinner_item)
                        var preselectedArea: MBLXDockLocationArea? = null
                        // Loading mode's own Loading choice offers only the built area, so no
                        // preselection from the location code happens.
                        if (loading && funcTypeId == Loading.typeId) {
                            adapter.add(createLoadingArea())
                        } else {
                            // Only configured areas whose function type id equals the mapped id
                            // are listed, sorted by name.
                            adapter.addAll(BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas
                                .filter { it.LOCATION_AREA_FUNCTION_TYPE_ID== funcTypeId }
                                .sortedWith(LocationAreaNameComparator()))

                            // Preselects the first listed area whose code matches the current
                            // location code, ignoring case.
                            preselectedArea = adapter.getAllItems()
                                .firstOrNull { it.LOCATION_AREA_CODE.equals(location, true) }
                        }
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        // At 200 or more areas the spinner is replaced by an autocomplete field of
                        // names. With 250 areas the text field is shown; with 199 the spinner is
                        // used. preselectedArea is not applied in the text-field branch.
                        if (adapter.getAllItems().size  >= 200) {
                            locations = adapter.getAllItems()
                            val names = ArrayList<String>()
                            for (la in locations) {
                                // A null LOCATION_AREA_NAME throws here.
                                names.add(la.LOCATION_AREA_NAME!!)
                            }
                            val userAdapter = ArrayAdapter(
                                activity!!, android.R.layout.simple_list_item_1, names)

                            requireView().findViewById<AutoCompleteTextView>(
                                R.id.txtLocationArea
                            ).setAdapter(userAdapter)
                            requireView().findViewById<Spinner>(R.id.spinnerLocationArea).setVisibility(View.GONE)
                            requireView().findViewById<TextInputLayout>(
                                R.id.txtLocationAreaLayout
                            )
                                .setVisibility(View.VISIBLE)
                            val linearLayout =
                                requireView().findViewById<LinearLayout>(R.id.locationLayout)
                            // View.minimumHeight is in pixels.
                            linearLayout.minimumHeight = 150
                            // LocalDataStore.enableTextInput is applied only when the application
                            // reports no on-screen keyboard.
                            if (!BraroFenApplication.getInstance().isOnScreenKeyboard) {
                                var v = requireView().findViewById<AutoCompleteTextView>(
                                    R.id.txtLocationArea
                                )
                                LocalDataStore.enableTextInput(v)
                            }

                            var v = requireView().findViewById<AutoCompleteTextView>(
                                R.id.txtLocationArea
                            )

                            // Done or IME_NULL, as from a hardware Enter key, presses confirm when
                            // the text is not blank. Otherwise it returns false, leaving the event
                            // to default handling.
                            v.setOnEditorActionListener {_, actionId,_->
                                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {

                                        if (v.text!=null && v.text.isNotBlank()) {
                                            triggerConfirm()
                                            return@setOnEditorActionListener true
                                        }
                                    }
                                    false

                            }
                        } else {
                            requireView().findViewById<Spinner>(R.id.spinnerLocationArea).setVisibility(View.VISIBLE)
                            requireView().findViewById<TextInputLayout>(
                                R.id.txtLocationAreaLayout
                            )
                                .setVisibility(View.GONE)
                            // Spinner branch; a preselected area is chosen with animation, which
                            // fires the area spinner's selection.
                            requireView().findViewById<Spinner>(R.id.spinnerLocationArea).adapter = adapter
                            if (preselectedArea != null) {
                                val index = adapter.getPosition(preselectedArea)
                                requireView().findViewById<Spinner>(R.id.spinnerLocationArea).setSelection(index, true)
                            }
                        }

                        val config = BraroFenApplication.getInstance()
                        var noEntryReason = true;
                        var useQuarantineReason = false;
                        // Quarantine takes its reason codes from the quarantine list; every other
                        // mode uses the entry list below.
                        if (funcTypeId === Quarantine.typeId) {
                            val configData =
                                BraroFenApplication.getInstance().configData
                            val data =
                                configData.CrossdockResponse
                            val quarantineReasonCode =
                                data.REASON_CODE_QUARANTINE_REASON_CODE[0]
                            // A first entry of -1 turns reason codes off. For example, [-1] gives
                            // no codes, while [5, 7] looks up ids 5 and 7. The [0] access needs
                            // the list to hold at least one entry.
                            if (!(quarantineReasonCode != null && quarantineReasonCode === -1)) useQuarantineReason =
                                true
                        }
                        if (useQuarantineReason) {
                            for (reasonCodeId in config.configData
                                .CrossdockResponse.REASON_CODE_QUARANTINE_REASON_CODE) {
                                val reasonData =
                                    BraroFenApplication.getInstance().configData

                                // Ids with no matching ReasonCodes entry are skipped without
                                // notice.
                                val reasonCode = reasonData.ReasonCodes.firstOrNull {it->it.REASON_CODE_ID == reasonCodeId}
                                if (reasonCode != null) {
                                    reasonCodeAdapter.add(reasonCode)
                                }
                            }
                        } else {
                            val config2 = BraroFenApplication.getInstance()
                            // Same -1 rule on the first entry of the entry reason list, with the
                            // same one-entry requirement.
                            val entryReasonCode =
                                config2.configData.CrossdockResponse
                                    .REASON_CODE_ENTRY_REASON_CODE[0]
                            if (!(entryReasonCode != null && entryReasonCode === -1)) noEntryReason =
                                false
                            if (!noEntryReason) {
                                for (reasonCodeId in config.configData
                                    .CrossdockResponse.REASON_CODE_ENTRY_REASON_CODE) {


                                    val reasonData =
                                        BraroFenApplication.getInstance().configData

                                    val reasonCode = reasonData.ReasonCodes.firstOrNull {it->it.REASON_CODE_ID == reasonCodeId}
                                    if (reasonCode != null) {
                                        reasonCodeAdapter.add(reasonCode)
                                    }
                                }
                            }
                        }
                    }


                    // When any code was found, a "- Not Selected -" placeholder with id 1 goes in
                    // at position 0. Two configured codes give three rows. onConfirmClicked treats
                    // position 0 as no choice for Quarantine and UndoQuarantine.
                    if (!reasonCodeAdapter.isEmpty()) {
                        val reason = ReasonCode()
                        reason.REASON_CODE_ID = 1
                        reason.REASON_CODE_DESCRIPTION = "- Not Selected -"
                        reasonCodeAdapter.insert(reason, 0)
                        requireView().findViewById<Spinner>(R.id.spinnerReasonCode).adapter =
                            reasonCodeAdapter
                        requireView().findViewById<TextView>(
                            R.id.lblReasonCode
                        )
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<Spinner>(R.id.spinnerReasonCode).setVisibility(View.VISIBLE)
                        requireView().findViewById<TextView>(R.id.lblComments).setVisibility(View.VISIBLE)
                        requireView().findViewById<EditText>(R.id.txtComments).setVisibility(View.VISIBLE)
                    } else {
                        // With no codes the adapter is removed and the reason and comment widgets
                        // are hidden, so confirm later stores a null reason.
                        requireView().findViewById<Spinner>(R.id.spinnerReasonCode).adapter = null
                        requireView().findViewById<TextView>(
                            R.id.lblReasonCode
                        ).visibility = View.GONE
                        requireView().findViewById<Spinner>(R.id.spinnerReasonCode).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.lblComments).visibility = View.GONE
                        requireView().findViewById<EditText>(R.id.txtComments).visibility = View.GONE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })

        Log.d("Mode Fragment", "Is lock down " + lockMode + " for location change")
        // When a location code is known and the mode is not locked, the mode matching that area's
        // function type is selected. An unknown code returns here.
        if (location!!.length > 0 && !lockMode) {
            val locationArea = BraroFenApplication.getInstance().configData
                .CrossdockResponse.LocationAreas
                .firstOrNull { it.LOCATION_AREA_CODE.equals(location, ignoreCase = true) }
                ?: return

            var index = (requireView().findViewById<Spinner>(R.id.spinnerMode).adapter
                    as AreaFunctionTypeAdapter).getPosition(
                LocationAreaFunctionType.fromInt(
                    locationArea.LOCATION_AREA_FUNCTION_TYPE_ID
                )
            )
            // If the area's type is not among the listed modes, Remove_From_Quarantine is used
            // instead. In quarantine mode a Staging area lands there, and it maps back to Staging
            // areas. If that mode is absent too, index stays -1.
            if (index == -1) {
                index = (requireView().findViewById<Spinner>(R.id.spinnerMode).adapter
                        as AreaFunctionTypeAdapter).getPosition(
                    Remove_From_Quarantine
                )
            }
            // Selecting with animation fires onItemSelected, which rebuilds the area and reason
            // lists for that mode.
            requireView().findViewById<Spinner>(R.id.spinnerMode).setSelection(index, true)
        }
    }

    /**
     * Checks run in order: a mode is chosen; the area spinner, when visible and the mode is not
     * Review, has a selection; Quarantine and UndoQuarantine have a reason other than the
     * placeholder. Any failure shows a Snackbar and stops. With a hidden reason spinner that has
     * no adapter, the selected position is -1, so the reason check passes.
     */
    private fun onConfirmClicked(view: View) {
        val selectedFuncType = requireView().findViewById<Spinner>(R.id.spinnerMode).selectedItem as LocationAreaFunctionType?

        if (requireView().findViewById<Spinner>(R.id.spinnerMode).getSelectedItemPosition() === -1 || selectedFuncType == null) {
            showSnackbar("Select a Mode")
            return
        }
        if (requireView().findViewById<Spinner>(R.id.spinnerLocationArea).getVisibility() == View.VISIBLE
            && requireView().findViewById<Spinner>(R.id.spinnerLocationArea).getSelectedItemPosition() === -1
            && selectedFuncType !== LocationAreaFunctionType.Review
        ) {
            showSnackbar("Select a To location")
            return
        }
        val reasonCodeSpinner = requireView().findViewById<Spinner>(R.id.spinnerReasonCode)
        if ((selectedFuncType === LocationAreaFunctionType.Quarantine
                    || selectedFuncType === LocationAreaFunctionType.UndoQuarantine)
            && reasonCodeSpinner.selectedItemPosition == 0
        ) {
            showSnackbar("Reason Code is required")
        } else {
            // View model writes happen only after the listener accepts the mode.
            if (listener!!.onModeChosen(selectedFuncType)) {
                val model = ViewModelProvider(requireActivity())[ScanViewModel::class.java]
                model.setFunctionType(selectedFuncType)
                // Review stores an area built from 0, null, the application's aliasUpper and
                // Review's type id instead of a listed area.
                if (selectedFuncType === LocationAreaFunctionType.Review) {
                    model.setLocationArea(
                        MBLXDockLocationArea(
                            0, null,
                            BraroFenApplication.getInstance().aliasUpper, selectedFuncType.typeId
                        ))

                } else {
                    // Text-field path: the trimmed text must match an area name, ignoring case. On
                    // no match, setFunctionType has already run, but the area, reason and comments
                    // are left as they were.
                    if (requireView().findViewById<TextInputLayout>(R.id.txtLocationAreaLayout).getVisibility() === View.VISIBLE) {
                        var preselectedArea: MBLXDockLocationArea? = null
                        val v = requireView().findViewById<AutoCompleteTextView>(R.id.txtLocationArea)
                            .getText().toString().trim()

                        preselectedArea = locations
                            .firstOrNull { it.LOCATION_AREA_NAME.equals(v, ignoreCase = true)}

                        if (preselectedArea == null) {
                            showSnackbar("Location Area not found")
                            return
                        } else {
                            model.setLocationArea(preselectedArea)
                            model.setSelectedLocationArea(preselectedArea)
                        }
                    } else {
                        model.setLocationArea(
                            requireView().findViewById<Spinner>(R.id.spinnerLocationArea).getSelectedItem() as MBLXDockLocationArea)
                        model.setSelectedLocationArea(
                            requireView().findViewById<Spinner>(R.id.spinnerLocationArea).getSelectedItem() as MBLXDockLocationArea)
                    }
                    // The selected reason is stored whenever the spinner has codes, including the
                    // placeholder row with id 1. Comments replace searchText only when non-blank,
                    // and a blank entry leaves the old value.
                    if (reasonCodeSpinner.adapter != null && !reasonCodeSpinner.adapter.isEmpty()) {
                        model.setReasonCode(
                            requireView().findViewById<Spinner>(R.id.spinnerReasonCode).selectedItem as ReasonCode)
                        if (requireView().findViewById<EditText>(R.id.txtComments).getText()
                                .trim().length > 0
                        ) {
                            model.searchText =
                                requireView().findViewById<EditText>(R.id.txtComments).getText()
                                    .toString().trim()
                        }
                    } else {
                        // No reason list means both the reason and the comment text are cleared.
                        model.setReasonCode(null)
                        model.searchText = null
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        populateModeSpinner()
        // In direct receiving the location label reads "From:".
        if (directReceiving) requireView().findViewById<TextView>(R.id.lblLocation).text = "From:"
        requireView().findViewById<Button>(R.id.btnConfirm)
            .setOnClickListener { v: View -> onConfirmClicked(v) }
        if (lockMode) requireView().findViewById<Spinner>(R.id.spinnerMode).isEnabled = false
    }

    /**
     * Stores the scanned code and repopulates, which can move the mode spinner to the area's type.
     * All configured areas with that code are then collected.
     */
    fun handleScannedLocation(locationData: String, context: Context) {
        Log.d("Mode Fragment", "Location from scan $locationData")
        this.location = locationData
        populateModeSpinner()

        val locationAreas = BraroFenApplication.getInstance().configData
            .CrossdockResponse.LocationAreas.filter {
                it.LOCATION_AREA_CODE.equals(locationData, ignoreCase = true) }


        // With lockMode set, or with no configured area for the code, the user is alerted instead.
        if (locationAreas.isNotEmpty() && !lockMode) {
            if (requireView().findViewById<Spinner>(R.id.spinnerLocationArea).getVisibility() === View.VISIBLE) {
                var index = -1
                // Several areas can share a code; the first one found in the current area list is
                // used.
                for (area in locationAreas) {
                    index = (requireView().findViewById<Spinner>(R.id.spinnerLocationArea).adapter as LocationAreaAdapter)
                        .getPosition(area)
                    if (index != -1) break
                }
                if (index > -1) {
                    val selected = (requireView().findViewById<Spinner>(R.id.spinnerLocationArea).adapter as LocationAreaAdapter).getItem(
                        index
                    )
                    requireView().findViewById<Spinner>(R.id.spinnerLocationArea).setSelection(index)
                    // After selecting, confirm is pressed automatically unless the area is a
                    // Quarantine area, which leaves the user free to pick the required reason code
                    // first.
                    if (selected == null || selected.LOCATION_AREA_FUNCTION_TYPE_ID != Quarantine.typeId
                    ) requireView().findViewById<Button>(R.id.btnConfirm).performClick()
                }
            } else {
                // Text-field mode only fills in the first matching area's name and does not press
                // confirm.
                requireView().findViewById<AutoCompleteTextView>(R.id.txtLocationArea)
                    .setText(locationAreas[0].LOCATION_AREA_NAME)
            }
        } else {
            AppUtils.alertUser(context)
        }
    }
    /**
     * Presses the confirm button, so the same checks as a tap apply.
     */
    fun triggerConfirm() {
        requireView().findViewById<Button>(R.id.btnConfirm).performClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnModeListener; any other context throws here.
        if (context is OnModeListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnModeListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys match those written in newInstance. Without arguments every flag stays false and
        // location stays null.
        if (arguments != null) {
            initialFunctionType = requireArguments().getSerializable(ARG_PARAM1) as LocationAreaFunctionType?
            location = requireArguments().getString(ARG_PARAM2)
            quarantine = requireArguments().getBoolean("isQuarantine")
            loading = requireArguments().getBoolean("isLoading")
            lockMode = requireArguments().getBoolean("lockMode")
            directReceiving = requireArguments().getBoolean("directReceiving")
            dockSweep = requireArguments().getBoolean("dockSweep")
        }
        Log.d("Mode Fragment", "OnCreate lock mode " + lockMode)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            corp.logistics.matrixmobilescan.Support.R.layout.fragment_mode, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the stored location code when the fragment leaves its host.
        location = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        // the fragment initialization parameters
        private const val ARG_PARAM1 = "param1"
        /**
         * Key for the location code string.
         */
        private const val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment LocationModeFragment.
         */
        fun newInstance(
            locationAreaFunctionType: LocationAreaFunctionType,
            location: String, lockMode: Boolean, quarantine: Boolean,
            loading: Boolean, directReceiving: Boolean = false, dockSweep: Boolean = false
        ): LocationModeFragment {
            // The booleans use literal keys, while the function type and location use ARG_PARAM1
            // and ARG_PARAM2, all read back in onCreate.
            val fragment = LocationModeFragment()
            val args = Bundle()
            args.putSerializable(ARG_PARAM1, locationAreaFunctionType)
            args.putString(ARG_PARAM2, location)
            args.putBoolean("lockMode", lockMode)
            args.putBoolean("isQuarantine", quarantine)
            args.putBoolean("isLoading", loading)
            args.putBoolean("directReceiving", directReceiving)
            args.putBoolean("dockSweep", dockSweep)
            // Arguments are set before the fragment is returned, so onCreate can read them.
            fragment.arguments = args
            return fragment
        }
    }
}
