/*
 * Shows the scan view model's package list in a RecyclerView, filtered by one of three filter
 * options, optionally narrowed by master label, sorted by a chosen key and given to a new
 * PackageListAdapter on every rebuild. onCreate reads the arguments from newInstance and
 * subscribes to the view model's LiveData, and onActivityCreated wires the buttons and background
 * once the view exists. refreshList is the central path: resume, filter and sort clicks, and
 * package, bond and location-area updates all call it, and it reads the sort from shared
 * preferences and writes it back to the application object. Single-package updates go through
 * onPackageUpdated instead, which edits currentList in place and tells the existing adapter to
 * redraw. User actions are forwarded to the host activity through
 * OnListFragmentInteractionListener.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.brarofen.LocalDataStore
import app.scanner.LineDividerDecoration
import app.scanner.AppUtils
import app.ui.PackageListAdapter.FilterType

import com.google.android.material.textfield.TextInputEditText

import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener]
 * interface.
 */
class PackageListFragment : Fragment() {
    /**
     * Set in onAttach from the host context and cleared in onDetach; every forwarding handler
     * checks it for null, so actions after detach do nothing.
     */
    private var listener: OnListFragmentInteractionListener? = null
    private lateinit var viewModel: ScanViewModel
    /**
     * Set only by onSortClick, so the sort message appears once for a sort the user picked and not
     * on rebuilds caused by data changes.
     */
    private var showSortToast = false
    /**
     * Read from the "displayType" argument in onCreate; being lateinit, it must be set there
     * before any view callback reads it.
     */
    private lateinit var scanType: ScanDisplayType
    /**
     * Empty when no master id was passed; refreshList skips the master id filter for a blank
     * value.
     */
    private lateinit var masterId: String
    /**
     * When true the Work counter is shown, the toggle cycle includes MyWork, and scanned packages
     * that are in work drop out of the Scanned filter and count.
     */
    private var myWork: Boolean = false
    private var showInfo: Boolean = false
    private var showAlert: Boolean = false
    /**
     * The list handed to the adapter; refreshList replaces it with a fresh list, while
     * onPackageUpdated adds, removes or replaces entries in place.
     */
    private lateinit var currentList: MutableList<MBLXDockPkg>
    private var bondList: ArrayList<MBLFreightBond>? = null
    /**
     * Combined with INCLUDE_NON_RECEIVED_PACKAGES to form the last adapter argument.
     */
    private var loading: Boolean = false
    private lateinit var preferences: SharedPreferences
    /**
     * Starts as Scanned, but onCreate replaces it from the arguments and onActivityCreated forces
     * Count for every display type except Scan.
     */
    private var filter: FilterOption = FilterOption.Scanned

    /**
     * Exposes the current filter option, which changes through the toggle and the counter clicks.
     */
    fun getFilter() : FilterOption {
        return filter
    }

