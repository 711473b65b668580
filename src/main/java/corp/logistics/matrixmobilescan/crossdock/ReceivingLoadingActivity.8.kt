package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Intent
import androidx.activity.viewModels
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.AddGoodsConditionDialog
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.CrossdockHelper
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.PkgReviewFragment
import app.ui.ScanViewModel
import app.ui.PackageListFragment
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.TripDetailsActivity

class ReceivingLoadingActivity : ScanActivity(),
    PackageListFragment.OnListFragmentInteractionListener, NotFoundBottomSheet.OnNotFoundResultListener,
    NetworkListener, LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener,
    BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener,
    LocationFragment.LocationSelectionListener, DirectReceivingFragment.TripListener,
    GcListFragment.OnGcRemoveListener, AddGoodsConditionDialog.ConditionListener {

    enum class Mode {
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
        GetLocationPackages,
        InsertPackageGC,
        DeletePackageGC
    }

    private lateinit var mMode: Mode
    private lateinit var mDownloadType: RequestType
    private val mViewModel: ScanViewModel by viewModels()

    private var freightBonds: ArrayList<MBLFreightBond>? = null
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null

    private fun openTripDetails() {
        val application = app as BraroFenApplication
        // Keeps only bonds for the current trip instance; a null bond list passes null to
        // TripDetailsActivity.
        val tripBonds = freightBonds?.filter { b ->
            b.TMS_ENTITY_ID == application.currentTrip.TRIP_INSTANCE_ID && b.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.TRIP_INSTANCE.numericType
        }
        val i = Intent(this, TripDetailsActivity::class.java)
        i.putExtra("bond", tripBonds as ArrayList<MBLFreightBond>?)
        startActivity(i)
    }

    private fun assignPackageCounts(packages: ArrayList<MBLXDockPkg>) {
        val application = app as BraroFenApplication
        // Only runs when the display setting asks for package counts; otherwise pkgScans keeps its
        // previous value.
        if (corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.PACKAGE_LIST_DISPLAY.contains("PACKAGE_COUNT")) {
            pkgScans = HashMap()
            val byShipment = packages.sortedBy { it.EM_SHIPMENT_ID }
            var scan = ShipmentPkgScan()
            for (pkg in byShipment) {
                // Relies on the sort: the first package of each shipment builds its
                // ShipmentPkgScan, and later packages of that shipment reuse `scan`. All packages
                // of a shipment share one object, e.g. shipment 7 with packages A (scanned) and B
                // gives pkgCount 2 and pkgScnCount 1 on both.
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

    private fun applyCrossdockResponse(resp: CrossdockResponse) {
        CrossdockHelper.assignShipmentRouting(resp)
        val isDirectReceiving = mMode == Mode.DirectReceiving
        val isDirectStaging = mMode == Mode.DirectStaging
        // isScanned must be set before assignPackageCounts, which counts scanned packages;
        // DirectStaging skips both.
        if (mMode != Mode.DirectStaging) {
            resp.PACKAGES.forEach {
                val scanned: Boolean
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
        if (isDirectStaging || isDirectReceiving) {
            if (mViewModel.getPackages.value != null) {
                if (mDownloadType != RequestType.AddRemoveFromTrip) {
                    val inWorkPackages = mViewModel.getPackages.value!!.filter { it.isInWork }
                    if (!inWorkPackages.isNullOrEmpty()) {
                        inWorkPackages.forEach { inWork ->
                            val responsePackage = resp.PACKAGES.firstOrNull { it.EM_SHIPMENT_ID == inWork.EM_SHIPMENT_ID }
                            if ((mMode == Mode.DirectStaging && responsePackage != null) || (mMode == Mode.DirectReceiving && (responsePackage?.isScanned == false))) {
                                // The area name is saved and put back so updatePackageState leaves
                                // the response's LOCATION_AREA_NAME as it came.
                                val area = responsePackage.LOCATION_AREA_NAME
                                updatePackageState(responsePackage, false, false, false, true)
                                responsePackage.LOCATION_AREA_NAME = area
                            }
                        }
                    }
                }
            }
        }

        val newList =
            if (mDownloadType == RequestType.AddRemoveFromTrip) {
                // Edits the view model's current list in place, so the same list object is set
                // back below.
                val pkgList = mViewModel.getPackages.value as ArrayList<MBLXDockPkg>
                resp.PACKAGES.forEach {
                    // On REMOVE, labels not in the list are ignored; otherwise unknown labels are
                    // appended and known ones are replaced.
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
                            // locationArea must be set for this request type; a null throws here.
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
        // Holds in DirectReceiving and DirectStaging whatever the request type.
        if ((mDownloadType == RequestType.AddRemoveFromTrip && (isDirectReceiving || isDirectStaging))
            || (isDirectReceiving || isDirectStaging)
        ) {

            val inWorkPkg = mViewModel.getPackages.value?.firstOrNull { it.isInWork }
            // With no package left in work, the function type, area, reason code and search text
            // are cleared for the next scan.
            if (inWorkPkg == null) {
                mViewModel.setFunctionType(if (mMode == Mode.DirectReceiving) LocationAreaFunctionType.Receiving else LocationAreaFunctionType.Staging)
                mViewModel.setLocationArea(null)
                mViewModel.setReasonCode(null)
                mViewModel.setSearchText(null)
            }
        }
    }

    private var locationArea: MBLXDockLocationArea? = null
    private var awaitingConfirm = false

    @SuppressLint("InlinedApi")
    private val pendingRunnable = Runnable {
        // In DirectReceiving the activity stays open instead of going back.
        if (mMode != Mode.DirectReceiving) {
            onBackPressed()
        }
    }

    private val dismissTask = Runnable {
        if (mMode != Mode.DirectReceiving) {
            onBackPressed()
        }
    }
}
