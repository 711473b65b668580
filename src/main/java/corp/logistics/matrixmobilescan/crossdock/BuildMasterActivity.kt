/*
 * Drives a crossdock screen where the user picks a location area and then builds, reviews, breaks,
 * combines or edits master labels by scanning barcodes or tapping list entries. A scan enters
 * through onScan, which sorts the barcode by its configured prefix. It then reaches processLabel,
 * which matches it against the package list held in the shared ScanViewModel. Matches go to
 * handlePackages, and misses are looked up on the server. Most server calls go through sendRequest
 * on one NetworkFragment, and every reply comes back to onNetworkResult, which chooses its
 * handling from the requestType stored when the call was sent. The fields mode, masterLabel and
 * masterPkg hold the master being worked on, and resetToBuildMode clears them and shows the mode
 * picker again. Pushed updates arrive through a local broadcast receiver and are merged into the
 * same package and milestone lists.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.brarofen.ScanMessageAdapter
import app.printer.PrinterConnection
import app.scanner.AppUtils
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.BluetoothDeviceAdapter
import app.ui.BuildMasterFragment
import app.ui.CrossdockHelper
import app.ui.LocationFragment
import app.ui.PackageListFragment
import app.ui.PackageListViewModel
import app.ui.PkgReviewFragment
import app.ui.ScanViewModel
import app.ui.WaitFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import app.ui.BuildMasterFragment.Mode
import app.ui.PackageListFragment.ScanDisplayType
import java.util.Date

/**
 * Implements the callback interfaces of the location, mode, package-list and review fragments, so
 * each user action in those fragments calls back into this activity.
 */
class BuildMasterActivity : ScanActivity(), LocationFragment.LocationSelectionListener, NetworkListener, BuildMasterFragment.OnFragmentInteractionListener, PackageListFragment.OnListFragmentInteractionListener, PkgReviewFragment.OnPkgFragmentInteractionListener {


    /**
     * Created in onCreate with a default endpoint. sendRequest changes its URL before each call,
     * so it must exist before any request is sent.
     */
    private lateinit var networkFragment: NetworkFragment

    /**
     * Set only by onLocationSelected. The request builders dereference it with !!, so they must
     * not run before a location is chosen.
     */
    private var locationArea: MBLXDockLocationArea? = null
    private lateinit var crossdockViewModel: ScanViewModel
    /**
     * Label of the master being built or edited. Null means no master is chosen yet, and
     * handlePackages and onPackageSelected use that to decide whether the next master scan selects
     * the master or is refused.
     */
    private var masterLabel: String? = null
    /**
     * Last master label that processLabel looked up on the server. onNetworkResult uses it for the
     * not-found message and to add that master in Add or Combine mode when the server returns no
     * packages.
     */
    private var scannedMaster: String? = null
    /**
     * Package that stands for the current master. Its destination, service level and shipping
     * order are the reference values in validatePackage, and the review icon reviews it.
     */
    private var masterPkg: MBLXDockPkg? = null
    private lateinit var mainLayout: FrameLayout

    /**
     * Only one request can be in flight. sendRequest drops any new request, without queueing it,
     * until finishLoading clears this flag. Each accepted request overwrites requestType,
     * which onNetworkResult uses to read the response.
     */
    private var loading = false
    /**
     * Holds a package across the RelatedMaster round trip, so the RelatedMaster branch of
     * onNetworkResult can save it when the reply arrives.
     */
    private var relatedPkg:MBLXDockPkg? = null
    /**
     * Bluetooth address picked in the print dialog. printZpl sends nothing when this is null or
     * empty.
     */
    private var printerAddress: String? = null
    /**
     * A label reply's ZPL is sent to the printer only when this flag is set.
     */
    private var printRequested = false
    /**
     * Set when a location is chosen, so that the Refresh reply which follows also shows the mode
     * picker. It is cleared after that one use.
     */
    private var resetAfterLocation = false
    /**
     * Milestone instances keyed by stop. Each Refresh reply that carries milestones replaces the
     * list, pushes patch it, and validatePackage reads it.
     */
    private var milestones = ArrayList<MBLMilestoneInstance>()
    /**
     * Tag for the call in flight; onNetworkResult branches on it. MasterNotFound and
     * PackageNotFound have no branch of their own and fall into the shared else branch there.
     */
    private enum class RequestType {
        MasterNotFound,
        PackageNotFound,
        Refresh,
        RemovePackages,
        GenerateLabel,
        ReprintLabel,
        Review,
        AddPackages,
        RelatedMaster
    }

