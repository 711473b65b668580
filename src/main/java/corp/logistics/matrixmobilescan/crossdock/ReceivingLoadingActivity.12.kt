package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.brarofen.ApiEndpoints
import app.brarofen.ViewIds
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
import com.google.android.material.snackbar.Snackbar
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.MBLTripReference
import corp.logistics.matrix.domainobjects.Trip
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan
import corp.logistics.matrixmobilescan.BraroFenApplication

/**
 * Hosts the crossdock receiving and loading screens and implements each fragment's and dialog's
 * listener, so their callbacks all land on this activity and share its mode and view model.
 */
class ReceivingLoadingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener, NetworkListener,
    PkgReviewFragment.OnPkgFragmentInteractionListener, NotFoundBottomSheet.OnNotFoundResultListener, BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener, LocationFragment.LocationSelectionListener, LocationModeFragment.OnModeListener, DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener, AddGoodsConditionDialog.ConditionListener {

    private var blindEnabled = false
    private var currentText: String? = null
    private lateinit var mMode: Mode
    private var milestones: ArrayList<MBLMilestoneInstance>? = null
    private var contentLayout: FrameLayout? = null
    private var blindReceipt: MBLBlindReceipt? = null
    private var locationArea: MBLXDockLocationArea? = null
    private var isProcessing = false
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null
    private var packageGC: MBLPackageGC? = null

    /**
     * Posted tasks; the lint suppression covers only this declaration.
     */
    @SuppressLint("InlinedApi")
    private val dismissTask: Runnable
    private val followUpTask: Runnable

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
     * Passed with each network call to sendNetworkRequest to tag what kind of request it is.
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

    override fun showPackageActions(selectedPkg: MBLXDockPkg, bond: MBLFreightBond?) {
        // A completed blind receipt or load takes no further package actions. Every mode except
        // Receiving is reported as a "Load".
        if (this.blindEnabled) {
            val snackbar = Snackbar.make(
                getCachedView(ViewIds.contentFrame) as FrameLayout,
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
            // This checks the activity's own locationArea field, not the view model's. When it is
            // set, a scanned package is offered a move instead of an undo.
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
                    (this.baseApp as BraroFenApplication).configData.CrossdockResponse.INCLUDE_NON_RECEIVED_PACKAGES &&
                    selectedPkg.IB_RECEIVED_MILESTONE_IDIsNull.not()) ||
                    ((this.mMode === Mode.DirectReceiving || this.mMode === Mode.DirectStaging) && selectedPkg.isInWork))
        ) {
            adapter.insert("Load", 0)
        } else if (isQuarantine) {
            adapter.insert("Quarantine", 0)
        }

        // Inserted at index 0 after the primary action, so Undo appears above it, with Details
        // last among these.
        if (((this.mMode === Mode.DirectReceiving || this.mMode === Mode.DirectStaging) && selectedPkg.isInWork) ||
            (this.mMode === Mode.GatewayLoading && selectedPkg.isScanned) ||
            (this.mMode === Mode.DirectReceiving && selectedPkg.isScanned && selectedPkg.LOCATION_AREA_ID != 1)
        ) {
            adapter.insert("Undo", 0)
        }

        if (!isQuarantine && (this.mMode === Mode.Loading && (selectedPkg.isScanned.not() &&
                        (this.baseApp as BraroFenApplication).configData.CrossdockResponse.DYNAMIC_LOADING))
        ) {
            adapter.add("Remove Package")
        }

        // Missing is hidden while isProcessing is true and for packages carrying reason code
        // 101703.
        if (!isQuarantine && (selectedPkg.isScanned.not() &&
                    selectedPkg.QUARANTINE_REASON_CODE_ID != 101703 &&
                    ((this.mMode === Mode.Receiving || this.mMode === Mode.DirectReceiving) && this.isProcessing.not()))
        ) {
            adapter.add("Missing")
        }

        // The two Add to My Work checks need different modes, so the entry is added at most once.
        if (selectedPkg.isScanned.not() && (this.mMode === Mode.DirectReceiving)) {
            adapter.add("Add to My Work")
        }

        if (!selectedPkg.isScanned && this.mMode === Mode.DirectStaging) {
            adapter.add("Add to My Work")
        }

        // Goods condition entries require the GC config flag. BlindReceiving never gets one.
        if (!selectedPkg.isScanned && (this.baseApp as BraroFenApplication).configData.CrossdockResponse.GC) {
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

        // A package with no label gets the title "Package " with nothing after it.
        AlertDialog.Builder(this).setTitle("Package " + (selectedPkg.PACKAGE_LABEL ?: ""))
            .setAdapter(adapter) { di, i ->
                this.onPackageActionSelected(
                    adapter,
                    selectedPkg,
                    bond,
                    di,
                    i
                )
            }
            .setNegativeButton(android.R.string.cancel) { di, i -> this.onDialogCancel(di, i) }.show()
    }

    override fun onReceivingSelected(integer: Int?, area: MBLXDockLocationArea?) {
        // Both arguments null means leave the location step: the function type is reset to
        // Receiving and the back stack is popped.
        if (integer == null && area == null) {
            this.viewModel.setFunctionType(LocationAreaFunctionType.Receiving)
            this.supportFragmentManager.popBackStack()
            return
        }
        // Direct modes with a location already chosen need at least one in-work package before
        // another location is accepted.
        if ((this.mMode === Mode.DirectReceiving || this.mMode === Mode.DirectStaging) && this.locationArea != null) {
            val pack = this.viewModel.xdockPackageList.value?.firstOrNull { it.isInWork }
            if (pack == null) {
                this.showMessage("You must add to your work list first", true)
                return
            }
        }
        var location = MBLXDockLocationArea()
        // An entered number becomes the truck location (ID 1, code "Truck") with that number as
        // its name.
        if (integer != null) {
            location.LOCATION_AREA_NAME = integer.toString()
            location.LOCATION_AREA_ID = 1
            location.LOCATION_AREA_CODE = "Truck"
        } else if (area != null) {
            // Throws if the area's function type ID has no LocationAreaFunctionType.
            val functionType = LocationAreaFunctionType.fromInt(area.LOCATION_AREA_FUNCTION_TYPE_ID)!!
            this.viewModel.setFunctionType(functionType)
            location = area
        }
        this.viewModel.setLocationArea(location)
    }

    override fun onGcRemoved(mblPackageGC: MBLPackageGC) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.setGOODS_CONDITIONS(arrayListOf(mblPackageGC))
        // Stored before the request is sent, so it is already set by the time any reply arrives.
        this.packageGC = mblPackageGC
        sendNetworkRequest(request, ApiEndpoints.deletePackageGCEndpoint(), RequestType.DeletePackageGC)
    }

    override val networkInfo: NetworkInfo?
        get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    override fun saveTripReferences(item: MenuItem, dialog: DialogFragment, tripRef: ArrayList<MBLTripReference>) {
        // Only the "Save" item builds a request, but the dialog is dismissed in every case.
        if (item.title.toString() == "Save") {
            val request = CrossdockHelper.buildCrossdockRequest()
            // With no references the request goes out with no trip attached.
            if (!tripRef.isEmpty()) {
                val references = arrayOf(MBLTripReference())
                val trip = Trip()
                request.setTRIP(Trip())
                val config = this.baseApp as BraroFenApplication
                trip.setTRIP_INSTANCE_ID(config.getCurrentTrip().getTRIP_INSTANCE_ID())
                // toArray sizes the result to tripRef; a one-element list reuses the array passed
                // in.
                trip.setTRIP_REFERENCES(tripRef.toArray(references))
                request.setTRIP(trip)
            }
            // The activity finishes only when validateRequest passes.
            if (this.validateRequest()) {
                this.finishWithRequest(false, request)
            }
        }
        dialog.dismiss()
    }

    override fun onUndoRequested() {
        // The old "Location" entry is popped inclusively first, so the stack keeps one "Location"
        // entry.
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
    override fun onReviewDecision(accept: Boolean, rejects: ArrayList<MBLXDockPkg>?) {
        if (accept) {
            this.supportFragmentManager.popBackStack()
        } else {
            val request = CrossdockHelper.buildCrossdockRequest()
            // A rejected review requires blindReceipt to be set, or this throws.
            request.setBLIND_RECEIPT_ID(this.blindReceipt?.BLIND_RECEIPT_ID!!)
            // Packages that already have a quarantine ID are not sent.
            val validPackages = rejects?.filter { it.QUARANTINE_IDIsNull }
            val builder = AlertDialog.Builder(this)
                .setTitle("Confirm")
            // With no sendable rejects, because rejects is null or all are quarantined, the prompt
            // asks to cancel the receipt instead.
            val confirmMessage = if (!validPackages.isNullOrEmpty()) {
                "Confirm blind receipt?"
            } else {
                "Would you like to cancel this blind receipt?"
            }
            builder
                .setMessage(confirmMessage)
                .setPositiveButton("Yes") { di, i -> this.onVerifyBlindConfirmed(validPackages, request, di, i) }
                .setNegativeButton("No") { di, i -> this.onDialogDismissed(di, i) }.show()
        }
    }
}
