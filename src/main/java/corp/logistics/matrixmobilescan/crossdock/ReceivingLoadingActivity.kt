/*
 * Runs the crossdock scanning screen for receiving, loading, blind receiving, direct receiving and
 * staging, and gateway VAS work, with the mode read from the launch intent in onCreate before
 * anything branches on it. Package and milestone lists come from three places: start through
 * LocalDataStore, downloads that sendNetworkRequest hands to NetworkFragment and onNetworkResult
 * dispatches by the stored request type, and "xdock" local broadcasts merged by PushReceiver. All
 * of them end in the shared ScanViewModel, whose observers redraw labels and lists. A barcode
 * enters onScan, which tells location, trip, master and package labels apart by configured
 * preambles; package scans run through processScan, which validates them, rewrites package fields
 * with updatePackageState and passes them to submitRequest to upload at once or save locally for a
 * later batch upload. Finishing is a two-pass sequence: checkPackagesRemaining reloads the package
 * list first and runs again when that result arrives.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.brarofen.BraroFenService
import app.brarofen.LocalDataStore
import app.brarofen.ScanMessageAdapter
import app.scanner.AppUtils
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.AddGoodsConditionDialog
import app.ui.AddGoodsConditionDialog.ConditionListener
import app.ui.BlindReceivingFragment.OnConveyanceIdListener
import app.ui.CloseLoadDialog.CloseLoadListener
import app.ui.DirectReceivingFragment.TripListener
import app.ui.GcListFragment.OnGcRemoveListener
import app.ui.LocationModeFragment.OnModeListener
import app.ui.NotFoundBottomSheet.OnNotFoundResultListener
import app.ui.PkgReviewFragment.OnPkgFragmentInteractionListener
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.CrossdockHelper
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.PackageListViewModel
import app.ui.PkgReviewFragment
import app.ui.ScanViewModel
import app.ui.WaitFragment
import app.ui.PackageListFragment
import app.ui.PackageListFragment.FilterOption
import app.ui.PackageListFragment.ScanDisplayType
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.MBLTripReference
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrix.domainobjects.Trip
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import corp.logistics.matrixmobilescan.Support.R
import corp.logistics.matrixmobilescan.TripDetailsActivity
import corp.logistics.matrixmobilescan.crossdock.ReceivingLoadingActivity.Mode.*
import java.util.ArrayList
import java.util.Date

/**
 * Implements the callback interfaces of its fragments and dialogs, so package lists, location
 * pickers, the not-found sheet, the blind review and the goods-condition and close-load dialogs
 * all report back here; the activity drives them in turn through supportFragmentManager, mostly by
 * replacing R.id.mainContent.
 */
