package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Handler
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.PackageListFragment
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
import tracking.ScanTracker
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import java.util.Date

// Excerpt: one section of ReceivingLoadingActivity. It matches a scanned barcode against the
// packages loaded for the current mode and updates their state, location and trip links.
// Members used here and declared in other sections:
// private val mViewModel: ScanViewModel
// private fun checkQuarantine(pkg: MBLXDockPkg, flag: Boolean): Boolean
// private fun hasRelatedMilestone(pkg: MBLXDockPkg): Boolean
// private fun updatePackageState(pkg: MBLXDockPkg, undo: Boolean, master: Boolean, receive: Boolean, override: Boolean)
// private fun submitRequest(list: ArrayList<MBLXDockPkg>, conveyanceId: String, undo: Boolean)
// private fun showMessage(text: String, isError: Boolean, color: Int?) (the color has a default value)
class ReceivingLoadingActivity : ScanActivity(),
    NetworkListener, NotFoundBottomSheet.OnNotFoundResultListener, LocationModeFragment.OnModeListener,
    PkgReviewFragment.OnPkgFragmentInteractionListener, BlindReceivingFragment.OnConveyanceIdListener,
    CloseLoadDialog.CloseLoadListener, LocationFragment.LocationSelectionListener, DirectReceivingFragment.TripListener,
    GcListFragment.OnGcRemoveListener,
    AddGoodsConditionDialog.ConditionListener, PackageListFragment.OnListFragmentInteractionListener {

    private val handler = Handler()
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null
    var detailFragment: NotFoundBottomSheet? = null
    private lateinit var scanHandler: ScanTracker
    private var scanMessages: MutableList<ScanMessage>? = null
    private var isProcessing = false
    private var locationArea: MBLXDockLocationArea? = null
    private var nextLegs: ArrayList<ShipmentLegAssn>? = null
    private var freightBonds: ArrayList<MBLFreightBond>? = null
    private var packageGC: MBLPackageGC? = null
    private lateinit var mMilestones: ArrayList<MBLMilestoneInstance>
    @SuppressLint("InlinedApi")
    private lateinit var pendingRunnable: Runnable
    private lateinit var dismissTask: Runnable
    private lateinit var delayedRunnable: Runnable
    private lateinit var mMode: Mode

    enum class Mode {
        Receiving, Loading, BlindReceiving, DirectReceiving, GatewayReceiving, GatewayLoading, DirectStaging
    }

    private enum class RequestType {
        Normal, CreateBlind, VerifyBlind, CancelBlind, GetBlindForReview,
        AddRemoveFromTrip, VASGateway, GetLocationPackages, InsertPackageGC, DeletePackageGC
    }

    private fun processScan(barcode: String?, isMaster: Boolean, conveyanceId: String, receive: Boolean, allowReset: Boolean, pkgId: Int?, autoItem: Boolean, receiveOverride: Boolean?) {

        val pkgList = ArrayList<MBLXDockPkg>()
        val app = scanApplication as BraroFenApplication
        // Blind receiving may proceed without a loaded list, since it creates the package from the
        // barcode.
        if (mViewModel.getPackages.value == null && mMode != Mode.BlindReceiving) {
            showMessage("Packages not loaded yet. Wait and try again!", true)
            return
        }
        var isInWork = false

        var shipmentFound = 0
        var shipmentMessageShown = 0
        if (mMode == Mode.BlindReceiving && allowReset.not()) {
            val mblPackage = MBLXDockPkg()
            if (isMaster) {
                mblPackage.MASTER_LABEL = barcode
                mblPackage.MASTER_LABELIsNull = false
            } else {
                mblPackage.PACKAGE_LABEL = barcode
                mblPackage.PACKAGE_LABELIsNull = false
            }
            // Blind duplicates are found by exact label comparison, while matching in the loop
            // below ignores case.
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
                // Elvis binds tighter than &&, so this reads as (receiveOverride ?: direct mode)
                // && !pkg.isScanned. A package that is already scanned never gets showReceive,
                // even when the override is true.
                val showReceive = receiveOverride ?: (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && !pkg.isScanned
                // This is overwritten on every pass. After the loop it holds the value of the
                // matched package when a package scan breaks, or of the last package in the list
                // otherwise. The check at line 269 reads that value.
                isInWork = pkg.isInWork
                // With a pkgId, the package is matched by id alone and none of the checks below
                // run.
                if (pkgId == null) {
                    // Labels match ignoring case. Master scans keep looping to collect every
                    // package under the master; package scans stop at the first match.
                    if (isMaster && pkg.MASTER_LABEL.equals(barcode, true).not()) continue
                    else if (isMaster.not() && pkg.PACKAGE_LABEL.equals(barcode, true).not()) continue
                    //Do not process packages that are not received yet.
                    if (corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES) {
                        if (mMode == Mode.Loading) {
                            if (pkg.IB_RECEIVED_MILESTONE_IDIsNull) {
                                showMessage("Package not yet received", true)
                                return
                            }
                        }
                    }
                    //Make sure work list is empty before scanning Alt areas
                    if (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) {
                        if (pkg.isScanned.not() && mViewModel.locationArea.value != null) {
                            showMessage("You must empty your work list first", true)
                            return
                        }
                    }
                    if (mMode == Mode.Loading || mMode == Mode.GatewayLoading) {
                        if (corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.RECEIPT_VERIFIED_VALIDATION.contains("LOADING")) {
                            if (pkg.IB_STOP_DETAIL_INSTANCE_IDIsNull.not()) {
                                val milestone = mMilestones.find { it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.STOPDETAILINSTANCE.numericType && it.TMS_ENTITY_ID == pkg.IB_STOP_DETAIL_INSTANCE_ID }
                                // A missing stop-detail milestone, or one in process state 100005,
                                // blocks loading.
                                if (milestone == null || milestone.PROCESS_STATE_TYPE_ID == 100005) {
                                    showMessage("${barcode}: ${getString(R.string.require_verified)}", true)
                                    return
                                }
                            }
                        }
                    }
                    // This is the conflict case: scanning something already scanned, or undoing
                    // something not yet scanned. It uses the activity's locationArea field, not
                    // mViewModel.locationArea. When that field is set, the conflict is treated as
                    // a move instead.
                    if (autoItem.not() && ((pkg.isScanned && !allowReset) || (pkg.isScanned.not() && allowReset))) {
                        if (locationArea == null) {
                            // Only the first conflicting package sets a message, so a master scan
                            // reports once. A shown message also suppresses the "not found"
                            // handling at line 294.
                            if (shipmentMessageShown == 0) {
                                if (allowReset.not()) {
                                    mViewModel.scanMessage = ScanMessage("$barcode already scanned by ${pkg.LAST_UPDATE_SOURCE}", true, Date())
                                } else {
                                    val label = if (mMode == Mode.Receiving || mMode == Mode.GatewayReceiving) "received" else "load"
                                    mViewModel.scanMessage = ScanMessage("$barcode not $label yet. You can't undo!", true, Date())
                                }
                                // For a master scan the package is still collected, but
                                // shipmentFound stays 0. Nothing is submitted unless another
                                // package matches, and pkgList[0] may then be this one.
                                if (isMaster) {
                                    pkgList.add(pkg)
                                }
                                shipmentMessageShown = 1
                            }
                            continue
                        } else {
                            updatePackageState(pkg, false, isMaster, false, showReceive)
                            showMessage("Moving $barcode to ${pkg.LOCATION_AREA_NAME}", false)
                            pkgList.add(pkg)
                            shipmentFound = 1
                            continue
                        }
                    } else {
                        //Do no process quarantined packages
                        if (mMode == Mode.Loading || mMode == Mode.GatewayLoading) {
                            if (hasRelatedMilestone(pkg)) {
                                mViewModel.scanMessage = ScanMessage("You can not load Quarantine items!", true)
                                checkQuarantine(pkg, false)
                                return
                            }
                        }
                    }
                    if (autoItem && ((pkg.isInWork && allowReset.not() && mViewModel.locationArea.value == null) || (pkg.isScanned && pkg.LOCATION_AREA_IDIsNull.not() && allowReset.not() && pkg.LOCATION_AREA_NAMEIsNull))) {
                        showMessage("$barcode has already been scanned", true)
                        return
                    }
                    // An activity location area is only accepted in the Direct modes.
                    if (locationArea != null && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging).not()) {
                        showMessage("$barcode not received yet. Alt area failed", true)
                        return
                    }
                    if (allowReset.not() && pkg.isInWork.not() && pkg.isScanned) {
                        showMessage("$barcode has already been scanned", true)
                        return
                    }
                    // Set when the package belongs to the trip selected as the location area
                    var takeToLoadingLoc = false
                    if (!(mMode == Mode.BlindReceiving && allowReset)) {
                        // This applies only to plain scans outside the Quarantine function. A
                        // goods condition on the shipment then blocks the scan.
                        if (!receive && !allowReset && mViewModel.functionType.value != LocationAreaFunctionType.Quarantine)  {
                            if (mViewModel.locationArea.value != null && corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.GC_DTQ && mViewModel.getGoodsConditions.value != null && mViewModel.getGoodsConditions.value!!.isNotEmpty()) {
                                val gcScan = mViewModel.getGoodsConditions.value!!.find { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID }
                                if (gcScan != null) {
                                    showMessage("$barcode  must be quarantined", true)
                                    return
                                }
                            }
                        }

                        // When the selected area has id 1, its name is read as a trip instance id.
                        // toInt() throws if that name is not numeric, and the first next leg of
                        // the shipment must carry that trip id.
                        if (allowReset.not() && pkg.isScanned && ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)) && mViewModel.locationArea.value != null && mViewModel.locationArea.value!!.LOCATION_AREA_ID == 1) {
                            if (nextLegs != null && nextLegs!!.firstOrNull { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID } != null && nextLegs!!.firstOrNull { it.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID }!!.TRIP_INSTANCE_ID == mViewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt()) {
                                takeToLoadingLoc = true
                            } else {
                                mViewModel.scanMessage = ScanMessage("$barcode not found on trip", true)
                                // The bottom sheet is only added while detailFragment is null, so
                                // repeated scans do not stack sheets.
                                if (detailFragment == null && corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.DYNAMIC_LOADING) {
                                    detailFragment = NotFoundBottomSheet.newInstance(barcode!!, isMaster, mViewModel.locationArea.value!!.LOCATION_AREA_NAME!!, false)
                                    supportFragmentManager.beginTransaction().add(detailFragment!!, "Bottom").commit()
                                }
                                return
                            }
                        }
                        if (!takeToLoadingLoc) {
                            // A "T#" name flagged null is the marking written at line 233. Only
                            // the message changes here; the state update below still runs.
                            if (autoItem && allowReset && pkg.LOCATION_AREA_NAMEIsNull && pkg.LOCATION_AREA_NAME != null && pkg.LOCATION_AREA_NAME!!.startsWith("T#")) {
                                showMessage("You can only undo from Loading Function", true)
                            } else {
                                showMessage("Scanned $barcode - Dest: ${pkg.ULTIMATE_DEST_ALIAS ?: ""}", false)
                            }
                        }
                    } else {
                        showMessage("Blind Undone $barcode", false)
                    }

                    updatePackageState(pkg, allowReset, isMaster, receive, showReceive)
                    if (autoItem && pkg.isInWork) {
                    }

                    if (takeToLoadingLoc) {
                        // The area name gets a "T#" prefix and is flagged null, for example "Dock
                        // 4" becomes "T#Dock 4". Line 213 uses that pairing to recognise
                        // trip-loaded packages. LOADING_LOCATION_AREA_ID!! throws if the routing
                        // has no loading area.
                        pkg.shipmentRouting?.let {
                            pkg.LOCATION_AREA_ID = it.LOADING_LOCATION_AREA_ID!!
                            pkg.LOCATION_AREA_IDIsNull = false
                            pkg.LOCATION_AREA_CODE = it.LOADING_LOCATION_AREA_CODE
                            pkg.LOCATION_AREA_CODEIsNull = false
                            pkg.LOCATION_AREA_NAMEIsNull = true
                            pkg.LOCATION_AREA_NAME = "T#${pkg.LOCATION_AREA_NAME}"
                        } ?: run {
                            // This throws when no activity location area is set, because the !!
                            // applies after the safe call.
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


        // This is for single-package scans only. If checkQuarantine returns true and the package
        // has no reason code and is not in work, the state is reverted as an undo and nothing is
        // submitted.
        if (shipmentFound != 0 && isMaster.not() && allowReset.not()) {
            if (checkQuarantine(pkgList[0], true) && pkgList[0].QUARANTINE_REASON_CODE_IDIsNull && pkgList[0].isInWork.not()) {
                updatePackageState(pkgList[0], true, isMaster, receive, true)
                return
            }
        }

        if (shipmentFound != 0) {
            // Inside the Direct modes, the middle clause reduces to
            // pkgList[0].LOCATION_AREA_IDIsNull. A package with no area is kept locally, marked
            // not pending and nothing is submitted. This only applies when it is in work or on
            // undo; otherwise nothing happens.
            if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) &&
                ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging).not() || pkgList[0].LOCATION_AREA_IDIsNull) &&
                (mMode != Mode.DirectReceiving || allowReset.not() || pkgList[0].isScanned || isInWork)
            ) {
                if (pkgList[0].isInWork || allowReset) {
                    for (p in pkgList) {
                        p.pending = false
                        mViewModel.setXDockPackage(p)
                    }
                }
            } else {
                // Each collected package moves its shipment's count by one. A master scan of three
                // packages in one shipment adds 3. pkgScans and its entry for the shipment must
                // exist or !! throws.
                if (corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.PACKAGE_LIST_DISPLAY.contains("PACKAGE_COUNT") && pkgList[0].pkgCountScan != null) {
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
        if (shipmentFound == 0) {
            if (shipmentMessageShown == 0) {
                // While processing in these modes, only the message is set and no bottom sheet is
                // offered.
                if (isProcessing && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging || mMode == Mode.Receiving)) {
                    mViewModel.scanMessage = ScanMessage("$barcode was not found", true)
                } else {
                    mViewModel.scanMessage = ScanMessage("$barcode was not found", true)
                    if (detailFragment == null && ((mMode == Mode.Receiving || mMode == Mode.GatewayReceiving || mMode == Mode.DirectReceiving) ||
                                ((mMode == Mode.Loading || mMode == Mode.GatewayLoading) && corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.DYNAMIC_LOADING))) {
                        // A trip id is passed only for dynamic loading. Receiving modes get null.
                        val dynaTripId = if (corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.DYNAMIC_LOADING && (mMode == Mode.Loading || mMode == Mode.GatewayLoading)) {
                            app.currentTrip.TRIP_INSTANCE_ID.toString()
                        } else null
                        // This offers receiving from the sheet only when FORCE_RECEIVE is
                        // "RECEIVE".
                        val addReceiving = ((mMode == Mode.Receiving || mMode == Mode.DirectReceiving) && corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.FORCE_RECEIVE == "RECEIVE")
                        detailFragment = NotFoundBottomSheet.newInstance(barcode!!, isMaster, dynaTripId, addReceiving)
                        supportFragmentManager.beginTransaction().add(detailFragment!!, "Bottom").commit()
                    }
                }
            }
        }
        if (shipmentFound != 0 && corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse.GC_DTQ) {
            val gc = mViewModel.getGoodsConditions.value?.firstOrNull { it.EM_SHIPMENT_ID == pkgList[0].EM_SHIPMENT_ID }
            if (gc == null && pkgList[0].shipmentRouting != null) {
                if (allowReset.not()) {
                    // The routing hint appears only on receive scans whose shipment has no goods
                    // condition.
                    if ((mMode == Mode.Receiving || mMode == Mode.GatewayReceiving)) {
                        showMessage("Take to ${CrossdockHelper.getRoutingLabel(pkgList[0])}", false, Color.YELLOW)
                    }
                }
            }
        }

        if (shipmentFound != 0 && allowReset.not()) {
            // The bonded-area hint appears only for Direct receiving packages that have no
            // location area yet.
            if (mMode == Mode.DirectReceiving && pkgList[0].LOCATION_AREA_IDIsNull) {
                val freightBond = freightBonds?.firstOrNull { it.TMS_ENTITY_ID == pkgList[0].EM_SHIPMENT_ID && it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType }
                if (freightBond != null) {
                    showMessage("Take to bonded area", false, Color.YELLOW)
                }
            }
        }

        // Reset the work area once no package is in work any more
        if (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) {
            // This also runs when nothing matched, but not after any of the early returns above.
            if (mViewModel.getPackages.value?.firstOrNull { it.isInWork } == null) {
                mViewModel.setFunctionType(LocationAreaFunctionType.Receiving)
                mViewModel.setLocationArea(null)
                mViewModel.reasonCode = null
                mViewModel.searchText = null
            }
        }

    }


}