    /**
     * Main-thread handler that runs the delayed immersive-mode steps.
     */
    private val handler: Handler = Handler()
    /**
     * Hides the status and navigation bars in sticky immersive mode. The flags are distinct bits,
     * so adding them gives the same value as a bitwise or.
     */
    @SuppressLint("InlinedApi")
    private val systemUiRunnable = Runnable { findViewById<CoordinatorLayout>(R.id.coordinator).systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE +
            View.SYSTEM_UI_FLAG_FULLSCREEN +
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE +
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY +
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION +
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val showActionBarRunnable = Runnable { supportActionBar?.show() }
    /**
     * postImmersiveCheck removes this runnable before reposting it, so several focus changes in a
     * row leave only one pending run.
     */
    private val immersiveRunnable = Runnable { hideBarsAndPostSystemUi() }
    /**
     * Holds only error messages, newest first. The observer in onPostCreate builds the message
     * history adapter from this list.
     */
    private val messages = ArrayList<ScanMessage>()
    /**
     * Set by sendRequest and read by onNetworkResult. Only one guarded call runs at a time, so
     * this names the reply that arrives.
     */
    private var requestType = RequestType.Refresh
    /**
     * Current build mode. It stays Review until the user picks another mode, and resetToBuildMode
     * sets it back to Review.
     */
    private var mode = Mode.Review

    /**
     * Placeholder texts that setDefaultLabels and resetToBuildMode write back to the header
     * labels.
     */
    companion object {
        private const val MASTER_LABEL = "Master Label"
        private const val LOCATION_AREA = "Location Area"
        private const val TAG = "BuildMaster"
    }

    /**
     * Used to monitor push notifications
     */
    private val pushReceiver = object : BroadcastReceiver() {
        // Registered in onCreate for the xdock local broadcast and unregistered in onDestroy. A
        // pushed milestone is kept only when some listed package has that stop id, and it replaces
        // any older copy with the same instance id. For example, a milestone whose entity id
        // matches no listed package's stop is dropped.
        override fun onReceive(context: Context, intent: Intent) {

            // The pushData extra holds a JSON CrossdockResponse, parsed with the same Gson setup
            // as network replies.
            val pushData = intent.getStringExtra("pushData")
            val response = AppUtils.createGson().fromJson(pushData, CrossdockResponse::class.java)
            if(response.MILESTONES != null){
                val milestoneResponse = response.MILESTONES!!
                for(milestone in milestoneResponse){
                    val pkg = crossdockViewModel.xdockPackageList.value?.find { it.IB_STOP_DETAIL_INSTANCE_ID == milestone.TMS_ENTITY_ID }
                    if(pkg != null){
                        val instance = milestones.find { it.MILESTONE_INSTANCE_ID ==  milestone.MILESTONE_INSTANCE_ID}
                        if(instance != null){
                            milestones.remove(instance)
                        }
                        milestones.add(milestone)
                    }
                }
            }

            // Packages are matched by shipment package id. The loop changes the LiveData's list in
            // place and publishes each change through setXdockPackage.
            if(response.PACKAGES == null || response.PACKAGES.isEmpty()) return
            for (pkg in response.PACKAGES){
                var existing = crossdockViewModel.xdockPackageList.value?.find { it.EM_SHIPMENT_PACKAGE_ID == pkg.EM_SHIPMENT_PACKAGE_ID }
                    if(existing != null){
                        //package is already in the list: drop the old copy. If it moved to another location only publish it, otherwise re-add it below.
                        crossdockViewModel.xdockPackageList.value?.remove(existing)
                        // Location codes are compared ignoring case. For example, 'a1' and 'A1'
                        // count as the same place, so the old copy is replaced by the pushed one
                        // through the re-add below.
                        if(!existing.LOCATION_AREA_CODE.equals(pkg.LOCATION_AREA_CODE, true)){
                            crossdockViewModel.setXdockPackage(pkg) //take the new push data as it is at a different location
                        }
                        else{
                            existing = null
                        }
                    }

                    if(existing == null){
                        crossdockViewModel.xdockPackageList.value?.add(pkg)
                        crossdockViewModel.setXdockPackage(pkg)
                    }
            }

        }
    }

    /**
     * Builds the print dialog from the saved network switch and the last Bluetooth printer name.
     * With shipping true, both buttons reprint masterLabel: Shipping gives a SHIPPING label and
     * Facility a FACILITY one. With shipping false, Yes generates a new FACILITY label and prints
     * it, and No generates a SHIPPING-type label with print flag N. Either button saves the
     * choices back to preferences.
     */
    @SuppressLint("MissingPermission")
    private fun showPrintDialog(shipping: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_print, null)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // When network printing is on, the Bluetooth spinner is disabled and gets no adapter, so
        // it has no selection to save.
        val printNetwork = prefs.getBoolean("printNetwork", false)
        val selectedBt = prefs.getString("btPrinter", "")

        val swScale = dialogView.findViewById<Switch>(R.id.swhNetwork)
        swScale.isChecked = printNetwork

        // getDefaultAdapter returns null on a device without Bluetooth, so dev is null and the
        // printer list stays empty.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val dev = bluetoothAdapter?.bondedDevices

        val spnBluetooth = dialogView.findViewById<Spinner>(R.id.spnBluetooth)
        if(printNetwork){
            spnBluetooth.isEnabled = false
        }
        else {
            val printerAdapter = BluetoothDeviceAdapter(this, android.R.layout.simple_spinner_item)
            printerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spnBluetooth.adapter = printerAdapter
            if(dev != null) {

                printerAdapter.addAll(dev)

                //set selected printer if there is one
                var selectedPrinter:BluetoothDevice? = null
                // The saved printer is matched by device name. When no bonded device has that
                // name, position 0 (the first bonded device) is selected.
                for (bd in dev){
                    if(bd.name == selectedBt){
                        selectedPrinter = bd
                        break
                    }
                }
                val sel = if (selectedPrinter != null) printerAdapter.getPosition(selectedPrinter) else 0
                spnBluetooth.setSelection(sel)
            }
        }

        AlertDialog.Builder(this)
                .setTitle("Print Label")
                .setView(dialogView)
                .setPositiveButton(if(shipping) "Shipping" else "Yes") { alertDialog, _ ->
                    val dialog = (alertDialog as AlertDialog)
                    val swNetwork = dialog.findViewById<Switch>(R.id.swhNetwork)
                    val isGoingToUseNetwork = swNetwork?.isChecked
                    val spnBluetooth = dialog.findViewById<Spinner>(R.id.spnBluetooth)
                    val printer = spnBluetooth?.selectedItem as  BluetoothDevice?
                    prefs.edit().putBoolean("printNetwork", isGoingToUseNetwork!!)
                            .putString("btPrinter", printer?.name)
                            .apply()
                    // printZpl connects by this address, while only the name is saved in
                    // preferences.
                    printerAddress = printer?.address

                    // The ZPL in the label reply is printed only because this flag is set here.
                    printRequested = true
                    // In create mode masterLabel is passed as null, so printLabel generates a new
                    // label; in review mode the current master is reprinted as a SHIPPING label.
                    printLabel(if(shipping) masterLabel else null, if (isGoingToUseNetwork) "Y" else "N", !shipping)

                    alertDialog.dismiss()

                }
                .setNegativeButton(if(shipping) "Facility" else "No") { alertDialog, _ ->

                    val dialog = (alertDialog as AlertDialog)
                    val swNetwork = dialog.findViewById<Switch>(R.id.swhNetwork)
                    val isGoingToUseNetwork = swNetwork?.isChecked
                    val spnBluetooth = dialog.findViewById<Spinner>(R.id.spnBluetooth)
                    val printer = spnBluetooth?.selectedItem as BluetoothDevice?
                    prefs.edit().putBoolean("printNetwork", isGoingToUseNetwork!!)
                            .putString("btPrinter", printer?.name)
                            .apply()
                    printerAddress = printer?.address

                    // In create mode this choice generates a label without printing. In review
                    // mode it prints the FACILITY label.
                    printRequested = shipping
                    // The print flag is forced to N in create mode even when the network switch is
                    // on; in review mode it is Y only when network printing is chosen.
                    printLabel(if(shipping) masterLabel else null, if (isGoingToUseNetwork && shipping) "Y" else "N", shipping)
                    alertDialog.dismiss()
                }
                .setNeutralButton(android.R.string.cancel) { dialog, how ->
                    dialog.dismiss()
                    if(supportFragmentManager.fragments.any{it is BuildMasterFragment}){
                        //we were in create mode
                        resetToBuildMode()
                    }
                }
                .show()
    }

    /**
     * Turns the dialog choice into a request. A non-blank masterLabel means a reprint, sent to the
     * print endpoint with one package carrying that label and the area; otherwise a new label is
     * generated. Without a location, only a snackbar appears and nothing is sent.
     */
    private fun printLabel(masterLabel: String?, printFlag: String, facility: Boolean) {

        Log.d(TAG, "Printing type ${if (facility) "FACILITY" else "SHIPPING"} - print label $printFlag - Master Label $masterLabel")

        if (locationArea == null){
            Snackbar.make(findViewById(R.id.lblMaster), "Error: Location not set!", Snackbar.LENGTH_SHORT).show()
        }
        else{
            val request = CrossdockHelper.buildCrossdockRequest()
            // facility true maps to FACILITY and false to SHIPPING.
            request.PRINTED_LABEL_TYPE = if (!facility) "SHIPPING" else "FACILITY"
            // printFlag is the string Y or N built in showPrintDialog.
            request.PRINT_LABEL = printFlag
            request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
            val id = locationArea!!.LOCATION_AREA_ID
            Log.d(TAG, "Location area Id: $id")

            if (!masterLabel.isNullOrBlank()){
                //reprint
                request.PACKAGES = arrayListOf(MBLXDockPkg().apply {
                    LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
                    LOCATION_AREA_IDIsNull = false
                    MASTER_LABEL = masterLabel
                    MASTER_LABELIsNull = false
                })
                sendRequest(BraroFenService.printMasterLabelEndpoint, request, RequestType.ReprintLabel, true)
            }
            else{ //generate new
                sendRequest(BraroFenService.generateMasterLabelEndpoint, request, RequestType.GenerateLabel, true)
            }
        }
    }