class ReceivingLoadingActivity : ScanActivity(),
    PackageListFragment.OnListFragmentInteractionListener,
    NotFoundBottomSheet.OnNotFoundResultListener, NetworkListener,
    LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener,
    BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener,
    LocationFragment.LocationSelectionListener,
    DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener,
    AddGoodsConditionDialog.ConditionListener {

    /**
     * Chosen by the "mode" extra and read once in onCreate. DirectReceiving and DirectStaging are
     * usually tested together as the direct modes, and the two gateway modes are exempt from the
     * rule in onScan that an area must be set before scanning.
     */
    enum class Mode {
        Receiving,
        Loading,
        BlindReceiving,
        DirectReceiving,
        GatewayReceiving,
        GatewayLoading,
        DirectStaging
    }

    /**
     * Stored in mDownloadType by sendNetworkRequest just before the download starts, and
     * onNetworkResult switches on it. Only the latest value is kept, so every result is handled as
     * the type of the most recent request.
     */
    private enum class RequestType {
        Normal,
        CreateBlind,
        VerifyBlind,
        CancelBlind,
        GetBlindForReview,
        AddRemoveFromTrip,
        VASGateway,
        GetLocationPackages,
        InsertPackageGC,
        DeletePackageGC
    }

    /**
     * The not-found sheet opened by processScan. While it is non-null no second sheet is opened
     * and handleLocationScan passes location codes to it; onResult removes it and sets this back
     * to null.
     */
    private var detailFragment: NotFoundBottomSheet? = null
    private lateinit var networkFragment: NetworkFragment
    /**
     * Set by refreshMilestoneState when the trip has an active milestone of the type checked for
     * this mode. While true, onScan and onPackageSelected refuse work with an "already Complete"
     * notice, and showConfirmDialog offers to cancel the verified state instead of finishing.
     */
    private var blindEnabled = false
    /**
     * awaitingConfirm and forceFinish carry the two-pass finish of checkPackagesRemaining across
     * the package reload: the first pass sets both, and the Normal result in onNetworkResult runs
     * the second pass and also finishes the activity when forceFinish is true.
     */
    private var awaitingConfirm = false
    private var forceFinish = false
    /**
     * isMaster and label come from the "isMaster" and "label" extras outside DirectStaging.
     * requestPackages sends label as a master or package label in the gateway modes, and
     * updateHeader and the gateway exit dialog show it.
     */
    private var isMaster: Boolean = false
    private var label: String? = null
    private lateinit var mMode: Mode
    /**
     * Holds only error messages, newest first; showScanMessage builds a new adapter for the
     * history list from it on every message.
     */
    private var scanMessages: MutableList<ScanMessage> = ArrayList()
    /**
     * Milestones checked by hasRelatedMilestone, by the loading verification rule in processScan
     * and by refreshMilestoneState. Filled from the start data, replaced by a GetLocationPackages
     * result and merged by PushReceiver.
     */
    private var mMilestones: ArrayList<MBLMilestoneInstance> = ArrayList()
    private lateinit var mMainLayout: FrameLayout
    /**
     * Current blind receipt, taken from the "blind" extra, the saved instance state or a
     * CreateBlind result; its id goes into blind receive, cancel, review and verify requests.
     */
    private var blindReceipt: MBLBlindReceipt? = null
    private var mDownloadType: RequestType = RequestType.Normal
    /**
     * Activity-level area, separate from the view model's locationArea. Outside the direct modes a
     * non-null value means an alternate area is in use: processScan then moves scanned packages
     * instead of refusing them, and handleLocationScan hands this area back to the view model. In
     * the direct modes it holds the first area set, and updateLocationAreaLabels and
     * onReceivingSelected read it as a sign that work has started.
     */
    private var locationArea: MBLXDockLocationArea? = null
    /**
     * Next legs per shipment, from the "nextLeg" extra or a Normal or GetLocationPackages result.
     * processScan compares a package's next-leg trip with the trip id held as the name of the area
     * with id 1.
     */
    private var nextLegs: ArrayList<ShipmentLegAssn>? = null
    /**
     * Freight bonds from the "freightBonds" extra. They feed the bonded-freight alert in onCreate,
     * the package list, the "Take to bonded area" hint in processScan and the trip bonds passed to
     * TripDetailsActivity.
     */
    private var freightBonds: ArrayList<MBLFreightBond>? = null
    /**
     * Views looked up by id through getCachedView; an id is cached only once its view has been
     * found.
     */
    private var viewCache = mutableMapOf<Int, View>()
    private var totalPackages = 0
    /**
     * Registered for "xdock" local broadcasts in onCreate and unregistered in onDestroy.
     */
    private val pushReceiver = PushReceiver()
    private val requestSet = HashSet<String>()
    private var currentText: String? = null
    private var contentLayout: FrameLayout? = null
    private var mainLayout: FrameLayout? = null
    private var currentPackageGc: MBLPackageGC? = null

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Besides dismissing, clears the application's current trip through clearScanModeAndFinish
     * before the activity finishes.
     */
    private fun dismissAndRefresh(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        di.dismiss()
        activity.clearScanModeAndFinish()
    }

    /**
     * Handler() without a looper binds to the looper of the thread creating the activity, the main
     * thread, so every runnable posted below runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Posted by hideUi 300 ms after the action bar is hidden; it sets immersive sticky fullscreen
     * flags on the decor view. It returns early when the activity is finishing, since the delay
     * can outlast the activity.
     */
    @SuppressLint("InlinedApi")
    private val pendingRunnable: Runnable = Runnable {
        if (isFinishing) return@Runnable

        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private val showRunnable: Runnable = Runnable {
        supportActionBar?.show()
    }

    /**
     * Runs refreshState, which leads to hideUi. It is queued only through scheduleDelayed, from
     * onPostCreate, onWindowFocusChanged and onVisibilityChanged.
     */
    private val delayedRunnable = Runnable {
        refreshState()
    }

    /**
     * Activity-scoped ScanViewModel from the viewModels delegate, created on first access.
     * mViewModel and viewModel below return this same instance, so the three names can be used
     * interchangeably.
     */
    private val scanHandler by viewModels<ScanViewModel>()

    /**
     * Cancels any pending refresh first, so only one refresh is queued. It runs after delayMillis
     * milliseconds.
     */
    private fun scheduleDelayed(delayMillis: Int) {
        handler.removeCallbacks(delayedRunnable)
        handler.postDelayed(delayedRunnable, delayMillis.toLong())
    }

    private val mViewModel: ScanViewModel
        get() {
            return scanHandler
        }
    private val viewModel get() = scanHandler

    /**
     * Toggles the F1 shortcut overlay. onCreate adds the inflated screen as the only child of
     * mMainLayout, and the code treats a second child as the overlay added by
     * CrossdockHelper.addFunctionKeyLabels: a count of 2 means it is showing, and removing index 1
     * hides it. The packageDetails container is passed only when a PackageListFragment is
     * attached.
     */
    private fun toggleShortcuts() {
        Log.d("ReceivingLoading","Layout count before ${mMainLayout.childCount}")
        if (mMainLayout.childCount == 2) { // Shortcut overlay is shown
            mMainLayout.removeViewAt(1)
            showMessage("(F1) to display shortcuts", false)
        } else {
            val hasPkgFragment = supportFragmentManager.fragments.any {
                it is PackageListFragment
            }
            val container = if (hasPkgFragment) findViewById<FrameLayout>(R.id.packageDetails) else null
            CrossdockHelper.addFunctionKeyLabels(this, mMainLayout,
                findViewById<ImageView>(R.id.exitButton),
                findViewById<ImageView>(R.id.refreshButton),
                findViewById<AppCompatTextView>(R.id.subHeader),
                container)
            Log.d("ReceivingLoading", "Layout count after ${mMainLayout.childCount}")
            showMessage("(F1) to hide shortcuts", false)
        }
    }

    private val dismissTask = Runnable {
        hideActionBar()
    }

    /**
     * Hides the action bar at once and applies the immersive flags 300 ms later through
     * pendingRunnable. Any queued dismissTask is dropped, since the bar is already hidden.
     */
    private fun hideUi() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }
        handler.removeCallbacks(dismissTask)
        handler.postDelayed(pendingRunnable, 300)
    }

    /**
     * Returns true when a scan must stop because packages of the same shipment disagree on
     * quarantine, and reports them through two error messages. Blind receiving never blocks. The
     * related list includes pkg itself. If none of them is quarantined nothing blocks; otherwise
     * Loading lists the quarantined ones and other modes the unquarantined ones, and an empty list
     * does not block. Example in Receiving: shipment 7 has A quarantined and B and C not, so B and
     * C are listed, and with blindFrt the second message reads "2 related packages needs to be
     * moved". value!! throws if no list is loaded.
     */
    private fun checkQuarantine(pkg: MBLXDockPkg, blindFrt: Boolean): Boolean {
        var reason = ""
        if (mMode == Mode.BlindReceiving)
            return false

        val selected = pkg.EM_SHIPMENT_ID
        var related = mViewModel.getPackages.value!!.filter {
            it.EM_SHIPMENT_ID == selected
        }
        // Each listed label is appended with ", " after it, so the first message ends with a
        // trailing separator.
        reason = if (blindFrt) "Related packages must be quarantined: "
        else "You can not load because related item are quarantine: "
        if (related.isNotEmpty()) {
            // Determine if there are any related articles in quarantine
            val found = related.find {
                !it.QUARANTINE_REASON_CODE_IDIsNull
            }
            if (found != null) {
                // Loading lists the quarantined related packages, other modes the ones not quarantined
                related = if (mMode == Mode.Loading)
                    related.filter {
                        !it.QUARANTINE_REASON_CODE_IDIsNull
                    } as ArrayList<MBLXDockPkg>
                else
                    related.filter {
                        it.QUARANTINE_REASON_CODE_IDIsNull
                    } as ArrayList<MBLXDockPkg>
                if (related.isEmpty())
                    return false        // Can put in without other related items
                related.forEach {
                    reason += "${it.PACKAGE_LABEL}, "
                }
                showMessage(reason, true)
                reason = if (blindFrt) {
                    "${related.size} related packages needs to be moved"
                } else {
                    "${related.size} ${if (related.size > 1) "items" else "item"} is in quarantine"
                }
                showMessage(reason, true)
                return true
            }
        }
        return false
    }

    /**
     * True when the package has a quarantine id above 0 or any stored milestone of type 345 points
     * at its shipment; processScan uses it to refuse loading.
     */
    private fun hasRelatedMilestone(pkg: MBLXDockPkg): Boolean {
        if (pkg.QUARANTINE_ID > 0) return true
        return mMilestones.any {
            it.MILESTONE_TYPE_ID == 345 &&
                    it.TMS_ENTITY_ID == pkg.EM_SHIPMENT_ID
        }
    }

    /**
     * Set from the "isReturnShipment" extra in onCreate. While true, updatePackageState writes
     * reason code 100098 for scans in Receiving and the direct modes, the "Missing" action is not
     * offered, and not-found scans in those modes get only a message, no sheet.
     */
    private var isProcessing = false
    /**
     * Per-shipment counters keyed by EM_SHIPMENT_ID, built by assignPackageCounts only when
     * PACKAGE_LIST_DISPLAY contains "PACKAGE_COUNT", and null until then. Each package's
     * pkgCountScan is the same object as its shipment's entry, so the increments processScan makes
     * here show on every package of that shipment.
     */
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null
    /**
     * Goods condition being deleted: set in onGcRemoved, then read and cleared by the
     * DeletePackageGC result.
     */
    private var packageGC: MBLPackageGC? = null

    /**
     * Merges server pushes into the package list while the screen is open. The JSON in the
     * "pushData" extra is read as a CrossdockResponse. Being an inner class, it reads the
     * activity's mode, milestones and view model directly, and LocalBroadcastManager delivers it
     * on the main thread.
     */
    inner class PushReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("pushData")
            Log.d("receiver", "Got broadcast message")
            val msg: CrossdockResponse =
                AppUtils.gson.fromJson(message, CrossdockResponse::class.java)
            // In blind receiving each pushed package updates the local package with the same
            // label, or is added when none matches. A match is published twice through
            // setXdockPackage, first with isScanned false and then with true.
            if (mMode == Mode.BlindReceiving && msg.PACKAGES.size > 0) {
                msg.PACKAGES.forEach { inbound ->
                    var found = mViewModel.getPackages.value?.find { pkg ->
                        pkg.PACKAGE_LABEL == inbound.PACKAGE_LABEL
                    }
                    if (found != null) {
                        found.isPending = false
                        found.isScanned = false
                        mViewModel.setXdockPackage(found)
                        found.isScanned = true
                        mViewModel.setXdockPackage(found)
                    } else {
                        mViewModel.setXdockPackage(inbound)
                    }
                }
            }
            // The full pushed milestone list first updates blindEnabled and the lock icon; only
            // after that is it filtered down to the milestones kept locally.
            if (msg.MILESTONES != null) {
                refreshMilestoneState(msg.MILESTONES, true)
                msg.MILESTONES!!.forEach { ms ->
                    // Only milestones of an inbound stop of a listed package are kept
                    val found = mViewModel.getPackages.value?.find { pkg ->
                        pkg.IB_STOP_DETAIL_INSTANCE_ID == ms.TMS_ENTITY_ID
                    }
                    if (found != null) {
                        // An older copy with the same MILESTONE_INSTANCE_ID is replaced, so a
                        // repeated push does not store it twice.
                        var item = mMilestones.find {
                            ms.MILESTONE_INSTANCE_ID == it.MILESTONE_INSTANCE_ID
                        }
                        if (item != null) mMilestones.remove(item)
                        mMilestones.add(ms)
                    }
                }
            }
            // Each pushed package is matched to a local one, then removed, swapped in or published
            // according to ACTION and to any change of area.
            if (msg.PACKAGES != null && msg.PACKAGES.size > 0) {
                // Load the scanned dashboard
                val currentItems = mViewModel.getPackages.value as ArrayList<MBLXDockPkg>
                msg.PACKAGES.forEach { inbound ->
                    var itemFound =
                        mViewModel.getPackages.value?.find { it.EM_SHIPMENT_PACKAGE_ID == inbound.EM_SHIPMENT_PACKAGE_ID }
                    if (itemFound == null) {
                        itemFound = mViewModel.getPackages.value?.find {
                            it.EM_SHIPMENT_PACKAGE_ID <= 0 && it.PACKAGE_LABEL.equals(
                                inbound.PACKAGE_LABEL,
                                true
                            )
                        }
                        if (itemFound != null) {
                            itemFound.EM_SHIPMENT_ID = inbound.EM_SHIPMENT_ID
                            itemFound.EM_SHIPMENT_PACKAGE_ID = inbound.EM_SHIPMENT_PACKAGE_ID
                        }
                    }
                    itemFound?.isPending = false

                    // pkgScans is keyed by shipment id, so the pushed package shares its
                    // shipment's counter; a shipment missing from the map leaves pkgCountScan
                    // null.
                    pkgScans?.let {
                        if (it.isNotEmpty()) {
                            inbound.pkgCountScan = it[inbound.EM_SHIPMENT_ID]
                        }
                    }
                    if (itemFound != null && itemFound.isInWork &&
                        inbound.MILESTONE_INSTANCE_IDIsNull
                    ) {
                        // Package already in work: stop handling this message
                        return
                    } else {
                        // verify starts true only for "ADD"; the area-change branch below can also
                        // set it.
                        var verify: Boolean = msg.ACTION == "ADD"
                        if (msg.ACTION == "REMOVE") {
                            mViewModel.getPackages.value?.remove(itemFound)  // from dashboard
                        } else if (itemFound != null && itemFound.LOCATION_AREA_ID != inbound.LOCATION_AREA_ID
                            && !inbound.isReceivedAdded
                        ) {
                            // This branch runs when the package moved to another area and was not
                            // added through receiving. The pushed copy keeps the local routing and
                            // the local entry is removed, so the check below appends the pushed
                            // copy in its place.
                            inbound.shipmentRouting = itemFound.shipmentRouting
                            mViewModel.getPackages.value?.remove(itemFound) // Will remove this one
                            verify = true
                        } else if (itemFound == null && inbound.isReceivedAdded && inbound.isInWork) {
                            itemFound =
                                mViewModel.getPackages.value?.find { it.PACKAGE_LABEL == inbound.PACKAGE_LABEL }
                            inbound.LOCATION_AREA_ID = itemFound!!.LOCATION_AREA_ID
                            itemFound!!.EM_SHIPMENT_PACKAGE_ID = inbound.EM_SHIPMENT_PACKAGE_ID
                        }
                        // itemFound still refers to the entry removed above, so an area mismatch
                        // appends the pushed package, marked scanned only when it carries a
                        // milestone. Example: local area 5, pushed area 8, action "MOVE": the
                        // local entry is removed, verify is set and the pushed copy is appended,
                        // then published below.
                        if (verify && itemFound != null && itemFound.LOCATION_AREA_ID != inbound.LOCATION_AREA_ID) {
                            inbound.isScanned = !inbound.MILESTONE_INSTANCE_IDIsNull
                            mViewModel.getPackages.value?.add(inbound)
                        }
                        if (msg.ACTION == "REMOVE" || msg.ACTION == "ADD") {
                            val found = mViewModel.getPackages.value as ArrayList<MBLXDockPkg>
                            if (!currentItems.containsAll(found)) {
                                mViewModel.setXdockPackage(inbound)
                                return@forEach
                            }
                        }
                        mViewModel.setXdockPackage(inbound)
                    }
                }
            }
        }
    }

    companion object {
        const val LOCATION = "Location"

        /**
         * Package and milestone lists are not put in the intent; they go through
         * LocalDataStore.saveCrossdockResponse, which onCreate reads back with
         * loadCrossdockResponse. When both are null nothing is saved here, so onCreate reads
         * whatever response LocalDataStore already holds. The other arguments travel as extras,
         * with the lists as Serializable.
         */
        fun start(context: Context, packages: ArrayList<MBLXDockPkg>? = null,
                  milestones : ArrayList<MBLMilestoneInstance>? = null,
                  mode : Mode, conveyanceId : String? = null, blindReceipt : MBLBlindReceipt? = null, nextLeg : ArrayList<ShipmentLegAssn>? = null, goodsConditions : ArrayList<MBLPackageGC>? = null, freightBonds: ArrayList<MBLFreightBond>? = null, isMasterLabel: Boolean? = false, scanData : String? = null, isReturnShipment : Boolean? = false) {
            val i = Intent(context, ReceivingLoadingActivity::class.java)
            i.putExtra("mode", mode)
            // The "conveyance" extra carries conveyanceId, while the "label" extra carries
            // scanData.
            i.putExtra("conveyance", conveyanceId)
            i.putExtra("blind", blindReceipt)
            i.putExtra("nextLeg", nextLeg)
            i.putExtra("goodsConditions", goodsConditions)
            i.putExtra("freightBonds", freightBonds)
            i.putExtra("isMaster", isMasterLabel)
            i.putExtra("label", scanData)
            i.putExtra("isReturnShipment", isReturnShipment)
            // PACKAGES gets an empty list when only milestones are given, so this path never saves
            // a null package list.
            if (packages != null || milestones != null) {
                val response = CrossdockResponse()
                response.PACKAGES = packages ?: ArrayList()
                response.MILESTONES = milestones
                LocalDataStore.saveCrossdockResponse(response)
            }
            context.startActivity(i)
        }

        // Updates the location labels and package list visibility when the location area changes
        private fun updateLocationAreaLabels(activity: ReceivingLoadingActivity, areaId: MBLXDockLocationArea?) {
            // Observer of the view model's locationArea, registered in onCreate. With an area, the
            // area label is set unless a direct mode has no pending area yet. The name label shows
            // "ALT LOCATION" while an alternate area is pending outside the direct modes;
            // otherwise it shows the code of a direct-mode area with id 1 or the function type
            // with underscores as spaces, and the package list is shown. In a direct mode the
            // first area moves into locationArea and the view model area is cleared, which runs
            // this observer again with null and resets the labels to "Set Location Area".
            activity.run {
                if (areaId != null) {
                    if (!(mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) || (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && locationArea != null)
                        (findCachedViewById(R.id.tvLocationArea) as AppCompatTextView).text = if (mMode == Mode.GatewayLoading) "" else areaId.getLOCATION_AREA_NAME()
                    if (locationArea != null && !(mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging))
                        (findCachedViewById(R.id.tvLocationName) as AppCompatTextView).text = "ALT LOCATION"
                    else {
                        (findCachedViewById(R.id.tvLocationName) as AppCompatTextView).text = if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && areaId.getLOCATION_AREA_ID() == 1) areaId.getLOCATION_AREA_CODE() else mViewModel.functionType.value?.name?.replace("_", " ")
                        // isContainer picks the Scanned filter, or the direct-mode filter type,
                        // over Count. It is true for Loading at any area but id 1, for both direct
                        // modes, and for Receiving or GatewayReceiving in Undo. Example: Loading
                        // at area 4 gives Scanned, Loading at area 1 gives Count. The !! is on the
                        // same value as areaId, which is non-null here.
                        showPackageListFragment((mMode == Mode.Loading && mViewModel.locationArea.value!!.getLOCATION_AREA_ID() != 1) || mMode == Mode.DirectStaging || mMode == Mode.DirectReceiving || (mMode == Mode.Receiving || mMode == Mode.GatewayReceiving) && mViewModel.functionType.value == LocationAreaFunctionType.Undo)
                    }
                    if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && locationArea == null) {
                        locationArea = areaId
                        mViewModel.setLocationArea(null)
                    }
                } else {
                    (findCachedViewById(R.id.tvLocationArea) as AppCompatTextView).text = "Set Location Area"
                    (findCachedViewById(R.id.tvLocationName) as AppCompatTextView).text = mViewModel.functionType.value?.name?.replace("_", " ")
                }
            }
        }

        /**
         * Submit taps (not wired up in GatewayLoading) reset the location through
         * handleLocationScan with an empty code. In DirectStaging with a selected area, that
         * area's code goes as the message later handed to DirectReceivingFragment, and !! throws
         * if the area has no code.
         */
        private fun onSubmitClicked(activity: ReceivingLoadingActivity, view: View) {
            activity.routeToLocation("", if (activity.mMode == Mode.DirectStaging && activity.mViewModel.selectedLocationArea.value != null) (activity.mViewModel.selectedLocationArea.value as MBLXDockLocationArea).getLOCATION_AREA_CODE()!! else "")
        }

        /**
         * Same action as onSubmitClicked, bound to the title label.
         */
        private fun onConfirmClicked(activity: ReceivingLoadingActivity, view: View) {
            activity.routeToLocation("", if (activity.mMode == Mode.DirectStaging && activity.mViewModel.selectedLocationArea.value != null) (activity.mViewModel.selectedLocationArea.value as MBLXDockLocationArea).getLOCATION_AREA_CODE()!! else "")

        }

        /**
         * Bound to btnRefresh, where it opens the exit confirmation; package reloads come from F5
         * and onPackageListRefreshRequested.
         */
        private fun onRefreshClicked(activity: ReceivingLoadingActivity, view: View) {
            activity.showExitConfirmation()
        }

        /**
         * Observer of selectedLocationArea, registered only in DirectStaging. It labels the chosen
         * area, shows the package list with the Count filter if none is attached, and keeps the
         * area as the activity's pending locationArea.
         */
        private fun onAreaSelected(activity: ReceivingLoadingActivity, area: MBLXDockLocationArea) {
            (activity.findCachedViewById(R.id.r_tv_location_area) as AppCompatTextView).setText(area.getLOCATION_AREA_NAME())
            activity.showPackageListFragment(false)
            activity.locationArea = area
        }

        /**
         * Save button: non-blind modes open the finish dialog, and blind receiving asks the server
         * for the receipt review.
         */
        private fun onSaveClicked(activity: ReceivingLoadingActivity, view: View) {
            if (activity.mMode != Mode.BlindReceiving)
                activity.showConfirmDialog()
            else
                activity.requestBlindReview()
        }

        /**
         * Yes in the blind review dialog: with packages left to confirm the receipt is verified,
         * with none it is cancelled, and both results finish the activity. The review fragment is
         * popped at once, before the result arrives.
         */
        private fun onVerifyBlindConfirmed(list: List<*>?, activity: ReceivingLoadingActivity, requestDoc: CrossdockRequest, di: DialogInterface, i: Int) {
            if (list != null && list.isNotEmpty())
                activity.sendNetworkRequest(requestDoc, BraroFenService.verifyBlindReceiptEndpoint, RequestType.VerifyBlind)
            else
                activity.sendNetworkRequest(requestDoc, BraroFenService.cancelBlindReceiptEndpoint, RequestType.CancelBlind)

            activity.supportFragmentManager.popBackStack()
        }

        /**
         * Pops the top back-stack entry only; unlike the two-argument member of the same name, it
         * does not finish the activity.
         */
        private fun dismissAndFinishOnCancel(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
            activity.supportFragmentManager.popBackStack()
        }

        /**
         * Runs the action picked from the menu built by onPackageSelected, chosen by its text.
         * "Receive", "Load", "Move", "Quarantine", "Undo", "Missing" and "Add to My Work" all fall
         * through to the last branch.
         */
        private fun onPackageActionSelected(list: ArrayAdapter<*>, activity: ReceivingLoadingActivity, selectedPkg: MBLXDockPkg,
                                            bond: MBLFreightBond?, di: DialogInterface, i: Int) {
            val selection = list.getItem(i) as String?
            Log.d("ReceivingLoading", "Dialog selection " + selection)
            when (selection) {
                "Details" -> {
                    androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("Package Detail")
                            .setMessage("Destination: ${if (selectedPkg.ULTIMATE_DEST_ALIASIsNull) "" else selectedPkg.ULTIMATE_DEST_ALIAS}"
                                    + "\nLocation Area: ${if (selectedPkg.LOCATION_AREA_NAMEIsNull) "" else selectedPkg.LOCATION_AREA_NAME}"
                                    + "\nScan Date: ${if (selectedPkg.EVENT_DATETIMEIsNull) "" else selectedPkg.EVENT_DATETIME?.let { AppUtils.formatDate(it) }}"
                                    + "\nQuarantined: ${if (selectedPkg.QUARANTINE_EVENT_DATETIMEIsNull || selectedPkg.QUARANTINE_REASON_CODE_ID == 101703) "No" else "Yes"}"
                                    + "\nMissing: ${if (selectedPkg.QUARANTINE_REASON_CODE_ID == 101703) "Yes" else "No"}")
                            .setPositiveButton(android.R.string.ok, null).show()
                }

                "Bond Details" -> CrossdockHelper.showBondDetails(bond, activity)
                "Add Goods Condition" -> activity.showGoodsConditionDialog(selectedPkg)

                "Remove Package" -> activity.addPackageToTrip(selectedPkg)

                "Move to Alt Location" -> activity.run {
                    // Rescans the label as a plain scan; with an alternate area pending, the
                    // already scanned package takes processScan's moving branch.
                    processScan(
                            selectedPkg.PACKAGE_LABEL,
                            false,
                            (app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE,
                            false,
                            false,
                            autoItem = false
                    )
                }

                else -> activity.run {
                    // receive is true for "Missing", which updatePackageState records as not
                    // found, and allowReset for "Undo". pkgId is passed only when the package has
                    // no label, so processScan matches it by package id. receiveOverride is never
                    // null here: it is true only for "Add to My Work" in a direct mode, which puts
                    // the package on the work list, and false otherwise.
                    processScan(
                            selectedPkg.PACKAGE_LABEL,
                            false,
                            (app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE,
                            selection == "Missing",
                            selection == "Undo",
                            if (selectedPkg.PACKAGE_LABEL == null) selectedPkg.EM_SHIPMENT_PACKAGE_ID else null,
                            this.mMode == Mode.DirectReceiving || this.mMode == Mode.DirectStaging,
                            (this.mMode == Mode.DirectReceiving || this.mMode == Mode.DirectStaging) && selection == "Add to My Work"
                    )
                }
            }
       }

        private fun onDialogCancel(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * Uploads every request saved by submitRequest, deleting each one after handing it to
         * uploadDocument; keys go through toInt, so they must be numeric. Receiving modes use the
         * receive endpoint and all others the load endpoint. Pending flags are then cleared and
         * the first package is republished; [0] throws on an empty list.
         */
        private fun onSendRequestsConfirmed(activity: ReceivingLoadingActivity, dialog: DialogInterface, which: Int) {
            val keys = LocalDataStore.listPackageNames()
            keys.forEach {
                val request = LocalDataStore.loadCrossdockRequest(it)
                val url = if (activity.mMode == Mode.Receiving || activity.mMode == Mode.GatewayReceiving) BraroFenService.receivePackagesEndpoint
                else BraroFenService.loadPackagesEndpoint
                CrossdockHelper.uploadDocument(activity, url, AppUtils.createGson().toJson(request))
               LocalDataStore.deletePackage(it.toInt())
            }
            val packages = activity.mViewModel.getPackages.value!!.filter { it.isPending }
            packages.forEach {
                it.isPending = false
            }
            activity.mViewModel.setXdockPackage(activity.mViewModel.getPackages.value!![0])
        }
    }

    /**
     * Fills the header for the mode. Modes that are not gateway, staging or blind show the
     * application's current trip id; blind receiving shows the receipt id, or an empty value
     * before a receipt exists. Called from onCreate and again when a CreateBlind result sets
     * blindReceipt.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHeader() {
        val app = app as BraroFenApplication

        // label is read here; until it is assigned, a gateway mode shows an empty header value.
        if (this.mMode == Mode.GatewayLoading || this.mMode == Mode.GatewayReceiving) {
            findViewById<AppCompatTextView>(R.id.headerText).text = if (isMaster) "Master" else "Package"
            findViewById<ImageView>(R.id.hiddenImb).setImageResource(R.drawable.ic_baseline_done_outline_24)
            findViewById<ImageView>(R.id.hiddenImb).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.headerValueText).text = label
        }
        else if (this.mMode == Mode.DirectStaging) {
            findViewById<AppCompatTextView>(R.id.headerText).text = "Location Area"
            findViewById<ImageView>(R.id.hiddenImb).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.headerValueText).text = "Area"
            findViewById<AppCompatTextView>(R.id.bannerText).text = "Set Location Area"
            findViewById<AppCompatTextView>(R.id.transitText).text = "Staging"
        }
        // blind receiving and the remaining modes
        else if (this.mMode != Mode.BlindReceiving) {
            findViewById<AppCompatTextView>(R.id.headerValueText).text = app.currentTrip.TRIP_INSTANCE_ID.toString()
        }
        else {
            findViewById<AppCompatTextView>(R.id.headerText).text = "Blind Id"
            val receipt = blindReceipt
            if (receipt == null) {
                findViewById<AppCompatTextView>(R.id.headerValueText).text = ""
            }
            else {
                findViewById<AppCompatTextView>(R.id.headerValueText).text = receipt.BLIND_RECEIPT_ID.toString()
            }
        }
    }

    private fun hideActionBar() {
        this.supportActionBar?.hide()
    }
    private fun hideSystemUi() {
        findViewById<CoordinatorLayout>(R.id.mainLayout).systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
    private fun refreshState() {
        this.hideUi()
    }

    // region Fragments
    private fun showPackageListFragment(isContainer: Boolean) {
        // Adds the package list to mainContent only when none is attached: any old "PkgList"
        // entries are popped first, then a new list replaces the content under the "PkgList"
        // entry. isContainer chooses the filter: the direct modes use the view model's filterType,
        // the other modes Scanned, and false gives Count. Back presses do not pop it, since
        // onBackPressed only asks to exit.
        var fragments   = supportFragmentManager.fragments
        val pkgFragment = fragments.find { it is PackageListFragment }

        // An existing PackageListFragment is kept as it is, so a mode or filter change made after it
        // was created does not reach it until it is removed.
        if (pkgFragment == null) {

            supportFragmentManager
                .popBackStack("PkgList", FragmentManager.POP_BACK_STACK_INCLUSIVE)

            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.mainContent,
                    PackageListFragment.newInstance(
                        scanDisplayType = if (mMode == Mode.BlindReceiving) ScanDisplayType.Blind  else ScanDisplayType.Scan,
                        masterId        = null,
                        filter    = if (isContainer)
                        {
                            when (mMode) {
                                Mode.DirectReceiving, Mode.DirectStaging -> viewModel.filterType
                                else -> FilterOption.Scanned
                            }
                        }
                        else
                        {
                            FilterOption.Count
                        },
                        myWork   = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging,
                        showInfo     = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging,
                        showAlert           = false,
                        bondList        = freightBonds,
                        loading = mMode == Mode.Loading
                    )
                )
                .addToBackStack("PkgList")
                .commit()
        }

        if (mMode == Mode.BlindReceiving) {
            findViewById<ImageView>(R.id.hiddenImb).visibility = View.VISIBLE
        }

    }
    // endregion

    // Refreshes the package's milestone, location, reason code and pending fields for a scan or an undo
    private fun updatePackageState(pkg: MBLXDockPkg, undo: Boolean = false, masterScanned: Boolean = false, notFound: Boolean = false, isScanned: Boolean = false) {

          // Modes in which an undo clears the package's location, event and master-scan data
          fun isReceivingMode() = mMode == Mode.Receiving || mMode ==
                                            Mode.GatewayReceiving || mMode == Mode.DirectReceiving ||
                                            mMode == Mode.DirectStaging

        // Writes the result of a scan, undo or not-found action onto pkg before it is uploaded or
        // saved. undo reverses a scan, notFound is processScan's receive flag, and isScanned puts
        // the package on the work list. Example, a Receiving scan of an unscanned package at area
        // 12 with no reason selected: milestone 1, area 12 with its name and code, time now,
        // master "N", reason 0, isScanned and isPending true. A Receiving undo writes milestone 0
        // and area 0, flags name, time and master null, and keeps the package pending.
        // checkNotNull throws when a needed area is unset.
        pkg.MILESTONE_INSTANCE_ID = (if(undo) 0 else 1)
        // The 1 written on a scan is what other code tests as above 0, for example
        // checkPackagesRemaining; an undo writes 0 and flags it null.
        pkg.MILESTONE_INSTANCE_IDIsNull = (undo)


        // The update source is always written from UpdateSource.current(); only its null flag
        // depends on undo and notFound.
        pkg.LAST_UPDATE_SOURCE = (UpdateSource.current())
        pkg.LAST_UPDATE_SOURCEIsNull = (undo || notFound)

        // Order matters: a receiving-mode undo, then a scan of a package not yet scanned, both
        // give 0, which the LOCATION_AREA_IDIsNull assignment below flags as null. Otherwise the
        // current location area is used, or the direct one for a not-found package in
        // DirectReceiving. checkNotNull throws IllegalStateException if that area is unset.
        pkg.LOCATION_AREA_ID = (
                if(undo && isReceivingMode()) 0
                else if(isScanned && !pkg.isScanned) 0
                else if(notFound) {
                    if(mMode == Mode.DirectReceiving) {
                      val area = viewModel.directLocationArea()
                       checkNotNull(area.value).getLOCATION_AREA_ID()
                    }
                    else {
                      val area = viewModel.locationArea()
                      checkNotNull(area.value).getLOCATION_AREA_ID()
                    }
                } else {
                    val area = viewModel.locationArea()
                    checkNotNull(area.value).getLOCATION_AREA_ID()
                })

        // Area ids of 0 or less are flagged null. processScan's direct-mode branch relies on this:
        // a package just added to the work list gets 0 above, so LOCATION_AREA_IDIsNull keeps it
        // local instead of uploading it.
        pkg.LOCATION_AREA_IDIsNull = (
                pkg.LOCATION_AREA_ID <= 0)

        // Evaluated before pkg.isScanned is rewritten below, so pkg.isScanned is still the old
        // value: the package is in work when isScanned is passed and this is not an undo, or when
        // it was already scanned.
        pkg.isInWork = (
                 if(isScanned && !undo ||isScanned&&pkg.isScanned) true else false
        )

        // Only Receiving and GatewayReceiving undos clear name and code. Otherwise they are copied
        // from the direct area for a not-found DirectReceiving package, or from the current area
        // when one is set, except on direct-mode undos, which keep the old values.
        if(undo && (mMode == Mode.Receiving || mMode ==
                      Mode.GatewayReceiving)) {
          pkg.LOCATION_AREA_NAME = (null)
          pkg.LOCATION_AREA_NAMEIsNull = (true)
          pkg.LOCATION_AREA_CODE = (null)
          pkg.LOCATION_AREA_CODEIsNull = (true)
        } else {
          if((notFound && mMode == Mode.DirectReceiving) ||
              (viewModel.locationArea().value != null && !(undo && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)))) {
                 pkg.LOCATION_AREA_NAME = (
                      if(notFound) {
                          if(mMode== Mode.DirectReceiving) {
                              val area = viewModel.directLocationArea()
                               checkNotNull(area.value).getLOCATION_AREA_NAME()
                          } else {
                              val area = viewModel.locationArea()
                               checkNotNull(area.value).getLOCATION_AREA_NAME()
                          }
                      } else {

                      val area = viewModel.locationArea()
                       checkNotNull(area.value).getLOCATION_AREA_NAME()
                      })
                        pkg.LOCATION_AREA_NAMEIsNull = (false)

                 pkg.LOCATION_AREA_CODE = (
                      if(notFound) {
                          if(mMode== Mode.DirectReceiving) {
                              val area = viewModel.directLocationArea()
                               checkNotNull(area.value).getLOCATION_AREA_CODE()
                          } else {
                              val area = viewModel.locationArea()
                               checkNotNull(area.value).getLOCATION_AREA_CODE()
                          }
                      } else {

                      val area = viewModel.locationArea()
                       checkNotNull(area.value).getLOCATION_AREA_CODE()
                      })
                       pkg.LOCATION_AREA_CODEIsNull = (false)
            }
        }
        // Replaces the flag written above: the name ends up flagged null only for a receiving-mode
        // undo. The trip-loading marking in processScan sets it to true afterwards.
        pkg.LOCATION_AREA_NAMEIsNull = (undo && isReceivingMode())

        pkg.EVENT_DATETIME = (Date())
        pkg.EVENT_DATETIMEIsNull = ((undo && isReceivingMode()) || notFound)

        pkg.MASTER_SCANNED = (
                if( masterScanned)
                    "Y"
                else
                    "N"
        )
        pkg.MASTER_SCANNEDIsNull = ((undo && isReceivingMode()) ||  notFound)


        // Not found gives 101703. Otherwise it is 0 when no reason is chosen or on a
        // receiving-mode undo, else the chosen reason, where checkNotNull throws if its id is
        // null.
        var reasonCode =
                if(!(notFound)) {
                    if (viewModel.reasonCode().value == null || (undo && isReceivingMode())) 0
                    else {
                        val selectedReasonCode = viewModel.reasonCode().value
                        checkNotNull(selectedReasonCode?.getREASON_CODE_ID())
                    }
                } else 101703


        Log.d("ReceivingLoading", "Reason code $reasonCode and not found is $notFound and undo is $undo")

        // Applied after the not-found choice, so in these modes a return shipment writes 100098
        // even for a not-found package.
        if(!undo && isProcessing && (mMode == Mode.Receiving || mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)) reasonCode = 100098

        // In the quarantine function types, or for a not-found package, the code goes to the
        // quarantine fields and the plain reason is cleared; elsewhere it is the reverse. A code
        // of 0 flags the fields it lands in as null, for example a Quarantine scan with no reason
        // selected.
        if((viewModel.locationFunctionType().value == LocationAreaFunctionType.Quarantine ||
                        viewModel.locationFunctionType().value == LocationAreaFunctionType.UndoQuarantine) || notFound) {
            pkg.QUARANTINE_REASON_CODE_ID = (reasonCode)
            pkg.QUARANTINE_REASON_CODE_IDIsNull = (reasonCode <= 0)
            pkg.QUARANTINE_EVENT_DATETIME = (Date())
            pkg.QUARANTINE_EVENT_DATETIMEIsNull = (reasonCode <= 0)
            pkg.REASON_CODE_ID = (0)
            pkg.REASON_CODE_IDIsNull = (true)
        } else {
        pkg.REASON_CODE_ID = (reasonCode)
        pkg.REASON_CODE_IDIsNull = (reasonCode <= 0)
        pkg.QUARANTINE_REASON_CODE_ID = (0)
        pkg.QUARANTINE_REASON_CODE_IDIsNull = (true)
        pkg.QUARANTINE_EVENT_DATETIME = (null)
        pkg.QUARANTINE_EVENT_DATETIMEIsNull = (true)
        }

        // Every mode marks the package scanned unless this is an undo; DirectReceiving also keeps
        // it scanned on an undo when isScanned is passed and the package was already scanned.
        pkg.isScanned = ((mMode == Mode.DirectReceiving && isScanned && pkg.isScanned) || !undo)

        // Outside the direct modes every change is pending upload; in the direct modes only
        // changes that are not work-list adds are. Undos in the gateway and direct modes then
        // clear pending, while Receiving and Loading undos stay pending.
        if(mMode != Mode.DirectReceiving && mMode != Mode.DirectStaging) {
            pkg.isPending = (true)
        } else {if(!isScanned) pkg.isPending = (true)}

        if(undo && (mMode == Mode.GatewayLoading || mMode == Mode.DirectReceiving
                        || mMode == Mode.DirectStaging || mMode == Mode.GatewayReceiving)) pkg.isPending = (false)
    }
 
  
  /**
   * lblBond and lblCancel both open trip details through openTripDetails.
   */
  private fun handleBackClick() {
    openTripDetails()
  }

  private fun handleCancelClick() {
    openTripDetails()
  }

  /**
   * Called with the decor view's system UI flags; when FULLSCREEN is missing the bars are showing,
   * so the immersive flags are queued again after 100 ms.
   */
  private fun onVisibilityChanged(visibility: Int) {
    Log.d("ReceivingLoading", "Visibility is $visibility")
    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      scheduleDelayed(100)
      Log.d("ReceivingLoading", "Hiding again")
    }
  }





  /**
   * Observer of the view model's scanMessage. Error messages go to the top of the history and call
   * AppUtils.alertUser. Every message replaces the current text: errors show white on red, others
   * black on white. A set color then replaces only the background, so a non-error yellow hint
   * shows black on yellow.
   */
  private fun showScanMessage(message: ScanMessage) {

    if (message.isError) {
      scanMessages.add(0, message)
      AppUtils.alertUser(this)
    }

    (getCachedView(R.id.scanMessageList) as RecyclerView).adapter = ScanMessageAdapter(scanMessages)

    (getCachedView(R.id.scanMessageText) as TextView).text = message.message

    if (message.isError)  {
      (getCachedView(R.id.scanMessageText) as TextView).setBackgroundColor(Color.RED)
      (getCachedView(R.id.scanMessageText) as TextView).setTextColor(Color.WHITE)
    } else {
      (getCachedView(R.id.scanMessageText) as TextView).setBackgroundColor(Color.WHITE)
      (getCachedView(R.id.scanMessageText) as TextView).setTextColor(Color.BLACK)
    }

    if (message.color != null)
      (getCachedView(R.id.scanMessageText) as TextView).setBackgroundColor(message.color!!)
  }

    /**
     * Finish flow for F8 and the save button. With blindEnabled the dialog offers to cancel the
     * verified receipt or load so scanning can go on. Otherwise, modes other than Loading, and
     * Loading with no loading reference types or -1 first, get a plain finish dialog; Loading with
     * reference types opens CloseLoadDialog, whose save returns through saveTripReferences.
     * Example: REF_TYPES_TRIP_LOADING empty keeps firstRefType at -1, so Loading gets the plain
     * dialog.
     */
    private fun showConfirmDialog() {
        if (blindEnabled) {
            AlertDialog.Builder(this)
                    .setTitle(if (mMode == Mode.Receiving) "Receiving" else if (mMode == Mode.DirectReceiving) "Receiving" else "Loading")
                    .setMessage("Would you like to continue " + (if (mMode == Mode.Receiving) "receiving" else if (mMode == Mode.DirectReceiving) "receiving" else "loading") + " this trip?")
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        val request = CrossdockHelper.buildCrossdockRequest()
                        // Receiving and DirectReceiving cancel the verified receipt, all other
                        // modes the verified load; the result comes back to onNetworkResult as
                        // Normal.
                        val endpoint = if (mMode == Mode.Receiving)
                            BraroFenService.cancelReceiptVerifiedEndpoint
                        else if (mMode == Mode.DirectReceiving)
                            BraroFenService.cancelReceiptVerifiedEndpoint
                        else
                            BraroFenService.cancelLoadVerifiedEndpoint
                        sendNetworkRequest(request, endpoint, RequestType.Normal)

                        dialog.dismiss()
                    }
                    .setNegativeButton(android.R.string.no, null).show()
        } else {
            // Without loading reference types, or with -1 as the first one, loading is finished without the close load dialog
            var firstRefType: Int? = -1
            if ((app as BraroFenApplication).configData.CrossdockResponse.REF_TYPES_TRIP_LOADING.isNotEmpty()) {
                firstRefType = (app as BraroFenApplication).configData.CrossdockResponse.REF_TYPES_TRIP_LOADING.get(0)
            }

            if (firstRefType == -1 || mMode != Mode.Loading) {
                AlertDialog.Builder(this)
                        .setTitle(if (mMode == Mode.Receiving) "Receiving" else if (mMode == Mode.DirectReceiving) "Receiving" else if (mMode == Mode.GatewayReceiving) "Receiving" else "Loading")
                        .setMessage("Would you like to finish " + (if (mMode == Mode.Receiving) "receiving" else if (mMode == Mode.DirectReceiving) "receiving" else if (mMode == Mode.GatewayReceiving) "receiving" else "loading") + "?")
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            if (canExitWithScans(false)) {
                                // Reached only when canExitWithScans(false) passes; gateway modes
                                // then submit their pending VAS scans, the others go through the
                                // two-pass checkPackagesRemaining.
                                if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
                                    submitVasRequest()
                                } else {
                                    checkPackagesRemaining(false)
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.no, null).show()
            } else {
                // CloseLoadDialog needs the trip's reference qualifiers; without them only an
                // error dialog is shown.
                if ((app as BraroFenApplication).currentTrip.referencE_QUALIFIERS == null) {
                    AlertDialog.Builder(this)
                            .setTitle("Close Load Error")
                            .setMessage("Reference Qualifiers is not set up")
                            .setPositiveButton(android.R.string.ok, null).show()

                    return
                }

                CloseLoadDialog
                        .create((app as BraroFenApplication).currentTrip.referencE_QUALIFIERS, (app as BraroFenApplication).configData.CrossdockResponse.REF_TYPES_TRIP_LOADING_REQUIRED)
                        .show(supportFragmentManager, "Close Load")
            }
        }
    }

    /**
     * Sends or stores the packages processScan changed. scan is the configured SCAN_MODE: "BG"
     * uploads at once through CrossdockHelper.uploadDocument, and any other value, as well as
     * every gateway scan, saves the request in LocalDataStore for the batch upload in
     * onSendRequestsConfirmed. cancelled is processScan's allowReset, so an undo goes to a cancel
     * endpoint or deletes the saved request. The packages are published to the view model first;
     * with an alternate area pending outside the direct modes, a blank package is published
     * instead.
     */
    private fun submitRequest(pkgIdentifierList: ArrayList<MBLXDockPkg>, scan: String, cancelled: Boolean) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = pkgIdentifierList
        request.COMMENTS = viewModel.searchText

        when (mMode) {
            Mode.DirectReceiving,
            Mode.DirectStaging ->
                for (pak in pkgIdentifierList) {
                    viewModel.setXdockPackage(pak)
                }

            else -> {
                if (locationArea != null) {
                    viewModel.setXdockPackage(MBLXDockPkg())
                } else {
                    for (pak in pkgIdentifierList) {
                        viewModel.setXdockPackage(pak)
                    }
                }
            }
        }

        Log.d("ReceivingLoading", "Package count list ${pkgIdentifierList.size}")

        if (!cancelled) {
            // functionType!! throws if no function type is set.
            request.LOCATION_AREA_FUNCTION_TYPE_ID =
                viewModel.functionType.value!!.typeId
            // Blind receiving uploads to the blind endpoint and adds the package to the list. The
            // other non-direct modes with an alternate area pending stage the packages at
            // locationArea and stop. The direct modes go on below.
            if (scan == "BG" && mMode != Mode.GatewayReceiving && mMode != Mode.GatewayLoading) {
                when (mMode) {
                    Mode.BlindReceiving -> {
                        request.BLIND_RECEIPT_ID = blindReceipt!!.BLIND_RECEIPT_ID
                        request.LOCATION_AREA_ID = viewModel.locationArea.value?.LOCATION_AREA_ID!!
                        CrossdockHelper.uploadDocument(
                            this,
                            BraroFenService.blindReceivePackagesEndpoint,
                            AppUtils.gson.toJson(request)
                        )
                        viewModel.xdockPackageList.value?.add(request.PACKAGES[0])
                        return
                    }

                    Mode.DirectReceiving,
                    Mode.DirectStaging -> {
                    }

                    else -> {
                        if (locationArea != null) {
                            request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
                            CrossdockHelper.uploadDocument(
                                this,
                                BraroFenService.stagePackagesEndpoint,
                                AppUtils.gson.toJson(request)
                            )
                            return
                        }
                    }
                }

                // Direct requests name their area: DirectReceiving uses the selected area for a
                // package with code 101703 and the current area otherwise, and DirectStaging uses
                // the selected area unless the current one has id 1. At area id 1 the area name
                // holds the trip id; for example the name "4521" gives routing trip 4521, and
                // toInt throws if the name is not numeric.
                when (mMode) {
                    Mode.DirectStaging,
                    Mode.DirectReceiving -> {
                        if (mMode == Mode.DirectReceiving) {
                            request.ACTION = "DIRECT_RECEIVING"
                            if (request.PACKAGES[0].QUARANTINE_REASON_CODE_ID == 101703) {
                                request.LOCATION_AREA_ID =
                                    viewModel.selectedLocationArea.value!!.LOCATION_AREA_ID
                            } else {
                                request.LOCATION_AREA_ID = viewModel.locationArea.value!!.LOCATION_AREA_ID
                            }
                        } else {
                            if (viewModel.locationArea.value?.LOCATION_AREA_ID != 1) {
                                request.LOCATION_AREA_ID =
                                    viewModel.selectedLocationArea.value!!.LOCATION_AREA_ID
                            }
                        }

                        if (viewModel.locationArea.value?.LOCATION_AREA_ID == 1) {
                            val routing = ShipmentRouting()
                            routing.TRIP_INSTANCE_ID =
                                viewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt()
                            routing.TRIP_INSTANCE_IDIsNull = false
                            request.SHIPMENT_ROUTING = routing

                            if (mMode == Mode.DirectStaging) {
                                request.TRIP_INSTANCE_ID =
                                    viewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt()
                            }
                        }
                    }

                    else -> {
                    }
                }

                // Everything except DirectStaging and received-added packages is uploaded to the
                // loading or receiving endpoint for the mode, and handling stops here.
                if (mMode != Mode.DirectStaging && !request.PACKAGES[0].isReceivedAdded) {
                    CrossdockHelper.uploadDocument(
                        this,
                        when (mMode) {
                            Mode.Loading -> BraroFenService.loadPackagesEndpoint
                            Mode.Receiving -> BraroFenService.receivePackagesEndpoint
                            Mode.DirectReceiving -> BraroFenService.receivePackagesEndpoint
                            else -> BraroFenService.loadPackagesEndpoint
                        },
                        AppUtils.gson.toJson(request)
                    )
                    return
                }

                // Received-added packages send the selected area on the request and the current
                // area on the package.
                if (request.PACKAGES[0].isReceivedAdded) {
                    request.LOCATION_AREA_ID = viewModel.selectedLocationArea.value!!.LOCATION_AREA_ID
                    request.PACKAGES[0].LOCATION_AREA_ID =
                        viewModel.locationArea.value!!.LOCATION_AREA_ID
                }

                // if load location, just add to load
                // otherwise stage
                val isLoad = viewModel.locationArea.value?.LOCATION_AREA_ID == 1
                CrossdockHelper.uploadDocument(
                    this,
                    if (isLoad) BraroFenService.loadPackagesEndpoint else BraroFenService.stagePackagesEndpoint,
                    AppUtils.gson.toJson(request)
                )
                return
            }

            // other scans and gateway modes are stored locally
            LocalDataStore.savePackage(request)
            for (pkg in pkgIdentifierList) {
                pkg.isPending = true
            }
        } else {
            // Undos in "BG" mode go to the mode's cancel endpoint: blind receiving also drops the
            // package from the list, DirectReceiving, Receiving and DirectStaging cancel receipts,
            // and the rest cancel loads.
            if (scan == "BG" && mMode != Mode.GatewayReceiving && mMode != Mode.GatewayLoading) {
                when (mMode) {
                    Mode.BlindReceiving -> {
                        request.BLIND_RECEIPT_ID = blindReceipt!!.BLIND_RECEIPT_ID
                        request.LOCATION_AREA_ID = viewModel.locationArea.value?.LOCATION_AREA_ID!!
                        CrossdockHelper.uploadDocument(
                            this,
                            BraroFenService.cancelBlindReceivedPackagesEndpoint,
                            AppUtils.gson.toJson(request)
                        )
                        viewModel.xdockPackageList.value?.remove(request.PACKAGES[0])
                        return
                    }

                    else -> {
                        CrossdockHelper.uploadDocument(
                            this,
                            when (mMode) {
                                Mode.DirectReceiving -> BraroFenService.cancelReceivedPackagesEndpoint
                                Mode.Loading -> BraroFenService.cancelLoadedPackagesEndpoint
                                Mode.Receiving -> BraroFenService.cancelReceivedPackagesEndpoint
                                Mode.DirectStaging -> BraroFenService.cancelReceivedPackagesEndpoint
                                else -> BraroFenService.cancelLoadedPackagesEndpoint
                            },
                            AppUtils.gson.toJson(request)
                        )
                        return
                    }
                }
            }

            // A locally stored scan is undone by deleting the saved request under the first
            // package's EM_SHIPMENT_PACKAGE_ID.
            LocalDataStore.deletePackage(pkgIdentifierList[0].EM_SHIPMENT_PACKAGE_ID)
        }
    }

    // Matches a scanned barcode against the packages loaded for the current mode and updates their
    // state, location and trip links.
    private fun processScan(barcode: String?, isMaster: Boolean, conveyanceId: String, receive: Boolean, allowReset: Boolean, pkgId: Int? = null, autoItem: Boolean = false, receiveOverride: Boolean? = null) {

        // conveyanceId carries SCAN_MODE on to submitRequest, receive becomes updatePackageState's
        // notFound, allowReset makes the scan an undo, pkgId matches by package id instead of
        // label, autoItem (set for the direct modes) skips the already-scanned conflict branch,
        // and receiveOverride replaces the work-list flag worked out per package. pkgList collects
        // the changed packages, and shipmentFound and shipmentMessageShown act as 0/1 flags.
        val pkgList = ArrayList<MBLXDockPkg>()
        val app = app as BraroFenApplication
        // The blind path passes this check with a null list but reads the list with !! below;
        // onCreate sets an empty list in blind receiving.
        if (mViewModel.getPackages.value == null && mMode != Mode.BlindReceiving) {
            showMessage("Packages not loaded yet. Wait and try again!", true)
            return
        }
        var isInWork = false

        var shipmentFound = 0
        var shipmentMessageShown = 0
        // Blind scans build a new package from the barcode instead of matching the list, and a
        // label already in the list is refused. A blind undo (allowReset) goes through the
        // matching loop instead.
        if (mMode == Mode.BlindReceiving && allowReset.not()) {
            val mblPackage = MBLXDockPkg()
            if (isMaster) {
                mblPackage.MASTER_LABEL = barcode
                mblPackage.MASTER_LABELIsNull = false
            } else {
                mblPackage.PACKAGE_LABEL = barcode
                mblPackage.PACKAGE_LABELIsNull = false
            }
            if (isMaster && mViewModel.getPackages.value!!.find { it.MASTER_LABEL == barcode } != null) {
                showMessage("$barcode already scanned", true)
                return
            } else if (isMaster.not() && mViewModel.getPackages.value!!.find { it.PACKAGE_LABEL == barcode } != null) {
                showMessage("$barcode already scanned", true)
                return
            }
            updatePackageState(mblPackage, allowReset, isMaster, receive, receiveOverride ?: false)
            pkgList.add(mblPackage)
            shipmentFound = 1
            showMessage("Blind received $barcode", false)
        } else {
            for (pkg in mViewModel.getPackages.value!!) {
                // Without an override, a direct-mode scan of an unscanned package counts as a
                // work-list add: in DirectStaging an unscanned package gives true, a scanned one
                // false.
                val showReceive = receiveOverride ?: (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && !pkg.isScanned
                // This is overwritten on every pass. After the loop it holds the value of the
                // matched package when a package scan breaks, or of the last package in the list
                // otherwise. The Direct-mode check after the loop reads that value.
                isInWork = pkg.isInWork
                if (pkgId == null) {
                    // Labels match case-insensitively. A master scan carries on through the whole
                    // list so every package of the master is collected, while a package scan stops
                    // at its first match.
                    if (isMaster && pkg.MASTER_LABEL.equals(barcode, true).not()) continue
                    else if (isMaster.not() && pkg.PACKAGE_LABEL.equals(barcode, true).not()) continue
                    //Do not process packages that are not received yet.
                    if (app.configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES) {
                        // Applies only when INCLUDE_NON_RECEIVED_PACKAGES is set; Loading then
                        // refuses packages without an inbound received milestone.
                        if (mMode == Mode.Loading) {
                            if (pkg.IB_RECEIVED_MILESTONE_IDIsNull) {
                                showMessage("Package not yet received", true)
                                return
                            }
                        }
                    }
                    //Make sure work list is empty before scanning Alt areas
                    if (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) {
                        // A package that is not scanned cannot join while an area is set.
                        if (pkg.isScanned.not() && mViewModel.locationArea.value != null) {
                            showMessage("You must empty your work list first", true)
                            return
                        }
                    }
                    // With "LOADING" in RECEIPT_VERIFIED_VALIDATION, a package with an inbound
                    // stop needs a milestone for that stop in mMilestones whose process state is
                    // not 100005.
                    if (mMode == Mode.Loading || mMode == Mode.GatewayLoading) {
                        if (app.configData.CrossdockResponse.RECEIPT_VERIFIED_VALIDATION.contains("LOADING")) {
                            if (pkg.IB_STOP_DETAIL_INSTANCE_IDIsNull.not()) {
                                val milestone = mMilestones.find { it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.STOPDETAILINSTANCE.numericType && it.TMS_ENTITY_ID == pkg.IB_STOP_DETAIL_INSTANCE_ID }
                                if (milestone == null || milestone.PROCESS_STATE_TYPE_ID == 100005) {
                                    showMessage("${barcode}: ${getString(R.string.require_verified)}", true)
                                    return
                                }
                            }
                        }
                    }
                    // Conflict: a repeat scan of a scanned package, or an undo of an unscanned
                    // one. Direct-mode scans (autoItem) skip this branch and are checked further
                    // down.
                    if (autoItem.not() && ((pkg.isScanned && !allowReset) || (pkg.isScanned.not() && allowReset))) {
                        if (locationArea == null) {
                            // Only the first conflicting package sets a message, so a master scan
                            // reports once. A shown message also suppresses the "not found"
                            // handling after the loop.
                            if (shipmentMessageShown == 0) {
                                if (allowReset.not()) {
                                    mViewModel.setScanMessage(ScanMessage("$barcode already scanned by ${pkg.LAST_UPDATE_SOURCE}", true, Date()))
                                } else {
                                    val label = if (mMode == Mode.Receiving || mMode == Mode.GatewayReceiving) "received" else "load"
                                    mViewModel.setScanMessage(ScanMessage("$barcode not $label yet. You can't undo!", true, Date()))
                                }
                                // A master conflict still collects the package, but shipmentFound
                                // stays 0, so nothing is submitted and the not-found handling is
                                // skipped.
                                if (isMaster) {
                                    pkgList.add(pkg)
                                }
                                shipmentMessageShown = 1
                            }
                            continue
                        } else {
                            // With an alternate area pending, a scanned package is moved instead
                            // of refused: its area fields take the view model's area, which
                            // onLocationSelected set to the alternate one.
                            updatePackageState(pkg, false, isMaster, false, showReceive)
                            showMessage("Moving $barcode to ${pkg.LOCATION_AREA_NAME}", false)
                            pkgList.add(pkg)
                            shipmentFound = 1
                            continue
                        }
                    } else {
                        //Do no process quarantined packages
                        if (mMode == Mode.Loading || mMode == Mode.GatewayLoading) {
                            // Loading refuses a package with a quarantine id or a related
                            // milestone; checkQuarantine then lists the quarantined packages of
                            // its shipment.
                            if (hasRelatedMilestone(pkg)) {
                                mViewModel.setScanMessage(ScanMessage("You can not load Quarantine items!", true))
                                checkQuarantine(pkg, false)
                                return
                            }
                        }
                    }
                    // Direct-mode duplicate check: a package already in work while no area is set,
                    // or a scanned package whose area id is set while its name is flagged null,
                    // such as one marked for trip loading.
                    if (autoItem && ((pkg.isInWork && allowReset.not() && mViewModel.locationArea.value == null) || (pkg.isScanned && pkg.LOCATION_AREA_IDIsNull.not() && allowReset.not() && pkg.LOCATION_AREA_NAMEIsNull))) {
                        showMessage("$barcode has already been scanned", true)
                        return
                    }
                    // Outside the direct modes a pending alternate area only moves scanned
                    // packages; other scans that reach here, such as a first scan of an unscanned
                    // package, are refused.
                    if (locationArea != null && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging).not()) {
                        showMessage("$barcode not received yet. Alt area failed", true)
                        return
                    }
                    // Only direct-mode scans reach here with a scanned package that is not an
                    // undo; if it is not in work it is already done.
                    if (allowReset.not() && pkg.isInWork.not() && pkg.isScanned) {
                        showMessage("$barcode has already been scanned", true)
                        return
                    }
                    // Set when the package belongs to the trip selected as the location area
                    var takeToLoadingLoc = false
                    if (!(mMode == Mode.BlindReceiving && allowReset)) {
                        // With GC_DTQ, a plain scan at a set area is refused when the shipment has
                        // a goods condition on record.
                        if (!receive && !allowReset && mViewModel.functionType.value != LocationAreaFunctionType.Quarantine)  {
                            if (mViewModel.locationArea.value != null && app.configData.CrossdockResponse.GC_DTQ && mViewModel.getGoodsConditions.value != null && mViewModel.getGoodsConditions.value!!.isNotEmpty()) {
                                val gcScan = mViewModel.getGoodsConditions.value!!.find { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID }
                                if (gcScan != null) {
                                    showMessage("$barcode  must be quarantined", true)
                                    return
                                }
                            }
                        }

                        // A direct-mode rescan of a scanned package at area id 1 must belong to
                        // that trip: the next leg of its shipment must have the trip id held as
                        // the area name. Otherwise it is reported as not on the trip, and with
                        // DYNAMIC_LOADING a not-found sheet opens with that trip id.
                        if (allowReset.not() && pkg.isScanned && ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)) && mViewModel.locationArea.value != null && mViewModel.locationArea.value!!.LOCATION_AREA_ID == 1) {
                            if (nextLegs != null && nextLegs!!.firstOrNull { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID } != null && nextLegs!!.firstOrNull { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID }!!.TRIP_INSTANCE_ID == mViewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt()) {
                                takeToLoadingLoc = true
                            } else {
                                mViewModel.setScanMessage(ScanMessage("$barcode not found on trip", true))
                                if (detailFragment == null && app.configData.CrossdockResponse.DYNAMIC_LOADING) {
                                    detailFragment = NotFoundBottomSheet.newInstance(barcode!!, isMaster, mViewModel.locationArea.value!!.LOCATION_AREA_NAME!!, false)
                                    supportFragmentManager.beginTransaction().add(detailFragment!!, "Bottom").commit()
                                }
                                return
                            }
                        }
                        if (!takeToLoadingLoc) {
                            // A "T#" name flagged null is the marking written in the
                            // takeToLoadingLoc block below. Only the message changes here; the
                            // state update below still runs.
                            if (autoItem && allowReset && pkg.LOCATION_AREA_NAMEIsNull && pkg.LOCATION_AREA_NAME != null && pkg.LOCATION_AREA_NAME!!.startsWith("T#")) {
                                showMessage("You can only undo from Loading Function", true)
                            } else {
                                showMessage("Scanned $barcode - Dest: ${pkg.ULTIMATE_DEST_ALIAS ?: ""}", false)
                            }
                        }
                    } else {
                        showMessage("Blind Undone $barcode", false)
                    }

                    // State is written first; the trip-loading marking below then overrides the
                    // area fields.
                    updatePackageState(pkg, allowReset, isMaster, receive, showReceive)
                    if (autoItem && pkg.isInWork) {
                    }

                    if (takeToLoadingLoc) {
                        // The area name gets a "T#" prefix and is flagged null, for example "Dock
                        // 4" becomes "T#Dock 4". The "T#" check above uses that pairing to
                        // recognise trip-loaded packages. LOADING_LOCATION_AREA_ID!! throws if the
                        // routing has no loading area.
                        pkg.shipmentRouting?.let {
                            pkg.LOCATION_AREA_ID = it.LOADING_LOCATION_AREA_ID!!
                            pkg.LOCATION_AREA_IDIsNull = false
                            pkg.LOCATION_AREA_CODE = it.LOADING_LOCATION_AREA_CODE
                            pkg.LOCATION_AREA_CODEIsNull = false
                            pkg.LOCATION_AREA_NAMEIsNull = true
                            pkg.LOCATION_AREA_NAME = "T#${pkg.LOCATION_AREA_NAME}"
                        } ?: run {
                            // Without routing the pending locationArea is used, and !! throws when
                            // none is pending.
                            pkg.LOCATION_AREA_ID = locationArea?.LOCATION_AREA_ID!!
                            pkg.LOCATION_AREA_IDIsNull = false
                            pkg.LOCATION_AREA_CODE = locationArea?.LOCATION_AREA_CODE
                            pkg.LOCATION_AREA_CODEIsNull = false
                            pkg.LOCATION_AREA_NAME = locationArea?.LOCATION_AREA_NAME
                            pkg.LOCATION_AREA_NAMEIsNull = false
                        }
                    }
                    pkgList.add(pkg)
                    shipmentFound = 1
                    if (isMaster) {
                        continue
                    } else {
                        break
                    }
                } else if (pkgId == pkg.EM_SHIPMENT_PACKAGE_ID) {
                    updatePackageState(pkg, allowReset, isMaster, receive, showReceive)
                    pkgList.add(pkg)
                    shipmentFound = 1
                    break
                }
            }
        }


        // After a single package scan (not a master, not an undo), checkQuarantine with blindFrt
        // looks at the whole shipment. If related packages must be moved and this one is neither
        // quarantined nor in work, the scan is reversed with an undo state update and nothing is
        // submitted. Example in Receiving: B is scanned while A of the same shipment is
        // quarantined and C is not, so B and C are listed, B is reverted and the method returns.
        if (shipmentFound != 0 && isMaster.not() && allowReset.not()) {
            if (checkQuarantine(pkgList[0], true) && pkgList[0].QUARANTINE_REASON_CODE_IDIsNull && pkgList[0].isInWork.not()) {
                updatePackageState(pkgList[0], true, isMaster, receive, true)
                return
            }
        }

        // The condition reduces to a direct mode whose first package has a null area (a work-list
        // add, see updatePackageState), excluding a DirectReceiving undo where neither that
        // package is scanned nor isInWork is set. Such changes stay local: packages are only
        // published, and only when in work or undone. Anything else updates the counts and goes to
        // submitRequest.
        if (shipmentFound != 0) {
            if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) &&
                ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging).not() || pkgList[0].LOCATION_AREA_IDIsNull) &&
                (mMode != Mode.DirectReceiving || allowReset.not() || pkgList[0].isScanned || isInWork)
            ) {
                if (pkgList[0].isInWork || allowReset) {
                    for (p in pkgList) {
                        p.isPending = false
                        mViewModel.setXdockPackage(p)
                    }
                }
            } else {
                // Counters move by one per package, down for an undo and up otherwise, through the
                // shared ShipmentPkgScan; the !! calls throw when pkgScans or the shipment's entry
                // is missing.
                if (app.configData.CrossdockResponse.PACKAGE_LIST_DISPLAY.contains("PACKAGE_COUNT") && pkgList[0].pkgCountScan != null) {
                    for (p in pkgList) {
                        if (allowReset) {
                            pkgScans!![p.EM_SHIPMENT_ID]!!.pkgScnCount = pkgScans!![p.EM_SHIPMENT_ID]!!.pkgScnCount - 1
                        } else {
                            pkgScans!![p.EM_SHIPMENT_ID]!!.pkgScnCount = pkgScans!![p.EM_SHIPMENT_ID]!!.pkgScnCount + 1
                        }
                    }
                }

                submitRequest(pkgList, conveyanceId, allowReset)
            }
        }
        // Nothing matched and no conflict message was shown. Return shipments in Receiving and the
        // direct modes only get the message. Otherwise a not-found sheet opens once (while
        // detailFragment is null) in the receiving modes, or in the loading modes with
        // DYNAMIC_LOADING, carrying the current trip id for dynamic loading and a receive flag
        // when FORCE_RECEIVE is "RECEIVE". Its answer comes back through onResult.
        if (shipmentFound == 0) {
            if (shipmentMessageShown == 0) {
                if (isProcessing && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging || mMode == Mode.Receiving)) {
                    mViewModel.setScanMessage(ScanMessage("$barcode was not found", true))
                } else {
                    mViewModel.setScanMessage(ScanMessage("$barcode was not found", true))
                    if (detailFragment == null && ((mMode == Mode.Receiving || mMode == Mode.GatewayReceiving || mMode == Mode.DirectReceiving) ||
                                ((mMode == Mode.Loading || mMode == Mode.GatewayLoading) && app.configData.CrossdockResponse.DYNAMIC_LOADING))) {
                        val dynamicTripId = if (app.configData.CrossdockResponse.DYNAMIC_LOADING && (mMode == Mode.Loading || mMode == Mode.GatewayLoading)) {
                            app.currentTrip.TRIP_INSTANCE_ID.toString()
                        } else null
                        val addReceiving = ((mMode == Mode.Receiving || mMode == Mode.DirectReceiving) && app.configData.CrossdockResponse.FORCE_RECEIVE == "RECEIVE")
                        detailFragment = NotFoundBottomSheet.newInstance(barcode!!, isMaster, dynamicTripId, addReceiving)
                        supportFragmentManager.beginTransaction().add(detailFragment!!, "Bottom").commit()
                    }
                }
            }
        }
        // With GC_DTQ, a receiving scan of a shipment with routing and no goods condition shows a
        // yellow hint naming its routing label.
        if (shipmentFound != 0 && app.configData.CrossdockResponse.GC_DTQ) {
            val gc = mViewModel.getGoodsConditions.value?.firstOrNull { it.EM_SHIPMENT_ID == pkgList[0].EM_SHIPMENT_ID }
            if (gc == null && pkgList[0].shipmentRouting != null) {
                if (allowReset.not()) {
                    if ((mMode == Mode.Receiving || mMode == Mode.GatewayReceiving)) {
                        showMessage("Take to ${CrossdockHelper.getRoutingLabel(pkgList[0])}", false, Color.YELLOW)
                    }
                }
            }
        }

        // A DirectReceiving work-list add of a shipment with a shipment-level bond gets a yellow
        // hint.
        if (shipmentFound != 0 && allowReset.not()) {
            if (mMode == Mode.DirectReceiving && pkgList[0].LOCATION_AREA_IDIsNull) {
                val freightBond = freightBonds?.firstOrNull { it.TMS_ENTITY_ID == pkgList[0].EM_SHIPMENT_ID && it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType }
                if (freightBond != null) {
                    showMessage("Take to bonded area", false, Color.YELLOW)
                }
            }
        }

        // Reset the work area once no package is in work any more
        if (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) {
            // Both direct modes fall back to the Receiving function type here, with no area,
            // reason or search text.
            if (mViewModel.getPackages.value?.firstOrNull { it.isInWork } == null) {
                mViewModel.setFunctionType(LocationAreaFunctionType.Receiving)
                mViewModel.setLocationArea(null)
                mViewModel.setReasonCode(null)
                mViewModel.searchText = null
            }
        }

    }

    /**
     * Passes only the current trip's own bonds to TripDetailsActivity, or null when no bonds were
     * given.
     */
    private fun openTripDetails() {
        val application = app as BraroFenApplication
        val tripBonds = freightBonds?.filter { b ->
            b.TMS_ENTITY_ID == application.currentTrip.TRIP_INSTANCE_ID && b.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.TRIP_INSTANCE.numericType
        }
        val i = Intent(this, TripDetailsActivity::class.java)
        i.putExtra("bond", tripBonds as ArrayList<MBLFreightBond>?)
        startActivity(i)
    }

    /**
     * Builds pkgScans when package counts are displayed. Sorting by shipment keeps each shipment's
     * packages together, so scan, created at a shipment's first package, is still the right object
     * for the packages after it. Example: shipment 10 with three packages, one scanned, gives
     * pkgCount 3 and pkgScnCount 1, and all three packages point at that object. Without
     * "PACKAGE_COUNT" pkgScans keeps its previous value.
     */
    private fun assignPackageCounts(packages: ArrayList<MBLXDockPkg>) {
        val application = app as BraroFenApplication
        if (application.configData.CrossdockResponse.PACKAGE_LIST_DISPLAY.contains("PACKAGE_COUNT")) {
            pkgScans = HashMap()
            val byShipment = packages.sortedBy { it.EM_SHIPMENT_ID }
            var scan = ShipmentPkgScan()
            for (pkg in byShipment) {
                if (!pkgScans!!.containsKey(pkg.EM_SHIPMENT_ID)) {
                    scan = ShipmentPkgScan()
                    val shipmentPkgs = packages.filter { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID }
                    scan.pkgCount = shipmentPkgs.size
                    var count = ArrayList<MBLXDockPkg>()
                    shipmentPkgs.forEach {
                        if (it.isScanned) {
                            count.add(it)
                        }
                    }
                    scan.pkgScnCount = count.size
                    pkgScans!![pkg.EM_SHIPMENT_ID] = scan
                }
                pkg.pkgCountScan = scan
            }
        }
    }

    /**
     * Applies a package download to the view model: it sets routing, derives isScanned and counts,
     * carries work-list state over in the direct modes, then replaces or merges the list and
     * resets the direct-mode work area when nothing is in work. Called for Normal results with a
     * TRIP, for AddRemoveFromTrip and for GetLocationPackages.
     */
    private fun applyCrossdockResponse(resp: CrossdockResponse) {
        CrossdockHelper.assignShipmentRouting(resp)
        val isDirectReceiving = mMode == Mode.DirectReceiving
        val isDirectStaging = mMode == Mode.DirectStaging
        if (mMode != Mode.DirectStaging) {
            resp.PACKAGES.forEach {
                val scanned: Boolean
                // A package with a milestone is scanned; without one it counts as scanned only in
                // Receiving and DirectReceiving with quarantine code 101703 or 139. DirectStaging
                // leaves isScanned as parsed and gets no counts.
                if (it.MILESTONE_INSTANCE_IDIsNull) {
                    // Packages quarantined for these reason codes count as scanned when receiving
                    scanned =
                        if (mMode == Mode.Receiving || isDirectReceiving) {
                            (it.QUARANTINE_REASON_CODE_ID == 101703 || it.QUARANTINE_REASON_CODE_ID == 139)
                        } else {
                            false
                        }
                } else {
                    scanned = true
                }
                it.isScanned = scanned
            }
            assignPackageCounts(resp.PACKAGES)
        }
        // Unless this is an add or remove, each package in work locally passes its state to the
        // first response package of the same shipment: any such package in DirectStaging, only an
        // unscanned one in DirectReceiving. updatePackageState rewrites the area name, so the
        // server's name is put back afterwards.
        if (isDirectStaging || isDirectReceiving) {
            if (mViewModel.getPackages.value != null) {
                if (mDownloadType != RequestType.AddRemoveFromTrip) {
                    val inWorkPackages = mViewModel.getPackages.value!!.filter { it.isInWork }
                    if (!inWorkPackages.isNullOrEmpty()) {
                        inWorkPackages.forEach { inWork ->
                            val responsePackage = resp.PACKAGES.firstOrNull { it.EM_SHIPMENT_ID == inWork.EM_SHIPMENT_ID }
                            if ((mMode == Mode.DirectStaging && responsePackage != null) || (mMode == Mode.DirectReceiving && (responsePackage?.isScanned == false))) {
                                val area = responsePackage.LOCATION_AREA_NAME
                                updatePackageState(responsePackage, false, false, false, true)
                                responsePackage.LOCATION_AREA_NAME = area
                            }
                        }
                    }
                }
            }
        }

        // An add or remove result is merged into the current list by label: REMOVE drops the
        // match; otherwise new labels are appended and known ones replaced by the returned package
        // carrying the pending locationArea's fields, where locationArea!! throws if it is null.
        // Any other result replaces the list.
        val newList =
            if (mDownloadType == RequestType.AddRemoveFromTrip) {
                val pkgList = mViewModel.getPackages.value as ArrayList<MBLXDockPkg>
                resp.PACKAGES.forEach {
                    if (resp.ACTION == "REMOVE") {
                        val i = pkgList.indexOfFirst { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }
                        if (i != -1) {
                            pkgList.removeAt(i)
                        }
                    } else {
                        val i = pkgList.indexOfFirst { p -> p.PACKAGE_LABEL == it.PACKAGE_LABEL }
                        if (i == -1) {
                            pkgList.add(it)
                        } else {
                            it.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
                            it.LOCATION_AREA_CODEIsNull = false
                            it.LOCATION_AREA_CODE = locationArea!!.LOCATION_AREA_CODE
                            it.LOCATION_AREA_NAMEIsNull = false
                            it.LOCATION_AREA_NAME = locationArea!!.LOCATION_AREA_NAME
                            it.LOCATION_AREA_IDIsNull = false
                            pkgList[i] = it
                        }
                    }
                }
                pkgList
            } else
                resp.PACKAGES
        mViewModel.setXdockPackageList(newList)
        // The first half implies the second, so the reset check runs for both direct modes on
        // every call.
        if ((mDownloadType == RequestType.AddRemoveFromTrip && (isDirectReceiving || isDirectStaging))
            || (isDirectReceiving || isDirectStaging)
        ) {

            val inWorkPkg = mViewModel.getPackages.value?.firstOrNull { it.isInWork }
            if (inWorkPkg == null) {
                mViewModel.setFunctionType(if (mMode == Mode.DirectReceiving) LocationAreaFunctionType.Receiving else LocationAreaFunctionType.Staging)
                mViewModel.setLocationArea(null)
                mViewModel.setReasonCode(null)
                mViewModel.searchText = null
            }
        }
    }

    /**
     * Handles location codes, including the empty code used to reset the area from F10, submit
     * taps and onCreate. With the not-found sheet open the code goes to that sheet; otherwise it
     * picks the function type and opens LocationModeFragment or DirectReceivingFragment, or hands
     * the code to one already open.
     */
    private fun handleLocationScan( locationAreaCode: String, msg: String = "") {

        // 1) A pending location area outside the direct modes is handed to the view model
        if (locationArea != null &&
                mMode != Mode.DirectReceiving && mMode != Mode.DirectStaging) {
            val area = locationArea
            locationArea = null
            viewModel.setLocationArea(area)
            return
        }

        if (locationAreaCode.isBlank()) {
            // A blank code clears area, reason and search text, then still runs the steps below
            // with that blank code.
            viewModel.setLocationArea(null)
            viewModel.setReasonCode(null)
            viewModel.searchText = null
        } else {
            if (mMode == Mode.DirectStaging) {
                // In DirectStaging an open LocationFragment takes the code and ends the handling.
                if (supportFragmentManager.fragments.any { it.javaClass == LocationFragment::class.java} && !locationAreaCode.isBlank()) {
                    (supportFragmentManager.fragments.firstOrNull { it.javaClass == LocationFragment::class.java }  as LocationFragment).selectLocationByCode(locationAreaCode)
                    return
                }

            }
        }
        // 2) Find the matching location area (ignore case)
        val locationArea = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas.find {
            it.getLOCATION_AREA_CODE().equals(locationAreaCode, ignoreCase = true)
        }

        // 3) Without an open bottom sheet, route the code to the mode chooser or the direct screens

        val notFoundSheet = detailFragment
        if (notFoundSheet == null) {
            if (locationArea != null) {
                // fromInt!! throws for a function type id it does not know.
                val newMode = LocationAreaFunctionType.fromInt(locationArea.getLOCATION_AREA_FUNCTION_TYPE_ID())
                // If the mode is refused, go back to the package list when the mode chooser is open
                if (!onModeChosen(newMode!!)) {
                    supportFragmentManager.fragments.any {
                        it is LocationModeFragment
                    }.also {
                        it -> if (it){showPackageListFragment(false)}
                    }
                    return
                }
            }

            // 4) Determine next function type
            val nextFunctionType = if (locationArea  != null) {
                LocationAreaFunctionType.fromInt(locationArea.getLOCATION_AREA_FUNCTION_TYPE_ID())
            } else {
                LocationAreaFunctionType.Receiving
            }


            // 5) Override for Loading + Undo logic
            val refinedType = if (mMode ==Mode.Loading && locationArea != null) {
                // The two conditions cover every area, so Loading with a found area always becomes
                // UndoQuarantine for a quarantine area and Undo for any other.
                when {
                    locationArea.getLOCATION_AREA_FUNCTION_TYPE_ID() == LocationAreaFunctionType.Quarantine.typeId ->
                        LocationAreaFunctionType.UndoQuarantine
                    locationArea.getLOCATION_AREA_FUNCTION_TYPE_ID() != LocationAreaFunctionType.Quarantine.typeId ->
                        LocationAreaFunctionType.Undo
                    else -> nextFunctionType
                }
            } else {
                nextFunctionType
            }

            // 6) If LocationModeFragment is already up, just hand it the code
            val modeFragment = supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment }
            if (modeFragment != null) {
                (modeFragment as LocationModeFragment).handleScannedLocation(locationAreaCode,this)
                return
            }

            // 7) In either direct mode, an open DirectReceivingFragment gets the location
            if (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) {
                val direct = supportFragmentManager.fragments.firstOrNull { it is DirectReceivingFragment }
                if (direct != null) {
                    (direct as DirectReceivingFragment).updateLocation( locationArea?.LOCATION_AREA_CODE.orEmpty())
                    return
                }
            }

            // 8) Direct modes with a pending location area open the direct screen, everything else the mode chooser
            if (!(mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) || this.locationArea == null) {
                // Show LocationModeFragment with computed refinedType
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.mainContent,
                        LocationModeFragment.newInstance(
                            refinedType!!,
                            locationAreaCode,
                            false,
                            false,
                            (mMode == Mode.Loading)  ,
                            (mMode == Mode.DirectReceiving )
                        ),
                        "Mode"
                    )
                    .addToBackStack("Mode")
                    .commit()
                return
            }
            else{
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.mainContent,
                        DirectReceivingFragment.newInstance(msg,mMode == Mode.DirectStaging  ,
                            locationAreaCode)
                    )
                    .addToBackStack("Direct")
                    .commit()
                return
            }
        }

        // Reached only while the not-found sheet is open; the code selects its location.
        notFoundSheet?.selectLocationByCode(locationAreaCode)
    }


    /**
     * The no-argument submitRequest reloads packages, while the three-argument overload sends
     * scans.
     */
    private fun submitRequest() = requestPackages()
    private fun routeToLocation(locationAreaCode: String, msg: String) = handleLocationScan(locationAreaCode, msg)

    /**
     * Downloads the package list for the mode; blind receiving has none to fetch. Example:
     * GatewayReceiving with label "A1" sends action "IB_VAS" and one package labelled "A1" to the
     * VAS receive endpoint, and the answer is handled as Normal. DirectStaging needs a selected
     * area, as !! throws without one, and its answer is handled as GetLocationPackages.
     */
    private fun requestPackages() {
        if (mMode == Mode.BlindReceiving)
            return

        val request = CrossdockHelper.buildCrossdockRequest()

        // Gateway modes send the scanned label as a package; the direct modes only set their action
        if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
            request.setACTION(if (mMode == Mode.GatewayReceiving) "IB_VAS" else "OB_VAS")

            val xpkg = MBLXDockPkg().apply {
                if (isMaster) {
                    MASTER_LABEL = label
                    MASTER_SCANNED = "Y"
                } else {
                    PACKAGE_LABEL = label
                }
            }
            request.getPACKAGES().add(xpkg)

        } else if (mMode == Mode.DirectStaging) {
            // Set the location area ID from the selected location area
            val locationAreaId = viewModel.selectedLocationArea.value!!.getLOCATION_AREA_ID()
            request.setLOCATION_AREA_ID(locationAreaId)
            request.setACTION("DIRECT_STAGING")

        }else if (mMode == Mode.DirectReceiving){
            request.setACTION("DIRECT_RECEIVING")
        }

        // Determine which endpoint to use
        val urlStr: String = when (mMode) {
            Mode.GatewayLoading   -> BraroFenService.vasReleasePackagesEndpoint
            Mode.GatewayReceiving -> BraroFenService.vasReceivePackagesEndpoint
            Mode.Receiving ,   Mode.DirectReceiving      -> BraroFenService.packagesForReceivingEndpoint
            Mode.DirectStaging   -> BraroFenService.activePackagesForLocationAreaEndpoint
            else                  -> BraroFenService.packagesForLoadingEndpoint
        }

        val requestType = if (mMode == Mode.DirectStaging) RequestType.GetLocationPackages else RequestType.Normal

        sendNetworkRequest(request, urlStr, requestType)
    }

    /**
     * Runs from onCreate and again from onRestoreInstanceState, so it runs twice when the activity
     * is re-created. LocalDataStore restores its session first; the trip comes from the "trip"
     * file written by onSaveInstanceState, and read or parse errors are only logged.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        LocalDataStore.restoreSession(savedInstanceState)
        if (savedInstanceState != null) {
            val ctx = applicationContext
            // Load the trip saved as the current trip, if any.
            try {
                val tripStr = AppUtils.readFile(ctx, "trip", false)
                if (tripStr.isNotEmpty()) {
                    (app as BraroFenApplication).currentTrip = AppUtils.createGson().fromJson(tripStr, Trip::class.java)
                    if ((app as BraroFenApplication).currentTrip == null)
                        Log.d("error:", "Trip is null")
                }
            } catch (ex: Exception) {
                Log.d("Error", "RecievingLoading while saving selected trip" + ex.message)
            }
            if (savedInstanceState!!.containsKey("blind")) {
                blindReceipt = savedInstanceState.getSerializable("blind") as MBLBlindReceipt
            }
        }
    }

    /**
     * Called by refreshMilestoneState only when blindEnabled changes: a locked icon when set, an
     * open one when cleared, plus a status message when isComplete.
     */
    private fun updateLockIcon(isComplete: Boolean) {
        if (mMode == Mode.BlindReceiving) {
            // no lock icon update in blind receiving
        } else if (blindEnabled) {
            (getCachedView(R.id.lockIcon) as ImageView).setImageResource(R.drawable.ic_lock_black_24dp)
            if (isComplete) {
                val msg = (if (mMode == Mode.Receiving) "Receipt" else "Load") + " Complete - No changes allowed"
                viewModel.setScanMessage(ScanMessage(msg, false, Date()))
            }

        } else {
            (getCachedView(R.id.lockIcon) as ImageView).setImageResource(R.drawable.ic_lock_open_black_24dp)
            if (isComplete) {
                val msg = (if (mMode == Mode.Receiving) "Receipt" else "Load") + " Complete Cancelled - You can continue scanning"
                viewModel.setScanMessage(ScanMessage(msg, false, Date()))
            }
        }
    }


    /**
     * Asks the server for the blind receipt review; the GetBlindForReview result opens
     * PkgReviewFragment.
     */
    private fun requestBlindReview() {

        if (blindReceipt != null) {

            val request = CrossdockHelper.buildCrossdockRequest()
            
            request.setBLIND_RECEIPT_ID(blindReceipt!!.getBLIND_RECEIPT_ID())
            
            sendNetworkRequest(request, BraroFenService.blindReceiptForReviewEndpoint,RequestType.GetBlindForReview)
        } else {
            showMessage( "No Blind Receipt loaded!", true)
        }
    }

    /**
     * Alternate-area scan from onScan while receiving with the scanned list showing. Unknown codes
     * are ignored without a message, and quarantine and intermediate areas are refused. Any other
     * area goes to onLocationSelected, which parks the current area in locationArea and makes this
     * one the view model's area.
     */
    private fun selectAltLocation(altCode: String) {
        val locationArea = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas.find {
            it.getLOCATION_AREA_CODE().equals(altCode, ignoreCase = true)
        }
        if (locationArea != null) {
            // quarantine and intermediate areas can not serve as the alternate area
            if (locationArea.getLOCATION_AREA_FUNCTION_TYPE_ID() == LocationAreaFunctionType.Quarantine.typeId || locationArea.getLOCATION_AREA_FUNCTION_TYPE_ID() == LocationAreaFunctionType.Intermediate.typeId) {
                showMessage( "You can not use this location for Alt Area", true)
                return;
            }
            onLocationSelected(locationArea, LocationFragment.LocationType.To)
        }
    }

    /**
     * Every screen message goes through the view model's scanMessage, which showScanMessage
     * observes; onScan and the CreateBlind result pass an empty text to clear it.
     */
    private fun showMessage(msg: String, isError: Boolean = false, color: Int? = null) {
        viewModel.setScanMessage(ScanMessage(msg, isError, color = color))
    }

    private fun refreshMilestoneState(list: ArrayList<MBLMilestoneInstance>?, displayIcon: Boolean) {
        // Receiving modes look at milestone type 341, the others at 342; state 100005 does not count
        val hasActiveBlind = if (mMode == Mode.Receiving || mMode == Mode.DirectReceiving) {
            list?.any { it.MILESTONE_TYPE_ID == 341 && it.PROCESS_STATE_TYPE_ID != 100005 } == true
        } else {
            list?.any { it.MILESTONE_TYPE_ID == 342 && it.PROCESS_STATE_TYPE_ID != 100005 } == true
        }
        // The lock icon changes only on a change of state: in Receiving, a type 341 milestone in
        // any state but 100005 sets blindEnabled, and its absence clears it.
        if (hasActiveBlind != blindEnabled) {
            blindEnabled = hasActiveBlind
            updateLockIcon(displayIcon)
        }
    }

    /**
     * Decides whether finishing or exiting may go on; whenever it opens a dialog, that dialog
     * takes over and the result is false. In UI scan mode, locally saved scans trigger an upload
     * prompt. In the gateway modes showToast (true on the exit path) asks to submit or drop
     * pending packages, and with nothing pending the result equals showToast, so the finish
     * dialog, which passes false, gets false. Every other case returns true.
     */
    private fun canExitWithScans(showToast: Boolean): Boolean {
        val scanMode = (app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE
        if (scanMode == "UI" && LocalDataStore.listPackageNames().isNotEmpty()) {
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle("Pending Scans")
                .setMessage("You have pending scans to upload\nWould you like to upload them now?")
                .setPositiveButton(android.R.string.yes) { di, i -> confirmUploadScans(activity, di, i) }
                .setNegativeButton(android.R.string.no, null)
                .show()
            return false
        }

        if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
            if (showToast) {
                val anyPending = viewModel.getPackages.value?.any { pkg -> pkg.isPending } == true
                if (anyPending) {
                    val activity = this
                    AlertDialog.Builder(activity)
                        .setTitle("Pending Scans")
                        .setMessage("You have pending scans to upload\nWould you like to upload them now?")
                        .setPositiveButton("Yes") { di, i -> confirmSubmitVas(activity, di, i) }
                        .setNegativeButton("No") { di, i -> confirmExit(activity, di, i) }
                        .show()
                    return false
                }
            }

            // Without pending packages the caller's flag is returned
            val anyPending = viewModel.getPackages.value?.any { pkg -> pkg.isPending } == true
            if (!anyPending) return showToast
        }

        return true
    }

    /**
     * Sets the view model to an area with id 1, named by filterText (the conveyance id or "Truck")
     * and typed Loading; id 1 is how the rest of the activity recognises the loading area, as in
     * onReceivingSelected.
     */
    private fun setupLoadingArea() {
        viewModel.setLocationArea(MBLXDockLocationArea().apply {
            LOCATION_AREA_NAME = viewModel.filterText
            LOCATION_AREA_ID = 1
            LOCATION_AREA_FUNCTION_TYPE_ID = LocationAreaFunctionType.Loading.typeId
        })
        viewModel.setFunctionType(LocationAreaFunctionType.Loading)
    }

    /**
     * The dialog's save returns through onConditionSaved.
     */
    private fun showGoodsConditionDialog(pkg: MBLXDockPkg) {
        AddGoodsConditionDialog(pkg).show(supportFragmentManager, "Add Goods Condition")


    }

    /**
     * Opens the upload prompt of onScanRequested from the pending-scans dialog.
     */
    private fun confirmUploadScans(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        activity.onScanRequested()
        di.dismiss()
    }

    /**
     * Sends pkgReq as JSON through NetworkFragment to the given endpoint. Requests to the listed
     * endpoints put a WaitFragment on the back stack under "Wait", which finishLoading pops.
     * mDownloadType is set before the download starts, so onNetworkResult handles the answer as
     * this type.
     */
    private fun sendNetworkRequest(pkgReq: Any, action: String, type: RequestType) {
        if (action == BraroFenService.verifyReceiptEndpoint || action == BraroFenService.verifyLoadEndpoint ||
            action == BraroFenService.createBlindReceiptEndpoint || action == BraroFenService.verifyBlindReceiptEndpoint ||
            action == BraroFenService.cancelBlindReceiptEndpoint || action == BraroFenService.blindReceiptForReviewEndpoint ||
            action == BraroFenService.activePackagesForLocationAreaEndpoint || action == BraroFenService.insertPackageGCEndpoint ||
            action == BraroFenService.deletePackageGCEndpoint || action == BraroFenService.addShipmentsToTripEndpoint ||
            action == BraroFenService.packagesForReceivingEndpoint || action == BraroFenService.packagesForLoadingEndpoint) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait")
                .commit()
        }

        this.mDownloadType = type
        networkFragment.setUrl(action)
        val json = AppUtils.gson.toJson(pkgReq)
        networkFragment.startDownload(json)
    }

    private fun confirmSubmitVas(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        activity.submitVasRequest()
        di.dismiss()
    }

    /**
     * Sends the package to the add-shipments endpoint as AddRemoveFromTrip; the menu's "Remove
     * Package" uses it, and the server's ACTION decides in applyCrossdockResponse whether the
     * package is added or dropped. A master with any scanned package is refused with a dialog.
     */
    private fun addPackageToTrip(pkg: MBLXDockPkg) {
        val scanned = if (!pkg.MASTER_LABELIsNull) {
            viewModel.getPackages.value!!.find { it.MASTER_LABEL == pkg.MASTER_LABEL && it.isScanned } != null
        } else {
            false
        }
        if (scanned) {
            AlertDialog.Builder(this)
                .setTitle("Packages Scanned")
                .setMessage("All packages for this master must not be loaded.\nPlease undo any packages that have already been scanned for this master\n")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } else {
            val request = CrossdockHelper.buildCrossdockRequest()
            request.PACKAGES = arrayListOf(pkg)
            sendNetworkRequest(request, BraroFenService.addShipmentsToTripEndpoint, RequestType.AddRemoveFromTrip)
        }
    }

    private fun confirmExit(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        di.dismiss()
        activity.finish()
    }

    /**
     * Sends every pending package as one VAS request, then clears LocalDataStore's saved packages
     * right after queuing it; the VASGateway result finishes the activity.
     */
    private fun submitVasRequest() {
        val req = CrossdockHelper.buildCrossdockRequest()
        req.PACKAGES.addAll(viewModel.getPackages.value!!.filter { it.isPending })
        req.ACTION = if (mMode == Mode.GatewayReceiving) "IB_VAS" else "OB_VAS"
        req.COMMENTS = viewModel.searchText

        val action = if (mMode == Mode.GatewayReceiving) {
            BraroFenService.vasReceivePackagesEndpoint
        } else {
            BraroFenService.vasReleasePackagesEndpoint
        }

        sendNetworkRequest(req, action, RequestType.VASGateway)

        LocalDataStore.clearPackages()
    }

    /**
     * Leaves the application without a current trip before finishing.
     */
    private fun clearScanModeAndFinish() {
        (app as BraroFenApplication).currentTrip = null
        finish()
    }

    /**
     * Two-pass finish. Remaining packages have no milestone and no quarantine code 101703 or 139,
     * and any of them blocks with a dialog. Pass one stores completeTrip in forceFinish, sets
     * awaitingConfirm and reloads packages; the Normal result calls this again. Pass two verifies:
     * with completeTrip it uploads through uploadDocument and onNetworkResult finishes; otherwise
     * it sends a Normal verify request and resets awaitingConfirm, so that request's result is not
     * taken as another pass.
     */
    private fun checkPackagesRemaining(completeTrip: Boolean): Boolean {
        val remaining = viewModel.getPackages.value!!.filter {
            (it.MILESTONE_INSTANCE_ID <= 0 && it.QUARANTINE_REASON_CODE_ID != 101703 && it.QUARANTINE_REASON_CODE_ID != 139)
        }

        if (remaining.isNotEmpty()) {
            val status = if (mMode == Mode.Receiving) "Received" else if (mMode == Mode.DirectReceiving) "Received" else "Loaded"
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle("Packages Remaining")
                .setMessage("All Packages must be $status in order to finish")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return false
        }

        if (!awaitingConfirm) {
            forceFinish = completeTrip
            awaitingConfirm = true
            submitRequest()
            return false
        } else {
            val action = if (mMode == Mode.Receiving) BraroFenService.verifyReceiptEndpoint else if (mMode == Mode.DirectReceiving) BraroFenService.verifyReceiptEndpoint else BraroFenService.verifyLoadEndpoint

            if (completeTrip) {
                val req = AppUtils.gson.toJson(CrossdockHelper.buildCrossdockRequest())
                CrossdockHelper.uploadDocument(this, action, req)
            } else {
                sendNetworkRequest(CrossdockHelper.buildCrossdockRequest(), action, RequestType.Normal)
                awaitingConfirm = false
            }
            return true
        }
    }

    /**
     * Shared by the back key, F4 and the refresh button. canExitWithScans(true) may open its own
     * dialog and stop here. Gateway and blind exits only finish, while other modes also clear the
     * current trip through dismissAndRefresh.
     */
    private fun showExitConfirmation() {
        if (!canExitWithScans(true)) return

        if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
            val label = if (mMode == Mode.GatewayReceiving) "Receiving" else "Receiving"
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle(if (mMode == Mode.GatewayReceiving) label else "Loading")
                .setMessage("Are you sure you want to exit label ${this.label}?")
                .setNegativeButton(android.R.string.cancel) { di, i -> dismissOnOk(di, i) }
                .setPositiveButton("Exit") { di, i -> dismissAndFinishOnOk(di, i) }
                .show()
            return
        }

        if (mMode == Mode.BlindReceiving) {
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle("Blind Receipt")
                .setMessage("Are you sure you want to exit Blind Receiving?")
                .setNegativeButton(android.R.string.cancel) { di, i -> dismissOnCancel(di, i) }
                .setPositiveButton("Exit") { di, i -> dismissAndFinishOnCancel(di, i) }
                .show()
        } else {
            val label = if (mMode == Mode.Receiving) "Receiving" else if (mMode == Mode.DirectStaging) "Staging" else "Loading"
            val tripLabel = if (mMode == Mode.DirectStaging) "" else "trip" + (app as BraroFenApplication).currentTrip.TRIP_INSTANCE_ID
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle(label)
                .setMessage("Are you sure you want to exit $tripLabel?")
                .setNegativeButton(android.R.string.cancel) { di, i -> dismissDialog(di, i) }
                .setPositiveButton(if (mMode == Mode.DirectStaging) "Exit" else "Exit Trip") { di, i -> dismissAndRefresh(activity, di, i) }
                .show()
        }
    }

    /**
     * Finish path for CloseLoadDialog, with the same remaining-package rule as
     * checkPackagesRemaining but a single pass. Only Receiving uses the receipt endpoint here; all
     * other modes verify the load. Exceptions while sending are printed and give false.
     */
    private fun finishWithRequest(completeReasonPrompt: Boolean, pkgRequest: CrossdockRequest): Boolean {
        val remaining = viewModel.getPackages.value.orEmpty().filter {
            (it.MILESTONE_INSTANCE_ID <= 0 && it.QUARANTINE_REASON_CODE_ID != 101703 && it.QUARANTINE_REASON_CODE_ID != 139)
        }

        if (remaining.isNotEmpty()) {
            val status = if (mMode == Mode.Receiving) "Received" else "Loaded"
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle("Packages Remaining")
                .setMessage("All Packages must be $status in order to finish")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return false
        }

        try {
            val action = if (mMode == Mode.Receiving) BraroFenService.verifyReceiptEndpoint else BraroFenService.verifyLoadEndpoint
            if (completeReasonPrompt) {
                val req = AppUtils.gson.toJson(CrossdockHelper.buildCrossdockRequest())
                CrossdockHelper.uploadDocument(this, action, req)
            } else {
                sendNetworkRequest(pkgRequest, action, RequestType.Normal)
            }
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    private fun dismissOnOk(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun dismissAndFinishOnOk(dialog : DialogInterface, which: Int) {
        dialog.dismiss()
        finish()
    }

    private fun dismissOnCancel(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun dismissAndFinishOnCancel(dialog : DialogInterface, which: Int) {
        dialog.dismiss()
        finish()
    }


    /**
     * Handles every download result by mDownloadType. A response with an error code above 0 and a
     * message is shown as an error, with one line per server message and "Still processing" for
     * packages still pending, and the list is republished. Any exception, including a parse
     * failure or a !! on a missing field, shows the raw result instead.
     */
    override fun onNetworkResult(result: String) {
        try {
            var crossdockResponse = AppUtils.gson.fromJson(result, CrossdockResponse::class.java)
            if (crossdockResponse.errorCode > 0 && crossdockResponse.errorMessage.isNotEmpty()) {
                var message : String = crossdockResponse.errorMessage
                if (crossdockResponse.MESSAGES != null && crossdockResponse.MESSAGES!!.isNotEmpty()) {
                    for (msg in crossdockResponse.MESSAGES!!) {
                        message += "\n" + (msg.MESSAGE + " " + if (msg.PACKAGE_LABEL != null) "PKG LBL - " + msg.PACKAGE_LABEL else "")
                        if (msg.EM_SHIPMENT_PACKAGE_ID > 0) {
                            val pkg = mViewModel.xdockPackageList.value?.find{it.EM_SHIPMENT_PACKAGE_ID == msg.EM_SHIPMENT_PACKAGE_ID}
                            if (pkg != null && pkg.isPending) {
                                message += " - Still processing"
                            }
                        }
                    }
                }
                AlertDialog.Builder(this).setTitle("Error").setMessage(message).setPositiveButton(android.R.string.ok, null).show()
                mViewModel.setXdockPackageList(mViewModel.xdockPackageList.value)
                return
            }
            when (mDownloadType) {
                // A Normal result either completes the two-pass finish, applies a downloaded trip,
                // or refreshes the lock state from a message-only answer.
                RequestType.Normal -> {
                    nextLegs = crossdockResponse.NEXT_LEGS
                    CrossdockHelper.assignShipmentRouting(crossdockResponse)
                    if (awaitingConfirm) {
                        checkPackagesRemaining(forceFinish)
                        if (forceFinish) {
                            clearScanModeAndFinish()
                        }
                    } else if (crossdockResponse.TRIP != null) {
                        applyCrossdockResponse(crossdockResponse)
                    } else if (crossdockResponse.MESSAGES!!.isNotEmpty()) {
                        refreshMilestoneState(crossdockResponse.MILESTONES, true)
                    }
                }
                RequestType.VASGateway -> {
                    if (forceFinish) {
                        clearScanModeAndFinish()
                    }
                    finish()
                }
                RequestType.CreateBlind -> {
                    // The first returned receipt becomes current; the header is redrawn and the
                    // message cleared.
                    blindReceipt = crossdockResponse.BLIND_RECEIPT!![0]
                    updateHeader()
                    showMessage("")
                }
                RequestType.VerifyBlind -> {
                    showMessage("Blind Verified", false)
                    finish()
                }
                RequestType.CancelBlind -> {
                    finish()
                }
                RequestType.GetBlindForReview -> {
                    val pkgList = crossdockResponse.PACKAGES
                    if (!crossdockResponse.BLIND_RECEIPT_AUDIT.isNullOrEmpty()) {
                        for (audit in crossdockResponse.BLIND_RECEIPT_AUDIT!!) {
                            // Audit entries with action 568 join the review list as label-only
                            // packages named after their configured area; !! throws if that area
                            // id is not configured.
                            if (audit.ACTION_ID == 568) {
                                val pkg = MBLXDockPkg()
                                pkg.PACKAGE_LABEL = audit.PACKAGE_LABEL
                                pkg.LOCATION_AREA_NAME = if (!audit.LOCATION_AREA_IDIsNull) {
                                    val configData = (app as BraroFenApplication).configData
                                    configData.CrossdockResponse.LocationAreas.find {
                                        it.LOCATION_AREA_ID == audit.LOCATION_AREA_ID
                                    }!!.LOCATION_AREA_NAME

                                } else {
                                    ""
                                }
                                pkgList.add(pkg)
                            }
                        }
                    }
                    // The review list is stored in the activity-scoped PackageListViewModel before
                    // the review fragment opens.
                    val listModel = ViewModelProvider(this).get(PackageListViewModel::class.java)
                    listModel.setPackages(pkgList)
                    supportFragmentManager.beginTransaction().replace(corp.logistics.matrixmobilescan.Support.R.id.mainContent, PkgReviewFragment.newInstance(PkgReviewFragment.DisplayType.BlindReview)).addToBackStack("review").commit()
                }
                RequestType.AddRemoveFromTrip -> {
                    showMessage("Shipments Added/Removed from Trip", false)
                    applyCrossdockResponse(crossdockResponse)
                }
                RequestType.GetLocationPackages ->{
                    CrossdockHelper.assignShipmentRouting(crossdockResponse)
                    mViewModel.setFreightBondList(crossdockResponse.FREIGHT_BONDS)
                    nextLegs = crossdockResponse.NEXT_LEGS
                    if (crossdockResponse.MILESTONES != null){
                        // Milestones from this result replace the stored list instead of merging
                        // with it.
                        mMilestones = crossdockResponse.MILESTONES!!
                    }
                    if (crossdockResponse.GOODS_CONDITIONS != null){
                        mViewModel.setGcPackageList(crossdockResponse.GOODS_CONDITIONS)
                    }
                    applyCrossdockResponse(crossdockResponse)
                }

                // Returned goods conditions are marked as the user's own; an existing list is
                // appended in place without a new publish, otherwise a new list is set.
                RequestType.InsertPackageGC ->{
                    if (crossdockResponse.GOODS_CONDITIONS?.isNotEmpty() == true)
                    {
                        for (gc in crossdockResponse.GOODS_CONDITIONS!!)
                        {
                            gc.IS_MINE = true
                        }
                        if (mViewModel.getGoodsConditions.value!= null)
                        {
                            mViewModel.getGoodsConditions.value!!.addAll(crossdockResponse.GOODS_CONDITIONS!!)
                        } else{
                            mViewModel.setGcPackageList(crossdockResponse.GOODS_CONDITIONS)
                        }
                    }
                }
                // Removes the condition named in onGcRemoved and publishes it through
                // setGcPackage; packageGC!! throws if it is already cleared.
                RequestType.DeletePackageGC ->{
                    val list = mViewModel.getGoodsConditions.value
                    list!!.remove(packageGC)
                    mViewModel.setGcPackage(packageGC!!)
                    packageGC = null

                }

            }
        } catch(ex : Exception) {
            ex.printStackTrace()
            AlertDialog.Builder(this).setTitle("Error").setMessage(result).setPositiveButton(android.R.string.ok, null).show()
            mViewModel.setXdockPackageList(mViewModel.xdockPackageList.value)
        }
    }

    /**
     * Called from the dialog opened by showGoodsConditionDialog; sends the package and its
     * condition, handled as InsertPackageGC.
     */
    override fun onConditionSaved(dialog : DialogFragment, pkg: MBLXDockPkg, gcItem: MBLPackageGC) {
        dialog.dismiss()
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = arrayListOf(pkg)
        request.GOODS_CONDITIONS = arrayListOf(gcItem)
        sendNetworkRequest(request, BraroFenService.insertPackageGCEndpoint, RequestType.InsertPackageGC)
    }

    /**
     * popBackStack pops the top entry, which is the "Wait" entry when nothing was pushed after it.
     */
    override fun finishLoading() {
        // remove the wait fragment. If it is already gone this will just no-op
        val f = supportFragmentManager.fragments.find{it is WaitFragment}
        Log.d("ReceivingLoading", "Wait fragment is $f")

        if (f!= null)
        {
            supportFragmentManager.popBackStack()
        }
    }


    /**
     * The CreateBlind result stores the new receipt and redraws the header.
     */
    override fun onConveyanceIdEntered(conveyance: String) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.CONVEYANCE_ID_NUMBER = conveyance
        sendNetworkRequest(request, BraroFenService.createBlindReceiptEndpoint, RequestType.CreateBlind)
    }

    /**
     * Answer from the not-found sheet; a null pkg only closes the sheet. With createNew the
     * shipment is added to the trip (AddRemoveFromTrip); in the direct modes the trip id is the
     * area name, and DirectReceiving copies the package id of the listed package with the same
     * label, which !! requires. Without createNew the package is reported to the not-found
     * endpoint: code 139 joins the list as quarantined, any other code joins the work list with
     * the selected area.
     */
    override fun onResult(pkg: MBLXDockPkg?, createNew : Boolean) {
        pkg?.let { it ->
            val request = CrossdockHelper.buildCrossdockRequest()
            if (createNew && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)){
                val shipment = mViewModel.locationArea.value!!.LOCATION_AREA_NAME!!
                shipment.apply {
                    request.TRIP_INSTANCE_ID = shipment.toInt()
                }
                if (mMode == Mode.DirectReceiving) {
                    val area = mViewModel.selectedLocationArea.value!!
                    pkg.LOCATION_AREA_ID = area.LOCATION_AREA_ID
                    val scannedPkg = mViewModel.xdockPackageList.value?.find{it.PACKAGE_LABEL == pkg.PACKAGE_LABEL}
                    pkg.EM_SHIPMENT_PACKAGE_ID = scannedPkg!!.EM_SHIPMENT_PACKAGE_ID
                    request.ACTION = "DIRECT_RECEIVING"
                } else {
                    request.STOP_DETAIL_INSTANCE_ID = 0
                    request.ACTION = "DIRECT_STAGING"
                }
                pkg.EVENT_DATETIME = Date()
            }
            request.PACKAGES = arrayListOf(pkg)
            if (createNew){
                sendNetworkRequest(request, BraroFenService.addShipmentsToTripEndpoint, RequestType.AddRemoveFromTrip)
            } else {
                val list = mViewModel.xdockPackageList.value!!
                if ( pkg.QUARANTINE_REASON_CODE_ID == 139) {
                    pkg.isScanned = true
                    pkg.apply {
                        QUARANTINE_EVENT_DATETIME = Date()
                        QUARANTINE_EVENT_DATETIMEIsNull = false
                        LOCATION_AREA_NAME = "Quarantine"
                        QUARANTINE_REASON_CODE_IDIsNull = false
                    }
                    list!!.add(pkg)
                    mViewModel.setXdockPackageList(list)
                    showMessage(pkg.PACKAGE_LABEL + " - Moved to Quarantine", false)
                }
                else{
                    request.ACTION = "DIRECT_RECEIVING"
                    pkg.LOCATION_AREA_ID = (mViewModel.selectedLocationArea.value!! as MBLXDockLocationArea).LOCATION_AREA_ID
                    pkg.apply {
                        LOCATION_AREA_IDIsNull = false
                    }
                    showMessage(pkg.PACKAGE_LABEL + " Added", false)
                    pkg.isInWork = true
                    pkg.isScanned = true
                    pkg.isReceivedAdded = true
                }
                // The request JSON is built before the area is cleared below, so the upload
                // carries the selected area while the listed copy gets a null area, which
                // processScan reads as a work-list item.
                val url = BraroFenService.scanNotFoundOnStopEndpoint
                val json = AppUtils.gson.toJson(request)
                CrossdockHelper.uploadDocument(this, url, json)
                if ( pkg.QUARANTINE_REASON_CODE_ID != 139) {
                    pkg.apply {
                        LOCATION_AREA_ID = 0
                        LOCATION_AREA_IDIsNull = true
                    }
                    list!!.add(pkg)
                    mViewModel.setXdockPackageList(list)
                }
            }
        }
        // commitAllowingStateLoss lets the sheet be removed even after state was saved, and
        // clearing detailFragment lets processScan open a new sheet.
        if (detailFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(detailFragment!!).commitAllowingStateLoss()
            detailFragment = null
        }

    }

    /**
     * Example: in UI scan mode at Receiving with saved scans, choosing Quarantine is refused,
     * while moving between two non-quarantine types is allowed.
     */
    override fun onModeChosen(newMode: LocationAreaFunctionType) : Boolean {
        //return if should change mode
        val currentFunction = mViewModel.functionType.value
        if (currentFunction != null) {
            val configData = (app as BraroFenApplication).configData
            if (configData.CrossdockResponse.SCAN_MODE == "UI"){
                if ((((newMode == LocationAreaFunctionType.Quarantine) && currentFunction!=newMode)
                                || (newMode != LocationAreaFunctionType.Quarantine) && currentFunction == LocationAreaFunctionType.Quarantine)
                        && LocalDataStore.listPackageNames().isNotEmpty())
                {
                    AlertDialog.Builder(this).setTitle("Pending Scans").setMessage("You have pending scans and cant change modes till they are uploaded").setPositiveButton(android.R.string.ok, null).show()
                    return false
                }
            }
        }
        return true
    }

    override fun onPackageListRefreshRequested() {
        submitRequest()
    }

    override fun onUnknownLocation(locationData: String) {
        showMessage(locationData + " location was not found", true)
    }

    /**
     * Builds the package menu. "Details" is always present; the primary action is inserted ahead
     * of it, and "Undo" may be inserted first of all. Example in Receiving for an unscanned
     * package with GC on: Receive, Details, Missing, Add Goods Condition. On a locked screen only
     * a notice is shown.
     */
    override fun onPackageSelected(selectedPkg: MBLXDockPkg, bond: MBLFreightBond?) {
        if (this.blindEnabled) {
            val snackbar = Snackbar.make(
                getCachedView(R.id.contentFrame) as FrameLayout,
                (if (this.mMode === Mode.Receiving) "Receipt" else "Load") + " already Complete",
                Snackbar.LENGTH_SHORT
            )
            snackbar.show()
            return
        }

        val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1)
        adapter.add("Details")

        val functionType = this.viewModel.functionType.value
        val isQuarantine = functionType == LocationAreaFunctionType.Quarantine

        // At most one primary action is offered, checked in this order
        if ((selectedPkg.isScanned && (this.mMode === Mode.Receiving || this.mMode === Mode.GatewayReceiving)) ||
            ((this.mMode === Mode.Loading || this.mMode === Mode.GatewayLoading) && selectedPkg.isScanned &&
                    this.viewModel.locationArea.value?.LOCATION_AREA_ID != 1) ||
            this.mMode === Mode.BlindReceiving
        ) {
            // This branch covers scanned packages in the receiving modes, scanned packages in the
            // loading modes away from area id 1, and every blind package; they get "Move to Alt
            // Location" while an alternate area is pending, otherwise "Undo".
            if (this.locationArea != null) {
                adapter.insert("Move to Alt Location", 0)
            } else {
                adapter.insert("Undo", 0)
            }
        } else if (!isQuarantine && (this.mMode === Mode.Receiving || this.mMode === Mode.GatewayReceiving ||
                    (this.mMode === Mode.DirectReceiving && selectedPkg.isInWork && this.viewModel.locationArea.value != null &&
                            this.viewModel.locationArea.value?.LOCATION_AREA_ID != 1))
        ) {
            adapter.insert("Receive", 0)
        } else if (!isQuarantine && this.mMode === Mode.DirectStaging && selectedPkg.isInWork &&
            this.viewModel.locationArea.value != null && this.viewModel.locationArea.value?.LOCATION_AREA_ID != 1
        ) {
            adapter.insert("Move", 0)
        } else if (!isQuarantine && this.viewModel.locationArea.value?.LOCATION_AREA_ID == 1 &&
            (((this.mMode === Mode.Loading || this.mMode === Mode.GatewayLoading) && selectedPkg.isScanned.not() &&
                    (this.app as BraroFenApplication).configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES &&
                    selectedPkg.IB_RECEIVED_MILESTONE_IDIsNull.not()) ||
                    ((this.mMode === Mode.DirectReceiving || this.mMode === Mode.DirectStaging) && selectedPkg.isInWork))
        ) {
            adapter.insert("Load", 0)
        } else if (isQuarantine) {
            adapter.insert("Quarantine", 0)
        }

        // Direct-mode work items, scanned gateway-loading packages and scanned DirectReceiving
        // packages away from area id 1 can be undone, and this places "Undo" at the very top.
        if (((this.mMode === Mode.DirectReceiving || this.mMode === Mode.DirectStaging) && selectedPkg.isInWork) ||
            (this.mMode === Mode.GatewayLoading && selectedPkg.isScanned) ||
            (this.mMode === Mode.DirectReceiving && selectedPkg.isScanned && selectedPkg.LOCATION_AREA_ID != 1)
        ) {
            adapter.insert("Undo", 0)
        }

        // "Remove Package" needs Loading with DYNAMIC_LOADING and an unscanned package.
        if (!isQuarantine && (this.mMode === Mode.Loading && (selectedPkg.isScanned.not() &&
                        (this.app as BraroFenApplication).configData.CrossdockResponse.DYNAMIC_LOADING))
        ) {
            adapter.add("Remove Package")
        }

        // "Missing" is offered for unscanned packages without code 101703 in Receiving and
        // DirectReceiving, except on return shipments.
        if (!isQuarantine && (selectedPkg.isScanned.not() &&
                    selectedPkg.QUARANTINE_REASON_CODE_ID != 101703 &&
                    ((this.mMode === Mode.Receiving || this.mMode === Mode.DirectReceiving) && this.isProcessing.not()))
        ) {
            adapter.add("Missing")
        }

        if (selectedPkg.isScanned.not() && (this.mMode === Mode.DirectReceiving)) {
            adapter.add("Add to My Work")
        }

        if (!selectedPkg.isScanned && this.mMode === Mode.DirectStaging) {
            adapter.add("Add to My Work")
        }

        // With GC on, every unscanned package can get a goods condition in every mode except blind
        // receiving.
        if (!selectedPkg.isScanned && (this.app as BraroFenApplication).configData.CrossdockResponse.GC) {
            if (this.mMode === Mode.Receiving || this.mMode === Mode.DirectReceiving) {
                adapter.add("Add Goods Condition")
            } else if (this.mMode === Mode.GatewayReceiving) {
                adapter.add("Add Goods Condition")
            } else if (this.mMode === Mode.Loading || this.mMode === Mode.GatewayLoading) {
                adapter.add("Add Goods Condition")
            } else if (this.mMode === Mode.DirectStaging) {
                adapter.add("Add Goods Condition")
            }
        }

        if (bond != null) {
            adapter.add("Bond Details")
        }

        // An unlabelled package gets the bare title "Package ", and onPackageActionSelected then
        // matches it by package id.
        AlertDialog.Builder(this).setTitle("Package " + (selectedPkg.PACKAGE_LABEL ?: ""))
            .setAdapter(adapter) { di, i ->
                onPackageActionSelected(
                    adapter, this,
                    selectedPkg,
                    bond,
                    di,
                    i
                )
            }
            .setNegativeButton(android.R.string.cancel) { di, i -> onDialogCancel(di, i) }.show()
    }

    /**
     * Trip or area chosen for receiving, also reached from a trip label scan in onScan. Both null
     * goes back to Receiving and closes the picker. A trip becomes the area with id 1, code
     * "Truck" and the trip id as its name; an area also sets its function type, where !! throws on
     * an unknown id. Direct modes with a pending area need a work-list package first.
     */
    override fun onReceivingSelected(tripId: Int?, area: MBLXDockLocationArea?) {
        if (tripId == null && area == null) {
            this.viewModel.setFunctionType(LocationAreaFunctionType.Receiving)
            this.supportFragmentManager.popBackStack()
            return
        }
        if ((this.mMode === Mode.DirectReceiving || this.mMode === Mode.DirectStaging) && this.locationArea != null) {
            val pack = this.viewModel.xdockPackageList.value?.firstOrNull { it.isInWork }
            if (pack == null) {
                this.showMessage("You must add to your work list first", true)
                return
            }
        }
        var location = MBLXDockLocationArea()
        if (tripId != null) {
            location.LOCATION_AREA_NAME = tripId.toString()
            location.LOCATION_AREA_ID = 1
            location.LOCATION_AREA_CODE = "Truck"
        } else if (area != null) {
            val functionType = LocationAreaFunctionType.fromInt(area.LOCATION_AREA_FUNCTION_TYPE_ID)!!
            this.viewModel.setFunctionType(functionType)
            location = area
        }
        this.viewModel.setLocationArea(location)
    }

    /**
     * Remembers the condition so the DeletePackageGC result can remove it.
     */
    override fun onGcRemoved(mblPackageGC: MBLPackageGC) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.setGOODS_CONDITIONS(arrayListOf(mblPackageGC))
        this.packageGC = mblPackageGC
        sendNetworkRequest(request, BraroFenService.deletePackageGCEndpoint, RequestType.DeletePackageGC)
    }

    override fun getNetworkInfo(): NetworkInfo? =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * Only the "Save" item sends anything; the dialog closes either way. With references, the
     * request carries a trip holding the current trip id and those references; finishWithRequest
     * then sends it.
     */
    override fun saveTripReferences(item: MenuItem, dialog: DialogFragment, tripRef: ArrayList<MBLTripReference>) {
        if (item.title.toString() == "Save") {
            val request = CrossdockHelper.buildCrossdockRequest()
            if (!tripRef.isEmpty()) {
                val references = arrayOf(MBLTripReference())
                val trip = Trip()
                request.setTRIP(Trip())
                val config = this.app as BraroFenApplication
                trip.setTRIP_INSTANCE_ID(config.getCurrentTrip().getTRIP_INSTANCE_ID())
                trip.setTRIP_REFERENCES(tripRef.toArray(references))
                request.setTRIP(trip)
            }
            // The activity finishes only when canExitWithScans passes.
            if (this.canExitWithScans(false)) {
                this.finishWithRequest(false, request)
            }
        }
        dialog.dismiss()
    }

    /**
     * Replaces the content with a LocationFragment for choosing a target area, prefilled with the
     * current area code; both !! throw if no area or code is set.
     */
    override fun onUndoRequested() {
        this.supportFragmentManager.popBackStack(
            "Location",
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        this.supportFragmentManager.beginTransaction()
            .replace(
                corp.logistics.matrixmobilescan.Support.R.id.mainContent,
                LocationFragment.create(
                    LocationFragment.LocationType.To,
                    this.viewModel.locationArea.value!!.LOCATION_AREA_CODE!!
                )
            )
            .addToBackStack("Location")
            .commit()
    }

    override fun onTripIdEntered(tripInstanceId: Int) {
        TODO("Not yet implemented")
    }
    /**
     * A rejection keeps only packages without a quarantine id; with some left the user confirms
     * the receipt, with none the user is asked to cancel it.
     */
    override fun onReviewDecision(accept: Boolean, rejects: ArrayList<MBLXDockPkg>?) {
        if (accept) {
            this.supportFragmentManager.popBackStack()
        } else {
            val request = CrossdockHelper.buildCrossdockRequest()
            request.setBLIND_RECEIPT_ID(this.blindReceipt?.BLIND_RECEIPT_ID!!)
            val validPackages = rejects?.filter { it.QUARANTINE_IDIsNull }
            val builder = AlertDialog.Builder(this)
                .setTitle("Confirm")
            val confirmMessage = if (!validPackages.isNullOrEmpty()) {
                "Confirm blind receipt?"
            } else {
                "Would you like to cancel this blind receipt?"
            }
            builder
                .setMessage(confirmMessage)
                .setPositiveButton("Yes") { di, i -> onVerifyBlindConfirmed(validPackages, this, request, di, i) }
                .setNegativeButton("No") { di, i -> dismissAndFinishOnCancel(this, di, i) }.show()
        }
    }

    /**
     * In DirectStaging a null area finishes the activity, and otherwise the LocationFragment stays
     * up while each choice reloads that area's packages. Elsewhere the current area is parked in
     * locationArea when none is pending, the new area goes to the view model, and the "Location"
     * entry is popped.
     */
    override fun onLocationSelected(area: MBLXDockLocationArea?, locationType: LocationFragment.LocationType) {
        if (area == null && mMode == DirectStaging) {
            finish()
            return
        }

        var resolvedArea = area
        if (resolvedArea != null) {
            if (locationArea == null) {
                if (viewModel.locationArea.value != null) {
                    locationArea = viewModel.locationArea.value as MBLXDockLocationArea
                }
            }
            if (mMode == DirectStaging) {
                viewModel.setSelectedLocationArea(resolvedArea)
                submitRequest()
            } else {
                viewModel.setLocationArea(resolvedArea)
            }
        }

        if (mMode != DirectStaging) {
            supportFragmentManager.popBackStack(LOCATION, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }


    /**
     * Back never pops fragments here; it always runs the exit confirmation.
     */
    override fun onBackPressed() {
        showExitConfirmation()
    }


    /**
     * Order matters: restoreState runs first so the trip is back before updateHeader reads it, the
     * mode is read before anything branches on it, and the package list and area are set before
     * the observers are registered, which receive the current value once the activity starts.
     */
    @SuppressLint("InflateParams", "SetTextI18n", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoreState(savedInstanceState)

        // The inflated layout is wrapped in mMainLayout so toggleShortcuts can add and remove the
        // overlay as a second child.
        mMainLayout = FrameLayout(this)
        val inputView: View = layoutInflater.inflate(R.layout.activity_receiving_full, null, false)
        mMainLayout.addView(inputView)

        setContentView(mMainLayout)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bottomSheet: View = findViewById(R.id.bottom_sheet)
        val bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheet)
        CrossdockHelper.setPeekHeightOnLayout(mMainLayout, R.id.lblCurrentMessage, bottomSheetBehavior)

        // The cast throws if the "mode" extra is missing.
        mMode = intent.getSerializableExtra("mode") as Mode

        // Initial URL only; sendNetworkRequest sets the URL again on every request.
        networkFragment = NetworkFragment.newInstance(supportFragmentManager,
                (if (mMode == DirectStaging) BraroFenService.activePackagesForLocationAreaEndpoint else BraroFenService.packagesForReceivingEndpoint))


        findViewById<ImageView>(R.id.btnRefresh).setOnClickListener { onRefreshClicked(this, it) }

        // DirectStaging starts at a location picker and skips the trip setup below; packages load
        // once an area is picked, through onLocationSelected and requestPackages.
        if (mMode == DirectStaging) {
            viewModel.setFunctionType(LocationAreaFunctionType.Staging)
            supportFragmentManager.popBackStack(LOCATION, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.mainContent, LocationFragment.create(LocationFragment.LocationType.FromTrip, "", true))
                    .addToBackStack(LOCATION)
                    .commit()

            viewModel.selectedLocationArea.observe(this) { area -> onAreaSelected(this, area) }
        }

        if (mMode != DirectStaging) {
            // label stays null when the extra is missing.
            if (intent.getStringExtra("label") != null)
                label = intent.getStringExtra("label") as String

            isMaster = intent.getSerializableExtra("isMaster") as? Boolean ?: false

            val v = app as BraroFenApplication

            val response = LocalDataStore.loadCrossdockResponse()

            // A null response leaves the list null, so processScan reports that packages are not
            // loaded until a download arrives.
            viewModel.setXdockPackageList(response?.PACKAGES)

            response?.MILESTONES?.let {
                mMilestones = it

                refreshMilestoneState(mMilestones, false)
            }

            response?.let {
                assignPackageCounts(it.PACKAGES)
            }

            if (intent.getSerializableExtra("blind") != null)
                blindReceipt = intent.getSerializableExtra("blind") as MBLBlindReceipt

            if (intent.getSerializableExtra("nextLeg") != null)
                nextLegs = intent.getSerializableExtra("nextLeg") as ArrayList<ShipmentLegAssn>

            if (intent.getSerializableExtra("goodsConditions") != null) {
                viewModel.setGcPackageList(intent.getSerializableExtra("goodsConditions") as ArrayList<MBLPackageGC>)
            }


            if (intent.getSerializableExtra("freightBonds") != null) {
                freightBonds = intent.getSerializableExtra("freightBonds") as ArrayList<MBLFreightBond>

                // A bond on the trip itself shows on the bond label and always alerts; without
                // one, an alert appears only when a shipment bond matches a loaded package.
                val tripFreightBond = freightBonds!!.find {
                    it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.TRIP_INSTANCE.numericType && it.TMS_ENTITY_ID == v.currentTrip.TRIP_INSTANCE_ID
                }

                val requiresAlert: Boolean
                var alertMessage = ""
                // Loading states the rule for bonded trips; other modes show the trip's bond
                // status, with "(In Transit)" when flagged.
                if (null != tripFreightBond) {
                    findViewById<AppCompatTextView>(R.id.lblBond).text = "Bond: " + tripFreightBond.FREIGHT_BOND_STATUS_TYPE_CODE
                    findViewById<AppCompatTextView>(R.id.lblBond).setBackgroundColor(Color.YELLOW)
                    findViewById<AppCompatTextView>(R.id.lblBond).setTextColor(Color.BLACK)

                    if (mMode == Loading) {
                        alertMessage = "Trip is Bonded.  Bonded Trips must be CLEARED or IN TRANSIT to a bonded facility."
                    } else {
                        alertMessage = "Trip bond status: " + tripFreightBond.FREIGHT_BOND_STATUS_TYPE_CODE + " " + if (tripFreightBond.IN_TRANSIT) "(In Transit)" else ""
                    }
                    requiresAlert = true

                    // Any shipment-level bond in the list adds the note, whether or not its
                    // shipment is among the loaded packages.
                    val packageFreightBond = freightBonds?.find {
                        it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType
                    }
                    if (null != packageFreightBond) {
                        alertMessage += "\n\nTrip contains Bonded Shipments"
                    }
                } else if (freightBonds?.isNotEmpty() == true) {
                    // A shipment bond only counts when one of the received packages belongs to that shipment
                    val packageFreightBond = freightBonds?.find { fb ->
                        response?.PACKAGES?.find { xp ->
                            fb.TMS_ENTITY_ID == xp.EM_SHIPMENT_ID && fb.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType
                        } != null
                    }
                    if (packageFreightBond != null) {
                        requiresAlert = true
                        // Loading modes warn about clearance, and receiving modes about taking the
                        // freight to a bonded area.
                        when (mMode) {
                            Loading ->
                                alertMessage = "Trip contains Bonded Shipments. " +
                                        "Bonded Shipments must be CLEARED or IN TRANSIT to a bonded facility."
                            Mode.GatewayReceiving ->
                                alertMessage = "Bonded Shipments must be taken to a bonded area."
                            Mode.GatewayLoading ->
                                alertMessage = "Bonded Shipments must be CLEARED or IN TRANSIT to a bonded facility."
                            else ->
                                alertMessage = "Trip contains Bonded Shipments. " +
                                        "Bonded Shipments must be taken to a bonded area."
                        }

                    } else {
                        requiresAlert = false
                    }
                } else {
                    requiresAlert = false
                }


                if (requiresAlert) {
                    AlertDialog.Builder(this)
                            .setTitle("BONDED FREIGHT")
                            .setMessage(alertMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                }
            }

            // The conveyance id becomes filterText, which setupLoadingArea uses as the loading
            // area's name; "Truck" is used when the extra is absent or empty.
            val s = intent.getStringExtra("conveyance")
            if (s != null && s.isNotEmpty()) {
                viewModel.filterText = s
            } else {
                viewModel.filterText = "Truck"
            }

            // Loading modes start at the loading area so scans work at once; the other modes start
            // with no area.
            when (mMode) {
                Loading, Mode.GatewayLoading -> {
                    setupLoadingArea()
                    findViewById<AppCompatTextView>(R.id.lblTitle).text = "Loading"
                }
                BlindReceiving -> findViewById<AppCompatTextView>(R.id.lblTitle).text = "Blind Receiving"
                else -> findViewById<AppCompatTextView>(R.id.lblTitle).text = "Receiving"
            }


            // Without an area, the location flow starts through handleLocationScan with an empty
            // code; loading modes already have one and go straight to the package list.
            if (viewModel.locationArea.value == null) {
                handleLocationScan("")
            } else {
                showPackageListFragment(false)
            }

            findViewById<ImageView>(R.id.btnSave).setOnClickListener { onSaveClicked(this, it) }
            findViewById<AppCompatTextView>(R.id.lblBond).setOnClickListener { handleBackClick() }
            findViewById<AppCompatTextView>(R.id.lblCancel).setOnClickListener { handleCancelClick() }
            isProcessing = intent.getBooleanExtra("isReturnShipment", false)
        }

        window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> onVisibilityChanged(visibility) }

        updateHeader()

        viewModel.scanMessage.observe(this) { message -> showScanMessage(message) }
        viewModel.locationArea.observe(this) { area -> updateLocationAreaLabels(this, area) }

        // Blind receiving hides the save button, asks for a conveyance id when no receipt exists,
        // and starts with an empty list so the blind path of processScan can read it.
        if (mMode == BlindReceiving) {
            findViewById<ImageView>(R.id.btnSave).setImageResource(R.drawable.ic_baseline_list_alt_24px)
            findViewById<ImageView>(R.id.btnSave).visibility = View.INVISIBLE
            if (blindReceipt == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.mainContent, BlindReceivingFragment.newInstance())
                    .commit()
            }

            viewModel.setXdockPackageList(ArrayList())

        }

        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, IntentFilter("xdock"))

        // GatewayLoading gets no submit or title tap.
        if (mMode != Mode.GatewayLoading) {
            findViewById<AppCompatTextView>(R.id.lblSubmit).setOnClickListener { onSubmitClicked(this, it) }
            findViewById<AppCompatTextView>(R.id.lblTitle).setOnClickListener { onConfirmClicked(this, it) }
        }

        if (BraroFenApplication.getInstance().isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Phones stay in portrait, and tablets keep rotating.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        // The push receiver is dropped before the rest of the teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver)

        super.onDestroy()
    }

    /**
     * Function keys act on release. Enter, on its first press only, confirms the open
     * LocationModeFragment; F10 resets the location, F5 reloads packages, F4 asks to exit, F1
     * toggles shortcuts and F8 opens the finish dialog. super is called for every key.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event?.run { repeatCount == 0 } ?: false) {
            val locationFragment = supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment }

            if (locationFragment != null) {
                ((supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment }) as LocationModeFragment).triggerConfirm()
            }
        } else if (keyCode == KeyEvent.KEYCODE_F10) {
            handleLocationScan("")
        } else if (keyCode == KeyEvent.KEYCODE_F5) {
            submitRequest()
        } else if (keyCode == KeyEvent.KEYCODE_F4) {
            showExitConfirmation()
        } else if (keyCode == KeyEvent.KEYCODE_F1) {
            toggleShortcuts()
        } else if (keyCode == KeyEvent.KEYCODE_F8) {
            showConfirmDialog()
        }

        return super.onKeyUp(keyCode, event)
    }

    @SuppressLint("MissingSuperCall")
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // First immersive pass, 100 ms after creation.
        scheduleDelayed(100)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // restoreState already ran in onCreate; this runs it again and also restores the
        // application's state.
        restoreState(savedInstanceState)

        val v = app as BraroFenApplication
        v.restoreState(savedInstanceState)
    }

    /**
     * Opens the package's goods conditions under the "GCList" back-stack entry.
     */
    override fun onPackageClicked(selectedPkg: MBLXDockPkg) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(R.id.mainContent, GcListFragment.newInstance(selectedPkg, true))
            .addToBackStack("GCList")
            .commit()
    }

    /**
     * The current trip goes to the "trip" file that restoreState reads, and the blind receipt goes
     * into the bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LocalDataStore.saveSession(outState)
        val application = app as BraroFenApplication
        if (application.currentTrip != null) {
            AppUtils.writeFile(
                applicationContext,
                "trip",
                AppUtils.createGson().toJson(application.currentTrip)
            )
        }
        if (blindReceipt != null) {
            outState.putSerializable("blind", blindReceipt)
        }
        application.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Regaining focus, for example after a dialog closes, hides the bars again after 200
            // ms.
            scheduleDelayed(200)
        }
    }

    /**
     * Upload prompt for saved scans; blind receiving asks for the receipt review instead, and
     * Loading takes the same upload path as the other modes.
     */
    override fun onScanRequested() {
        AlertDialog.Builder(this)
            .setTitle("Upload")
            .setMessage("Are you ready to upload your scans?")
            // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            .setPositiveButton(android.R.string.yes) { di, which ->

                val app = application as BraroFenApplication
                if (mMode == Mode.BlindReceiving) {
                    if (!blindEnabled) totalPackages = 0
                    requestBlindReview()
                }
                else if (mMode == Mode.Loading) {
                    onSendRequestsConfirmed(this, di, which)
                }
                else {
                    onSendRequestsConfirmed(this, di, which)
                }
            }

            // A null listener allows the button to dismiss the dialog and take no further action.
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Typed barcodes follow the same path as scanned ones.
     */
    override fun onBarcodeSubmitted(data: String) {
        onScan(data)
    }

    /**
     * A message shows only when the new state differs from app.isAlive(), which is read before
     * super is called.
     */
    override fun onAliveChanged(isAlive: Boolean)
    {
        if (isAlive != app.isAlive()) {
            if (!isAlive) showMessage("Connection offline", true)
            else showMessage("Connection restored", false, Color.GREEN)
        }
        super.onAliveChanged(isAlive)
    }

    /**
     * Sorts a barcode by kind, in this order: location (with LocationModeFragment open or a
     * location preamble), trip label in the direct modes, master label, then package label. A
     * preamble matches when the configured preamble starts with the barcode's first
     * PREAMBLE_LENGTH characters, ignoring case, and the barcode must be longer than that length.
     * Example: preamble "LOC" with length 3 turns "loc17" into location code "17".
     */
    override fun onScan(data: String) {
        // Clears the previous message before each scan.
        showMessage("",false)

        if (blindEnabled) {
            val mainLayout = getCachedView(R.id.mainLayout) as View?
            Snackbar.make(
                mainLayout!!,
                (if (mMode == Mode.Receiving) "Receipt" else "Load") + " already Complete",
                Snackbar.LENGTH_SHORT
            )
                .show()
            return
        }

        val loc = viewModel.locationArea.value
        // Outside the direct and gateway modes, a scan needs an area.
        if (loc == null && mMode != Mode.DirectReceiving && mMode != Mode.DirectStaging && mMode != Mode.GatewayLoading && mMode != Mode.GatewayReceiving){
            showMessage("No location selected", true)
            return
        }

        val application = app as BraroFenApplication
        val settings = application.configData.CrossdockResponse

        Log.d("ReceivingLoading","Begin Process Scan $data")
        var batchScan = false

        // In Undo mode the scan is sent with allowReset true; the receive argument itself is
        // always false.
        if (viewModel.functionType.value == LocationAreaFunctionType.Undo) batchScan = true

        var fragment = supportFragmentManager.fragments.find { it is LocationModeFragment }
        val hasLocationPreamble = settings.LOCATION_AREA_LABEL && !settings.LOCATION_AREA_LABEL_PREAMBLE.equals("null", ignoreCase = true) &&
                settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0 && settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < data.length &&
                settings.LOCATION_AREA_LABEL_PREAMBLE.startsWith(data.substring(0, settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), ignoreCase = true)
        if (fragment != null || hasLocationPreamble) {
            val value = if (hasLocationPreamble) data.substring(settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH) else data

            // An open LocationFragment takes the code directly.
            if (supportFragmentManager.fragments.find { it is LocationFragment } != null) {
                (supportFragmentManager.fragments.find { it is LocationFragment } as LocationFragment).selectLocationByCode(value)
                return
            }

            // With the scanned-package list showing, a location scan may pick an alternate area
            val pkgFragment = supportFragmentManager.fragments.find { it is PackageListFragment } as PackageListFragment?
            if (pkgFragment != null && pkgFragment.getFilter() == PackageListFragment.FilterOption.Scanned && settings.ALTERNATE_AREA) {
                // functionType!! throws when no function type is set. In Receiving the code
                // becomes the alternate area; in any other function it changes the area.
                if (viewModel.functionType.value!! == LocationAreaFunctionType.Receiving) {
                    selectAltLocation(value)
                } else {
                    handleLocationScan(value)
                }
            } else {
                handleLocationScan(value)
            }
            return
        }
        if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && (settings.TRIP_LABEL && !settings.TRIP_LABEL_PREAMBLE.equals("null", ignoreCase =  true) &&
                    settings.TRIP_LABEL_PREAMBLE_LENGTH > 0 && settings.TRIP_LABEL_PREAMBLE_LENGTH < data.length &&
                    settings.TRIP_LABEL_PREAMBLE.startsWith(data.substring(0, settings.TRIP_LABEL_PREAMBLE_LENGTH), ignoreCase = true))) {

            // The trip id is the text after the preamble with any check digit removed. It must
            // parse as an integer, and then becomes the area with id 1 through
            // onReceivingSelected.
            val value = data.substring(settings.TRIP_LABEL_PREAMBLE_LENGTH)
            val stripped = LocalDataStore.stripCheckDigit(value, settings.TRIP_LABEL_USE_CHECK_DIGIT, true)

            try {
                Integer.parseInt(stripped)
            }
            catch (ex: Exception) {
                ex.printStackTrace()
                showMessage("Trip Id can only be numeric", true)
                return
            }

            onReceivingSelected(Integer.parseInt(stripped), null)
            return
        }

        if (settings.MASTER_LABEL && !settings.MASTER_LABEL_PREAMBLE.equals("null", ignoreCase =  true) &&
            settings.MASTER_LABEL_PREAMBLE_LENGTH > 0 && settings.MASTER_LABEL_PREAMBLE_LENGTH < data.length &&
            settings.MASTER_LABEL_PREAMBLE.startsWith(data.substring(0, settings.MASTER_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                var value : String
                // MASTER_LABEL_STRIP_PREAMBLE decides whether the preamble stays in the master
                // label; the check digit is handled either way.
                if (settings.MASTER_LABEL_STRIP_PREAMBLE) value = data.substring(settings.MASTER_LABEL_PREAMBLE_LENGTH)
                else value = data
                value = LocalDataStore.stripCheckDigit(value, settings.MASTER_LABEL_USE_CHECK_DIGIT, true)

                processScan(value, true, settings.SCAN_MODE, receive = false,
                    allowReset = batchScan, autoItem = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)
                return
        }

        // With package labels turned off, a barcode that matched nothing above is rejected.
        if (!settings.PACKAGE_LABEL) {
                viewModel.setScanMessage(ScanMessage("Cant identify barcode", true, Date()))
                return
        }

        var value = data

        // The package preamble is removed only when the barcode starts with it, and the check
        // digit is stripped only then, so any other barcode goes on as scanned.
        if (!settings.PACKAGE_LABEL_PREAMBLE.equals("null", ignoreCase =  true) &&
            settings.PACKAGE_LABEL_PREAMBLE_LENGTH > 0 && settings.PACKAGE_LABEL_PREAMBLE_LENGTH < data.length)
                if (settings.PACKAGE_LABEL_PREAMBLE.startsWith(data.substring(0, settings.PACKAGE_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                    value = data.substring(settings.PACKAGE_LABEL_PREAMBLE_LENGTH)
                    value = LocalDataStore.stripCheckDigit(value, settings.PACKAGE_LABEL_USE_CHECK_DIGIT, true)
                }

        // This case-insensitive label lookup only feeds the quarantine check below.
        var pkg: MBLXDockPkg? = null
        viewModel.getPackages.value?.let { list ->
            pkg = list.find { it.PACKAGE_LABEL.equals(value, ignoreCase = true) }
        }

        // A scanned package with this quarantine code is first processed with allowReset
        // true. The normal call below still runs afterwards.
        if (pkg != null && pkg!!.isScanned && (mMode == Mode.DirectReceiving || mMode == Mode.Receiving) &&
            pkg!!.QUARANTINE_REASON_CODE_ID == 101703) {

            // to select selected pkg by scan
            processScan(value, false, settings.SCAN_MODE, receive = false, allowReset = true,
                autoItem = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)
        }

        // batchScan turns this into an undo while the Undo function type is set, and direct-mode
        // scans go as autoItem.
        processScan(value, false, settings.SCAN_MODE, receive = false, allowReset = batchScan,
            autoItem = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)
    }

    private fun findCachedViewById(id: Int) = getCachedView(id)

    /**
     * The return inside getOrPut leaves getCachedView with null before anything is stored, so a
     * missing id is looked up again next time; a found view is returned from the cache for the
     * rest of the activity's life.
     */
    fun getCachedView(id : Int) : View? {
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }

    override fun updateStatus(count: Int, alert: Int) {
    }

    override fun onRefreshRequested() {
    }
}

// The Java-bean call forms that parts of the activity use on the view model and the location area.
private fun ScanViewModel.locationArea() = locationArea
/**
 * directLocationArea reads selectedLocationArea, not locationArea; updatePackageState uses it for
 * not-found packages in DirectReceiving.
 */
private fun ScanViewModel.directLocationArea() = selectedLocationArea
private fun ScanViewModel.reasonCode() = reasonCode
private fun ScanViewModel.locationFunctionType() = functionType
private fun MBLXDockLocationArea.getLOCATION_AREA_ID() = LOCATION_AREA_ID
private fun MBLXDockLocationArea.getLOCATION_AREA_CODE() = LOCATION_AREA_CODE
private fun MBLXDockLocationArea.getLOCATION_AREA_NAME() = LOCATION_AREA_NAME
private fun MBLXDockLocationArea.getLOCATION_AREA_FUNCTION_TYPE_ID() = LOCATION_AREA_FUNCTION_TYPE_ID
