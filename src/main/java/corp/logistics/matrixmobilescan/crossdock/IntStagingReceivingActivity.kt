/*
 * Runs a crossdock staging screen: scanned package barcodes are looked up, collected in a list
 * held by ScanViewModel, and then assigned to a location area or a trip in one or more upload
 * requests. onScan sorts each barcode by configured preambles into an area, trip, master or
 * package label, and area and trip choices reach processLocationArea, which batches the unscanned
 * packages for sendPackageRequest. Every request goes through one NetworkFragment, and replies are
 * parsed in onNetworkResult, which the "xdock" local broadcast receiver also calls. Only one
 * request runs at a time: requestPending and currentAction are set just before a download starts,
 * staging batches built meanwhile wait in requestStack and truckStack, and finishLoading clears
 * requestPending and the wait screen only once that queue is empty. Package lookups and
 * goods-condition inserts, deletes and status changes share the channel but are dropped, not
 * queued, while a request is pending.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.scanner.AppUtils
import app.ui.AddGoodsConditionDialog
import app.ui.CrossdockHelper
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.GoodsConditionDialog
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.ScanViewModel
import app.ui.WaitFragment
import app.ui.PackageListFragment
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import java.util.Date
import java.util.Stack

/**
 * Implements the callbacks of the package list, the trip or area chooser, the not-found sheet, the
 * goods-condition dialogs and the network fragment, so all of those report back here and this
 * activity decides what to send next.
 */
class IntStagingReceivingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener, DirectReceivingFragment.TripListener,
    NotFoundBottomSheet.OnNotFoundResultListener, AddGoodsConditionDialog.ConditionListener,
    GcListFragment.OnGcRemoveListener, GoodsConditionDialog.OnStatusSelectedListener, NetworkListener {
    /**
     * Root view built in onCreate. The inflated staging layout is its only child, and it is later
     * handed to CrossdockHelper together with the message label id to set the bottom sheet's peek
     * height.
     */
    private lateinit var mainLayout: FrameLayout
    private lateinit var networkFragment: NetworkFragment
    /**
     * True from the moment a download is started until finishLoading runs with an empty
     * requestStack. While it is true, new package lookups and goods-condition changes are ignored
     * and staging batches are queued instead.
     */
    private var requestPending = false
    /**
     * Area most recently chosen by a scan or seen by the locationArea observer. After an upload
     * succeeds, updatePackage stamps packages with it. navigateToLocation moves it back into the
     * view model and clears it.
     */
    private var selectedArea: MBLXDockLocationArea? = null

    /**
     * Not-found bottom sheet awaiting a result. While it is set, navigateToLocation forwards a
     * code to it, and onResult removes it from the fragment manager and clears the field.
     */
    private var pendingFragment: NotFoundBottomSheet? = null
    /**
     * Condition whose deletion is in flight. onGcRemoved sets it and the DeletePackageGC branch of
     * onNetworkResult consumes it with !!, so it must be set whenever that action's reply arrives.
     */
    private var pendingGoodsCondition: MBLPackageGC? = null
    private val viewModel: ScanViewModel by viewModels()

    /**
     * Shipment legs from the launch intent plus any NEXT_LEGS returned by lookups.
     * processLocationArea checks unscanned packages against them for a truck load, and they are
     * cleared after a non-scan reply once no batches are queued.
     */
    private var nextLegs = ArrayList<ShipmentLegAssn>()
    /**
     * Selects how onNetworkResult reads the next reply, so it must be assigned before each
     * download starts and not changed until the reply has been handled.
     */
    private var currentAction = "scan"
    /**
     * Staging batches built while another request was in flight. java.util.Stack pops the most
     * recently pushed batch, so queued batches are sent newest first.
     */
    private var requestStack = Stack<CrossdockRequest>()
    /**
     * Whether each queued batch goes to the load endpoint, in the same order as requestStack.
     */
    private var truckStack = Stack<Boolean>()
    /**
     * Packages of the staging request now in flight. After its reply, each one is marked scanned
     * through updatePackage and the field is reset to an empty list, so lookup and goods-condition
     * replies find nothing to mark.
     */
    private var packagesToProcess = ArrayList<MBLXDockPkg>()

    /**
     * Passes the pushData string of an "xdock" local broadcast into onNetworkResult, where it is
     * interpreted according to whatever currentAction holds at that moment. A broadcast without
     * that extra is only logged.
     */
    private val scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val text = intent.getStringExtra("pushData")
            Log.d("receiver", "Got broadcast message")
            if (text != null) {
                onNetworkResult(text)
            }
        }
    }

    /**
     * A removal made while a request is pending is neither sent nor queued. pendingGoodsCondition
     * is set only when the request is sent, and the delete branch of the response handler removes whatever it holds.
     */
    override fun onGcRemoved(mblPackageGC: MBLPackageGC) {
        // The delete request carries just this one condition in GOODS_CONDITIONS and no package
        // list.
        val request = CrossdockHelper.buildCrossdockRequest()
        val goodsConditions = arrayOf(mblPackageGC)
        request.setGOODS_CONDITIONS(arrayListOf(*goodsConditions))
        if (!requestPending) {
            requestPending = true
            currentAction = "DeletePackageGC"
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait")
                .commit()
            // Stored before the download starts so the reply handler knows which condition to take
            // out of the view model.
            pendingGoodsCondition = mblPackageGC
            networkFragment.setUrl(BraroFenService.deletePackageGCEndpoint)
            networkFragment.startDownload(AppUtils.gson.toJson(request))
        }
    }

    /**
     * Asks the system ConnectivityManager for the active network, which is null when the device
     * has none.
     */
    override fun getNetworkInfo(): NetworkInfo? {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo
        }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        // Unregisters the receiver added in onCreate before the superclass teardown, so no later
        // push payload reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver)
        super.onDestroy()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Saves the session, writes the application's current trip as JSON to a file named "trip"
        // when there is one, and lets the application object add its own state before the
        // superclass saves view state.
        LocalDataStore.saveSession(savedInstanceState)
        val braroFenApplication = app as BraroFenApplication
        if (braroFenApplication.currentTrip != null) {
            val tripData = AppUtils.gson.toJson(braroFenApplication.currentTrip)
            AppUtils
                .writeFile(applicationContext, "trip", tripData)
        }
        braroFenApplication.saveState(savedInstanceState)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Back never pops the fragment back stack here. Every press asks for exit confirmation
     * instead.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    private fun showExitDialog() {
        AlertDialog.Builder(this)
            .setTitle("Staging")
            .setMessage("Are you sure you want to exit?") // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .setPositiveButton("Exit"
            ) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                // Ending the activity triggers onDestroy, which unregisters the broadcast
                // receiver.
                finish()
            }
            .show()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainLayout = FrameLayout(this)
        val bottomSheet = layoutInflater.inflate(R.layout.activity_stag_receiving_full, null, false)
        mainLayout.addView(bottomSheet)
        setContentView(mainLayout)
        // This first list receives the view model's freight bonds, cast to a Java ArrayList and
        // null when there are none. showPackageListIfNeeded later rebuilds the list with null in
        // that argument.
        val fragment = PackageListFragment.newInstance(PackageListFragment.ScanDisplayType.Scan, null,
            PackageListFragment.FilterOption.Count, false, false,
            true, viewModel.freightBondList.value as java.util.ArrayList<MBLFreightBond>?, false)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainContent, fragment)
            .addToBackStack("PkgList")
            .commit()


        val btnExit = findViewById<ImageView>(R.id.btnExit)
        btnExit.setOnClickListener { showExitDialog() }

        val sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet))
        // CrossdockHelper sets the collapsed height of the sheet from mainLayout and the
        // current-message label.
        CrossdockHelper.setPeekHeightOnLayout(mainLayout, R.id.lblCurrentMessage, sheetBehavior)

        // Without a nextLeg extra the empty list stays. The extra is cast unchecked, so it has to
        // be an ArrayList of ShipmentLegAssn, as start puts it.
        val legs = intent.getSerializableExtra("nextLeg")
        if (legs != null) {
            nextLegs = legs as ArrayList<ShipmentLegAssn>
        }
        // Staging is the default function type. onReceivingSelected switches it to Loading for a
        // trip and back to Staging for an area.
        viewModel.setFunctionType(LocationAreaFunctionType.Staging)

        // Lookup endpoint is only the starting URL. Every sender calls setUrl again before
        // startDownload.
        networkFragment = NetworkFragment.newInstance(supportFragmentManager, BraroFenService.packageForRecvOrStagingEndpoint)

        // Seeds an empty list only when the view model has none, so a retained list survives
        // recreation and later code can read getPackages.value with !!.
        if (viewModel.getPackages.value == null) {
            val filteredPkgs: java.util.ArrayList<MBLXDockPkg> = java.util.ArrayList()
            viewModel.setPackages(filteredPkgs)
        }

        findViewById<AppCompatTextView>(R.id.lblLocationArea).text = "Set Location Area"
        findViewById<AppCompatTextView>(R.id.lblFunctionType).text = "Staging"

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(scanReceiver, IntentFilter("xdock"))

        // A non-null area shows its name, becomes selectedArea and brings back the package list if
        // it is gone. A null area resets the label and shows the current function type with
        // underscores replaced by spaces, for example "UndoQuarantine" stays as is while
        // "Some_Type" becomes "Some Type".
        viewModel.locationArea.observe(this) { t ->
            if (t != null) {
                findViewById<AppCompatTextView>(R.id.lblLocationArea).text = t.LOCATION_AREA_NAME
                selectedArea = t
                showPackageListIfNeeded()
            } else {
                findViewById<AppCompatTextView>(R.id.lblLocationArea).text = "Set Location Area"
                findViewById<AppCompatTextView>(R.id.lblFunctionType).text = viewModel.functionType.value?.name?.replace("_", " ")
            }

        }
        // Reset location area and function type
        findViewById<AppCompatTextView>(R.id.lblLocationArea).setOnClickListener { navigateToLocation(code = "", if (viewModel.selectedLocationArea.value != null) (viewModel.selectedLocationArea.value as MBLXDockLocationArea).LOCATION_AREA_CODE!! else "") }
        // Both labels call navigateToLocation with a blank code. That clears the view model's
        // area, reason code and search text and then opens the direct-receiving chooser preloaded
        // with the selected area's code, or with an empty code when no area is selected. The code
        // is read when the label is clicked.
        findViewById<AppCompatTextView>(R.id.lblFunctionType).setOnClickListener { navigateToLocation(code = "", if (viewModel.selectedLocationArea.value != null) (viewModel.selectedLocationArea.value as MBLXDockLocationArea).LOCATION_AREA_CODE!! else "") }
    }

    /**
     * Confirming only clears isPending on the packages in the current list. No request is sent
     * from here.
     */
    override fun onScanRequested() {
        AlertDialog.Builder(this)
            .setTitle("Upload")
            .setMessage("Are you ready to upload your scans?")
            .setPositiveButton(android.R.string.yes) { _, _ ->
                val list = viewModel.getPackages.value!!
                list.filter { it.isPending }.forEach { it.isPending = false }
            } // A null listener allows the button to dismiss the dialog and take no further action.
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    override fun onBarcodeSubmitted(data: String) {
        onScan(data)
    }

    /**
     * Builds the action list. Details is always offered. Add Goods Condition appears only for an
     * unscanned package when config.GC is on, and Undo is put first for unscanned packages, giving
     * Undo, Details, Add Goods Condition in that case. A scanned package offers only Details.
     */
    override fun onPackageSelected(selectedPkg: MBLXDockPkg, bond: MBLFreightBond?) {
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        arrayAdapter.add("Details")
        if (!selectedPkg.isScanned) {
            val config = (app as BraroFenApplication).configData.CrossdockResponse
            if (config.GC) arrayAdapter.add("Add Goods Condition")
        }
        if (!selectedPkg.isScanned) arrayAdapter.insert("Undo", 0)
        AlertDialog.Builder(this).setTitle("Package " + (selectedPkg.PACKAGE_LABEL ?: "")).setAdapter(arrayAdapter) { dialogInterface: DialogInterface, i: Int ->
            val item = arrayAdapter.getItem(i)
            if (item == "Details") {
                var destination: String?
                destination = ""
                val destIsNull = selectedPkg.ULTIMATE_DEST_ALIASIsNull
                destination = if (destIsNull) "" else selectedPkg.ULTIMATE_DEST_ALIAS
                var locationArea: String?
                locationArea = ""
                val locationAreaIsNull = selectedPkg.LOCATION_AREA_NAMEIsNull
                locationArea = if (locationAreaIsNull) "" else selectedPkg.LOCATION_AREA_NAME
                var scanDate: String?
                scanDate = ""
                if (!selectedPkg.EVENT_DATETIMEIsNull) {
                    val eDate = selectedPkg.EVENT_DATETIME
                    scanDate = if (eDate == null) null else AppUtils.formatDate(eDate)
                }
                val qDate = !selectedPkg.QUARANTINE_EVENT_DATETIMEIsNull
                // Quarantined shows Yes only when a quarantine time is present and the reason id
                // is not 101703. Missing shows Yes exactly when the id is 101703, the id
                // updatePackage assigns when isMissing is true. For example, a time with id 101703
                // reads Quarantined No, Missing Yes.
                val quarantined = if (qDate && selectedPkg.QUARANTINE_REASON_CODE_ID != 101703) "Yes" else "No"
                val missing = if (selectedPkg.QUARANTINE_REASON_CODE_ID != 101703) "No" else "Yes"
                AlertDialog.Builder(this).setTitle("Package Detail")
                    .setMessage("Destination: $destination"
                         + "\nLocation Area: $locationArea"
                         + "\nScan Date: $scanDate"
                         +
                        "\nQuarantined: $quarantined"
                         +
                        "\nMissing: $missing")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            else
                if (item == "Add Goods Condition") {
                    showGoodsConditionDialog(selectedPkg)
                }
                else {
                    // The only other item is Undo. With isRemoved true, updatePackage clears the
                    // milestone and location fields and takes the package out of the view model
                    // list.
                    updatePackage(selectedPkg, false, true, false, selectedArea)
                }
        }
            .setNegativeButton(android.R.string.cancel) {
                    dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }.show()
    }

    /**
     * Called by DirectReceivingFragment and by trip-label scans. When both arguments are null, the
     * choice was abandoned: the function type returns to Staging and the chooser is popped. A trip
     * becomes a made-up area with id 1, its id as the name and code "Truck", which is how
     * processLocationArea and sendPackageRequest recognise a truck load. For example, trip 4521
     * becomes area 1 named "4521".
     */
    override fun onReceivingSelected(tripId: Int?, area: MBLXDockLocationArea?) {
        if (tripId == null && area == null) {
            viewModel.setFunctionType(LocationAreaFunctionType.Staging)

            supportFragmentManager.popBackStack()
            return
        }
        val location: MBLXDockLocationArea
        if (tripId != null) {
            location = MBLXDockLocationArea()
            location.LOCATION_AREA_NAME = tripId.toString()
            location.LOCATION_AREA_ID = 1
            location.LOCATION_AREA_CODE = "Truck"
            findViewById<AppCompatTextView>(R.id.lblFunctionType).text = location.LOCATION_AREA_CODE
            viewModel.setFunctionType(LocationAreaFunctionType.Loading)
        } else if (area != null) {
            location = area
            findViewById<AppCompatTextView>(R.id.lblFunctionType).text ="Staging"
            viewModel.setFunctionType(LocationAreaFunctionType.Staging)
        } else {
            location = MBLXDockLocationArea()
        }
        // The view model gets the area before processing starts, because processLocationArea and
        // sendPackageRequest read the trip id back from viewModel.locationArea.
        viewModel.setLocationArea(location)
        processLocationArea(location)
    }

    override fun onPackageListRefreshRequested() {
    }

    override fun onUndoRequested() {

    }


    /**
     * Opens the goods-condition list for the package with a slide animation, passing the inverse
     * of config.GC_DTQ as its second argument.
     */
    override fun onPackageClicked(selectedPkg: MBLXDockPkg) {

        val config = (app as BraroFenApplication).configData.CrossdockResponse
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(R.id.mainContent, GcListFragment.newInstance(selectedPkg, !config.GC_DTQ))
            .addToBackStack("GCList")
            .commit()

    }

    /**
     * Restores selectedArea into the view model first, then handles the code. A non-blank code
     * goes to an open LocationFragment when there is one. A blank code clears the area, reason
     * code and search text. A configured area matching the code, or a pending not-found sheet,
     * stops the flow. Otherwise the direct-receiving chooser opens.
     */
    private fun navigateToLocation(code: String, areaCode: String) {
        if (selectedArea != null) {
            val locationArea = selectedArea
            selectedArea = null
            viewModel.setLocationArea(locationArea)
        }

        if (!code.isBlank()) {
            // When a LocationFragment is attached it takes the code and nothing else runs. Without
            // one, a non-blank code falls through to the checks below.
            val f = supportFragmentManager.fragments.firstOrNull { it.javaClass == LocationFragment::class.java }
            if (f != null) {
                (f as LocationFragment).selectLocationByCode(code)
                return
            }
        } else {
            viewModel.setLocationArea(null)
            viewModel.setReasonCode(null)
            viewModel.searchText = null
        }
        // Looks up a configured area whose code equals the given code, ignoring case.
        val currentArea = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
            .firstOrNull { c -> c.LOCATION_AREA_CODE.equals(code, ignoreCase = true) }

        // A waiting not-found sheet takes the code and the chooser is not opened.
        if (pendingFragment != null) {
            pendingFragment?.selectLocationByCode(code)
            return
        }
        // A matching area blocks the chooser and shows the message instead.
        if (currentArea != null) {
            showScanMessage("You must add pkg  first", true)
            return
        }
        // The chooser reports back through onReceivingSelected.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainContent, DirectReceivingFragment.newInstance(
                areaCode, false, code))
            .addToBackStack("Direct")
            .commit()
    }

    /**
     * When no PackageListFragment is attached, pops everything down to and including the "PkgList"
     * entry if it is still on the back stack, discarding wait or chooser screens above it. It then
     * adds a fresh list under the same name.
     */
    private fun showPackageListIfNeeded() {
        val frag = supportFragmentManager.fragments.firstOrNull { it is PackageListFragment }
        if (frag == null) {
            supportFragmentManager.popBackStack("PkgList", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val fragment = PackageListFragment.newInstance(
                PackageListFragment.ScanDisplayType.Scan, null, PackageListFragment.FilterOption.Count,
                false, false, true, null, false)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainContent, fragment)
                .addToBackStack("PkgList")
                .commit()

        }
    }

    /**
     * Publishes the message through the view model, whose observers display it. An empty,
     * non-error message is posted at the start of each scan.
     */
    private fun showScanMessage(message: String, isError: Boolean, tripId: Int? = null) {
        viewModel.setScanMessage(ScanMessage(message, isError))
    }

    /**
     * The dialog reports back through onConditionSaved.
     */
    private fun showGoodsConditionDialog(pkg: MBLXDockPkg) {
        AddGoodsConditionDialog(pkg).show(supportFragmentManager, "Add Goods Condition")
    }

    /**
     * Marks a package either as placed in locationArea (isRemoved false) or as undone (isRemoved
     * true), stamps the event time and reason fields, then replaces or removes it in the view
     * model list and publishes it with setXdockPackage. locationArea must be non-null unless
     * isRemoved is true, because of the !! below.
     */
    private fun updatePackage(pkg: MBLXDockPkg, isMasterLabel: Boolean, isRemoved: Boolean,
                              isMissing: Boolean, locationArea: MBLXDockLocationArea?) {
        // Milestone 1 marks a placed package. Undo stores 0 and sets the null flag.
        pkg.MILESTONE_INSTANCE_ID = if (!isRemoved) 1 else 0
        pkg.MILESTONE_INSTANCE_IDIsNull = isRemoved
        pkg.LAST_UPDATE_SOURCE = app.userName

        pkg.LAST_UPDATE_SOURCEIsNull = isMissing
        // Undo forces area id 0, which makes the null flag true. A truck area, id 1, or any other
        // positive id keeps the flag false.
        val locationId = if (isRemoved) 0 else locationArea!!.LOCATION_AREA_ID
        pkg.LOCATION_AREA_ID = locationId
        pkg.LOCATION_AREA_IDIsNull = pkg.LOCATION_AREA_ID <= 0
        pkg.isInWork = false

        pkg.LOCATION_AREA_NAME = if (isRemoved || locationArea == null) null else locationArea.LOCATION_AREA_NAME
        pkg.LOCATION_AREA_NAMEIsNull = pkg.LOCATION_AREA_NAME == null

        pkg.LOCATION_AREA_CODE = if (isRemoved || locationArea == null) null else locationArea.LOCATION_AREA_CODE
        pkg.LOCATION_AREA_CODEIsNull = pkg.LOCATION_AREA_CODE == null

        pkg.LOCATION_AREA_NAMEIsNull = pkg.LOCATION_AREA_NAME == null
        pkg.EVENT_DATETIME = Date()
        pkg.EVENT_DATETIMEIsNull = false
        pkg.MASTER_SCANNED = if (isMasterLabel) "Y" else "N"
        pkg.MASTER_SCANNEDIsNull = false

        // Missing takes precedence over any selected reason: isMissing gives 101703. Otherwise the
        // view model's reason code id is used, or 0 when no reason is selected.
        var reasonId = 0
        if (!isMissing && viewModel.reasonCode.value == null) {
            reasonId = 0
        } else if (isMissing) {
            reasonId = 101703
        } else {
            reasonId = viewModel.reasonCode.value?.getREASON_CODE_ID()!!
        }

        val type = viewModel.functionType.value
        // Quarantine or UndoQuarantine work, or a missing package, stores the reason in the
        // quarantine fields with the current time and clears REASON_CODE_ID. Any other type stores
        // it as a plain reason and clears every quarantine field. With reason 0 in the quarantine
        // branch, the time is still set but its null flag is true.
        if (type == LocationAreaFunctionType.Quarantine || type == LocationAreaFunctionType.UndoQuarantine || isMissing) {
            pkg.QUARANTINE_REASON_CODE_ID = reasonId
            pkg.QUARANTINE_REASON_CODE_IDIsNull = reasonId <= 0
            pkg.QUARANTINE_EVENT_DATETIME = Date()
            pkg.QUARANTINE_EVENT_DATETIMEIsNull = reasonId <= 0
            pkg.REASON_CODE_ID = 0
            pkg.REASON_CODE_IDIsNull = true
        } else {
            pkg.REASON_CODE_ID = reasonId
            pkg.REASON_CODE_IDIsNull = reasonId <= 0
            pkg.QUARANTINE_REASON_CODE_ID = 0
            pkg.QUARANTINE_REASON_CODE_IDIsNull = true
            pkg.QUARANTINE_EVENT_DATETIME = null
            pkg.QUARANTINE_EVENT_DATETIMEIsNull = true
        }
        // A placed package replaces the list entry with the same PACKAGE_LABEL. When no entry
        // matches, the list is left as it is. Undo removes by List.remove, which relies on
        // MBLXDockPkg equality.
        if (!isRemoved) {
            pkg.isScanned = true
            pkg.isPending = false
            val list = viewModel.getPackages.value!!

            val i = list.firstOrNull { c -> c.PACKAGE_LABEL == pkg.PACKAGE_LABEL }

            if (i != null) {
                val i2 = list.indexOf(i)
                viewModel.getPackages.value?.set(i2, pkg)
            }
        } else {
            viewModel.getPackages.value?.remove(pkg)
        }
        // Publishes the changed package even when no list entry was replaced.
        viewModel.setXdockPackage(pkg)
    }

    /**
     * Builds one staging or truck-load request for a batch. The request's area id is taken from
     * the first package before the loop overwrites it, so the batch must not be empty, and
     * processLocationArea only passes non-empty groups. Each package is then stamped with the
     * user, the current time and LOCATION_AREA_ID equal to the comments argument, which
     * processLocationArea fills with the target area id.
     */
    private fun sendPackageRequest(unsentPackages: ArrayList<MBLXDockPkg>, comments: Int) {

        val request = CrossdockHelper.buildCrossdockRequest()
        request.setLOCATION_AREA_ID(unsentPackages[0].LOCATION_AREA_ID)

        for (pkg in unsentPackages) {
            pkg.LAST_UPDATE_SOURCE = app.userName
            pkg.LAST_UPDATE_SOURCEIsNull = false
            pkg.LOCATION_AREA_ID = comments
            pkg.LOCATION_AREA_IDIsNull = false
            pkg.EVENT_DATETIME = Date()
            pkg.EVENT_DATETIMEIsNull = false
        }
        request.setPACKAGES(unsentPackages)
        // The view model's search text travels as the request comments.
        request.setCOMMENTS(viewModel.searchText)
        val currentFunction = viewModel.functionType.value!!
        request.setLOCATION_AREA_FUNCTION_TYPE_ID(currentFunction.typeId)
        // An area id of 1 in the view model marks a truck load. Its name is then parsed as the
        // trip id, so it must be numeric, which onReceivingSelected ensures by storing
        // tripId.toString().
        val isTruck = viewModel.locationArea.value != null && viewModel.locationArea.value?.LOCATION_AREA_ID == 1
        if (isTruck) {
            val route = ShipmentRouting()
            route.setTRIP_INSTANCE_ID(viewModel.locationArea.value?.LOCATION_AREA_NAME!!.toInt())
            route.setTRIP_INSTANCE_IDIsNull(false)
            request.setSHIPMENT_ROUTING(route)
            request.setTRIP_INSTANCE_ID(viewModel.locationArea.value?.LOCATION_AREA_NAME!!.toInt())
            request.setSTOP_DETAIL_INSTANCE_ID(0)
        }
        // Only the first batch starts now. Later batches from the same processLocationArea call
        // find requestPending true and are queued together with their truck flag.
        if (!requestPending) {
            // Adds the wait screen only if one is not already attached, so repeated starts do not
            // stack several wait entries.
            var f = supportFragmentManager.fragments.firstOrNull { it.javaClass == WaitFragment::class.java }
            if (f == null)  {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.mainContent, WaitFragment())
                    .addToBackStack("Wait")
                    .commit()
            }
            requestPending = true
            currentAction = "scanned"
            networkFragment.setUrl(if (!isTruck) BraroFenService.stagePackagesEndpoint else BraroFenService.loadPackagesEndpoint)
            networkFragment.startDownload(AppUtils.gson.toJson(request))
            // Keeps the sent packages so the reply can mark them scanned.
            packagesToProcess = request.getPACKAGES()
        } else {
            requestStack.push(request)
            truckStack.push(isTruck)
        }
    }

    /**
     * Parses a reply as a CrossdockResponse. According to currentAction, it merges packages or
     * goods conditions into the view model, marks the batch just sent as scanned, and starts the
     * next queued batch. A reported error or any message with positive severity shows a dialog and
     * returns before the queue is touched.
     */
    override fun onNetworkResult(result: String) {
        try {
            val crossdockResponse = AppUtils.gson.fromJson(result, CrossdockResponse::class.java)
            // An error needs both a positive code and a non-empty message. Setting the unchanged
            // list again notifies the list's observers once more.
            if (crossdockResponse.getErrorCode() > 0 && crossdockResponse.getErrorMessage().length > 0) {
                AlertDialog.Builder(this).setTitle("Error").setMessage(crossdockResponse.getErrorMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                viewModel.setPackages(viewModel.getPackages.value)
                return
            }
            if (crossdockResponse.getMESSAGES() != null && crossdockResponse.getMESSAGES()!!.isNotEmpty()) {
                var message = ""
                for (msg in crossdockResponse.getMESSAGES()!!) {
                    if (msg.getSEVERITY() > 0) {
                        // Each message with positive severity adds a line. For example, text "Not
                        // found" for label ABC123 gives "\nNot found PKG LBL - ABC123", with " -
                        // Still processing" appended when that package is still pending in the
                        // list.
                        message += "\n" + msg.getMESSAGE() + " " + (if (msg.getPACKAGE_LABEL() != null) "PKG LBL - " + msg.getPACKAGE_LABEL() else "")
                        if (msg.getEM_SHIPMENT_PACKAGE_ID() > 0) {
                            val pkg = viewModel.getPackages.value?.firstOrNull{c -> c.EM_SHIPMENT_PACKAGE_ID == msg.getEM_SHIPMENT_PACKAGE_ID() }
                            if (pkg != null && pkg.isPending) {
                                message += " - Still processing"
                            }
                        }
                    }
                }
                // Messages with zero or negative severity add nothing, so a reply carrying only
                // those goes on to the action branches.
                if (message.isNotEmpty() && !message.isBlank()) {
                    AlertDialog.Builder(this).setTitle("Error").setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    viewModel.setPackages(viewModel.getPackages.value)
                    return
                }
            }
            // When GC_DTQ is off, goods conditions are applied only if the package list shows
            // them, and never for insert or delete responses. When it is on, they are applied for
            // every response but an insert or a status change. The insert branch appends them
            // itself, and the status branch takes out the resolved ones.
            if (!crossdockResponse.getGOODS_CONDITIONS().isNullOrEmpty()) {
                if (!(app as BraroFenApplication).configData.CrossdockResponse.GC_DTQ) {
                    if ((app as BraroFenApplication).configData.CrossdockResponse.PACKAGE_LIST_DISPLAY.contains("GOODS_CONDITIONS")) {
                        if (currentAction != "InsertPackageGC" && currentAction != "DeletePackageGC") viewModel.setGoodsConditions(crossdockResponse.getGOODS_CONDITIONS())
                    }
                } else if (currentAction != "InsertPackageGC" && currentAction != "ClearGoodsCondition") {
                    viewModel.setGoodsConditions(crossdockResponse.getGOODS_CONDITIONS())
                }
            }
            // The branches below depend on currentAction, which is set just before each request is
            // started: "scan", "scanned", "InsertPackageGC", "ClearGoodsCondition" or "DeletePackageGC".
            if (currentAction == "scan") {
                // Each returned package replaces the list entry with the same label or is
                // appended. An empty PACKAGES shows the not-identified dialog, but the code below
                // still runs.
                CrossdockHelper.assignShipmentRouting(crossdockResponse)
                if (!crossdockResponse.getNEXT_LEGS().isNullOrEmpty()) nextLegs.addAll(crossdockResponse.getNEXT_LEGS()!!)
                if (crossdockResponse.getPACKAGES().isNotEmpty()) {
                    for (resultPkg in crossdockResponse.getPACKAGES()) {
                        val itemIndex = viewModel.getPackages.value!!.indexOfFirst { c -> c.PACKAGE_LABEL == resultPkg.PACKAGE_LABEL }
                        if (itemIndex != -1)
                            viewModel.getPackages.value?.set(itemIndex, resultPkg)
                        else
                            viewModel.getPackages.value?.add(resultPkg)
                    }
                } else {
                    AlertDialog.Builder(this).setTitle("Error").setMessage("Can't identify barcode ")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            if (currentAction == "InsertPackageGC") {
                CrossdockHelper.assignShipmentRouting(crossdockResponse)
                // Inserted conditions are marked with setIS_MINE(true), then appended to the
                // existing list in place, or set as the list when there is none yet.
                if (crossdockResponse.getGOODS_CONDITIONS() != null && crossdockResponse.getGOODS_CONDITIONS()!!.size > 0) {
                    for (g in crossdockResponse.getGOODS_CONDITIONS()!!) g.setIS_MINE(true)

                    if (viewModel.getGoodsConditions.value != null) {
                        val list = viewModel.getGoodsConditions.value!!
                        list.addAll(crossdockResponse.getGOODS_CONDITIONS()!!)
                    } else {
                        viewModel.setGoodsConditions(crossdockResponse.getGOODS_CONDITIONS())
                    }
                }
            }
            // A status-change reply hands the returned conditions to removeClearedGoodsConditions.
            if (currentAction == "ClearGoodsCondition") viewModel.removeClearedGoodsConditions(crossdockResponse.getGOODS_CONDITIONS())
            if (currentAction == "DeletePackageGC") {
                // Removes the condition stored by onGcRemoved and publishes it through
                // setGoodsCondition. If no condition list or no pending condition exists, the !!
                // throws and the catch dialog shows the raw reply.
                viewModel.getGoodsConditions.value!!.remove(pendingGoodsCondition)
                viewModel.setGoodsCondition(pendingGoodsCondition!!)
                pendingGoodsCondition = null
            }
            // A delete reply skips this block unless batches are queued. Otherwise
            // packagesToProcess is marked scanned in selectedArea. After a lookup or
            // goods-condition reply it is already empty, so only the queue step matters.
            if (currentAction != "DeletePackageGC" || !requestStack.isEmpty()) {
                for (pkg in packagesToProcess) {
                    updatePackage(pkg, false, false, false, selectedArea)
                }
                packagesToProcess = ArrayList()
                val list = viewModel.getPackages.value!!

                // When every package in the list is scanned, the area is cleared, which runs the
                // observer's reset branch. An empty list also counts as all scanned.
                if (list.all { it.isScanned }) {
                    viewModel.setLocationArea(null)
                }
                // Queued requests are sent one per response, and requestPending stays true
                // meanwhile. Each queued request goes to the endpoint chosen when it was queued.
                if (!requestStack.isEmpty()) {
                    val req = requestStack.pop()
                    packagesToProcess = req.getPACKAGES()
                    currentAction = "scanned"
                    // truckStack is popped together with requestStack. The two are only pushed
                    // together, in sendPackageRequest, so their tops always belong to the same
                    // batch.
                    networkFragment.setUrl(if (!truckStack.pop()) BraroFenService.stagePackagesEndpoint else BraroFenService.loadPackagesEndpoint)
                    networkFragment.startDownload(AppUtils.gson.toJson(req))
                } else if (currentAction != "scan") {
                    nextLegs.clear()
                }
            }
        } catch (e: Exception) {
            // Any exception, including a JSON parse failure and the !! assertions above, shows the
            // raw reply text in a dialog and sets the package list again.
            e.printStackTrace()
            AlertDialog.Builder(this).setTitle("Error").setMessage(result)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            viewModel.setPackages(viewModel.getPackages.value)
        }
    }

    /**
     * Sends the new condition with its package to the insert endpoint. The dialog closes first,
     * and if a request is already pending the condition is not sent.
     */
    override fun onConditionSaved(dialog: DialogFragment, pkg: MBLXDockPkg, condition: MBLPackageGC) {
        dialog.dismiss()
        val request = CrossdockHelper.buildCrossdockRequest()
        val pkgs = arrayOf(pkg)
        request.setPACKAGES(arrayListOf(*pkgs))
        val gcs = arrayOf(condition)
        request.setGOODS_CONDITIONS(arrayListOf(*gcs))
        if (!requestPending) {
            requestPending = true
            currentAction = "InsertPackageGC"
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait")
                .commit()
            networkFragment.setUrl(BraroFenService.insertPackageGCEndpoint)
            networkFragment.startDownload(AppUtils.gson.toJson(request))
        }
    }

    /**
     * The status set in GoodsConditionDialog goes to the clear-goods-condition endpoint, as in
     * StagingQuarantineActivity. Like a saved condition, it is dropped while a request is pending.
     */
    override fun onGoodsConditionsUpdated(item: MenuItem, dialog: DialogFragment, label: MBLXDockPkg, packages: ArrayList<MBLPackageGC>) {
        // The request carries the single package and the conditions whose status was set. The
        // reply is handled in the ClearGoodsCondition branch of onNetworkResult.
        dialog.dismiss()
        val request = CrossdockHelper.buildCrossdockRequest()
        request.setPACKAGES(arrayListOf(label))
        request.setGOODS_CONDITIONS(packages)
        if (!requestPending) {
            requestPending = true
            currentAction = "ClearGoodsCondition"
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait")
                .commit()
            networkFragment.setUrl(BraroFenService.clearGoodsConditionEndpoint)
            networkFragment.startDownload(AppUtils.gson.toJson(request))
        }
    }

    /**
     * Runs when a download ends. While batches are queued it does nothing, so requestPending stays
     * true and the wait screen remains. With an empty queue it clears requestPending and pops the
     * top back-stack entry if a WaitFragment is attached.
     */
    @SuppressLint("LongLogTag")
    override fun finishLoading() {
        if (requestStack.isEmpty()) {
            requestPending = false
            val f = supportFragmentManager.fragments.firstOrNull{ it is WaitFragment }
            Log.d("IntStagingReceivingActivity", "Wait fragment is " + f);
            if (f != null) {
                supportFragmentManager.popBackStack()
            }
        }

    }

    override fun updateStatus(progressCode: Int, percentComplete: Int) {}

    /**
     * Receives the not-found sheet's result. With toTrip, the package is posted to the
     * add-shipments-to-trip endpoint for the trip named in viewModel.locationArea, which must
     * parse as an int, and requestPending and currentAction are left unchanged. Otherwise the
     * package goes to the scan-not-found endpoint through CrossdockHelper.uploadDocument and is
     * added to the list.
     */
    override fun onResult(pkg: MBLXDockPkg?, toTrip: Boolean) {
        if (pkg != null) {
            val request = CrossdockHelper.buildCrossdockRequest()
            if (toTrip) {
                request.setTRIP_INSTANCE_ID(viewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt())
                pkg.EVENT_DATETIME = Date()
            }
            val pkgs = arrayOf(pkg)
            request.setPACKAGES(arrayListOf(*pkgs))
            if (toTrip) {
                networkFragment.setUrl(BraroFenService.addShipmentsToTripEndpoint)
                networkFragment.startDownload(AppUtils.gson.toJson(request))
            } else {
                val  list = viewModel.getPackages.value!!
                // Reason id 139 adds the package as already scanned, with the current quarantine
                // time and area name "Quarantine", and posts a moved message. Any other id adds it
                // after the upload call with area id 0 and the null flag set.
                if (pkg.QUARANTINE_REASON_CODE_ID == 139) {
                    pkg.isScanned = true
                    pkg.QUARANTINE_EVENT_DATETIME = Date()
                    pkg.QUARANTINE_EVENT_DATETIMEIsNull = false
                    pkg.LOCATION_AREA_NAME = "Quarantine"
                    pkg.QUARANTINE_REASON_CODE_IDIsNull = false
                    list.add(pkg)
                    viewModel.setPackages(list)
                    showScanMessage("${pkg.PACKAGE_LABEL} - Moved to Quarantine", false)
                }
                val url = BraroFenService.scanNotFoundOnStopEndpoint
                val content = AppUtils.gson.toJson(request)
                CrossdockHelper.uploadDocument(this, url, content)
                if (pkg.QUARANTINE_REASON_CODE_ID != 139) {
                    pkg.LOCATION_AREA_ID = 0
                    pkg.LOCATION_AREA_IDIsNull = true
                    list.add(pkg)
                    viewModel.setPackages(list)
                }
            }
        }
        // The pending sheet is removed for every result, including a null package.
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        val frag = pendingFragment
        if (frag != null) {
            supportFragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss()
            pendingFragment = null
        }
    }

    fun onCanceled() {}

    /**
     * Classifies a barcode. Unless a LocationModeFragment is showing, it tries an area label, then
     * a trip label, then a master label, then a package label. Each kind is tried only when
     * enabled and when its preamble is not the text "null". A kind matches when the configured
     * preamble starts with the scan's first PREAMBLE_LENGTH characters, ignoring case, and the
     * scan must be longer than that length.
     */
    override fun onScan(scanData: String) {
        var scanData = scanData
        Log.d("TAG", "Begin Process Scan $scanData");
        showScanMessage("", false)
        val crossdockResponse = (app as BraroFenApplication).configData.CrossdockResponse
        if (supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment } == null) {
            // Example: with preamble "LA" and length 2, the scan "la07" has prefix "la", which
            // "LA" starts with, so area code "07" is looked up. An unknown code ends the scan with
            // an error.
            if (crossdockResponse.LOCATION_AREA_LABEL && !crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE.equals("null", ignoreCase = true)) {
                if (crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0 && crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < scanData.length) {
                    if (crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE.startsWith(scanData.substring(0, crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                        val area = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
                            .firstOrNull { c -> c.LOCATION_AREA_CODE.equals(scanData.substring(crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), ignoreCase = true)}
                        if (area == null) {
                            showScanMessage("Location area not found", true)
                            return
                        }
                        selectedArea = area
                        processLocationArea(area)
                        return
                    }
                }
            }
            if (crossdockResponse.TRIP_LABEL && !crossdockResponse.TRIP_LABEL_PREAMBLE.equals("null", ignoreCase = true)) {
                if (crossdockResponse.TRIP_LABEL_PREAMBLE_LENGTH > 0 && crossdockResponse.TRIP_LABEL_PREAMBLE_LENGTH < scanData.length) {
                    if (crossdockResponse.TRIP_LABEL_PREAMBLE.startsWith(scanData.substring(0, crossdockResponse.TRIP_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                        // The part after the preamble goes through stripCheckDigit according to
                        // TRIP_LABEL_USE_CHECK_DIGIT. A non-numeric result ends with an error.
                        // Otherwise the trip is handled as if it had been picked in the chooser.
                        var tripId = LocalDataStore.stripCheckDigit(scanData.substring(crossdockResponse.TRIP_LABEL_PREAMBLE_LENGTH), crossdockResponse.TRIP_LABEL_USE_CHECK_DIGIT, true)

                        try {
                            tripId.toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showScanMessage("Trip Id can only be numeric", true)
                            return
                        }
                        onReceivingSelected(tripId.toInt(), null
                        )
                        return
                    }
                }
            }
            if (crossdockResponse.MASTER_LABEL && !crossdockResponse.MASTER_LABEL_PREAMBLE.equals("null", ignoreCase = true)) {
                if (crossdockResponse.MASTER_LABEL_PREAMBLE_LENGTH > 0 && crossdockResponse.MASTER_LABEL_PREAMBLE_LENGTH < scanData.length) {
                    if (crossdockResponse.MASTER_LABEL_PREAMBLE.startsWith(scanData.substring(0, crossdockResponse.MASTER_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                        // The preamble stays in the barcode unless MASTER_LABEL_STRIP_PREAMBLE is
                        // set. The result is sent as a master-label lookup.
                        if (crossdockResponse.MASTER_LABEL_STRIP_PREAMBLE) scanData = scanData.substring(crossdockResponse.MASTER_LABEL_PREAMBLE_LENGTH)
                        sendPackageScan(LocalDataStore
                            .stripCheckDigit(scanData,
                                crossdockResponse.MASTER_LABEL_USE_CHECK_DIGIT,
                                true),
                            true)
                        return
                    }
                }
            }
            // With package labels disabled, a barcode that matched nothing above is rejected.
            if (!crossdockResponse.PACKAGE_LABEL) {
                viewModel.setScanMessage(ScanMessage("Cant identify barcode", true, Date()));
                return
            }
            // The package preamble is removed, and the check digit handled, only when the preamble
            // matches. Otherwise the raw scan is sent unchanged.
            if (!crossdockResponse.PACKAGE_LABEL_PREAMBLE.equals("null", ignoreCase = true)) {
                if (crossdockResponse.PACKAGE_LABEL_PREAMBLE_LENGTH > 0 && crossdockResponse.PACKAGE_LABEL_PREAMBLE_LENGTH < scanData.length) {
                    if (crossdockResponse.PACKAGE_LABEL_PREAMBLE.startsWith(scanData.substring(0, crossdockResponse.PACKAGE_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                        scanData = LocalDataStore.stripCheckDigit(scanData
                            .substring(crossdockResponse.PACKAGE_LABEL_PREAMBLE_LENGTH), crossdockResponse.PACKAGE_LABEL_USE_CHECK_DIGIT, true)
                    }
                }
            }
            sendPackageScan(scanData, false)
        } else {
            // In location mode the whole scan is treated as an area label. Characters after
            // LOCATION_AREA_LABEL_PREAMBLE_LENGTH form the code, and the preamble text itself is
            // not checked. A length outside 0 to the scan length gives no code and therefore no
            // area.
            val areaCode = if (crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE_LENGTH in 0..scanData.length) scanData.substring(crossdockResponse.LOCATION_AREA_LABEL_PREAMBLE_LENGTH) else null
            val area = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
                .firstOrNull { c -> areaCode != null && c.LOCATION_AREA_CODE.equals(areaCode, ignoreCase = true)}
            if (area == null) {
                showScanMessage("Location area not found", true)
                return
            }
            selectedArea = area
            processLocationArea(area)
        }
    }

    /**
     * For a truck (area id 1), each unscanned package must have a next leg on the trip named in
     * viewModel.locationArea. The first package without one stops everything with "Not found on
     * trip". Unscanned packages are then grouped by their current LOCATION_AREA_ID, and each group
     * is sent as its own request aimed at locationArea's id.
     */
    private fun processLocationArea(locationArea: MBLXDockLocationArea) {
        if (locationArea.LOCATION_AREA_ID == 1) { // truck
            for (pkg in viewModel.getPackages.value!!) {
                if (!pkg.isScanned) {
                    // Only the first leg found for the shipment is compared with the trip id.
                    val scanned = nextLegs.firstOrNull { c -> c.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID }
                    if (scanned != null && (scanned.TRIP_INSTANCE_ID == viewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt())) { // current trip
                        continue
                    }
                    viewModel.setScanMessage(ScanMessage("Not found on trip", true))
                    return
                }
            }
        }
        val unsentPackages = ArrayList(viewModel.getPackages.value!!.filter { pkg -> !pkg.isScanned })
        val areaIds = unsentPackages.groupBy { pkg -> pkg.LOCATION_AREA_ID }
        // Example: three unscanned packages with area ids 0, 0 and 5 form two groups, so two
        // requests are built and the second is queued behind the first. With no unscanned packages
        // the map is empty and nothing is sent.
        if (areaIds.size == 1) {
            sendPackageRequest(unsentPackages, locationArea.LOCATION_AREA_ID)
        } else {
            for ((_, value) in areaIds) {
                // groupBy builds java.util.ArrayList values, which is what makes this cast succeed
                // at runtime.
                sendPackageRequest(value as ArrayList<MBLXDockPkg>, locationArea.LOCATION_AREA_ID)
            }
        }
    }

    /**
     * Builds a one-package lookup with either MASTER_LABEL or PACKAGE_LABEL filled and the other
     * blank and flagged null. A scan made while a request is pending is dropped, not queued.
     */
    private fun sendPackageScan(barcode: String, isMasterLabel: Boolean) {
        val crossdockResponse = (app as BraroFenApplication).configData.CrossdockResponse
        val request = CrossdockHelper.buildCrossdockRequest()
        val pkg = MBLXDockPkg()
        pkg.MASTER_LABEL = if (isMasterLabel) barcode else ""
        pkg.MASTER_LABELIsNull = !isMasterLabel
        pkg.EVENT_DATETIME = Date()
        pkg.PACKAGE_LABEL = if (isMasterLabel) "" else barcode
        pkg.PACKAGE_LABELIsNull = isMasterLabel
        val pkgs = arrayOf(pkg)
        request.setPACKAGES(arrayListOf(*pkgs))
        if (!requestPending) {
            requestPending = true
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait")
                .commit()
            currentAction = "scan"
            networkFragment.setUrl(BraroFenService.packageForRecvOrStagingEndpoint)
            networkFragment.startDownload(AppUtils.gson.toJson(request))
        }
    }

    companion object {
        /**
         * Launches the screen. A null nextLeg still puts the extra, which onCreate reads back as
         * null and ignores.
         */
        fun start(context: Context, nextLeg: ArrayList<ShipmentLegAssn>? = null) {
            val intent = Intent(context, IntStagingReceivingActivity::class.java)
            intent.putExtra("nextLeg", nextLeg)
            context.startActivity(intent)
        }
    }
}
