package corp.logistics.matrixmobilescan.crossdock

import android.os.Handler
import androidx.appcompat.app.AlertDialog
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan
import corp.logistics.matrixmobilescan.BraroFenApplication
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.brarofen.BraroFenService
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

class ReceivingLoadingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener, NotFoundBottomSheet.OnNotFoundResultListener,
        NetworkListener, LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener,
        BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener, LocationFragment.LocationSelectionListener,
        DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener, AddGoodsConditionDialog.ConditionListener {

    private val handler = Handler()
    private lateinit var mMode: Mode
    private var milestoneInstances: ArrayList<MBLMilestoneInstance>? = null
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null
    private var packageGC: MBLPackageGC? = null
    private var blindEnabled: Boolean = false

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
     * Tags each sendNetworkRequest call; the confirm dialogs here only send Normal.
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
     * Asks the user to confirm ending the current trip. With blind receiving enabled it offers to
     * continue the trip; otherwise it either finishes directly or opens the close load dialog.
     */
    private fun showConfirmDialog() {
        if (blindEnabled) {
            AlertDialog.Builder(this)
                    .setTitle(if (mMode == Mode.Receiving) "Receiving" else if (mMode == Mode.DirectReceiving) "Receiving" else "Loading")
                    .setMessage("Would you like to continue " + (if (mMode == Mode.Receiving) "receiving" else if (mMode == Mode.DirectReceiving) "receiving" else "loading") + " this trip?")
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        val request = CrossdockHelper.buildCrossdockRequest()
                        // Receiving and DirectReceiving use the receipt endpoint. Every other
                        // mode, gateway and staging included, uses the load endpoint.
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
            // Guards get(0), which would throw on an empty list; an empty list keeps -1, so
            // loading finishes without the close load dialog.
            if ((app as BraroFenApplication).configData.CrossdockResponse.REF_TYPES_TRIP_LOADING.isNotEmpty()) {
                firstRefType = (app as BraroFenApplication).configData.CrossdockResponse.REF_TYPES_TRIP_LOADING.get(0)
            }

            // Only Loading with a real first reference type reaches the close load dialog. Every
            // other mode gets the finish confirmation, whatever the reference types are.
            if (firstRefType == -1 || mMode != Mode.Loading) {
                AlertDialog.Builder(this)
                        .setTitle(if (mMode == Mode.Receiving) "Receiving" else if (mMode == Mode.DirectReceiving) "Receiving" else if (mMode == Mode.GatewayReceiving) "Receiving" else "Loading")
                        .setMessage("Would you like to finish " + (if (mMode == Mode.Receiving) "receiving" else if (mMode == Mode.DirectReceiving) "receiving" else if (mMode == Mode.GatewayReceiving) "receiving" else "loading") + "?")
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            if (checkPackagesRemaining()) {
                                // Gateway modes submit the VAS request instead of rechecking
                                // packages. Both paths run only after checkPackagesRemaining()
                                // returns true.
                                if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
                                    submitVasRequest()
                                } else {
                                    checkPackagesRemaining(false)
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.no, null).show()
            } else {
                // Without reference qualifiers the user sees an error and nothing is closed, so
                // CloseLoadDialog never receives null.
                if ((app as BraroFenApplication).currentTrip.referencE_QUALIFIERS == null) {
                    AlertDialog.Builder(this)
                            .setTitle("Close Load Error")
                            .setMessage("Reference Qualifiers is not set up")
                            .setPositiveButton(android.R.string.ok, null).show()

                    return
                }

                // The trip's qualifiers and the required loading reference types are passed in so
                // the dialog can collect them before the load closes.
                CloseLoadDialog.factory
                        .newInstance((app as BraroFenApplication).currentTrip.referencE_QUALIFIERS, (app as BraroFenApplication).configData.CrossdockResponse.REF_TYPES_TRIP_LOADING_REQUIRED)
                        .show(supportFragmentManager, "Close Load")
            }
        }
    }

}
