package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatTextView
import brarofen.ViewIds
import scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import scanner.Utils
import app.ui.AddGoodsConditionDialog
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.CrossdockHelper
import app.ui.ScanViewModel
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.PkgReviewFragment
import app.ui.PackageListFragment
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan

class ReceivingLoadingActivity : ScanActivity(),
    PackageListFragment.OnListFragmentInteractionListener,
    NotFoundBottomSheet.OnNotFoundResultListener, NetworkListener,
    LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener,
    BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener,
    LocationFragment.LocationSelectionListener,
    DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener,
    AddGoodsConditionDialog.ConditionListener {

    enum class Mode {
        Receiving, Loading, BlindReceiving, DirectReceiving, GatewayReceiving,
        GatewayLoading, DirectStaging
    }

    private enum class RequestType {
        Normal, CreateBlind, VerifyBlind, CancelBlind, GetBlindForReview, AddRemoveFromTrip,
        VASGateway, GetLocationPackages, InsertPackageGC, DeletePackageGC
    }

    private var detailFragment: NotFoundBottomSheet? = null
    private var contentFragment: NetworkFragment? = null
    private var blindEnabled = false
    private var awaitingConfirm = false
    private var forceFinish = false
    private var isMaster = false
    private var label: String? = null
    private lateinit var mMode: Mode
    private var scanMessages: List<ScanMessage> = ArrayList()
    private lateinit var mMilestones: ArrayList<MBLMilestoneInstance>
    private lateinit var mMainLayout: FrameLayout
    private var blindReceipt: MBLBlindReceipt? = null
    private var action: RequestType? = null
    private var locationArea: MBLXDockLocationArea? = null
    private var nextLegs: ArrayList<ShipmentLegAssn>? = null
    private var freightBonds: ArrayList<MBLFreightBond>? = null

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Dismisses the dialog, then leaves scan mode and finishes the activity.
     */
    private fun dismissAndRefresh(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        di.dismiss()
        activity.clearScanModeAndFinish()
    }

    /**
     * Bound to the looper of the thread that creates the activity, so all posted runnables run on
     * that thread.
     */
    private val handler = Handler()
    @SuppressLint("InlinedApi")
    private val pendingRunnable = Runnable {
        hideSystemUi(this@ReceivingLoadingActivity)
    }

    private val delayedRunnable = Runnable {
        refreshState(this@ReceivingLoadingActivity)
    }

    private val scanHandler by viewModels<ScanViewModel>()

    /**
     * Cancels any pending refresh first, so only one refresh is queued. It runs after i
     * milliseconds.
     */
    private fun scheduleDelayed(i: Int) {
        handler.removeCallbacks(delayedRunnable)
        handler.postDelayed(delayedRunnable, i.toLong())
    }

    private val mViewModel: ScanViewModel
        get() {
            return scanHandler
        }

    private fun toggleShortcuts() {
        Log.d("ReceivingLoading","Layout count before ${mMainLayout.childCount}")
        // The base content is the first child and the shortcut overlay the second, so removing
        // index 1 drops only the overlay.
        if (mMainLayout.childCount == 2) { // Shortcut overlay is shown
            mMainLayout.removeViewAt(1)
            showMessage("(F1) to display shortcuts", false)
        } else {
            val hasPkgFragment = supportFragmentManager.fragments.any {
                it is PackageListFragment
            }
            // The detail container is passed only while a package fragment is shown. Otherwise
            // null is passed instead.
            val container = if (hasPkgFragment) findViewById<FrameLayout>(ViewIds.packageDetails) else null
            CrossdockHelper.addFunctionKeyLabels(this, mMainLayout,
                findViewById<ImageView>(ViewIds.exitButton),
                findViewById<ImageView>(ViewIds.refreshButton),
                findViewById<AppCompatTextView>(ViewIds.subHeader),
                container)
            Log.d("ReceivingLoading", "Layout count after ${mMainLayout.childCount}")
            showMessage("(F1) to hide shortcuts", false)
        }
    }

    private val dismissTask = Runnable {
        hideActionBar(this@ReceivingLoadingActivity)
    }

    private fun hideUi() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }
        // The action bar is already hidden above, so a pending hide task is cancelled. The system
        // UI is then hidden after 300 ms.
        handler.removeCallbacks(dismissTask)
        handler.postDelayed(pendingRunnable, 300)
    }

    /**
     * Returns true when the package must be held back because of related quarantined packages,
     * after showing the reasons. Blind receiving is never held. Example: with three packages of
     * one shipment and one quarantined, Loading lists the quarantined one, while other modes list
     * the two that are not. The related list can include pkg itself.
     */
    private fun checkQuarantine(pkg: MBLXDockPkg, blindFrt: Boolean): Boolean {
        var reason = ""
        if (mMode == Mode.BlindReceiving)
            return false

        val selected = pkg.EM_SHIPMENT_ID
        // Requires the package list to be loaded; a null value throws here.
        var related = mViewModel.getPackages.value!!.filter {
            it.EM_SHIPMENT_ID == selected
        }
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

    private fun hasRelatedMilestone(pkg: MBLXDockPkg): Boolean {
        // True when the package has its own quarantine id above zero, or when a milestone of type
        // 345 targets its shipment.
        if (pkg.QUARANTINE_ID > 0) return true
        return mMilestones.any {
            it.MILESTONE_TYPE_ID == 345 &&
                    it.TMS_ENTITY_ID == pkg.EM_SHIPMENT_ID
        }
    }

    private var isProcessing = false
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null
    private var packageGC: MBLPackageGC? = null

    private val pushReceiverHolder = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("pushData")
            Log.d("receiver", "Got broadcast message")
            val msg: CrossdockResponse =
                Utils.gson.fromJson(message, CrossdockResponse::class.java)
            // In blind receiving, each pushed package either updates the listed package with the
            // same label or is passed on as new.
            if (mMode == Mode.BlindReceiving && msg.PACKAGES.size > 0) {
                msg.PACKAGES.forEach { inbound ->
                    var found = mViewModel.getPackages.value?.find { pkg ->
                        pkg.PACKAGE_LABEL == inbound.PACKAGE_LABEL
                    }
                    if (found != null) {
                        // The setter receives the same package twice, first with scanned false and
                        // then with scanned true, so it sees both states in order.
                        found.pending = false
                        found.scanned = false
                        mViewModel.xdockPackage = found
                        found.scanned = true
                        mViewModel.xdockPackage = found
                    } else {
                        mViewModel.xdockPackage = inbound
                    }
                }
            }
            if (msg.MILESTONES != null) {
                setMilestones(msg.MILESTONES, true)
                msg.MILESTONES!!.forEach { ms ->
                    // Only milestones of an inbound stop of a listed package are kept
                    val found = mViewModel.getPackages.value?.find { pkg ->
                        pkg.IB_STOP_DETAIL_INSTANCE_ID == ms.TMS_ENTITY_ID
                    }
                    if (found != null) {
                        // Replaces any milestone with the same instance id, so the list holds at
                        // most one entry per instance.
                        var item = mMilestones.find {
                            ms.MILESTONE_INSTANCE_ID == it.MILESTONE_INSTANCE_ID
                        }
                        if (item != null) mMilestones.remove(item)
                        mMilestones.add(ms)
                    }
                }
            }
            if (msg.PACKAGES != null && msg.PACKAGES.size > 0) {
                // Load the scanned dashboard
                val currentItems = mViewModel.getPackages.value as ArrayList<MBLXDockPkg>
                msg.PACKAGES.forEach { inbound ->
                    var itemFound =
                        mViewModel.getPackages.value?.find { it.EM_SHIPMENT_PACKAGE_ID == inbound.EM_SHIPMENT_PACKAGE_ID }
                    if (itemFound == null) {
                        // Fallback for placeholder rows that have no package id yet (zero or
                        // below). It matches the label ignoring case, then copies the shipment and
                        // package ids so later messages match by id.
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
                    itemFound?.pending = false

                    pkgScans?.let {
                        if (it.isNotEmpty()) {
                            // Scan counts are keyed by shipment id. A shipment without an entry
                            // gets null.
                            inbound.pkgCountScan = it[inbound.EM_SHIPMENT_ID]
                        }
                    }
                    if (itemFound != null && itemFound.isInWork &&
                        inbound.MILESTONE_INSTANCE_IDIsNull
                    ) {
                        // Package already in work: stop handling this message
                        return
                    } else {
                        // An ADD always asks for the package to be re-added below. Other actions
                        // set this only when the location area changed.
                        var verify: Boolean = msg.ACTION == "ADD"
                        if (msg.ACTION == "REMOVE") {
                            // If no listed package matched, itemFound is null and remove leaves
                            // the list unchanged.
                            mViewModel.getPackages.value?.remove(itemFound)  // from dashboard
                        } else if (itemFound != null && itemFound.LOCATION_AREA_ID != inbound.LOCATION_AREA_ID
                            && !inbound.isReceivedAdded
                        ) {
                            // The routing is kept from the listed package, because the inbound
                            // copy replaces it.
                            inbound.shipmentRouting = itemFound.shipmentRouting
                            mViewModel.getPackages.value?.remove(itemFound) // Will remove this one
                            verify = true
                        } else if (itemFound == null && inbound.isReceivedAdded && inbound.isInWork) {
                            itemFound =
                                mViewModel.getPackages.value?.find { it.PACKAGE_LABEL == inbound.PACKAGE_LABEL }
                            inbound.LOCATION_AREA_ID = itemFound!!.LOCATION_AREA_ID
                            itemFound!!.EM_SHIPMENT_PACKAGE_ID = inbound.EM_SHIPMENT_PACKAGE_ID
                        }
                        // A package whose location area changed was removed above and is added
                        // back as the inbound copy. It counts as scanned only when the inbound
                        // package carries a milestone instance.
                        if (verify && itemFound != null && itemFound.LOCATION_AREA_ID != inbound.LOCATION_AREA_ID) {
                            inbound.scanned = !inbound.MILESTONE_INSTANCE_IDIsNull
                            mViewModel.getPackages.value?.add(inbound)
                        }
                        if (msg.ACTION == "REMOVE" || msg.ACTION == "ADD") {
                            val found = mViewModel.getPackages.value as ArrayList<MBLXDockPkg>
                            if (!currentItems.containsAll(found)) {
                                mViewModel.xdockPackage = inbound
                                // Skips only the assignment below for this package and moves on to
                                // the next one, so the package is not pushed to xdockPackage a
                                // second time.
                                return@forEach
                            }
                        }
                        mViewModel.xdockPackage = inbound
                    }
                }
            }
        }
    }

    companion object
}