    /**
     * Acts on packages already resolved from a scan. Every caller shown passes at least one
     * package, and pkgs[0] is treated as the scanned item. masterScan says whether the barcode was
     * a master label. Each mode accepts only certain kinds of scan and reports the rest through a
     * scan message.
     */
    private fun handlePackages(pkgs: ArrayList<MBLXDockPkg>, masterScan: Boolean) {
        // Break only reviews a whole master. The header label is taken from the first package of
        // that master.
        if (mode == Mode.Break){
            if(!masterScan){
                crossdockViewModel.setScanMessage(ScanMessage("Please scan a Master to Break", true))
            }
            else{
                findViewById<AppCompatTextView>(R.id.lblMaster).text = pkgs[0].MASTER_LABEL
                showReview(pkgs)
            }

        }
        else if (mode == Mode.Add || mode == Mode.Remove) {
            // In Add and Remove the first master scan fixes the master. Later master scans are
            // refused until masterLabel is cleared.
            if (masterScan){
                if (masterLabel == null){
                    setMasterLabel(pkgs[0])
                    // Remove lists only this master's packages, so the user sees what can be taken
                    // off.
                    if (mode != Mode.Add)
                        showPackages(ScanDisplayType.Master, masterLabel)
                    else //show all packages when adding
                        showPackages(ScanDisplayType.NoMaster, null)
                }
                else {
                    crossdockViewModel.setScanMessage(ScanMessage("You can only scan packages", true))
                }
            }
            else if(masterLabel == null){
                crossdockViewModel.setScanMessage(ScanMessage("You must select a master first", true))
            }
            else if(pkgs[0].MASTER_LABELIsNull && mode != Mode.Remove){
                if (masterPkg == null) {
                    masterPkg = pkgs[0] //if user scans a pkg first, treat the 1st pkg as the master and use its dest and service level
                }
                addPackageToMaster(pkgs[0])
            }
            else if(!pkgs[0].MASTER_LABELIsNull && pkgs[0].MASTER_LABEL == masterLabel && mode == Mode.Remove){
                removePackageFromMaster(pkgs[0])
            }
            else{
                // For example, in Add mode a package that already has any master, even this one,
                // gets the already-on message.
                val msg = if (mode == Mode.Remove)
                            "Package ${pkgs[0].PACKAGE_LABEL} is not on this master."
                        else
                            "Package ${pkgs[0].PACKAGE_LABEL} is already on ${pkgs[0].MASTER_LABEL}"
                crossdockViewModel.setScanMessage(ScanMessage(msg, true))
            }
        }
        else if(mode == Mode.Review){
            // A master scan sets the master first, because buildPackageRequest stamps masterLabel
            // onto the package sent to ask for all of its packages.
            if (masterScan){
                setMasterLabel(pkgs[0])
                val componentType = BraroFenService.packagesForMasterLabelEndpoint
                sendRequest(componentType, buildPackageRequest(pkgs[0]), RequestType.Review, true)
            }
            else{
                crossdockViewModel.setScanMessage(ScanMessage("You can only scan Master Labels", true))
            }
        }
        else if (mode == Mode.Combine){
            // For business units 452 and 438, every scanned package must share the destination of
            // masterPkg, or of the first package when no master is set yet.
            if (app.user.selectedBU.BUSINESS_UNIT_ID == 452 || app.user.selectedBU.BUSINESS_UNIT_ID == 438){
                if(!isSameDestination(pkgs)){
                    showMessage("Wrong dest. Master:${pkgs[0].ULTIMATE_DEST_ALIAS} - Pkg:${pkgs[pkgs.size-1].ULTIMATE_DEST_ALIAS}", true)
                    return
                }
            }
            if (masterScan){
                // The first master scanned becomes the target. A second, different master is shown
                // for review, and the combine itself waits for onReviewDecision.
                if (masterLabel == null){
                    setMasterLabel(pkgs[0])
                    showMessage("Waiting for master to combine", false)

                }
                else if (masterLabel == pkgs[0].MASTER_LABEL!!){
                    showMessage("Cant combine same master", true)
                }
                else{
                    showMessage("Review the combined masters", false)
                    showReview(pkgs)
                }
            }
            else {
                showMessage("You can only scan Master Labels", true)
            }
        }
    }

    /**
     * Sends all the reviewed packages to the remove endpoint in one call behind the wait screen.
     * The RemovePackages reply reloads the location and pops a screen.
     */
    private fun removePackages(pkgs: ArrayList<MBLXDockPkg>){
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = pkgs
        request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
        val componentType = BraroFenService.removePackagesFromMasterEndpoint
        sendRequest(componentType, request, RequestType.RemovePackages, true)
    }

    /**
     * Asks for every active package in the chosen area. The Refresh reply replaces the shared
     * package list and, when present, the milestones. blocking decides whether the wait screen is
     * shown.
     */
    private fun loadLocationPackages(blocking: Boolean){
        val request = CrossdockHelper.buildCrossdockRequest()
        request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
        sendRequest(BraroFenService.activePackagesForLocationAreaEndpoint, request, RequestType.Refresh, blocking)
    }

    /**
     * Sent through uploadDocument, so the loading guard and onNetworkResult are bypassed and the local
     * copy is updated without waiting for the server. buildPackageRequest stamps masterLabel onto
     * pkg, so the JSON must be built before the label is cleared below.
     */
    private fun removePackageFromMaster(pkg: MBLXDockPkg){
        val compType = BraroFenService.removePackagesFromMasterEndpoint
        val json = AppUtils.createGson().toJson(buildPackageRequest(pkg))

        CrossdockHelper.uploadDocument(this, compType, json)
        // The message is built before the label is cleared, so it still names the master that
        // buildPackageRequest stamped on.
        showMessage("Package ${pkg.PACKAGE_LABEL} removed from ${pkg.MASTER_LABEL}", false)
        // Clearing the label locally makes the package count as masterless, so a later scan in Add
        // mode can add it again.
        pkg.MASTER_LABEL = ""
        pkg.MASTER_LABELIsNull = true
        crossdockViewModel.setXdockPackage(pkg)
    }

    private  fun showMessage(msg:String, isError: Boolean){
        crossdockViewModel.setScanMessage(ScanMessage(msg, isError))
    }

    /**
     * Prints on a new background thread over PrinterConnection to printerAddress, so the connect
     * and write do not block the UI. After the write it waits half a second before closing. Any
     * exception is printed, and the connection is closed quietly.
     */
    private fun printZpl(zpl: String){
        if (!printerAddress.isNullOrEmpty()){

            val thread = Thread(Runnable {

                var connection: PrinterConnection? = null
                try {
                    Log.d(TAG, "Sending to printer: $zpl")
                    connection = PrinterConnection(printerAddress)
                    // Looper.prepare throws if it is called twice on one thread. Each print starts
                    // a new thread here, and the looper is quit after a successful send.
                    Looper.prepare()
                    connection.connect()
                    // Kotlin's toByteArray encodes the ZPL as UTF-8.
                    val dataBytes = zpl.toByteArray()
                    connection.write(dataBytes)
                    Thread.sleep(500)
                    connection.close()

                    Log.d(TAG, "Sent to printer")
                    var loop = Looper.myLooper()
                    loop?.quit()
                } catch (e: Exception) {
                    e.printStackTrace()
                    try { connection?.close() } catch (ignored: Exception) { }
                }
            })
            thread.start()

        }
    }

    /**
     * Makes pkg the current master. Its label becomes masterLabel and fills the header, and pkg
     * becomes the reference for validation and for the review icon.
     */
    private fun setMasterLabel(pkg:MBLXDockPkg){
        masterLabel = pkg.MASTER_LABEL
        masterPkg = pkg
        findViewById<AppCompatTextView>(R.id.lblMaster).text = masterLabel
    }
    /**
     * Puts the placeholder texts back in the header and hides the review icon. It is called once
     * from onCreate.
     */
    @SuppressLint("SetTextI18n")
    private fun setDefaultLabels(){
        findViewById<AppCompatTextView>(R.id.lblLocation).text = LOCATION_AREA
        findViewById<AppCompatTextView>(R.id.lblLocationTitle).text = LOCATION_AREA
        findViewById<AppCompatTextView>(R.id.lblMaster).text = MASTER_LABEL
        findViewById<AppCompatTextView>(R.id.lblMode).text = "Mode"
        findViewById<ImageView>(R.id.imgReview).setImageResource(R.drawable.ic_baseline_list_alt_24px)
        findViewById<ImageView>(R.id.imgReview).visibility = View.INVISIBLE

    }

