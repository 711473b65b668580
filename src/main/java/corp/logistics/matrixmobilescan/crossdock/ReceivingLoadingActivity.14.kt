package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.brarofen.LocalDataStore
import brarofen.ViewIds
import app.scanner.AppUtils
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.AddGoodsConditionDialog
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
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentPkgScan
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import java.util.Date

class ReceivingLoadingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener, NotFoundBottomSheet.OnNotFoundResultListener, NetworkListener, LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener, BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener, LocationFragment.LocationSelectionListener, DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener, AddGoodsConditionDialog.ConditionListener {

    companion object {
        /**
         * Package and milestone lists travel through LocalDataStore instead of the intent; they
         * are saved only when at least one of them is given.
         */
        fun start(context: Context, packages: ArrayList<MBLXDockPkg>?,
                  locations : ArrayList<MBLMilestoneInstance>?,
                  mode : Mode, label : String?, blind : MBLBlindReceipt? = null, nextLeg : ArrayList<ShipmentLegAssn>? = null, goodsConditions : ArrayList<MBLPackageGC>? = null, freightBonds: ArrayList<MBLFreightBond>? = null, isMaster: Boolean? = false, secondaryLabel : String? = null, isReturnShipment : Boolean? = false) {
            val i = Intent(context, ReceivingLoadingActivity::class.java)
            i.putExtra("mode", mode)
            // The "conveyance" extra carries label, while the "label" extra carries
            // secondaryLabel.
            i.putExtra("conveyance", label)
            i.putExtra("blind", blind)
            i.putExtra("nextLeg", nextLeg)
            i.putExtra("goodsConditions", goodsConditions)
            i.putExtra("freightBonds", freightBonds)
            i.putExtra("isMaster", isMaster)
            i.putExtra("label", secondaryLabel)
            i.putExtra("isReturnShipment", isReturnShipment)
            if (packages != null || locations != null) {
                val response = CrossdockResponse(packages = packages!!, milestones = locations)
                LocalDataStore.saveCrossdockResponse(response)
            }
            context.startActivity(i)
        }
    }

