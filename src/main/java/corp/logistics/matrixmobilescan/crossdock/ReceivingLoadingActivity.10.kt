package corp.logistics.matrixmobilescan.crossdock

import android.content.DialogInterface
import android.os.Handler
import androidx.appcompat.app.AlertDialog
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import scanner.Utils
import app.ui.AddGoodsConditionDialog
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.CrossdockHelper
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.PackageListFragment
import app.ui.PkgReviewFragment
import app.ui.WaitFragment

class ReceivingLoadingActivity : ScanActivity(),
    PackageListFragment.OnListFragmentInteractionListener,
    NotFoundBottomSheet.OnNotFoundResultListener,
    NetworkListener,
    LocationModeFragment.OnModeListener,
    PkgReviewFragment.OnPkgFragmentInteractionListener,
    BlindReceivingFragment.OnConveyanceIdListener,
    CloseLoadDialog.CloseLoadListener,
    LocationFragment.LocationSelectionListener,
    DirectReceivingFragment.TripListener,
    GcListFragment.OnGcRemoveListener,
    AddGoodsConditionDialog.ConditionListener {

    enum class Mode { Receiving, Loading, BlindReceiving, DirectReceiving, GatewayReceiving, GatewayLoading, DirectStaging }

    @Suppress("EnumEntryName")
    private enum class RequestType { Normal, CreateBlind, VerifyBlind, CancelBlind, GetBlindForReview, AddRemoveFromTrip, VASGateway, GetLocationPackages, InsertPackageGC, DeletePackageGC }

    private lateinit var mNetworkFragment: NetworkFragment
    private var blindEnabled: Boolean = false
    private var awaitingConfirm: Boolean = false
    private var forceFinish: Boolean = false
    private lateinit var mLabel: String
    private lateinit var mMode: Mode
    private var milestoneInstances: ArrayList<MBLMilestoneInstance>? = null
    private lateinit var action: RequestType
    private var packageGC: MBLPackageGC? = null
    private val handler = Handler()
    private var scanMessages: List<ScanMessage>? = null

    private lateinit var pushReceiver: PushReceiver

    /**
     * The lock icon is updated only when the blind state actually changes, so repeated refreshes
     * with the same milestones leave it alone.
     */
    private fun refreshMilestoneState(list: ArrayList<MBLMilestoneInstance>?, displayIcon: Boolean) {
        // Receiving modes look at milestone type 341, the others at 342; state 100005 does not count
        val hasActiveBlind = if (mMode == Mode.Receiving || mMode == Mode.DirectReceiving) {
            list?.any { it.MILESTONE_TYPE_ID == 341 && it.PROCESS_STATE_TYPE_ID != 100005 } == true
        } else {
            list?.any { it.MILESTONE_TYPE_ID == 342 && it.PROCESS_STATE_TYPE_ID != 100005 } == true
        }
        if (hasActiveBlind != blindEnabled) {
            blindEnabled = hasActiveBlind
            updateLockIcon(displayIcon)
        }
    }

    /**
     * A false result means a dialog has been shown and the exit should wait for the user's answer.
     */
    private fun canExitWithScans(showToast: Boolean): Boolean {
        val scanMode = (app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE
        // In "UI" scan mode, any locally stored package blocks the exit until the user chooses
        // whether to upload.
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

        // Gateway modes check the view model's pending packages instead of the local store.
        if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
            if (showToast) {
                val anyPending = getViewModel().getPackages.value?.any { pkg -> pkg.isPending } == true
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
            val anyPending = getViewModel().getPackages.value?.any { pkg -> pkg.isPending } == true
            if (!anyPending) return showToast
        }

        return true
    }

    private fun setupLoadingArea() {
        getViewModel().setLocationArea(MBLXDockLocationArea().apply {
            LOCATION_AREA_NAME = getViewModel().loadingAreaName
            LOCATION_AREA_ID = 1
            LOCATION_AREA_FUNCTION_TYPE_ID = LocationAreaFunctionType.Loading.typeId
        })
        getViewModel().setLocationFunctionType(LocationAreaFunctionType.Loading)
    }

    private fun showGoodsConditionDialog(pkg: MBLXDockPkg) {
        AddGoodsConditionDialog(pkg).show(supportFragmentManager, "Add Goods Condition")


    }

    private fun confirmUploadScans(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        activity.onScanRequested()
        di.dismiss()
    }

    /**
     * Only the listed actions swap in the wait screen on the back stack; others, such as the VAS
     * actions, run without it.
     */
    private fun sendNetworkRequest(pkgReq: Any, action: String, type: RequestType) {
        if (action == BraroFenService.finishReceivingAction() || action == BraroFenService.finishLoadingAction() ||
            action == BraroFenService.createBlindAction() || action == BraroFenService.verifyBlindAction() ||
            action == BraroFenService.cancelBlindAction() || action == BraroFenService.blindForReviewAction() ||
            action == BraroFenService.locationPackagesAction() || action == BraroFenService.insertPackageGcAction() ||
            action == BraroFenService.deletePackageGcAction() || action == BraroFenService.addRemoveFromTripAction() ||
            action == BraroFenService.tripPackagesAction() || action == BraroFenService.packageLookupAction()) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait")
                .commit()
        }

        // The request type is stored before the download starts, so it always names the latest
        // request sent; a new request overwrites it.
        this.action = type
        mNetworkFragment.setUrl(action)
        val json = Utils.gson.toJson(pkgReq)
        mNetworkFragment.startDownload(json)
    }

    private fun confirmSubmitVas(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        activity.submitVasRequest()
        di.dismiss()
    }

    private fun addPackageToTrip(pkg: MBLXDockPkg) {
        val scanned = if (!pkg.MASTER_LABELIsNull) {
            // This throws if the package list has not been loaded yet.
            getViewModel().getPackages.value!!.find { it.MASTER_LABEL == pkg.MASTER_LABEL && it.isScanned } != null
        } else {
            false
        }
        // A master may not be partly loaded: if any package with the same master label is already
        // scanned, the trip change is refused. Packages without a master label always go through.
        if (scanned) {
            AlertDialog.Builder(this)
                .setTitle("Packages Scanned")
                .setMessage("All packages for this master must not be loaded.\nPlease undo any packages that have already been scanned for this master\n")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } else {
            val request = CrossdockHelper.buildBasicCrossdockRequest()
            request.PACKAGES = arrayListOf(pkg)
            sendNetworkRequest(request, BraroFenService.addRemoveFromTripAction(), RequestType.AddRemoveFromTrip)
        }
    }

    private fun confirmExit(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
        di.dismiss()
        activity.finish()
    }

    private fun submitVasRequest() {
        val req = CrossdockHelper.buildBasicCrossdockRequest()
        // Only packages still pending are sent, tagged "IB_VAS" for gateway receiving and "OB_VAS"
        // otherwise.
        req.PACKAGES.addAll(getViewModel().getPackages.value!!.filter { it.isPending })
        req.ACTION = if (mMode == Mode.GatewayReceiving) "IB_VAS" else "OB_VAS"
        req.COMMENTS = getViewModel().comments

        val action = if (mMode == Mode.GatewayReceiving) {
            BraroFenService.inboundVasAction()
        } else {
            BraroFenService.outboundVasAction()
        }

        sendNetworkRequest(req, action, RequestType.VASGateway)

        // Local packages are cleared as soon as the request is started, not when its response
        // arrives.
        LocalDataStore.clearPackages()
    }

    private fun clearScanModeAndFinish() {
        (app as BraroFenApplication).currentTrip = null
        finish()
    }

    /**
     * This works in two calls. The first submits the scans, records completeTrip in forceFinish,
     * sets awaitingConfirm and returns false. The second sends the finish action and returns true.
     */
    private fun checkPackagesRemaining(completeTrip: Boolean): Boolean {
        // A package counts as remaining when it has no milestone instance (id zero or less) and
        // its quarantine reason is neither 101703 nor 139. Any remaining package blocks finishing.
        val remaining = getViewModel().getPackages.value!!.filter {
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
            val action = if (mMode == Mode.Receiving) BraroFenService.finishReceivingAction() else if (mMode == Mode.DirectReceiving) BraroFenService.finishReceivingAction() else BraroFenService.finishLoadingAction()

            // When the trip is being completed, the finish action is sent in the background and
            // awaitingConfirm stays set. Otherwise the request goes through the network fragment
            // and the flag is reset for the next finish.
            if (completeTrip) {
                val req = Utils.gson.toJson(CrossdockHelper.buildBasicCrossdockRequest())
                CrossdockHelper.sendInBackground(this, action, req)
            } else {
                sendNetworkRequest(CrossdockHelper.buildBasicCrossdockRequest(), action, RequestType.Normal)
                awaitingConfirm = false
            }
            return true
        }
    }

    private fun showExitConfirmation() {
        // A pending-scans prompt takes priority over the exit confirmation.
        if (!canExitWithScans(true)) return

        if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
            val label = if (mMode == Mode.GatewayReceiving) "Receiving" else "Receiving"
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle(if (mMode == Mode.GatewayReceiving) label else "Loading")
                .setMessage("Are you sure you want to exit label $mLabel?")
                .setNegativeButton(android.R.string.cancel) { di, i -> dismissOnOk(di, i) }
                .setPositiveButton("Exit") { di, i -> dismissAndFinishOnOk(activity, di, i) }
                .show()
            return
        }

        if (mMode == Mode.BlindReceiving) {
            val activity = this
            AlertDialog.Builder(activity)
                .setTitle("Blind Receipt")
                .setMessage("Are you sure you want to exit Blind Receiving?")
                .setNegativeButton(android.R.string.cancel) { di, i -> dismissOnCancel(di, i) }
                .setPositiveButton("Exit") { di, i -> dismissAndFinishOnCancel(activity, di, i) }
                .show()
        } else {
            val label = if (mMode == Mode.Receiving) "Receiving" else if (mMode == Mode.DirectStaging) "Staging" else "Loading"
            // Direct staging has no trip to name. Other modes show the trip id appended directly,
            // so an id of 42 gives "Are you sure you want to exit trip42?"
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

    private fun finishWithRequest(completeReasonPrompt: Boolean, pkgRequest: CrossdockRequest): Boolean {
        // A null package list counts as empty here, so nothing is remaining.
        val remaining = getViewModel().getPackages.value.orEmpty().filter {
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
            val action = if (mMode == Mode.Receiving) BraroFenService.finishReceivingAction() else BraroFenService.finishLoadingAction()
            // With the reason prompt, a fresh basic request is sent in the background and
            // pkgRequest is not used.
            if (completeReasonPrompt) {
                val req = Utils.gson.toJson(CrossdockHelper.buildBasicCrossdockRequest())
                CrossdockHelper.sendInBackground(this, action, req)
            } else {
                sendNetworkRequest(pkgRequest, action, RequestType.Normal)
            }
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }
}