    /**
     * The packages reach PkgReviewFragment through the activity-scoped PackageListViewModel, and the
     * fragment is added only once. With no packages, Add or Remove is restored through updateMode.
     */
    private fun showReview(pkgs:ArrayList<MBLXDockPkg>){
        if (pkgs.isNotEmpty()){
            // Any mode other than Review, such as Break or Combine, uses the Break display.
            val resultType = if (mode == Mode.Review) PkgReviewFragment.DisplayType.Review else PkgReviewFragment.DisplayType.Break
            val model = ViewModelProvider(this).get(PackageListViewModel::class.java)
            model.setPackages(pkgs)
            // The class must match exactly. When the review screen is already open, only the model
            // is updated and no second screen is stacked.
            val exists = supportFragmentManager.fragments.any{it::class.java == PkgReviewFragment::class.java}
            if (!exists)
                supportFragmentManager.beginTransaction().setCustomAnimations(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                ).replace(R.id.mainContent, PkgReviewFragment.newInstance(resultType)).addToBackStack("Review").commit()
        }
        else{
            AlertDialog.Builder(this)
                    .setTitle("Review")
                    .setMessage("There are no packages to review")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            // With fromReview true and wasPop false, the mode label alone decides whether Add or
            // Remove comes back, and nothing is popped.
            updateMode(true, false)
        }

    }

    /**
     * When showLoading is true, a WaitFragment covers the content until finishLoading.
     */
    private  fun sendRequest(componentType:String, content:Any?, requestType: RequestType, showLoading: Boolean){
        // A call made while another is pending is ignored and gets no reply, although changes the
        // caller made before the call stay in place.
        if (loading)
            return
        // Stored before the call so that onNetworkResult reads the type of this request.
        this.requestType = requestType
        loading = true
        if(showLoading){
            // The wait screen goes on the back stack under Wait, so finishLoading can pop it off.
            supportFragmentManager.beginTransaction().replace(R.id.mainContent, WaitFragment()).addToBackStack("Wait").commit()

        }
        val gson = AppUtils.createGson()
        // The URL is set before startDownload, so the JSON body goes to the chosen endpoint.
        networkFragment.setUrl(componentType)
        networkFragment.startDownload(gson.toJson(content))
    }

    /**
     * Saves only when validatePackage passes. A failed check has already shown its message, and a
     * differing shipping order leaves the save to the RelatedMaster reply.
     */
    private fun addPackageToMaster(pkg: MBLXDockPkg){


        if(!validatePackage(pkg)) return


        saveAddPackage(pkg)
    }

    /**
     * Uploads the add straight through uploadDocument, outside sendRequest's guard, then publishes
     * the package locally. buildPackageRequest has already stamped masterLabel, so the message
     * names the new master.
     */
    private fun saveAddPackage(pkg: MBLXDockPkg){

        val compType = BraroFenService.addPackagesToMasterEndpoint
        val json = AppUtils.createGson().toJson(buildPackageRequest(pkg))

        CrossdockHelper.uploadDocument(this, compType, json)
        showMessage("Package ${pkg.PACKAGE_LABEL} added to ${pkg.MASTER_LABEL}", false)

        crossdockViewModel.setXdockPackage(pkg)
    }

    /**
     * Changes pkg itself: it sets the master label to masterLabel, marks the package as not
     * master-scanned and sets the event time to now. It then wraps pkg as the only package of a
     * request for the current location, so callers see these changes on their own object.
     */
    private fun buildPackageRequest(pkg: MBLXDockPkg): CrossdockRequest {
        pkg.MASTER_LABELIsNull = false
        pkg.MASTER_LABEL = masterLabel
        pkg.MASTER_SCANNED = "N"
        pkg.MASTER_SCANNEDIsNull = false

        pkg.EVENT_DATETIME = Date()
        pkg.EVENT_DATETIMEIsNull = false

        android.util.Log.d("BuildMaster", "Master on package: ${pkg.MASTER_LABEL}")
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = arrayListOf(pkg)
        request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
        return request
    }

    /**
     * Clears the current master, sets mode back to Review and shows a new mode picker. Popping the
     * Mode entry inclusively first removes any earlier picker and everything above it, so only one
     * picker stays on the back stack.
     */
    @SuppressLint("SetTextI18n")
    private fun resetToBuildMode(){
        findViewById<ImageView>(R.id.imgReview).visibility = View.INVISIBLE
        masterLabel = null
        masterPkg = null
        findViewById<AppCompatTextView>(R.id.lblMaster).text = MASTER_LABEL
        findViewById<AppCompatTextView>(R.id.lblMode).text = "Mode"
        mode = Mode.Review
        supportFragmentManager.popBackStack("Mode", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.mainContent, BuildMasterFragment.create()).addToBackStack("Mode").commit()
    }

    /**
     * Compares each package's destination alias, ignoring case, with masterPkg's, or with the
     * first package's when no master is set. For example, with no master and destinations ABC, abc
     * and XYZ, it returns false at the third package.
     */
    private fun isSameDestination(pkgs: ArrayList<MBLXDockPkg>): Boolean {
        val master = masterPkg ?: pkgs[0]
        val dest = master.ULTIMATE_DEST_ALIAS
        for (pkg in pkgs){
            if (!pkg.ULTIMATE_DEST_ALIAS.equals(dest, true)){
                return false
            }
        }
        return true
    }

    /**
     * With no masterPkg any destination passes. Otherwise a case-insensitive mismatch shows an
     * error message and returns false.
     */
    private fun checkDestination(pkg: MBLXDockPkg): Boolean {
        Log.d(TAG, "Master Dest: ${masterPkg?.ULTIMATE_DEST_ALIAS}, Ult Dest: ${pkg.ULTIMATE_DEST_ALIAS}")

        if(masterPkg != null && !pkg.ULTIMATE_DEST_ALIAS.equals(masterPkg!!.ULTIMATE_DEST_ALIAS, true)){
            showMessage("Wrong dest. Master:${masterPkg?.ULTIMATE_DEST_ALIAS} - Pkg:${pkg.ULTIMATE_DEST_ALIAS}", true)
            return false
        }
        else{
            return true
        }
    }

    /**
     * Same rule as checkDestination, applied to service level codes. A null package code is shown
     * as empty in the message.
     */
    private fun checkServiceLevel(pkg: MBLXDockPkg): Boolean {
        Log.d(TAG, "Master SL: ${masterPkg?.SERVICE_LEVEL_CODE} PKG: ${pkg.SERVICE_LEVEL_CODE}")

        if(masterPkg != null && !pkg.SERVICE_LEVEL_CODE.equals(masterPkg!!.SERVICE_LEVEL_CODE, true)){
            showMessage("Wrong Service Level. Master: ${masterPkg?.SERVICE_LEVEL_CODE} - Pkg: ${pkg.SERVICE_LEVEL_CODE?:""}", true)
            return false
        }
        else{
            return true
        }
    }

    /**
     * A shipping order that differs from masterPkg's does not reject the package. The package is
     * parked in relatedPkg and the related-master endpoint is asked, and any successful reply
     * saves it in onNetworkResult. Returning false stops validatePackage from saving it now.
     */
    private fun checkShippingOrder(pkg: MBLXDockPkg): Boolean {
        if(masterPkg != null && !pkg.SHIPPING_ORDER_NUMBER.equals(masterPkg!!.SHIPPING_ORDER_NUMBER, true)) {
            pkg.MASTER_LABEL = masterLabel
            val request = CrossdockHelper.buildCrossdockRequest()
            request.PACKAGES = arrayListOf(pkg)
            relatedPkg = pkg
            sendRequest(BraroFenService.relatedMasterAndSOEndpoint, request, RequestType.RelatedMaster, true)
            return false
        }
        return true
    }


