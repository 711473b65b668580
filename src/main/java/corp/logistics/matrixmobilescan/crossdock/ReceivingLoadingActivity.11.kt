package corp.logistics.matrixmobilescan.crossdock

import android.content.DialogInterface
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import scanner.Utils
import app.ui.AddGoodsConditionDialog.ConditionListener
import app.ui.BlindReceivingFragment.OnConveyanceIdListener
import app.ui.CloseLoadDialog.CloseLoadListener
import app.ui.CrossdockHelper
import app.ui.DirectReceivingFragment.TripListener
import app.ui.GcListFragment.OnGcRemoveListener
import app.ui.LocationFragment.LocationSelectionListener
import app.ui.LocationModeFragment.OnModeListener
import app.ui.NotFoundBottomSheet
import app.ui.NotFoundBottomSheet.OnNotFoundResultListener
import app.ui.PkgReviewFragment
import app.ui.PkgReviewFragment.OnPkgFragmentInteractionListener
import app.ui.PackageListViewModel
import app.ui.WaitFragment
import app.ui.PackageListFragment.OnListFragmentInteractionListener
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.BraroFenApplication
import java.util.Date

class ReceivingLoadingActivity : ScanActivity(), OnListFragmentInteractionListener, OnNotFoundResultListener,
        NetworkListener, OnModeListener, OnPkgFragmentInteractionListener, OnConveyanceIdListener,
        CloseLoadListener, LocationSelectionListener, TripListener, OnGcRemoveListener, ConditionListener {

    enum class Mode{
        Receiving,
        Loading,
        BlindReceiving,
        DirectReceiving,
        GatewayReceiving,
        GatewayLoading,
        DirectStaging
    }

    private enum class RequestType {
        Normal,
        CreateBlind,
        VerifyBlind,
        CancelBlind,
        GetBlindForReview,
        AddRemoveFromTrip,
        VASGateway,
        GetLocationPackages, InsertPackageGC, DeletePackageGC
    }



    private var detailFragment: NotFoundBottomSheet? = null
    private var contentFragment: NetworkFragment? = null

    private lateinit var mDownloadType : RequestType
    private var blindEnabled : Boolean = false
    private var awaitingConfirm : Boolean = false
    private lateinit var mMode : Mode
    private var forceFinish : Boolean = false
    private var isMaster : Boolean = false
    private lateinit var delayedRunnable: Runnable
    private var blindReceipt : MBLBlindReceipt? = null
    private var nextLegs : ArrayList<ShipmentLegAssn>? = null
    private lateinit var dismissTask: Runnable
    private val handler = Handler()
    private var label: String? = null
    private var milestones : ArrayList<MBLMilestoneInstance>? = null
    private var scanMessages: List<ScanMessage>? = null
    private var packageGC : MBLPackageGC? = null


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
     * Every result is parsed as a CrossdockResponse. A positive errorCode with a non-empty
     * errorMessage is shown as an error. Otherwise the response is handled according to
     * mDownloadType, the type recorded for the request that was sent. Any exception while parsing
     * or handling shows the raw result instead.
     */
    override fun showError(result: String) {
        try {
            var crossdockResponse = Utils.gson.fromJson(result, CrossdockResponse::class.java)
            if (crossdockResponse.errorCode > 0 && crossdockResponse.errorMessage.isNotEmpty()) {
                var message : String = crossdockResponse.errorMessage
                if (crossdockResponse.MESSAGES != null && crossdockResponse.MESSAGES!!.isNotEmpty()) {
                    for (msg in crossdockResponse.MESSAGES!!) {
                        // Each server message adds one line, with the label only when present.
                        // Example: errorMessage "Failed" plus message "Bad scan" on label "A1"
                        // gives "Failed\nBad scan PKG LBL - A1".
                        message += "\n" + (msg.MESSAGE + " " + if (msg.PACKAGE_LABEL != null) "PKG LBL - " + msg.PACKAGE_LABEL else "")
                        // Only positive package ids are looked up in the current list. " - Still
                        // processing" is appended when that package is still pending.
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
                RequestType.Normal -> {
                    nextLegs = crossdockResponse.NEXT_LEGS
                    CrossdockHelper.assignShipmentRouting(crossdockResponse)
                    // While awaitingConfirm, the response only drives the remaining-packages
                    // check. The screen finishes here only if forceFinish is also set.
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
                    // finish() runs whether or not clearScanModeAndFinish ran first.
                    finish()
                }
                RequestType.CreateBlind -> {
                    // Only the first blind receipt in the response is kept.
                    blindReceipt = crossdockResponse.BLIND_RECEIPT!![0]
                    updateHeader()
                    showMessage("")
                }
                RequestType.VerifyBlind -> {
                    showStatus("Blind Verified", false)
                    finish()
                }
                RequestType.CancelBlind -> {
                    finish()
                }
                RequestType.GetBlindForReview -> {
                    val pkgList = crossdockResponse.PACKAGES
                    if (!crossdockResponse.BLIND_RECEIPT_AUDIT.isNullOrEmpty()) {
                        for (audit in crossdockResponse.BLIND_RECEIPT_AUDIT!!) {
                            // Only audit entries with ACTION_ID 568 become extra review rows,
                            // appended after the packages the response already lists. An audit
                            // with an area id whose area is not in LocationAreas throws on the
                            // assertion. An audit without an area gets an empty name.
                            if (audit.ACTION_ID == 568) {
                                val pkg = MBLXDockPkg()
                                pkg.PACKAGE_LABEL = audit.PACKAGE_LABEL
                                pkg.LOCATION_AREA_NAME = if (!audit.LOCATION_AREA_IDIsNull) {
                                    val configData = (app as BraroFenApplication).configData
                                    corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.LocationAreas.find {
                                        it.LOCATION_AREA_ID == audit.LOCATION_AREA_ID
                                    }!!.LOCATION_AREA_NAME

                                } else {
                                    ""
                                }
                                pkgList.add(pkg)
                            }
                        }
                    }
                    val listModel = ViewModelProvider(this).get(PackageListViewModel::class.java)
                    listModel.packages = pkgList
                    supportFragmentManager.m().q(corp.logistics.matrixmobilescan.Support.R.id.mainContent, PkgReviewFragment.newInstance(PkgReviewFragment.DisplayType.BlindReview)).g("review").i()
                }
                RequestType.AddRemoveFromTrip -> {
                    showStatus("Shipments Added/Removed from Trip", false)
                    applyCrossdockResponse(crossdockResponse)
                }
                RequestType.GetLocationPackages ->{
                    CrossdockHelper.assignShipmentRouting(crossdockResponse)
                    mViewModel.freightBondList = crossdockResponse.FREIGHT_BONDS
                    nextLegs = crossdockResponse.NEXT_LEGS
                    if (crossdockResponse.MILESTONES != null){
                        milestones = crossdockResponse.MILESTONES
                    }
                    if (crossdockResponse.GOODS_CONDITIONS != null){
                        mViewModel.gcPackageList = crossdockResponse.GOODS_CONDITIONS
                    }
                    applyCrossdockResponse(crossdockResponse)
                }

                RequestType.InsertPackageGC ->{
                    // Returned goods conditions are flagged IS_MINE and appended in place to the
                    // existing list. When no list exists yet, the response list becomes the list.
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
                            mViewModel.gcPackageList = crossdockResponse.GOODS_CONDITIONS
                        }
                    }
                }
                RequestType.DeletePackageGC ->{
                    // packageGC holds the condition whose delete was requested. It is removed
                    // locally, handed to the view model, then cleared so a later response cannot
                    // act on it again.
                    val list = mViewModel.getGoodsConditions.value
                    list!!.remove(packageGC)
                    mViewModel.gcPackage = packageGC!!
                    packageGC = null

                }

            }
        } catch(ex : Exception) {
            ex.printStackTrace()
            AlertDialog.Builder(this).setTitle("Error").setMessage(result).setPositiveButton(android.R.string.ok, null).show()
            mViewModel.setXdockPackageList(mViewModel.xdockPackageList.value)
        }
    }

    override fun onConditionSaved(dialog : androidx.fragment.app.d_2, pkg: MBLXDockPkg, gcItem: MBLPackageGC) {
        dialog.R1()
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = arrayListOf(pkg)
        request.GOODS_CONDITIONS = arrayListOf(gcItem)
        // The inserted conditions come back in the InsertPackageGC response, where they are merged
        // into the list.
        sendNetworkRequest(request, BraroFenService.insertPackageGCEndpoint, RequestType.InsertPackageGC)
    }

    override fun finishLoading() {
        // remove the wait fragment. If it is already gone this will just no-op
        val f = supportFragmentManager.fragments.find{it is WaitFragment}
        Log.d("ReceivingLoading", "Wait fragment is $f")

        if (f!= null)
        {
            supportFragmentManager.T0()
        }
    }


    override fun onConveyanceIdEntered(conveyance: String) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.CONVEYANCE_ID_NUMBER = conveyance
        sendNetworkRequest(request, BraroFenService.createBlindReceiptEndpoint, RequestType.CreateBlind)
    }

    override fun onResult(pkg: MBLXDockPkg?, createNew : Boolean) {
        pkg?.let { it ->
            val request = CrossdockHelper.buildCrossdockRequest()
            // For a new package in DirectReceiving or DirectStaging, the trip id is the selected
            // location area's name parsed as an integer. Example: name "1234" sends
            // TRIP_INSTANCE_ID 1234. A non-numeric name throws NumberFormatException.
            if (createNew && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)){
                val shipment = mViewModel.locationArea.value!!.LOCATION_AREA_NAME!!
                shipment.apply {
                    request.TRIP_INSTANCE_ID = shipment.toInt()
                }
                if (mMode == Mode.DirectReceiving) {
                    val area = mViewModel.selectedLocationArea.value!!
                    pkg.LOCATION_AREA_ID = area.LOCATION_AREA_ID
                    // The package must already be in the scanned list under the same label. Its
                    // shipment package id is copied from there, and the assertion throws
                    // otherwise.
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
            // New packages go to the add-to-trip endpoint, and the list is refreshed from its
            // response. Others are uploaded as not-found-on-stop and added to the local list
            // immediately.
            if (createNew){
                sendNetworkRequest(request, BraroFenService.addShipmentsToTripEndpoint, RequestType.AddRemoveFromTrip)
            } else {
                val list = mViewModel.xdockPackageList.value!!
                // A package with reason code 139 is marked scanned and added locally as
                // "Quarantine" before the upload. The later add below skips it so it is not listed
                // twice.
                if ( pkg.QUARANTINE_REASON_CODE_ID == 139) {
                    pkg.scanned = true
                    pkg.apply {
                        QUARANTINE_EVENT_DATETIME = Date()
                        QUARANTINE_EVENT_DATETIMEIsNull = false
                        LOCATION_AREA_NAME = "Quarantine"
                        QUARANTINE_REASON_CODE_IDIsNull = false
                    }
                    list!!.add(pkg)
                    mViewModel.setXdockPackageList(list)
                    showStatus(pkg.PACKAGE_LABEL + " - Moved to Quarantine", false)
                }
                else{
                    request.ACTION = "DIRECT_RECEIVING"
                    // This cast assumes the selected area is an MBLXDockLocationArea. Anything
                    // else throws ClassCastException.
                    pkg.LOCATION_AREA_ID = (mViewModel.selectedLocationArea.value!! as MBLXDockLocationArea).LOCATION_AREA_ID
                    pkg.apply {
                        LOCATION_AREA_IDIsNull = false
                    }
                    showStatus(pkg.PACKAGE_LABEL + " Added", false)
                    pkg.inWork = true
                    pkg.scanned = true
                    pkg.receivedAdded = true
                }
                val url = BraroFenService.scanNotFoundOnStopEndpoint
                val json = Utils.gson.toJson(request)
                CrossdockHelper.uploadDocument(this, url, json)
                // The area id is cleared only after the request JSON has been built, so the upload
                // carries the selected area while the entry added to the local list shows no area.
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
        // The not-found sheet is removed whatever the outcome, including when pkg is null.
        if (detailFragment != null) {
            val transaction = supportFragmentManager.m()
            transaction.p(detailFragment!!).j()
            detailFragment = null
        }

    }

    override fun onModeChosen(newMode: LocationAreaFunctionType) : Boolean {
        //return if should change mode
        val currentFunction = mViewModel.functionType.value
        // The mode switch is refused only in "UI" scan mode, only when moving into or out of
        // Quarantine, and only while locally stored scans remain. With no current function type,
        // any mode is accepted.
        if (currentFunction != null) {
            val configData = (app as BraroFenApplication).configData
            if (corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.SCAN_MODE == "UI"){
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

    override fun onRefreshRequested2() {
        submitRequest()
    }

    override fun onUnknownLocation(locationData: String) {
        showStatus(locationData + " location was not found", true)
    }
}
