package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatTextView
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.BraroFenApplication
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import brarofen.ViewIds
import app.scanner.AppUtils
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
import app.ui.PackageListFragment

class ReceivingLoadingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener,
        NotFoundBottomSheet.OnNotFoundResultListener, NetworkListener, LocationModeFragment.OnModeListener,
        PkgReviewFragment.OnPkgFragmentInteractionListener, BlindReceivingFragment.OnConveyanceIdListener,
        CloseLoadDialog.CloseLoadListener, LocationFragment.LocationSelectionListener, DirectReceivingFragment.TripListener,
        GcListFragment.OnGcRemoveListener, AddGoodsConditionDialog.ConditionListener {

    private lateinit var mMode: Mode
    private var isMaster = false
    private var blindEnabled = false

    private var milestones: ArrayList<MBLMilestoneInstance>? = null
    private var locationArea: MBLXDockLocationArea? = null
    private var nextLegs: ArrayList<ShipmentLegAssn>? = null
    private var freightBonds: ArrayList<MBLFreightBond>? = null
    private var packageGC: MBLPackageGC? = null
    @SuppressLint("InlinedApi")
    private val systemUiRunnable: Runnable
    private val uiRunnable: Runnable

    /**
     * One screen serves every mode; most branches below test these values.
     */
    enum class Mode {
        Receiving, Loading, BlindReceiving, DirectReceiving, GatewayReceiving, GatewayLoading, DirectStaging
    }

    /**
     * Passed with each sendNetworkRequest call alongside the endpoint.
     */
    private enum class RequestType {
        Normal, CreateBlind, VerifyBlind, CancelBlind, GetBlindForReview, AddRemoveFromTrip, VASGateway, GetLocationPackages, InsertPackageGC, DeletePackageGC
    }

    companion object {
        // Updates the location labels and package list visibility when the location area changes
        private fun updateLocationAreaLabels(activity: ReceivingLoadingActivity, areaId: MBLXDockLocationArea?) {
            activity.run {
                if (areaId != null) {
                    // Outside the two direct modes the area name is always written; in those modes
                    // it is written only once locationArea already holds a value, so the first
                    // area seen leaves the label unchanged.
                    if (!(mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) || (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && locationArea != null)
                        (findCachedViewById(ViewIds.tvLocationArea) as AppCompatTextView).text = if (mMode == Mode.GatewayLoading) "" else areaId.getLOCATION_AREA_NAME()
                    if (locationArea != null && !(mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging))
                        (findCachedViewById(ViewIds.tvLocationName) as AppCompatTextView).text = "ALT LOCATION"
                    else {
                        (findCachedViewById(ViewIds.tvLocationName) as AppCompatTextView).text = if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && areaId.getLOCATION_AREA_ID() == 1) areaId.getLOCATION_AREA_CODE() else mViewModel.functionType.value?.name?.replace("_", " ")
                        // && binds tighter than ||, so Undo only matters for Receiving and
                        // GatewayReceiving. In Loading mode the list shows only when the view
                        // model's area ID is not 1, and that area must be non-null here.
                        showPackageListFragment((mMode == Mode.Loading && mViewModel.locationArea.value!!.getLOCATION_AREA_ID() != 1) || mMode == Mode.DirectStaging || mMode == Mode.DirectReceiving || (mMode == Mode.Receiving || mMode == Mode.GatewayReceiving) && mViewModel.functionType.value == LocationAreaFunctionType.Undo)
                    }
                    // In the direct modes the first non-null area is kept in locationArea and the
                    // view model's area is cleared, so the next update takes the labelled branch
                    // above.
                    if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && locationArea == null) {
                        locationArea = areaId
                        mViewModel.setLocationArea(null)
                    }
                } else {
                    (findCachedViewById(ViewIds.tvLocationArea) as AppCompatTextView).text = "Set Location Area"
                    (findCachedViewById(ViewIds.tvLocationName) as AppCompatTextView).text = mViewModel.functionType.value?.name?.replace("_", " ")
                }
            }
        }

        private fun onSubmitClicked(activity: ReceivingLoadingActivity, view: View) {
            // The area code is passed only in DirectStaging with a selected area; that code must
            // be non-null. Every other case passes an empty string.
            activity.routeToLocation("", if (activity.mMode == Mode.DirectStaging && activity.mViewModel.selectedLocationArea.value != null) (activity.mViewModel.selectedLocationArea.value as MBLXDockLocationArea).getLOCATION_AREA_CODE()!! else "")
        }

        private fun onConfirmClicked(activity: ReceivingLoadingActivity, view: View) {
            activity.routeToLocation("", if (activity.mMode == Mode.DirectStaging && activity.mViewModel.selectedLocationArea.value != null) (activity.mViewModel.selectedLocationArea.value as MBLXDockLocationArea).getLOCATION_AREA_CODE()!! else "")

        }

        private fun onRefreshClicked(activity: ReceivingLoadingActivity, view: View) {
            activity.showExitConfirmation()
        }

        private fun onAreaSelected(activity: ReceivingLoadingActivity, area: MBLXDockLocationArea) {
            (activity.findCachedViewById(ViewIds.r_tv_location_area) as AppCompatTextView).setText(area.getLOCATION_AREA_NAME())
            // The package list is hidden before the picked area is stored.
            activity.showPackageListFragment(false)
            activity.locationArea = area
        }

        private fun onSaveClicked(activity: ReceivingLoadingActivity, view: View) {
            // Blind receiving goes to review instead of the confirm dialog.
            if (activity.mMode != Mode.BlindReceiving)
                activity.showConfirmDialog()
            else
                activity.requestBlindReview()
        }

        private fun onVerifyBlindConfirmed(list: List<*>?, activity: ReceivingLoadingActivity, requestDoc: CrossdockRequest, di: DialogInterface, i: Int) {
            // A non-empty list verifies the blind receipt; a null or empty list cancels it. The
            // back stack is popped in both cases.
            if (list != null && list.isNotEmpty())
                activity.sendNetworkRequest(requestDoc, BraroFenService.verifyBlindReceiptEndpoint(), RequestType.VerifyBlind)
            else
                activity.sendNetworkRequest(requestDoc, BraroFenService.cancelBlindReceiptEndpoint(), RequestType.CancelBlind)

            activity.supportFragmentManager.popBackStack()
        }

        private fun dismissAndFinishOnCancel(activity: ReceivingLoadingActivity, di: DialogInterface, i: Int) {
            activity.supportFragmentManager.popBackStack()
        }

        private fun onPackageActionSelected(list: ArrayAdapter<*>, activity: ReceivingLoadingActivity, selectedPkg: MBLXDockPkg,
                                            bond: MBLFreightBond?, di: DialogInterface, i: Int) {
            val selection = list.getItem(i) as String?
            Log.d("ReceivingLoading", "Dialog selection " + selection)
            when (selection) {
                "Details" -> {
                    androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("Package Detail")
                            .setMessage("Destination: ${if (selectedPkg.getULTIMATE_DEST_ALIASIsNull()) "" else selectedPkg.getULTIMATE_DEST_ALIAS()}"
                                    + "\nLocation Area: ${if (selectedPkg.getLOCATION_AREA_NAMEIsNull()) "" else selectedPkg.getLOCATION_AREA_NAME()}"
                                    + "\nScan Date: ${if (selectedPkg.getEVENT_DATETIMEIsNull()) "" else selectedPkg.getEVENT_DATETIME()?.let { AppUtils.formatDate(it) }}"
                                    + "\nQuarantined: ${if (selectedPkg.getQUARANTINE_EVENT_DATETIMEIsNull() || selectedPkg.getQUARANTINE_REASON_CODE_ID() == 101703) "No" else "Yes"}"
                                    + "\nMissing: ${if (selectedPkg.getQUARANTINE_REASON_CODE_ID() == 101703) "Yes" else "No"}")
                            .setPositiveButton(android.R.string.ok, null).show()
                }

                "Bond Details" -> CrossdockHelper.showBondDetails(bond, activity)
                "Add Goods Condition" -> activity.showGoodsConditionDialog(selectedPkg)

                "Remove Package" -> activity.addPackageToTrip(selectedPkg)

                "Move to Alt Location" -> activity.run {
                    // Moves the package with a plain scan, never flagged as missing, undo or
                    // direct.
                    processScan(
                            selectedPkg.getPACKAGE_LABEL(),
                            false,
                            (app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE,
                            false,
                            false,
                            isDirectMode = false
                    )
                }

                else -> activity.run {
                    // This branch covers "Missing", "Undo", "Add to My Work" and any other label,
                    // including a null selection. The shipment package ID is passed only when the
                    // label is null, and the my-work flag is set only in the direct modes.
                    processScan(
                            selectedPkg.getPACKAGE_LABEL(),
                            false,
                            (app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE,
                            selection == "Missing",
                            selection == "Undo",
                            if (selectedPkg.getPACKAGE_LABEL() == null) selectedPkg.getEM_SHIPMENT_PACKAGE_ID() else null,
                            this.mMode == Mode.DirectReceiving || this.mMode == Mode.DirectStaging,
                            (this.mMode == Mode.DirectReceiving || this.mMode == Mode.DirectStaging) && selection == "Add to My Work"
                    )
                }
            }
       }

        private fun onDialogCancel(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        private fun onSendRequestsConfirmed(activity: ReceivingLoadingActivity, noName0: DialogInterface, i: Int) {
            // Each stored request is uploaded and then deleted in the same pass. Keys must parse
            // as Int for deletion, or toInt throws.
            val keys = LocalDataStore.listPackageNames()
            keys.forEach {
                val docTest = LocalDataStore.loadCrossdockRequest(it)
                // Receiving and GatewayReceiving use the receive endpoint; every other mode uses
                // the load endpoint.
                val url = if (activity.mMode == Mode.Receiving || activity.mMode == Mode.GatewayReceiving) BraroFenService.receivePackagesEndpoint()
                else BraroFenService.loadPackagesEndpoint()
                CrossdockHelper.uploadDocument(activity, url, AppUtils.createGson().toJson(docTest))
               LocalDataStore.deletePackage(it.toInt())
            }
            // Uploaded packages are no longer pending. The package list must be non-empty, because
            // element 0 becomes the current package.
            val packages = activity.mViewModel.getPackages.value!!.filter { it.isPending }
            packages.forEach {
                it.isPending = false
            }
            activity.mViewModel.setXdockPackage(activity.mViewModel.getPackages.value!![0])
        }
    }
}