    /**
     * Runs after onCreateView, so requireView is safe to call here; it attaches all click and
     * refresh listeners, sets which counters and buttons are visible, and picks the background.
     */
    override fun onActivityCreated(
        savedInstanceState: Bundle?
    ) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { onRefresh() }
        requireView().findViewById<TextInputEditText>(R.id.txtBarcode)
            .setOnEditorActionListener { v, actionId, event -> onBarcodeEditorAction(v, actionId, event) }
        // Only in "UI" scan mode is the manual scan button made visible; otherwise it keeps its
        // layout visibility.
        val doubleScan = BraroFenApplication.getInstance().configData.CrossdockResponse.SCAN_MODE == "UI"
        if (doubleScan) {
            requireView().findViewById<ImageButton>(R.id.btnScan).visibility = View.VISIBLE
        }
        requireView().findViewById<ImageButton>(R.id.btnFilter).setOnClickListener {
            onCountToggleClick(it)
        }
        requireView().findViewById<TextView>(R.id.txtCount).setOnClickListener {
            onCountFilterClick(it)
        }
        requireView().findViewById<TextView>(R.id.txtWork).setOnClickListener {
            onMyWorkFilterClick(it)
        }
        requireView().findViewById<TextView>(R.id.txtWork).visibility =
            if (myWork) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.txtScanned).setOnClickListener {
            onScannedFilterClick(it)
        }
        requireView().findViewById<TextView>(R.id.txtScanned).visibility =
            if (scanType == ScanDisplayType.Master || scanType == ScanDisplayType.NoMaster) View.GONE else View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.btnSort).setOnClickListener{ onSortClick(it) }
        // A quarantine location area takes priority over the Remove_From_Quarantine mode; if
        // neither applies, the theme's colorBackground is used.
        if (viewModel.locationArea.value?.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Quarantine.typeId) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutContainer).background =
                ContextCompat.getDrawable(requireActivity(), R.drawable.quarantine)
        } else{
            if (viewModel.getModeType.value == LocationAreaFunctionType.Remove_From_Quarantine) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutContainer).background =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.remove_quarantine)
            } else {
                // resolveAttribute fills the TypedValue, and its resourceId is then loaded as a
                // drawable for the container.
                val value = TypedValue()
                activity?.theme?.resolveAttribute(
                    android.R.attr.colorBackground,
                    value,
                    true
                )
                requireView().findViewById<ConstraintLayout>(R.id.layoutContainer).background =
                    ContextCompat.getDrawable(requireActivity(), value.resourceId)
            }
        }

        requireView().findViewById<ImageButton>(R.id.btnScan).setOnClickListener { onScanActionClick(it) }
        // Every display type other than Scan starts on Count, overriding the filter argument; in
        // "BG" scan mode, or for Blind, the toggle button is hidden so it can't cycle away from
        // Count.
        when (scanType) {
            ScanDisplayType.Scan -> {}
            else -> {
                filter = FilterOption.Count
                if (BraroFenApplication.getInstance().configData.CrossdockResponse.SCAN_MODE == "BG")
                {
                    requireView().findViewById<ImageButton>(R.id.btnFilter).visibility = View.INVISIBLE
                }
                else if (scanType == ScanDisplayType.Blind)
                {
                    requireView().findViewById<ImageButton>(R.id.btnFilter).visibility = View.INVISIBLE
                }
            }
        }
        // Blind lists have no sort button, so they keep whatever sort was stored.
        if (scanType == ScanDisplayType.Blind) {
            requireView().findViewById<ImageButton>(R.id.btnSort).visibility = View.INVISIBLE
        }

        requireView().findViewById<ImageButton>(R.id.btnFinish).setOnClickListener { onFinishClick(it) }
    }

    /**
     * Stores the option both here and in the view model so they agree, rebuilds the list, then in
     * Receiving mode with ALTERNATE_AREA shows the finish button only under Count.
     */
    private fun applyFilter(filterOption: FilterOption) {
        filter = filterOption
        viewModel.filterType = filter

        refreshList()

        if (viewModel.getModeType.value == LocationAreaFunctionType.Receiving && BraroFenApplication.getInstance().configData.CrossdockResponse.ALTERNATE_AREA) {
            requireView().findViewById<ImageButton>(R.id.btnFinish).visibility =
                if (filter == FilterOption.Count) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * The host must implement the listener; any other host makes attach throw, so the error
     * surfaces at attach rather than at the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The "displayType" and "filter" arguments are cast to non-null types, so both must be
            // present; newInstance puts both.
            scanType = it.getSerializable("displayType") as ScanDisplayType
            masterId = it.getString("masterId", "")
            filter = it.getSerializable("filter") as FilterOption
            // newInstance puts "bond" even when it is null, so this check leaves bondList null in
            // that case.
            if (it.getSerializable("bond") != null) {
                bondList = it.getSerializable("bond") as ArrayList<MBLFreightBond>
            }
            myWork = it.getBoolean("myWork", false)
            showAlert = it.getBoolean("alert", false)
            showInfo = it.getBoolean("info", false)
            loading = it.getBoolean("loading", false)
        }

        // Holds the persisted sort key that refreshList reads and onSortClick writes.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // The view model is scoped to the activity, so it is shared with anything else in that
        // activity that asks for ScanViewModel; the observers use this fragment as lifecycle
        // owner.
        viewModel = ViewModelProvider(requireActivity()).get(ScanViewModel::class.java)
        viewModel.getPackages.observe(this, Observer { onPackagesChanged(it) })
        viewModel.freightBondList.observe(this, Observer { onBondsChanged(it) })
        viewModel.gcPackage.observe(this, Observer { onPackageGcChanged(it) })
        viewModel.xdockPackage.observe( this, Observer { onPackageUpdated(it) })
        // The location area observer is registered only if the mode is Trip_Staging at creation
        // time; a later mode change does not add it.
        if (viewModel.getModeType.value == LocationAreaFunctionType.Trip_Staging) {
            viewModel.selectedLocationArea.observe(this, Observer { onLocationAreaChanged(it) })
        }
        viewModel.quarantineEnabled.observe(this, Observer { onBackgroundChanged(it) })
    }

    /**
     * Inflates the layout and sets up the list's layout manager and divider; no adapter is set
     * here, since refreshList creates one.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_xdockpkg_list, container, false)

        val recyclerView: RecyclerView = view.findViewById(R.id.packageList)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(LineDividerDecoration(requireActivity()))

        // The barcode field is passed to LocalDataStore.enableTextInput only when the application
        // reports no on-screen keyboard.
        if (!BraroFenApplication.getInstance().isOnScreenKeyboard) {
            val editText = view.findViewById<TextInputEditText>(R.id.txtBarcode)
            LocalDataStore.enableTextInput(editText)
        }

        // Starts from the application-wide sort if one is set; refreshList may then replace it
        // with the stored preference.
        val savedSort = BraroFenApplication.getInstance().scanSettings
        if (savedSort != null) {
            viewModel.sortBy = savedSort
        }

        // Same finish-button rule as applyFilter, applied here with the filter from the arguments.
        if (viewModel.getModeType.value == LocationAreaFunctionType.Receiving && BraroFenApplication.getInstance().configData.CrossdockResponse.ALTERNATE_AREA) {
            view.findViewById<ImageButton>(R.id.btnFinish).visibility =
                if (filter == FilterOption.Count) View.VISIBLE else View.INVISIBLE
        }


        return view
    }

    /**
     * Rebuilds on every resume so the list reflects package data that changed while the fragment
     * was paused.
     */
    override fun onResume(){
        super.onResume()
        refreshList()
    }

    private fun refreshList() {
        // A stored preference overrides the sort taken from the application in onCreateView, and
        // the end of this function copies the result back to the application.
        val savedSort = preferences.getString("xDoc_package_sort", "")
        // FilterType.valueOf throws for a name that is not a FilterType constant; onSortClick
        // stores only enum names.
        if (savedSort != null && !savedSort.isNullOrEmpty()) {
            viewModel.sortBy = FilterType.valueOf(savedSort)
        }
        // With no package data yet, only Blind gets an empty adapter so its list has one; other
        // display types return and keep their previous adapter and counts.
        if (viewModel.getPackages.value == null){
            if (scanType == ScanDisplayType.Blind) {
                currentList = arrayListOf()
                with(requireView().findViewById<RecyclerView>(R.id.packageList)){
                    adapter = PackageListAdapter(currentList, listener, viewModel.sortBy, true, showAlert, viewModel.getModeType.value!!, null, false, (viewModel.gcPackageList.value as ArrayList<MBLPackageGC>?), bondList, showInfo, BraroFenApplication.getInstance().configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES && loading)
                }
            }

            return
        }
        // Count keeps unscanned packages and MyWork keeps in-work packages whether scanned or not.
        // Scanned keeps a scanned package if myWork is false, if it is not in work, or if its
        // QUARANTINE_REASON_CODE_ID is set and equals 101703. Example: with myWork true, a scanned
        // in-work package without that code is left out of Scanned but appears under MyWork.
        var list = when (filter) {
            FilterOption.Count -> ArrayList(viewModel.getPackages.value!!.filter { !it.isScanned })
            FilterOption.Scanned -> ArrayList(viewModel.getPackages.value!!.filter { it.isScanned && ((!it.QUARANTINE_REASON_CODE_IDIsNull && it.QUARANTINE_REASON_CODE_ID == 101703) || (myWork && !it.isInWork) || !myWork) })
            FilterOption.MyWork -> ArrayList(viewModel.getPackages.value!!.filter { it.isInWork })
        }

        // Master shows only packages with a master label, NoMaster only those without.
        // masterLabelIsNull is true for NoMaster.
        if (scanType == ScanDisplayType.Master || scanType == ScanDisplayType.NoMaster) {
            val masterLabelIsNull = scanType == ScanDisplayType.NoMaster
            list = ArrayList(list.filter { (it.MASTER_LABELIsNull == masterLabelIsNull) })
        }

        // Applied after the master or no-master rule, so a non-blank id keeps only exact
        // MASTER_LABEL matches among what is left.
        if (masterId.isNotBlank()) {
            list = ArrayList(list.filter { it.MASTER_LABEL == masterId })
        }

        val sortMessage: String
        // Each case sets sortMessage, so it is always assigned before the toast check below.
        val sortedList = when(viewModel.sortBy){
            FilterType.Package -> {
                val res = list.sortedWith(PackageLabelComparator())
                sortMessage = "Sorting by Package Label"

                res
            }
            FilterType.Dest -> {
                val res = list.sortedWith(DestAliasComparator())
                sortMessage = "Sorting by Dest Alias"
                res
            }
            FilterType.Master -> {
                val res = list.sortedWith(MasterLabelComparator())
                sortMessage = "Sorting by Master Label"
                res
            }
            FilterType.SO -> {
                val res = list.sortedWith(ShippingOrderComparator())
                sortMessage = "Sorting by Shipping Order"
                res
            }
            FilterType.LocationArea -> {
                val res = list.sortedWith(LocationAreaCodeComparator())
                sortMessage = "Sorting by Location Area"
                res
            }
            FilterType.GO -> {
                val res = list.sortedWith(GroundTrackingIdComparator())
                sortMessage = "Sorting by Ground Order"
                res
            }
            FilterType.SID -> {
                val res = list.sortedWith(ShipmentIdComparator())
                sortMessage = "Sorting by Shipment Id"
                res
            }
            FilterType.NonReceivedPackage -> {
                // Packages with no IB_STOP_DETAIL_INSTANCE_ID come first and the rest follow, each
                // group keeping its incoming order.
                val notReceived = list.filter { it.IB_STOP_DETAIL_INSTANCE_IDIsNull }
                val received = list.filter { !it.IB_STOP_DETAIL_INSTANCE_IDIsNull }

                val res = notReceived + received
                sortMessage = "Sorting by Non Received Packages"
                res
            }
        }

        if (showSortToast) {
            Toast.makeText(activity, sortMessage, Toast.LENGTH_SHORT).show()
            showSortToast = false
        }
        var completeSortedList = sortedList

        // In "UI" scan mode, under Count or MyWork, a second stable sort by isPending puts
        // non-pending packages first and keeps the chosen order within each group. Example: labels
        // A (pending), B, C (pending) sorted by label become B, A, C.
        if (BraroFenApplication.getInstance().configData.CrossdockResponse.SCAN_MODE == "UI" && (filter == FilterOption.Count || filter == FilterOption.MyWork)) {
            completeSortedList = completeSortedList.sortedWith(PendingComparator())
        }

        // A new mutable copy, so onPackageUpdated can edit it without touching the sorted result.
        currentList = completeSortedList.toMutableList()

        // Counters are refreshed before the adapter is replaced, and they use the whole package
        // list rather than the filtered one.
        updateCounts()
        with(requireView().findViewById<RecyclerView>(R.id.packageList)){
            val selectedLocationArea = if (viewModel.getModeType.value == LocationAreaFunctionType.Trip_Staging) viewModel.selectedLocationArea.value else null
            // A new adapter is built on every rebuild. The selected location area is passed only
            // in Trip_Staging, and the flag after it is true only in Receiving mode with
            // ALTERNATE_AREA under the Scanned filter.
            adapter = PackageListAdapter(currentList, listener, viewModel.sortBy, scanType == ScanDisplayType.Blind, showAlert, viewModel.getModeType.value!!, selectedLocationArea, viewModel.getModeType.value == LocationAreaFunctionType.Receiving && BraroFenApplication.getInstance().configData.CrossdockResponse.ALTERNATE_AREA && filter == FilterOption.Scanned, (viewModel.gcPackageList.value as ArrayList<MBLPackageGC>?), bondList, showInfo, BraroFenApplication.getInstance().configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES && loading)

        }
        // Written back so the next onCreateView starts from the same sort.
        BraroFenApplication.getInstance().scanSettings = viewModel.sortBy
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * A swipe is only forwarded; the spinner stops in onPackagesChanged when a new package list is
     * posted.
     */
    private fun onRefresh() {
        if (listener != null) {
            listener!!.onPackageListRefreshRequested()
        }
    }

    /**
     * Acts on IME_ACTION_UNSPECIFIED and IME_ACTION_DONE, returning true for them even when the
     * field is empty; other actions return false and keep their default handling. A non-empty
     * value is trimmed, submitted, then the field is cleared and the keyboard hidden.
     */
    private fun onBarcodeEditorAction(view: TextView, actionId: Int, event: KeyEvent?) : Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
            val text = requireView().findViewById<TextInputEditText>(R.id.txtBarcode).text
            if (!text.isNullOrEmpty()) {
                if (listener != null) {
                    listener!!.onBarcodeSubmitted(text.trim().toString())
                }
                requireView().findViewById<TextInputEditText>(R.id.txtBarcode).setText("")
                AppUtils.hideKeyboard(requireActivity(), requireView().findViewById<TextInputEditText>(R.id.txtBarcode))
            }
            handled = true
        }
        return handled
    }

    /**
     * Cycles the filter: with myWork on, Count goes to MyWork, MyWork to Scanned and Scanned to
     * Count; with myWork off, Count goes to Scanned and back. Afterwards it follows the same steps
     * as applyFilter.
     */
    private fun onCountToggleClick(view: View) {
        filter = if (filter == FilterOption.Count && myWork) FilterOption.MyWork else if (filter == FilterOption.MyWork || filter ==  FilterOption.Count) FilterOption.Scanned else FilterOption.Count
        viewModel.filterType = filter

        refreshList()

        if (viewModel.getModeType.value == LocationAreaFunctionType.Receiving && BraroFenApplication.getInstance().configData.CrossdockResponse.ALTERNATE_AREA) {
            requireView().findViewById<ImageButton>(R.id.btnFinish).visibility =
                if (filter == FilterOption.Count) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun onCountFilterClick(view: View) {
        applyFilter(FilterOption.Count)
    }

    private fun onMyWorkFilterClick(view: View) {
        applyFilter(FilterOption.MyWork)
    }

    private fun onScannedFilterClick(view: View) {
        applyFilter(FilterOption.Scanned)
    }

    /**
     * With no packages it shows a toast and leaves the sort unchanged, which also guards the index
     * 0 reads below.
     */
    private fun onSortClick(view: View) {
        val pkgList = viewModel.getPackages.value
        if (pkgList.isNullOrEmpty()) {
            Toast.makeText(activity, "No packages to sort", Toast.LENGTH_SHORT).show()
            return
        }
        // Cycle: Package, Master, GO, SID, Dest, then NonReceivedPackage only in Loading mode with
        // INCLUDE_NON_RECEIVED_PACKAGES. Otherwise Dest goes to SO, or to Package when the first
        // package has no shipping order number. SO goes to LocationArea in Trip_Staging, else
        // Package. Only the first package's shipping order is checked.
        viewModel.sortBy = when(viewModel.sortBy){
            FilterType.Package -> FilterType.Master
            FilterType.Master -> FilterType.GO
            FilterType.GO -> FilterType.SID
            FilterType.SID -> FilterType.Dest
            FilterType.Dest -> {
                if (BraroFenApplication.getInstance().configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES && viewModel.getModeType.value!! == LocationAreaFunctionType.Loading)
                    FilterType.NonReceivedPackage
                else{
                    val pkg = viewModel.getPackages.value!![0]
                    if (pkg.SHIPPING_ORDER_NUMBER.isNullOrEmpty()) FilterType.Package else FilterType.SO
                }
            }
            FilterType.SO -> if (viewModel.getModeType.value!! == LocationAreaFunctionType.Trip_Staging) FilterType.LocationArea else FilterType.Package
            FilterType.NonReceivedPackage -> {
                val pkg = viewModel.getPackages.value!![0]
                if (pkg.SHIPPING_ORDER_NUMBER.isNullOrEmpty()) FilterType.Package else FilterType.SO
            }
            FilterType.LocationArea -> FilterType.Package
        }
        showSortToast = true
        // Saved before the rebuild because refreshList reads the sort back from preferences and
        // would otherwise restore the old one.
        preferences.edit().putString("xDoc_package_sort", viewModel.sortBy.name).apply()
        refreshList()
    }

    private fun onScanActionClick(view: View){
        if (listener != null) {
            listener!!.onScanRequested()
        }
    }

    /**
     * The finish button forwards an undo request to the host.
     */
    private fun onFinishClick(view: View){
        if (listener != null) {
            listener!!.onUndoRequested()
        }
    }

    /**
     * A whole new package list stops the refresh spinner and triggers a full rebuild.
     */
    private fun onPackagesChanged(it: java.util.ArrayList<MBLXDockPkg>?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        refreshList()
    }

    /**
     * Applies one package change to currentList without rebuilding or re-sorting; new packages are
     * appended at the end.
     */
    private fun onPackageUpdated(it: MBLXDockPkg) {
        Log.d("XDOCKPkgFragment", "Package update received")
        var handled = false
        // stays true unless the update left the list unchanged
        var changed = true
        // Loading mode with INCLUDE_NON_RECEIVED_PACKAGES: under Count, a listed package gets
        // isScanned set to true only when its LOCATION_AREA_ID matches none of the configured
        // location areas. Such a package is removed, any other one replaces its entry in place.
        // This changes isScanned on the incoming object.
        if (viewModel.getModeType.value == LocationAreaFunctionType.Loading && BraroFenApplication.getInstance().configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES) {
            val found = currentList.indexOfFirst { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }
            if (found != -1 && filter == FilterOption.Count) {
                it.isScanned = BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas.indexOfFirst { l -> l.LOCATION_AREA_ID == it.LOCATION_AREA_ID } == -1
                if (it.isScanned) {
                    currentList.removeAt(found)
                } else {
                    currentList[found] = it
                }
                handled = true
            }
        }

        if (!handled) {
            when (viewModel.getModeType.value) {
                // In these modes a package whose scanned state does not fit the filter is removed
                // if listed; one that fits and is not listed is appended. Example: under Count, an
                // update with isScanned true removes the listed package.
                LocationAreaFunctionType.Loading, LocationAreaFunctionType.Undo, LocationAreaFunctionType.UndoQuarantine -> {
                    val found = currentList.firstOrNull { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }
                    if ((filter == FilterOption.Count && it.isScanned)
                        || (filter == FilterOption.Scanned && !it.isScanned)) {
                        if (found != null){
                            currentList.remove(found)
                        } else {
                            changed = false
                        }
                    }
                    else if (((filter == FilterOption.Scanned && it.isScanned) || filter == FilterOption.Count  || !it.isScanned) && found == null) {
                        currentList.add(it)
                    } else {
                        changed = false
                    }
                }
                else -> if (scanType != ScanDisplayType.Blind || !it.isScanned) {
                    if (filter == FilterOption.MyWork && it.isInWork){
                        currentList.add(it)
                    }
                    else if (filter != FilterOption.Scanned || !it.isScanned || currentList.any { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }) {
                        val found =
                            currentList.firstOrNull { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }
                        if (found != null) {
                            currentList.remove(found)
                        } else {
                            changed = false
                        }

                    } else {
                        currentList.add(it)
                    }
                } else {
                    // In Blind mode each scanned package update is appended, and the blind counter
                    // shows the list size.
                    currentList.add(it)
                }
            }
            // Under MyWork, an update that changed nothing in the branches above still removes the
            // package if it is listed.
            if (!changed && filter == FilterOption.MyWork) {
                val found = currentList.firstOrNull { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }
                if (found != null) {
                    currentList.remove(found)
                }
            }
        }

        // Redraws all rows rather than one position, then the counters are recomputed.
        requireView().findViewById<RecyclerView>(R.id.packageList).adapter?.notifyDataSetChanged()
        Log.d("XDOCKPkgFragment", "List notified")
        updateCounts()
    }

    /**
     * Registered only in Trip_Staging; the rebuild gives the new adapter the newly selected area.
     */
    private fun onLocationAreaChanged(it: MBLXDockLocationArea?) {
        refreshList()
    }

    /**
     * Only true resets the container to the theme background; false leaves the background chosen
     * in onActivityCreated.
     */
    private fun onBackgroundChanged(it: Boolean) {
        if (it) {
            val value = TypedValue()
            activity?.theme?.resolveAttribute(
                android.R.attr.colorBackground,
                value,
                true
            )
            requireView().findViewById<ConstraintLayout>(R.id.layoutContainer).background =
                ContextCompat.getDrawable(requireActivity(), value.resourceId)
        }
    }

    /**
     * Replaces the bonds from the arguments with the posted list and rebuilds so the new adapter
     * receives them.
     */
    private fun onBondsChanged(it: ArrayList<MBLFreightBond>?) {
        bondList = it

        refreshList()
    }

    /**
     * Only redraws; the adapter reads gcPackageList from the view model when refreshList builds
     * it.
     */
    private fun onPackageGcChanged(it: MBLPackageGC) {
        requireView().findViewById<RecyclerView>(R.id.packageList).adapter?.notifyDataSetChanged()
    }

    /**
     * Shows the package totals; blind scans only show the size of the current list.
     */
    @SuppressLint("SetTextI18n")
    private fun updateCounts() {
        if (scanType == ScanDisplayType.Blind) {
            requireView().findViewById<TextView>(R.id.txtBlindCount).text = "Count: " + currentList.size
            return
        }
        // Each package is counted once: first by the same Scanned rule refreshList uses, otherwise
        // unscanned ones go to Count, and the remaining scanned in-work ones go to Work. With
        // myWork false every scanned package counts as Scanned, so Work stays 0.
        var countTotal = 0
        var workTotal = 0
        var scannedTotal = 0
        for (pkg in viewModel.getPackages.value!!) {
            if (pkg.isScanned && ((!pkg.QUARANTINE_REASON_CODE_IDIsNull && pkg.QUARANTINE_REASON_CODE_ID == 101703) || (myWork && !pkg.isInWork) || !myWork)) {
                scannedTotal++
                continue
            }
            if (!pkg.isScanned) {
                countTotal++
                continue
            }
            if (pkg.isInWork) {
                workTotal++
            }
        }
        val countView = requireView().findViewById<TextView>(R.id.txtCount)
        countView.text = "Count: $countTotal"
        // The active filter's counter is painted red; 0 is a transparent color, which clears the
        // others.
        countView.setBackgroundColor(if (filter == FilterOption.Count) Color.RED else 0)
        val workView = requireView().findViewById<TextView>(R.id.txtWork)
        workView.text = "Work: $workTotal"
        workView.setBackgroundColor(if (filter == FilterOption.MyWork) Color.RED else 0)
        val scannedView = requireView().findViewById<TextView>(R.id.txtScanned)
        scannedView.text = "Scanned: $scannedTotal"
        scannedView.setBackgroundColor(if (filter == FilterOption.Scanned) Color.RED else 0)
    }

    /**
     * Master and NoMaster filter by whether a master label is present and hide the Scanned
     * counter; Blind hides the sort and filter buttons and counts only the shown list; Scan keeps
     * the filter from the arguments.
     */
    enum class ScanDisplayType {
        Scan,
        Master,
        NoMaster,
        Blind
    }

    /**
     * The chosen value is also copied to the view model's filterType whenever the user changes it.
     */
    enum class FilterOption {
        Scanned,
        MyWork,
        Count
    }

    /**
     * Orders by isPending with false before true; used only as the second, stable pass in
     * refreshList.
     */
    class PendingComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.isPending, o2!!.isPending)
        }

    }

    /**
     * The sort comparators below compare one field with compareValues, which puts null values
     * first; they throw for a null package because of the non-null assertions.
     */
    class PackageLabelComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.PACKAGE_LABEL, o2!!.PACKAGE_LABEL)
        }
    }

    class DestAliasComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.ULTIMATE_DEST_ALIAS, o2!!.ULTIMATE_DEST_ALIAS)
        }
    }


    class MasterLabelComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.MASTER_LABEL, o2!!.MASTER_LABEL)
        }
    }

    class ShippingOrderComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.SHIPPING_ORDER_NUMBER, o2!!.SHIPPING_ORDER_NUMBER)
        }
    }

    /**
     * Reached only through the Trip_Staging step of the sort cycle.
     */
    class LocationAreaCodeComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.LOCATION_AREA_CODE, o2!!.LOCATION_AREA_CODE)
        }
    }

    /**
     * Selected as FilterType.GO, whose toast reads "Sorting by Ground Order".
     */
    class GroundTrackingIdComparator  : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.GROUND_TRACKING_ID, o2!!.GROUND_TRACKING_ID)
        }
    }

    class ShipmentIdComparator : Comparator<MBLXDockPkg> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            return compareValues(o1!!.EM_SHIPMENT_ID, o2!!.EM_SHIPMENT_ID)
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */

    interface OnListFragmentInteractionListener {
        /**
         * Sent by the swipe-to-refresh gesture; the spinner keeps running until getPackages posts
         * a new list.
         */
        fun onPackageListRefreshRequested()
        /**
         * Not called in this fragment; the listener is passed to each PackageListAdapter.
         */
        fun onPackageClicked(item: MBLXDockPkg)
        fun onBarcodeSubmitted(barcode: String)
        fun onPackageSelected(item: MBLXDockPkg, bond: MBLFreightBond?)
        /**
         * Sent by the finish button.
         */
        fun onUndoRequested()
        /**
         * Sent by the scan button, which is shown only in "UI" scan mode.
         */
        fun onScanRequested()
    }

    companion object {

        /**
         * Builds the argument bundle that onCreate reads; a null masterId is left out, so onCreate
         * falls back to an empty string, and bondList is put even when null.
         */
        fun newInstance(scanDisplayType: ScanDisplayType,
                        masterId: String?,
                        filter: FilterOption,
                        myWork: Boolean,
                        showInfo: Boolean,
                        showAlert: Boolean,
                        bondList: ArrayList<MBLFreightBond>?,
                        loading: Boolean): PackageListFragment {
            val fragment = PackageListFragment()
            val args = Bundle()
            args.putSerializable("displayType", scanDisplayType)
            args.putBoolean("myWork", myWork)
            args.putBoolean("info", showInfo)
            args.putBoolean("alert", showAlert)
            if (masterId != null){
                args.putString("masterId", masterId)
            }
            args.putSerializable("filter", filter)
            args.putSerializable("bond", bondList)
            args.putBoolean("loading", loading)

            fragment.arguments = args
            return fragment
        }
    }
}
