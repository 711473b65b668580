package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import brarofen.ViewIds
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.AddGoodsConditionDialog
import app.ui.CloseLoadDialog
import app.ui.BlindReceivingFragment.OnConveyanceIdListener
import app.ui.GcListFragment.OnGcRemoveListener
import app.ui.LocationFragment
import app.ui.LocationModeFragment.OnModeListener
import app.ui.NotFoundBottomSheet.OnNotFoundResultListener
import app.ui.PkgReviewFragment.OnPkgFragmentInteractionListener
import app.ui.DirectReceivingFragment.TripListener
import app.ui.PackageListFragment
import app.ui.PackageListFragment.FilterOption
import app.ui.PackageListFragment.OnListFragmentInteractionListener
import app.ui.PackageListFragment.ScanDisplayType

class ReceivingLoadingActivity :
    ScanActivity(),
    OnListFragmentInteractionListener,
    OnNotFoundResultListener,
    NetworkListener,
    OnModeListener,
    OnPkgFragmentInteractionListener,
    OnConveyanceIdListener,
    LocationFragment.LocationSelectionListener,
    TripListener,
    OnGcRemoveListener,
    AddGoodsConditionDialog.ConditionListener,
    CloseLoadDialog.CloseLoadListener
{
    private val handler = Handler()

    // Must be set before updateHeader or showPackageListFragment runs, or the lateinit read
    // throws.
    private lateinit var mMode: Mode

    private lateinit var mLabel: String

    private var freightBonds : ArrayList<MBLFreightBond>? = null

    private var milestones       : ArrayList<MBLMilestoneInstance>? = null
    private var blindReceipt     : MBLBlindReceipt?                 = null
    private var nextLegs         : ArrayList<ShipmentLegAssn>?      = null
    private var packageGC        : MBLPackageGC?                    = null

    private var isMaster: Boolean = false

    private enum class RequestType {Normal, CreateBlind, VerifyBlind, CancelBlind, GetBlindForReview,
                                    AddRemoveFromTrip, VASGateway, GetLocationPackages, InsertPackageGC, DeletePackageGC}

    enum class Mode {Receiving, Loading, BlindReceiving, DirectReceiving, GatewayReceiving, GatewayLoading, DirectStaging}


    @SuppressLint("SetTextI18n")
    private fun updateHeader() {
        val app = baseApplication as BraroFenApplication

        // mLabel is lateinit and is read here, so it must be assigned before the header is
        // refreshed in a gateway mode.
        if (this.mMode == Mode.GatewayLoading || this.mMode == Mode.GatewayReceiving) {
            findViewById<AppCompatTextView>(ViewIds.headerText).text = if (isMaster) "Master" else "Package"
            findViewById<ImageView>(ViewIds.hiddenImb).setImageResource(R.drawable.ic_baseline_done_outline_24)
            findViewById<ImageView>(ViewIds.hiddenImb).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.headerValueText).text = mLabel
        }
        else if (this.mMode == Mode.DirectStaging) {
            findViewById<AppCompatTextView>(ViewIds.headerText).text = "Location Area"
            findViewById<ImageView>(ViewIds.hiddenImb).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(ViewIds.headerValueText).text = "Area"
            findViewById<AppCompatTextView>(ViewIds.bannerText).text = "Set Location Area"
            findViewById<AppCompatTextView>(ViewIds.transitText).text = "Staging"
        }
        // blind receiving and the remaining modes
        else if (this.mMode != Mode.BlindReceiving) {
            findViewById<AppCompatTextView>(ViewIds.headerValueText).text = app.currentTrip.TRIP_INSTANCE_ID.toString()
        }
        else {
            findViewById<AppCompatTextView>(ViewIds.headerText).text = "Blind Id"
            // Read into a local so the null check holds for the smart cast on this mutable
            // property.
            val localBR = blindReceipt
            if (localBR == null) {
                findViewById<AppCompatTextView>(ViewIds.headerValueText).text = ""
            }
            else {
                findViewById<AppCompatTextView>(ViewIds.headerValueText).text = localBR.BLIND_RECEIPT_ID.toString()
            }
        }
    }

    private fun hideActionBar() {
        this.supportActionBar?.hide()
    }
    private fun hideSystemUi() {
        // Sticky immersive mode: a swipe shows the bars only for a moment, and the layout stays
        // sized as if they were always hidden.
        findViewById<CoordinatorLayout>(ViewIds.mainLayout).systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }
    private fun refreshState() {
        this.hideBars()
    }

    // region Fragments
    private fun showPackageListFragment(isContainer: Boolean) {
        var fragments   = supportFragmentManager.fragments
        val pkgFragment = fragments.find { it is PackageListFragment }

        // An existing PackageListFragment is kept as it is, so a mode or filter change made after it
        // was created does not reach it until it is removed.
        if (pkgFragment == null) {

            // Drops any earlier "PkgList" entry, and everything above it, before adding a new one,
            // so repeated calls never pile up list entries on the back stack.
            supportFragmentManager
                .popBackStack("PkgList", FragmentManager.POP_BACK_STACK_INCLUSIVE)

            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.mainContent,
                    PackageListFragment.newInstance(
                        scanDisplayType = if (mMode == Mode.BlindReceiving) ScanDisplayType.Blind  else ScanDisplayType.Scan,
                        pkgScans        = null,
                        filterOption    = if (isContainer)
                        {
                            // Container scans in the direct modes keep the filter held in the view
                            // model; every other mode starts on Scanned, and non-container lists
                            // always open on Count.
                            when (mMode) {
                                Mode.DirectReceiving, Mode.DirectStaging -> viewModel.filterOption
                                else -> FilterOption.Scanned
                            }
                        }
                        else
                        {
                            FilterOption.Count
                        },
                        isDirectReceiving   = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging,
                        isDirectStaging     = mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging,
                        tallyBeep           = false,
                        freightBonds        = freightBonds,
                        loading = mMode == Mode.Loading
                    )
                )
                .addToBackStack("PkgList")
                .commit()
        }

        // Runs whether or not a new fragment was added, so the blind-mode button also reappears
        // over a list that was already showing.
        if (mMode == Mode.BlindReceiving) {
            findViewById<ImageView>(ViewIds.hiddenImb).visibility = View.VISIBLE
        }

    }
    // endregion

}
