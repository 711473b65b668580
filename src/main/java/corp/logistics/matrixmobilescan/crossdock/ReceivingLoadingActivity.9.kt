package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.Trip
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import brarofen.ViewIds
import app.scanner.AppUtils
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import scanning.ScanTracker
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
import java.util.Date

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
        AddGoodsConditionDialog.ConditionListener,
        GcListFragment.OnGcRemoveListener {
    private val scanHandler: ScanTracker
    @SuppressLint("InlinedApi")
    private val pendingRunnable: Runnable
    /**
     * This must be set before any scan or package request, or reading it throws.
     */
    private lateinit var mMode: Mode
    private lateinit var mLabel: String
    private var detailFragment: NotFoundBottomSheet? = null
    private var milestoneInstances: ArrayList<MBLMilestoneInstance>? = null
    private var blindReceipt: MBLBlindReceipt? = null
    /**
     * A pending area that the next location scan consumes outside the direct modes.
     */
    private var locationArea: MBLXDockLocationArea? = null
    private var currentPackageGc: MBLPackageGC? = null
    private var scanMessages: List<ScanMessage>? = null
    private var blindEnabled = true


    private var isMaster: Boolean = false

    internal enum class Mode {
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

    private fun handleLocationScan( locationAreaCode: String, msg: String = "") {

        // 1) A pending location area outside the direct modes is handed to the view model
        if (locationArea != null &&
                mMode != Mode.DirectReceiving && mMode != Mode.DirectStaging) {
            // The pending area is cleared before it is handed over, so it is used only once. The
            // scanned code is then ignored entirely.
            val area = locationArea
            locationArea = null
            viewModel.locationArea =   area
            return
        }

        // A blank code clears the location, reason code and search text, then still goes on to the
        // lookup below.
        if (locationAreaCode.isBlank()) {
            viewModel.locationArea = null
            viewModel.reasonCode = null
            viewModel.searchText = null
        } else {
            if (mMode == Mode.DirectStaging) {
                // In DirectStaging an open LocationFragment takes the code and no other routing
                // runs.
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

        val nDet = detailFragment
        if (nDet == null) {
            if (locationArea != null) {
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
                // A code that matches no area is treated as Receiving.
                LocationAreaFunctionType.Receiving
            }


            // 5) Override for Loading + Undo logic
            val refinedType = if (mMode ==Mode.Loading && locationArea != null) {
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
                    (direct as DirectReceivingFragment).setLocation( locationArea?.getLOCATION_AREA_CODE().orEmpty())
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

        // Every path inside the null check returns, so this runs only while the bottom sheet is
        // open, and the sheet takes the code.
        nDet?.selectLocationByCode(locationAreaCode)
    }


    private fun requestPackages() {
        // Blind receiving never fetches a package list.
        if (mMode == Mode.BlindReceiving)
            return

        val request = CrossdockHelper.buildCrossdockRequest()

        // Gateway modes send the scanned label as a package; the direct modes only set their action
        if (mMode == Mode.GatewayReceiving || mMode == Mode.GatewayLoading) {
            request.setACTION(if (mMode == Mode.GatewayReceiving) "IB_VAS" else "OB_VAS")

            val xpkg = MBLXDockPkg().apply {
                // A master label is sent as MASTER_LABEL flagged "Y". Any other label goes in
                // PACKAGE_LABEL.
                if (isMaster) {
                    MASTER_LABEL = mLabel
                    MASTER_SCANNED = "Y"
                } else {
                    PACKAGE_LABEL = mLabel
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
            Mode.GatewayLoading   -> BraroFenService.getVasReleasePackagesEndpoint()
            Mode.GatewayReceiving -> BraroFenService.getVasReceivePackagesEndpoint()
            Mode.Receiving ,   Mode.DirectReceiving      -> BraroFenService.getPackagesForReceivingEndpoint()
            Mode.DirectStaging   -> BraroFenService.getActivePackagesForLocationAreaEndpoint()
            else                  -> BraroFenService.getPackagesForLoadingEndpoint()
        }

        // Only DirectStaging replies are tagged GetLocationPackages. Every other mode uses Normal.
        val requestType = if (mMode == Mode.DirectStaging) RequestType.GetLocationPackages else RequestType.Normal

        sendNetworkRequest(request, urlStr, requestType)
    }

    /**
     * The session is restored even when the bundle is null. The trip and blind receipt are
     * reloaded only when a saved state exists.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        LocalDataStore.restoreSession(savedInstanceState)
        if (savedInstanceState != null) {
            val ctx = applicationContext
            // Load the trip saved as the current trip, if any.
            try {
                val tripStr = AppUtils.readFile(ctx, "trip", false)
                // An empty "trip" file leaves the current trip unchanged.
                if (tripStr.isNotEmpty()) {
                    (app as BraroFenApplication).currentTrip = AppUtils.createGson().fromJson(tripStr, Trip::class.java)
                    if ((app as BraroFenApplication).currentTrip == null)
                        Log.d("error:", "Trip is null")
                }
            } catch (ex: Exception) {
                Log.d("Error", "RecievingLoading while saving selected trip" + ex.message)
            }
            // The blind receipt is stored under "blind" as a Serializable.
            if (savedInstanceState!!.containsKey("blind")) {
                blindReceipt = savedInstanceState.getSerializable("blind") as MBLBlindReceipt
            }
        }
    }

    private fun updateLockIcon(isComplete: Boolean) {
        // Blind receiving leaves the lock icon untouched.
        if (mMode == Mode.BlindReceiving) {
            // no lock icon update in blind receiving
        } else if (blindEnabled) {
            (getCachedView(ViewIds.lockIcon) as ImageView).setImageResource(R.drawable.ic_lock_black_24dp)
            if (isComplete) {
                // Only Receiving says "Receipt". Every other mode says "Load", e.g. "Load Complete
                // - No changes allowed".
                val msg = (if (mMode == Mode.Receiving) "Receipt" else "Load") + " Complete - No changes allowed"
                viewModel.scanMessage = ScanMessage(msg, false, Date())
            }

        } else {
            (getCachedView(ViewIds.lockIcon) as ImageView).setImageResource(R.drawable.ic_lock_open_black_24dp)
            if (isComplete) {
                val msg = (if (mMode == Mode.Receiving) "Receipt" else "Load") + " Complete Cancelled - You can continue scanning"
                viewModel.scanMessage = ScanMessage(msg, false, Date())
            }
        }
    }


    private fun requestBlindReview() {

        // Without a loaded blind receipt no request is sent, and an error message is shown
        // instead.
        if (blindReceipt != null) {

            val request = CrossdockHelper.buildCrossdockRequest()
            
            request.setBLIND_RECEIPT_ID(blindReceipt!!.getBLIND_RECEIPT_ID())
            
            sendNetworkRequest(request, BraroFenService.getBlindReceiptForReviewEndpoint(),RequestType.GetBlindForReview)
        } else {
            showMessage( "No Blind Receipt loaded!", true)
        }
    }

    private fun selectAltLocation(altCode: String) {
        // An unknown code is ignored without any message.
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

    private fun showMessage(msg: String, isError: Boolean, duration: Int? = null) {
        // A null duration is passed on unchanged.
        viewModel.scanMessage = ScanMessage(msg, isError, duration = duration)
    }
}