    /**
     * Uses the mode label as the dialog title, or Build Master while the label still shows its
     * placeholder.
     */
    private fun confirmExit() {

        val modeLabel = findViewById<AppCompatTextView>(R.id.lblMode)
        val text =  if(modeLabel.text == "Mode")  "Build Master" else modeLabel.text
        AlertDialog.Builder(this)
                .setTitle(text)
                .setMessage("Are you sure you want to exit?")

                .setPositiveButton(android.R.string.yes) { _, _ ->
                    finish()
                }
                .setNegativeButton(android.R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * Removes any pending run before posting, so only the latest delay counts.
     */
    private fun postImmersiveCheck(delayTime: Int) {
        handler.removeCallbacks(immersiveRunnable)
        handler.postDelayed(immersiveRunnable, delayTime.toLong())
    }


    /**
     * The package list must be loaded and a location chosen. A master label collects every package
     * on that master, while a package label stops at the first match. Both match
     * case-insensitively on the trimmed text. A miss is looked up on the server, and the answer is
     * handled in onNetworkResult.
     */
    private fun processLabel(barcode: String, forMaster: Boolean){
        val pkgs = ArrayList<MBLXDockPkg>()
        val trimmed = barcode.trim()

        // The list is checked before the location, so with neither one set the user sees the
        // not-loaded message.
        val currentItems = crossdockViewModel.xdockPackageList.value
        if(currentItems == null){
            showMessage("Packages not loaded yet. Try again!", true)
            return
        }
        showMessage("Processing $trimmed", false)
        if (locationArea == null){
            crossdockViewModel.setScanMessage(ScanMessage("Select a location!", true))
            return
        }

        for(pkg in currentItems){
            // && binds tighter than ||, so this reads as a master match or a package match, chosen
            // by forMaster.
            if(forMaster && pkg.MASTER_LABEL.equals(trimmed, true) || !forMaster && pkg.PACKAGE_LABEL.equals(trimmed, true)){
                pkgs.add(pkg)
                if (!forMaster)
                    break
            }
        }

        if(pkgs.isNotEmpty()){
            handlePackages(pkgs, forMaster)
        }
        else{

            // The lookup sends one package that carries only the trimmed label, in the field for
            // its type. The other label is left empty and flagged as null.
            val request = CrossdockHelper.buildCrossdockRequest()
            request.PACKAGES = arrayListOf(MBLXDockPkg().apply {
                MASTER_LABEL = if (forMaster) trimmed else ""
                MASTER_LABELIsNull = !forMaster
                EVENT_DATETIME = Date()
                LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
                LOCATION_AREA_NAME = locationArea!!.LOCATION_AREA_NAME
                PACKAGE_LABEL = if (!forMaster) trimmed else ""
                PACKAGE_LABELIsNull = forMaster
            })

            request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID

            val componentType = if (forMaster) BraroFenService.packagesForMasterLabelEndpoint else BraroFenService.packagesForPackageLabelEndpoint

            val type = if(forMaster) RequestType.MasterNotFound else RequestType.PackageNotFound

            // The wait screen appears only in Combine mode before a master is chosen.
            sendRequest(componentType, request, type, masterLabel == null && mode == Mode.Combine) //dont show wait if we are scanning packages to add




            if (forMaster)
                scannedMaster = trimmed
        }

    }

    /**
     * mainLayout starts with one child, the inflated screen. A count of 2 is taken to mean the
     * shortcut overlay is showing, and the second child is removed.
     */
    private fun toggleShortcuts(){
        Log.d(TAG, "Layout count before ${mainLayout.childCount}")
        if(mainLayout.childCount == 2){
            mainLayout.removeViewAt(1)
            showMessage("(F1) to display shortcuts", false)
            return
        }
        val  menuArrow = findViewById<ImageView>(R.id.imgMenu)
        val modeButton = findViewById<AppCompatTextView>(R.id.lblMode)

        val hasPackages = supportFragmentManager.fragments.any {it is PackageListFragment}

        // The package list frame is labelled only when a package list fragment is present.
        CrossdockHelper.addFunctionKeyLabels(this, mainLayout, menuArrow, null, modeButton, if (hasPackages) findViewById<FrameLayout>(R.id.pkgListFrame) else null)

        Log.d(TAG, "Layout count after ${mainLayout.childCount}")

        showMessage("(F1) to hide shortcuts", false)
    }



    /**
     * Hides the action bar, cancels a pending show of it, and applies the immersive flags 300 ms
     * later.
     */
    private fun hideBarsAndPostSystemUi() {
        supportActionBar?.hide()
        handler.removeCallbacks(showActionBarRunnable)
        handler.postDelayed(systemUiRunnable, 300)
    }

    /**
     * For business units 452 and 438, destination and service level must match masterPkg, and a
     * differing shipping order defers the add. After that, if the receipt-verified setting
     * contains BUILD_MASTER, a package tied to an inbound stop needs that stop's milestone with
     * process state 100001. For example, a package whose stop has no milestone in the list is
     * rejected.
     */
    private fun validatePackage(pkg: MBLXDockPkg): Boolean {
        var allow = true
        if (app.user.selectedBU.BUSINESS_UNIT_ID == 452 || app.user.selectedBU.BUSINESS_UNIT_ID == 438){
            if(!checkDestination(pkg) || !checkServiceLevel(pkg)){
                return false
            }
            // False here means a related-master request is pending, not that the package was
            // rejected, so the verification check below is skipped.
            allow = checkShippingOrder(pkg)
        }

        //check if package validation is setup, then check if the pkg is verified
        if(allow){
            if ((app as BraroFenApplication).configData.CrossdockResponse.RECEIPT_VERIFIED_VALIDATION.contains("BUILD_MASTER")){
                // A package with no inbound stop passes without any milestone.
                if (!pkg.IB_STOP_DETAIL_INSTANCE_IDIsNull){
                    //there is a related stop, check if it is verified state
                    val milestone = milestones.find { it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.STOPDETAILINSTANCE.getNumericType() &&  it.TMS_ENTITY_ID == pkg.IB_STOP_DETAIL_INSTANCE_ID }
                    allow = milestone != null && milestone.PROCESS_STATE_TYPE_ID == 100001
                    if(!allow){
                        showMessage(pkg.PACKAGE_LABEL + ": " +  getString(R.string.require_verified), true)
                    }
                }
            }
        }
        return allow
    }

    /**
     * Pops any earlier package list (flag 1 is POP_BACK_STACK_INCLUSIVE) and pushes a new one for
     * displayType and masterLabel, with the current freight bonds.
     */
    private fun showPackages(displayType:ScanDisplayType, masterLabel: String?) {
        supportFragmentManager.popBackStack("PkgList", 1)
        supportFragmentManager.beginTransaction().replace(R.id.mainContent, PackageListFragment.newInstance(displayType, masterLabel, PackageListFragment.FilterOption.Count, false, false, false, crossdockViewModel.freightBondList.value as ArrayList<MBLFreightBond>?, false)).addToBackStack("PkgList").commit()
        Log.d(TAG, "Fragments after pkg add: ${supportFragmentManager.fragments}")
    }

    /**
     * Goes back to Add or Remove after a review the user accepted, judging by the mode label text:
     * Create or Add maps to Add, and Remove maps to Remove. With wasPop it also pops the top
     * back-stack entry. It returns true only when it switched, and onReviewDecision shows the
     * master list when it gets false.
     */
    private fun updateMode(fromReview:Boolean, wasPop:Boolean):Boolean{

        val modeText = findViewById<AppCompatTextView>(R.id.lblMode).text.toString()
        // For example, the label Create with fromReview true sets mode to Add, while the label
        // Break returns false and leaves mode as it was.
        if((modeText == Mode.Add.name || modeText == Mode.Remove.name || modeText == Mode.Create.name) && fromReview){

            mode = if (modeText == Mode.Add.name || modeText == Mode.Create.name) Mode.Add else  Mode.Remove
            if (wasPop){
                supportFragmentManager.popBackStack()
                Log.d(TAG, "Popping back stack to go back to add/remove")
            }
            findViewById<ImageView>(R.id.imgReview).visibility = View.VISIBLE
            return true
        }
        return  false
    }

    /**
     * All network responses come here and are deserialized to a CrossdockResponse.
     */
    @SuppressLint("SetTextI18n")
    override fun onNetworkResult(result: String) {
        try{
            val response = AppUtils.createGson().fromJson(result, CrossdockResponse::class.java)
            // An error needs both a positive code and a non-empty message. Any other reply is
            // handled as a success.
            if (response.errorCode > 0 && response.errorMessage.length > 0){
                AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(response.errorMessage)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()

                //reload
                if (crossdockViewModel.xdockPackageList.value != null)
                    // Republishes the unchanged list, so observers receive it again after the
                    // failed call.
                    crossdockViewModel.setXdockPackageList(crossdockViewModel.xdockPackageList.value!!)
                // A failed label generation leaves no master, so the mode picker is shown again.
                if (requestType == RequestType.GenerateLabel){
                    resetToBuildMode()
                }
            }
            else{
                // Freight bonds are replaced on every successful reply, whatever the request type.
                crossdockViewModel.setFreightBondList(response.FREIGHT_BONDS)
                var msg = ""
                var isError = false
                when (requestType) {
                    RequestType.Refresh -> {
                        if(response.MILESTONES != null)
                            // Milestones are replaced only when the reply carries them; otherwise
                            // the pushed ones stay.
                            milestones = response.MILESTONES!!
                        crossdockViewModel.setXdockPackageList(response.PACKAGES)

                        // True only for the first Refresh after a location was chosen.
                        if(resetAfterLocation){
                            resetToBuildMode()
                            resetAfterLocation = false
                        }
                    }
                    RequestType.RemovePackages -> {
                        msg = "Packages removed from Master"
                        // Reloads without the wait screen, so the master list shows the removal.
                        loadLocationPackages(false) //reload masters
                        findViewById<AppCompatTextView>(R.id.lblMaster).text = "Waiting for Master"
                        supportFragmentManager.popBackStack()
                    }
                    RequestType.GenerateLabel, RequestType.ReprintLabel -> {
                        // A new label switches to Add mode and lists masterless packages. The
                        // first returned package's label becomes the current master and the review
                        // icon appears.
                        if (requestType == RequestType.GenerateLabel){
                            mode = Mode.Add
                            showPackages(ScanDisplayType.NoMaster, null)
                            if(!response.PACKAGES.isEmpty() && !response.PACKAGES[0].MASTER_LABELIsNull){
                                findViewById<AppCompatTextView>(R.id.lblMaster).text = response.PACKAGES[0].MASTER_LABEL
                                masterLabel = response.PACKAGES[0].MASTER_LABEL
                                findViewById<ImageView>(R.id.imgReview).visibility = View.VISIBLE

                            }
                        }
                        else{
                            val currentMode = findViewById<AppCompatTextView>(R.id.lblMode).text.toString()
                            Log.d(TAG, "In Reprint mode and current mode is $currentMode with Build mode set as ${mode.name}")

                            // A reprint from Review, entered through the review icon while the
                            // label still shows Add or Remove, returns to the mode picker.
                            if((currentMode == Mode.Add.name || currentMode == Mode.Remove.name) && mode == Mode.Review ){
                                resetToBuildMode()
                                Log.d(TAG, "Move to change mode")
                            }
                        }

                        val zpl = response.MASTER_LABEL_ZPL
                        // Printed only when the user asked. Generating a label without printing
                        // leaves printRequested false.
                        if (!zpl.isNullOrEmpty() && printRequested){
                            printZpl(response.MASTER_LABEL_ZPL!!)
                        }

                    }
                    RequestType.Review -> showReview(response.PACKAGES)
                    RequestType.AddPackages ->
                    {
                        loadLocationPackages(false);
                    }
                    RequestType.RelatedMaster -> {
                        // relatedPkg was set by checkShippingOrder just before this request was
                        // sent.
                        saveAddPackage(relatedPkg!!)
                        relatedPkg = null;
                    }
                    else -> {
                        // Both not-found types land here, and each message is marked as an error.
                        // For example, an empty reply to a package lookup gives No package found!,
                        // and a master found elsewhere names its location, or says another
                        // Location when its location code is null.
                        val foundMsg = if(response.PACKAGES.isEmpty() && requestType == RequestType.PackageNotFound){
                            "No package found!"
                        }
                        else if(response.PACKAGES.isEmpty() && requestType == RequestType.MasterNotFound){
                            "Master ${this.scannedMaster} not found"
                        }
                        else if(requestType == RequestType.PackageNotFound){
                            "Package ${response.PACKAGES[0].PACKAGE_LABEL} found at ${
                                response.PACKAGES[0].LOCATION_AREA_NAME}"
                        }
                        else if(requestType == RequestType.MasterNotFound){
                            "Master ${response.PACKAGES[0].MASTER_LABEL} found at ${
                                if(response.PACKAGES[0].LOCATION_AREA_CODEIsNull) "another Location" else {
                                    response.PACKAGES[0].LOCATION_AREA_NAME
                                }}"
                        }
                        else{
                            ""
                        }

                        if(response.PACKAGES.isNotEmpty()) {
                            Log.d(TAG, response.PACKAGES[0].toString())
                            msg = foundMsg
                        }
                        else if((this.mode == Mode.Add || this.mode == Mode.Combine) && requestType == RequestType.MasterNotFound){ //user is scanning master on add mode, trigger an add
                            val master = masterLabel

                            // In Combine mode, an unknown master scanned after a different first
                            // master is refused. Otherwise it is fed back to handlePackages as a
                            // master scan, labelled with scannedMaster.
                            if (mode == Mode.Combine && master != null && master != scannedMaster)
                                msg = "This master can only be scanned first"
                            else
                                handlePackages(arrayListOf(MBLXDockPkg().apply {
                                    MASTER_LABEL = this@BuildMasterActivity.scannedMaster
                                    MASTER_LABELIsNull = false
                                }), true)
                        }
                        else{
                            msg = foundMsg
                        }
                        isError = true
                    }
                }

                if(msg.isNotBlank()) {
                    crossdockViewModel.setScanMessage(ScanMessage(msg, isError, Date()))
                    // A master lookup in Add, Combine or Remove that produced a message drops the
                    // current master, so the next master scan can set one.
                    if ((this.mode == Mode.Add || this.mode == Mode.Combine || this.mode == Mode.Remove) && requestType == RequestType.MasterNotFound){
                        masterLabel = null
                    }

                }
            }
        }
        catch (e: Exception){
            // A reply that fails to parse, or any exception while handling it, shows the raw reply
            // text and recovers in the same way as a server error.
            e.printStackTrace()
            AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(result)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            if (crossdockViewModel.xdockPackageList.value != null)
                crossdockViewModel.setXdockPackageList(crossdockViewModel.xdockPackageList.value!!)
            if (requestType == RequestType.GenerateLabel){
                resetToBuildMode()
            }
        }

    }