    override fun onPackageClicked(selectedPkg: MBLXDockPkg) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(R.id.mainContent, GcListFragment.factory.create(selectedPkg, true))
            .addToBackStack("GCList")
            .commit()
    }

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

    private lateinit var mMode : Mode
    private var label: String? = null
    private var viewCache = mutableMapOf<Int, View>()
    private var blindReceipt: MBLBlindReceipt? = null
    private var blindEnabled = false
    private var milestoneInstances: ArrayList<MBLMilestoneInstance>? = null
    private var pkgScans: HashMap<Int, ShipmentPkgScan>? = null
    private var packageGC: MBLPackageGC? = null
    private var mainLayout: FrameLayout? = null
    private var scanMessages: List<ScanMessage>? = null

    /**
     * Set before scheduleDelayed runs it.
     */
    @SuppressLint("InlinedApi")
    private lateinit var pendingRunnable : Runnable

    override fun onSaveInstanceState(outState: Bundle) {
        // The current trip goes to a "trip" file as JSON, and only when one exists; the blind
        // receipt goes into the bundle only when set.
        LocalDataStore.saveSession(outState)
        val castApp = app as BraroFenApplication
        if (castApp.currentTrip != null) {
            AppUtils.writeFile(
                applicationContext,
                "trip",
                AppUtils.createGson().toJson(castApp.currentTrip)
            )
        }
        if (blindReceipt != null) {
            outState.putSerializable("blind", blindReceipt)
        }
        castApp.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs again every time the window regains focus, 200 ms later.
            scheduleDelayed(200)
        }
    }

    override fun onScanRequested() {
        AlertDialog.Builder(this)
            .setTitle("Upload")
            .setMessage("Are you ready to upload your scans?")
            // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            .setPositiveButton(android.R.string.yes) { _, which ->

                val app = application as BraroFenApplication
                if (mMode == Mode.BlindReceiving) {
                    // Without blindEnabled, totalPackages is reset to 0 before the blind receipt
                    // is verified.
                    if (!blindEnabled) totalPackages = 0
                    verifyBlindSubmit()
                }
                else if (mMode == Mode.Loading) {
                    // Loading uploads through the review fragment rather than sending requests
                    // directly.
                    mReview.onReviewRequested()
                }
                else {
                    onSendRequestsConfirmed(RequestType.Normal, true, app)
                }
            }

            // A null listener allows the button to dismiss the dialog and take no further action.
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    override fun onBarcodeSubmitted(data: String) {
        showScanError(data)
    }

    override fun onAliveChanged(isAlive: Boolean)
    {
        // Compared before super runs, so the message appears only when the new state differs from
        // app.isAlive().
        if (isAlive != app.isAlive()) {
            if (!isAlive) showMessage("Connection offline", true)
            else showMessage("Connection restored", false, Color.GREEN)
        }
        super.onAliveChanged(isAlive)
    }

    override fun showScanError(data: String) {
        showMessage("",false)

        // Once blindEnabled is set, every scan is refused with a snackbar and nothing is
        // processed.
        if (blindEnabled) {
            val mainLayout = getCachedView(ViewIds.mainLayout) as FrameLayout?
            Snackbar.make(
                mainLayout!!,
                (if (mMode == Mode.Receiving) "Receipt" else "Load") + " already Complete",
                Snackbar.LENGTH_SHORT
            )
                .show()
            return
        }

        val loc = getViewModel().location.value
        // Direct and gateway modes may scan without a selected location.
        if (loc == null && mMode != Mode.DirectReceiving && mMode != Mode.DirectStaging && mMode != Mode.GatewayLoading && mMode != Mode.GatewayReceiving){
            showMessage("No location selected", true)
            return
        }

        val castApp = app as BraroFenApplication
        val settings = corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse

        Log.d("ReceivingLoading","Begin Process Scan $data")
        var batchScan = false

        // In Undo mode the scan is sent as undoPreviousScan; the batchScan argument itself is
        // always false.
        if (getViewModel().functionType.value == LocationAreaFunctionType.Undo) batchScan = true

        var fragment = supportFragmentManager.fragments.find { it is LocationModeFragment }
        // An open LocationModeFragment treats every scan as a location. Otherwise the scan must
        // start with the configured preamble, which must not be the text "null", and at least one
        // character must follow it. For example, with preamble "LA" and length 2, "LA0042" gives
        // "0042".
        if (fragment != null || (settings.LOCATION_AREA_LABEL && !settings.LOCATION_AREA_LABEL_PREAMBLE.equals("null", ignoreCase = true) &&
                settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0 && settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < data.length &&
                settings.LOCATION_AREA_LABEL_PREAMBLE.startsWith(data.substring(0, settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), ignoreCase = true)
                )) {
            val value = data.substring(settings.LOCATION_AREA_LABEL_PREAMBLE_LENGTH)

            // An open LocationFragment takes the scan before any area selection below.
            if (supportFragmentManager.fragments.find { it is LocationFragment } != null) {
                (supportFragmentManager.fragments.find { it is LocationFragment } as LocationFragment).onLocationScanned(value)
                return
            }

            // With the scanned-package list showing, a location scan may pick an alternate area
            val pkgFragment = supportFragmentManager.fragments.find { it is PackageListFragment } as PackageListFragment?
            if (pkgFragment != null && pkgFragment.getFilter() == PackageListFragment.FilterOption.Scanned && settings.ALTERNATE_AREA) {
                // An alternate area is chosen only while the function type is Receiving; other
                // types select the location normally.
                if (getViewModel().functionType.value!! == LocationAreaFunctionType.Receiving) {
                    selectAltLocation(value)
                } else {
                    selectLocation(value)
                }
            } else {
                selectLocation(value)
            }
            return
        }
        // Trip labels are recognised only in the direct modes and are checked after location
        // labels, so a location match wins.
        if ((mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging) && (settings.TRIP_LABEL && !settings.TRIP_LABEL_PREAMBLE.equals("null", ignoreCase =  true) &&
                    settings.TRIP_LABEL_PREAMBLE_LENGTH > 0 && settings.TRIP_LABEL_PREAMBLE_LENGTH < data.length &&
                    settings.TRIP_LABEL_PREAMBLE.startsWith(data.substring(0, settings.TRIP_LABEL_PREAMBLE_LENGTH), ignoreCase = true))) {

            val value = data.substring(settings.TRIP_LABEL_PREAMBLE_LENGTH)
            val stripped = LocalDataStore.stripCheckDigit(value, settings.TRIP_LABEL_USE_CHECK_DIGIT, true)

            try {
                // Values beyond Int range also fail here and show the same message.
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
                // The preamble is removed only when MASTER_LABEL_STRIP_PREAMBLE is set; the check
                // digit step runs either way.
                if (settings.MASTER_LABEL_STRIP_PREAMBLE) value = data.substring(settings.MASTER_LABEL_PREAMBLE_LENGTH)
                else value = data
                value = LocalDataStore.stripCheckDigit(value, settings.MASTER_LABEL_USE_CHECK_DIGIT, true)

                processScan(value, true, settings.SCAN_MODE, batchScan = false,
                    undoPreviousScan = batchScan, isDirectReceiving = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)
                return
        }

        if (!settings.PACKAGE_LABEL) {
            if (settings.PACKAGE_LABEL) {
                getViewModel().addScanMessage(ScanMessage("Cant identify barcode", true, Date()))
                return
            }
        }

        var value = data

        if (!settings.PACKAGE_LABEL_PREAMBLE.equals("null", ignoreCase =  true) &&
            settings.PACKAGE_LABEL_PREAMBLE_LENGTH > 0 && settings.PACKAGE_LABEL_PREAMBLE_LENGTH < data.length)
                // A package preamble is optional. Without a match the raw scan is used, and no
                // check digit is stripped.
                if (settings.PACKAGE_LABEL_PREAMBLE.startsWith(data.substring(0, settings.PACKAGE_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
                    value = data.substring(settings.PACKAGE_LABEL_PREAMBLE_LENGTH)
                    value = LocalDataStore.stripCheckDigit(value, settings.PACKAGE_LABEL_USE_CHECK_DIGIT, true)
                }

        var pkg: MBLXDockPkg? = null
        getViewModel().packages.value?.let { list ->
            pkg = list.find { (it as MBLXDockPkg).getPACKAGE_LABEL().equals(value, ignoreCase = true) }
        }

        // A scanned package with this quarantine code is first processed with undoPreviousScan
        // true. The normal call below still runs afterwards.
        if (pkg != null && pkg!!.isScanned() && (mMode == Mode.DirectReceiving || mMode == Mode.Receiving) &&
            pkg!!.getQUARANTINE_REASON_CODE_ID() == 101703) {

            // to select selected pkg by scan
            processScan(value, false, settings.SCAN_MODE, batchScan = false, undoPreviousScan = true,
                isDirectReceiving = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)
        }

        processScan(value, false, settings.SCAN_MODE, batchScan = false, undoPreviousScan = batchScan,
            isDirectReceiving = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)
    }

    fun getCachedView(id : Int) : View? {
        // A missing view returns null before getOrPut stores anything, so the lookup is repeated
        // until the view exists.
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }

    override fun updateStatus(count: Int, alert: Int) {
    }

    override fun onRefreshRequested() {
    }
}