    /**
     * Asks for the current master's packages without the wait screen. buildPackageRequest stamps
     * masterLabel onto an empty package to do this.
     */
    override fun onRefreshRequested() {
        sendRequest(BraroFenService.packagesForMasterLabelEndpoint, buildPackageRequest(MBLXDockPkg()), RequestType.Review, false)
    }

    /**
     * Clears the in-flight flag so sendRequest accepts calls again. It pops the top entry only
     * when a WaitFragment is among the current fragments.
     */
    override fun finishLoading() {
        loading = false
        val waitFragment = supportFragmentManager.fragments.find { it is WaitFragment }
        Log.d(TAG, "Wait fragment is $waitFragment")
        if (waitFragment != null) {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onPackageListRefreshRequested() {
        loadLocationPackages(false)
    }

    override fun onTripIdEntered(tripId: Int) {
    }

    override fun onUnknownLocation(locationData: String) {
        crossdockViewModel.setScanMessage(ScanMessage("Location $locationData was not found", true, Date()))
    }

    /**
     * Returns the active network from ConnectivityManager, or null when there is none.
     */
    override fun getNetworkInfo(): NetworkInfo? {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo
    }

    override fun updateStatus(currentProgress: Int, totalProgress: Int) {
    }

    fun onStatusChanged(status: Int) {
    }

    override fun onPackageClicked(pkg: MBLXDockPkg) {
        TODO("Not yet implemented")
    }

    override fun onUndoRequested() {
        TODO("Not yet implemented")
    }

    /**
     * In Combine, a false decision moves every reviewed package onto masterLabel, marked as
     * master-scanned, and sends them in one AddPackages call. In Review, false opens the shipping
     * or facility print dialog. In other modes, false with packages removes them from their
     * master. Afterwards a true decision either returns to Add or Remove through updateMode or
     * shows the master list.
     */
    @SuppressLint("SetTextI18n")
    override fun onReviewDecision(decision: Boolean, pkgs: ArrayList<MBLXDockPkg>?) {
        if (this.mode == Mode.Combine){
            if(!decision && pkgs != null){ //go ahead and combine now

                val request = CrossdockHelper.buildCrossdockRequest()
                for(pkg in pkgs){
                    pkg.MASTER_LABEL = this.masterLabel
                    pkg.MASTER_LABELIsNull = false
                    pkg.MASTER_SCANNED = "Y"
                    pkg.MASTER_SCANNEDIsNull = false
                    pkg.EVENT_DATETIME = Date()
                    pkg.EVENT_DATETIMEIsNull = false
                }
                request.PACKAGES = pkgs
                // The location comes from the first reviewed package, not from locationArea.
                request.LOCATION_AREA_ID = pkgs[0].LOCATION_AREA_ID
                showMessage("Masters combined", false)
                sendRequest(BraroFenService.addPackagesToMasterEndpoint, request, RequestType.AddPackages, true)
                // The list is shown right after sending, and the AddPackages reply then reloads
                // the location.
                showPackages(ScanDisplayType.Master, null)

            }

        }
        else if (this.mode == Mode.Review){
            if (!decision) //print label
            {
                showPrintDialog(true)
            }
        }
        else{
            if(!decision && pkgs != null){
                removePackages(pkgs)
            }
            else if (decision && mode == Mode.Break){
                findViewById<AppCompatTextView>(R.id.lblMaster).text = "Waiting for Master"
            }
        }
        if (!updateMode(decision, true) && decision)
            showPackages(ScanDisplayType.Master, null)


    }

    /**
     * A chosen area shows its name, loads its packages behind the wait screen and sets the mode
     * picker to appear once they arrive. A null area closes the screen.
     */
    override fun onLocationSelected(location: MBLXDockLocationArea?, locationType: LocationFragment.LocationType) {
        if (location != null){
            locationArea = location //have an area, load its packages
            findViewById<AppCompatTextView>(R.id.lblLocation).text = location.LOCATION_AREA_NAME
            loadLocationPackages(true)
            resetAfterLocation = true
        }
        else{
            finish()
        }

    }

    /**
     * Wraps the inflated layout in a FrameLayout, the container that toggleShortcuts adds its
     * overlay to. Then it sets up the bottom sheet peek height, the network fragment and the push
     * receiver. The view model is created later, in onPostCreate.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainLayout = FrameLayout(this)
        mainLayout.addView(layoutInflater.inflate(R.layout.activity_receiving_full, null, false))
        setContentView(mainLayout)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val bottomSheet = findViewById<View>(R.id.bottom_sheet)
        val sheetBehavior = BottomSheetBehavior.from(bottomSheet)

        CrossdockHelper.setPeekHeightOnLayout(mainLayout, R.id.lblCurrentMessage, sheetBehavior)

        setDefaultLabels()

        networkFragment = NetworkFragment.newInstance(supportFragmentManager, BraroFenService.activePackagesForLocationAreaEndpoint)



        findViewById<RecyclerView>(R.id.rvMessages).layoutManager = LinearLayoutManager(this)
            // Pushes arrive as local broadcasts with action xdock. The receiver uses
            // crossdockViewModel, which is set only in onPostCreate.
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, IntentFilter("xdock"))

            //keep screen on if configured
            if(BraroFenApplication.getInstance().isKeepScreenOn || CrossdockHelper.isCharging(this)){
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            //force portrait for phones. tablets can rotate to landscape
            if(!resources.getBoolean(R.bool.isTablet)){
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

    }

    /**
     * Unregisters the receiver registered in onCreate before the activity is destroyed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy()
    }

    /**
     * While the mode picker is showing, keys 1 to 6 choose Create, Break, Add, Remove, Combine and
     * Review and consume the event. F1 toggles shortcuts, F10 resets to the picker, F4 asks to
     * exit and F5 reloads. Those keys still pass on to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        val inMode = supportFragmentManager.fragments.find {it is BuildMasterFragment}
        if(inMode != null){
            val key = when (keyCode) {
                KeyEvent.KEYCODE_1 -> Mode.Create
                KeyEvent.KEYCODE_2 -> Mode.Break
                KeyEvent.KEYCODE_3 -> Mode.Add
                KeyEvent.KEYCODE_4 -> Mode.Remove
                KeyEvent.KEYCODE_5 -> Mode.Combine
                KeyEvent.KEYCODE_6 -> Mode.Review
                else -> null
            }

            if(key != null) {
                onModeSelected(key)
                return true
            }
        }

        when(keyCode){
            KeyEvent.KEYCODE_F1 -> toggleShortcuts()
            KeyEvent.KEYCODE_F10 -> resetToBuildMode()
            KeyEvent.KEYCODE_F4 -> confirmExit()
            KeyEvent.KEYCODE_F5 -> loadLocationPackages(false)

        }


        return  super.onKeyUp(keyCode, event)
    }

    /**
     * Creates the shared view model, opens the location picker and wires the header. Tapping the
     * master or mode label resets to the picker, and the review icon reviews masterPkg. The view
     * model must exist before any scan or push arrives, since both use it.
     */
    @SuppressLint("MissingSuperCall")
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        postImmersiveCheck(100)
        crossdockViewModel = ViewModelProvider(this).get(ScanViewModel::class.java)
        crossdockViewModel.setFunctionType(LocationAreaFunctionType.Staging)

        // The location picker is not added to the back stack, so it is the base screen.
        supportFragmentManager.beginTransaction().replace(R.id.mainContent, LocationFragment.create(LocationFragment.LocationType.All, "")).commit()

        findViewById<ImageView>(R.id.imgMenu).setOnClickListener{
            confirmExit()
        }
        findViewById<AppCompatTextView>(R.id.lblMaster).setOnClickListener {
            resetToBuildMode()
        }
        findViewById<AppCompatTextView>(R.id.lblMode).setOnClickListener {
            resetToBuildMode()
        }
        findViewById<ImageView>(R.id.imgReview).setOnClickListener {
            // Reviewing from the icon switches to Review mode and treats masterPkg as a master
            // scan, which fetches its packages from the server.
            if (masterPkg == null)
                Snackbar.make(findViewById(R.id.lblLocation), "No Master loaded", Snackbar.LENGTH_SHORT).show()
            else{
                mode = Mode.Review
                handlePackages(arrayListOf(masterPkg!!), true)
                findViewById<ImageView>(R.id.imgReview).visibility = View.INVISIBLE
            }
        }


        //subscribe to app messages
        crossdockViewModel.scanMessage.observe(this) {
            if(it.isError){
                messages.add(0, it)
            }

            // A new adapter over the history is set for each message.
            findViewById<RecyclerView>(R.id.rvMessages).adapter = ScanMessageAdapter(messages)
            findViewById<TextView>(R.id.lblMessage).text = it.message
            if(it.isError){
                findViewById<TextView>(R.id.lblMessage).setBackgroundColor(Color.RED)
                findViewById<TextView>(R.id.lblMessage).setTextColor(Color.WHITE)
                // Errors turn the banner red and trigger alertUser; other messages reset it to
                // black on white.
                AppUtils.alertUser(this)

            }
            else{
                findViewById<TextView>(R.id.lblMessage).setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.lblMessage).setTextColor(Color.BLACK)

            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Application-wide state is saved into, and restored from, the same bundle as the
        // activity's.
        BraroFenApplication.getInstance().restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        BraroFenApplication.getInstance().saveState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Regaining focus reapplies immersive mode after 200 ms.
            postImmersiveCheck(200)
        }
    }

    override fun onScanRequested() {
        TODO("not implemented")
    }

    /**
     * A typed barcode takes the same path as a scanned one.
     */
    override fun onBarcodeSubmitted(barcode: String) {
        onScan(barcode)
    }

    /**
     * Tapping a list entry acts like a scan, and master entries go through processLabel as master
     * labels. In Add or Remove with a master set, a menu offers details, the add or remove action
     * and, when there is a bond, the bond details.
     */
    override fun onPackageSelected(pkg: MBLXDockPkg, bond: MBLFreightBond?) {
        if(mode == Mode.Break){
            if(pkg.MASTER_LABELIsNull){
                showMessage("Must Select a Master", true)
            }
            else{
                AlertDialog.Builder(this)
                        .setTitle("Break")
                        .setMessage("Break Master ${pkg.MASTER_LABEL}?")
                        .setPositiveButton("Yes") { dialog, _ ->
                            processLabel(pkg.MASTER_LABEL!!, true)

                            dialog.dismiss()
                        }
                        .setNegativeButton("No") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
            }
        }
        else if(mode == Mode.Add || mode == Mode.Remove){
            if (masterLabel == null) {
                if (pkg.MASTER_LABELIsNull)
                    showMessage("Must Select a Master", true)
                else
                    processLabel(pkg.MASTER_LABEL!!, true)
            }
            else {
                val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
                adapter.add("Details")
                if(mode == Mode.Add){
                    adapter.add("Add")
                }
                else{
                    adapter.add("Remove")
                }
                if(bond != null){
                    adapter.add("Bond Details")
                }
                AlertDialog.Builder(this)
                        .setTitle("Package")
                        .setAdapter(adapter
                        ) { dialog, which ->

                            when (which) {
                                0 -> AlertDialog.Builder(this).setTitle("Package Detail")
                                        .setMessage("Scan Date: " + (if (pkg.EVENT_DATETIMEIsNull)
                                            ""
                                        else
                                            AppUtils.formatDate(pkg.EVENT_DATETIME!!)))
                                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        .show()
                                // Item 1 is Add or Remove depending on mode. Both rescan the
                                // package label, and handlePackages decides the outcome.
                                1 ->
                                    processLabel(pkg.PACKAGE_LABEL!!, false)
                                // Item 2 exists only when bond is non-null, so bond is set here.
                                2 -> CrossdockHelper.showBondDetails(bond, this)
                            }

                            dialog.dismiss()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
        }
        else if (mode == Mode.Combine) {
            if(pkg.MASTER_LABELIsNull){
                showMessage("Must Select a Master", true)
            }
            else{
                processLabel(pkg.MASTER_LABEL!!, true)
            }
        }
        else if (mode == Mode.Review) {
            if(pkg.MASTER_LABELIsNull){
                showMessage("Must Select a Master", true)
            }
            else{
                processLabel(pkg.MASTER_LABEL!!, true)
            }
        }
    }

    /**
     * Shows the mode name, clears masterLabel but leaves masterPkg, and opens the screen for the
     * mode. Create opens the print dialog to generate a label, Review and Break list masters, and
     * the other modes list packages for scanning.
     */
    @SuppressLint("SetTextI18n")
    override fun onModeSelected(selectedMode: Mode) {
        findViewById<AppCompatTextView>(R.id.lblMode).text = selectedMode.name
        findViewById<AppCompatTextView>(R.id.lblMaster).text = "Waiting for Master"
        this.masterLabel = null;
        this.mode = selectedMode
        when (selectedMode) {
            Mode.Create -> showPrintDialog(false)
            Mode.Review, Mode.Break -> showPackages(ScanDisplayType.Master, null)
            else -> {
                if (selectedMode == Mode.Add || selectedMode == Mode.Remove)
                {
                    // Only Add and Remove show the review icon; Combine does not.
                    findViewById<ImageView>(R.id.imgReview).visibility = View.VISIBLE
                }
                showPackages(ScanDisplayType.Scan, null)
            }
        }
    }

    /**
     * Sorts the barcode by configured prefixes in a fixed order: location area, then master label,
     * then package label. The prefix test takes the first LENGTH characters of the scan and
     * checks, ignoring case, that the configured preamble starts with them; a preamble equal to
     * the text null turns that type off. For example, with master preamble MS and length 2,
     * ms12345 matches, and with stripping on, 12345 goes on to check-digit handling.
     */
    @SuppressLint("SetTextI18n")
    override fun onScan(barcode: String) {
        var data = barcode
        // Clears the banner before processing.
        showMessage("", false)
        val config = (app as BraroFenApplication).configData.CrossdockResponse

        android.util.Log.d(TAG, "Begin Process Scan "+ data)
        val inMode = supportFragmentManager.fragments.find {it is BuildMasterFragment}
        if (inMode != null){
            findViewById<AppCompatTextView>(R.id.lblMode).text = this.mode.name //reset back to the build master mode


        }
        // The length must be shorter than the scan, so some code remains after the prefix.
        if(config.LOCATION_AREA_LABEL  && !config.LOCATION_AREA_LABEL_PREAMBLE.equals("null", true)
                && config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0 && config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < data.length){
            val preamble = config.LOCATION_AREA_LABEL_PREAMBLE
            val barcodePreamble = data.substring(0, config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH)

            if (preamble.startsWith(barcodePreamble, true)){
                val fragment = supportFragmentManager.fragments.find {it::class.java == LocationFragment::class.java}

                // Location labels count only while the location picker is present and only for a
                // code listed in the configured areas. Otherwise the scan falls through to the
                // master and package checks.
                if(fragment != null){
                    val areas = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
                    val area = areas.find { it.LOCATION_AREA_CODE.equals(data.substring(config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), true)}
                    if(area != null){
                        val scannedCode = data.substring(config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH)
                        (supportFragmentManager.fragments.find {
                            it::class.java == LocationFragment::class.java
                        } as LocationFragment).selectLocationByCode(scannedCode)
                        return
                    }
                }
            }
        }

        if(config.MASTER_LABEL && !config.MASTER_LABEL_PREAMBLE.equals("null", true) && config.MASTER_LABEL_PREAMBLE_LENGTH > 0 && config.MASTER_LABEL_PREAMBLE_LENGTH < data.length){
            val preamble = config.MASTER_LABEL_PREAMBLE
            val barcodePreamble = data.substring(0, config.MASTER_LABEL_PREAMBLE_LENGTH)

            if(preamble.startsWith(barcodePreamble, true)){
                if(config.MASTER_LABEL_STRIP_PREAMBLE){
                    data = data.substring(config.MASTER_LABEL_PREAMBLE_LENGTH)
                }
                // stripCheckDigit gets the master check-digit setting, and the last argument is
                // true for both label types.
                processLabel(LocalDataStore.stripCheckDigit(data, config.MASTER_LABEL_USE_CHECK_DIGIT, true), true)
                return
            }

        }

        // With package labels turned off, any barcode not matched above is rejected.
        if(!config.PACKAGE_LABEL){
            crossdockViewModel.setScanMessage(ScanMessage("Cant identify barcode", true, Date()))
            return
        }
        // A matching package prefix is removed whenever it matches, with no strip setting. A scan
        // without the prefix goes on unchanged and without check-digit stripping.
        if(!config.PACKAGE_LABEL_PREAMBLE.equals("null", true) && config.PACKAGE_LABEL_PREAMBLE_LENGTH > 0 && config.PACKAGE_LABEL_PREAMBLE_LENGTH < data.length){
            val preamble = config.PACKAGE_LABEL_PREAMBLE
            val barcodePreamble = data.substring(0, config.PACKAGE_LABEL_PREAMBLE_LENGTH)

            if(preamble.startsWith(barcodePreamble, true)){

               data = LocalDataStore.stripCheckDigit(data.substring(config.PACKAGE_LABEL_PREAMBLE_LENGTH), config.PACKAGE_LABEL_USE_CHECK_DIGIT, true)
            }
        }

        processLabel(data, false)
    }

}
