package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentLegAssn
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import corp.logistics.matrixmobilescan.crossdock.ReceivingLoadingActivity.Mode.*
import scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import brarofen.ViewIds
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

    override fun onLocationSelected(area: MBLXDockLocationArea?, locationType: LocationFragment.LocationType) {
        // In DirectStaging the location picker is the whole screen, so dismissing it without an
        // area ends the activity.
        if (area == null && mMode == DirectStaging) {
            finish()
            return
        }

        var resolvedArea = area
        if (resolvedArea != null) {
            // Captured only the first time, before the non-staging branch below overwrites the
            // view model's location area.
            if (locationArea == null) {
                if (viewModel.locationArea.value != null) {
                    locationArea = viewModel.locationArea.value as MBLXDockLocationArea
                }
            }
            if (mMode == DirectStaging) {
                viewModel.setSelectedLocationArea(resolvedArea)
                submitRequest()
            } else {
                viewModel.setLocationArea(resolvedArea)
            }
        }

        // DirectStaging keeps the picker on the back stack, since it is the main content in that
        // mode.
        if (mMode != DirectStaging) {
            supportFragmentManager.popBackStack(LOCATION, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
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

    /**
     * Passed between screens as a Serializable intent extra under "mode".
     */
    enum class Mode {
        Receiving,
        Loading,
        BlindReceiving,
        DirectReceiving,
        GatewayReceiving,
        GatewayLoading,
        DirectStaging
    }

    private var isMaster: Boolean = false
    private var label: String? = null
    private lateinit var mMode: Mode
    private var locationArea: MBLXDockLocationArea? = null
    private var isProcessing: Boolean = false // that bool is for return Shipment
    private var packageGC: MBLPackageGC? = null
    private var nextLegs: ArrayList<ShipmentLegAssn>? = null
    private lateinit var mMilestones: ArrayList<MBLMilestoneInstance>
    private var blindReceipt: MBLBlindReceipt? = null
    private var blindEnabled: Boolean = false
    private var awaitingConfirm: Boolean = false
    private lateinit var mMainLayout: FrameLayout
    private lateinit var contentFragment: NetworkFragment

    private var freightBonds: ArrayList<MBLFreightBond>? = null

    private val pushReceiver = PushReceiver()
    private val scanHandler = Handler()

    @SuppressLint("InlinedApi")
    private val pendingRunnable: Runnable = Runnable {
        // The callback is posted with a delay and may run after finish() was called.
        if (isFinishing) return@Runnable

        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private val showRunnable: Runnable = Runnable {
        supportActionBar?.show()
    }

    /**
     * Back never leaves directly; the user must confirm exiting.
     */
    override fun onBackPressed() {
        showExitConfirmation()
    }


    @SuppressLint("InflateParams", "SetTextI18n", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoreState(savedInstanceState)

        mMainLayout = FrameLayout(this)
        val inputView: View = layoutInflater.inflate(R.layout.activity_receiving_full, null, false)
        mMainLayout.addView(inputView)

        setContentView(mMainLayout)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bottomSheet: View = findViewById(R.id.bottom_sheet)
        val bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheet)
        CrossdockHelper.setPeekHeightOnLayout(mMainLayout, R.id.lblCurrentMessage, bottomSheetBehavior)

        // The caller must pass a Mode under "mode"; a missing extra makes this non-null cast
        // throw.
        mMode = intent.getSerializableExtra("mode") as Mode

        // DirectStaging reads active packages for a location area; every other mode reads packages
        // for receiving.
        contentFragment = NetworkFragment.newInstance(supportFragmentManager,
                (if (mMode == DirectStaging) BraroFenService.activePackagesForLocationAreaEndpoint else BraroFenService.packagesForReceivingEndpoint))


        findViewById<ImageView>(ViewIds.btnRefresh).setOnClickListener { onRefreshClicked(this, it) }

        if (mMode == DirectStaging) {
            viewModel.functionType = LocationAreaFunctionType.Staging
            // Popping any existing entry first keeps a single LOCATION entry on the back stack.
            supportFragmentManager.popBackStack(LOCATION, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.mainContent, LocationFragment.create(LocationFragment.LocationType.FromTrip, "", true))
                    .addToBackStack(LOCATION)
                    .commit()

            viewModel.selectedLocationArea.observe(this) { area -> onAreaSelected(this, area) }
        }

        if (mMode != DirectStaging) {
            if (intent.getStringExtra("label") != null)
                label = intent.getStringExtra("label") as String

            // Outside DirectStaging the caller must also supply "isMaster"; casting a missing
            // extra to Boolean throws.
            isMaster = intent.getSerializableExtra("isMaster") as Boolean

            val v = scanApp as BraroFenApplication

            val response = LocalDataStore.loadCrossdockResponse()

            viewModel.xdockPackageList = response?.pACKAGES

            // mMilestones is assigned only when the stored response has milestones, so later reads
            // depend on that.
            response?.mILESTONES?.let {
                mMilestones = it

                refreshMilestoneState(mMilestones, false)
            }

            response?.let {
                assignPackageCounts(it.pACKAGES)
            }

            if (intent.getSerializableExtra("blind") != null)
                blindReceipt = intent.getSerializableExtra("blind") as MBLBlindReceipt

            if (intent.getSerializableExtra("nextLeg") != null)
                nextLegs = intent.getSerializableExtra("nextLeg") as ArrayList<ShipmentLegAssn>

            if (intent.getSerializableExtra("goodsConditions") != null) {
                viewModel.gcPackageList = intent.getSerializableExtra("goodsConditions") as ArrayList<MBLPackageGC>
            }


            if (intent.getSerializableExtra("freightBonds") != null) {
                freightBonds = intent.getSerializableExtra("freightBonds") as ArrayList<MBLFreightBond>

                // Non-null here because freightBonds was assigned on the line above; a trip-level
                // bond is one whose entity type is trip instance and whose id matches the current
                // trip.
                val tripFreightBond = freightBonds!!.find {
                    it.tMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.TRIP_INSTANCE.numericType && it.tMS_ENTITY_ID == v.currentTrip.tRIP_INSTANCE_ID
                }

                // Assigned exactly once on every branch; the dialog appears only when the trip or
                // a received package's shipment is bonded.
                val requiresAlert: Boolean
                var alertMessage = ""
                // A trip bond takes precedence: shipment-only wording is used only when no bond
                // matches the current trip.
                if (null != tripFreightBond) {
                    findViewById<AppCompatTextView>(ViewIds.lblBond).text = "Bond: " + tripFreightBond.fREIGHT_BOND_STATUS_TYPE_CODE
                    findViewById<AppCompatTextView>(ViewIds.lblBond).setBackgroundColor(Color.YELLOW)
                    findViewById<AppCompatTextView>(ViewIds.lblBond).setTextColor(Color.BLACK)

                    if (mMode == Loading) {
                        alertMessage = "Trip is Bonded.  Bonded Trips must be CLEARED or IN TRANSIT to a bonded facility."
                    } else {
                        // The trailing if-expression binds as a whole, so a bonded trip with code
                        // C reads "Trip bond status: C (In Transit)", or "Trip bond status: C "
                        // with a trailing space when not in transit.
                        alertMessage = "Trip bond status: " + tripFreightBond.fREIGHT_BOND_STATUS_TYPE_CODE + " " + if (tripFreightBond.iN_TRANSIT) "(In Transit)" else ""
                    }
                    requiresAlert = true

                    // Unlike the branch below, any shipment bond in the list adds this note,
                    // whether or not one of the received packages belongs to that shipment.
                    val packageFreightBond = freightBonds?.find {
                        it.tMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType
                    }
                    if (null != packageFreightBond) {
                        alertMessage += "\n\nTrip contains Bonded Shipments"
                    }
                } else if (freightBonds?.isNotEmpty() == true) {
                    // A shipment bond only counts when one of the received packages belongs to that shipment
                    val packageFreightBond = freightBonds?.find { fb ->
                        response?.pACKAGES?.find { xp ->
                            fb.tMS_ENTITY_ID == xp.eM_SHIPMENT_ID && fb.tMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.EMSHIPMENT.numericType
                        } != null
                    }
                    if (packageFreightBond != null) {
                        requiresAlert = true
                        when (mMode) {
                            Loading ->
                                alertMessage = "Trip contains Bonded Shipments. " +
                                        "Bonded Shipments must be CLEARED or IN TRANSIT to a bonded facility."
                            Mode.GatewayReceiving ->
                                alertMessage = "Bonded Shipments must be taken to a bonded area."
                            Mode.GatewayLoading ->
                                alertMessage = "Bonded Shipments must be CLEARED or IN TRANSIT to a bonded facility."
                            else ->
                                alertMessage = "Trip contains Bonded Shipments. " +
                                        "Bonded Shipments must be taken to a bonded area."
                        }

                    } else {
                        requiresAlert = false
                    }
                } else {
                    requiresAlert = false
                }


                if (requiresAlert) {
                    AlertDialog.Builder(this)
                            .setTitle("BONDED FREIGHT")
                            .setMessage(alertMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                }
            }

            // A missing or empty conveyance falls back to the "Truck" filter.
            val s = intent.getStringExtra("conveyance")
            if (s != null && s.isNotEmpty()) {
                viewModel.filterText = s
            } else {
                viewModel.filterText = "Truck"
            }

            when (mMode) {
                Loading, Mode.GatewayLoading -> {
                    setupLoadingArea()
                    findViewById<AppCompatTextView>(ViewIds.lblTitle).text = "Loading"
                }
                BlindReceiving -> findViewById<AppCompatTextView>(ViewIds.lblTitle).text = "Blind Receiving"
                else -> findViewById<AppCompatTextView>(ViewIds.lblTitle).text = "Receiving"
            }


            // The package list is only shown once a location area is known.
            if (viewModel.locationArea.value == null) {
                showError("")
            } else {
                showPackageListFragment(false)
            }

            findViewById<ImageView>(ViewIds.btnSave).setOnClickListener { onSaveClicked(this, it) }
            findViewById<AppCompatTextView>(ViewIds.lblBond).setOnClickListener { handleBackClick(this, it) }
            findViewById<AppCompatTextView>(ViewIds.lblCancel).setOnClickListener { handleCancelClick(this, it) }
            isProcessing = intent.getBooleanExtra("isReturnShipment", false)
        }

        window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> onVisibilityChanged(this, visibility) }

        updateHeader()

        viewModel.scanMessage.observe(this) { message -> showScanMessage(this, message) }
        viewModel.locationArea.observe(this) { area -> updateLocationAreaLabels(this, area) }

        if (mMode == BlindReceiving) {
            findViewById<ImageView>(ViewIds.btnSave).setImageResource(R.drawable.ic_baseline_list_alt_24px)
            findViewById<ImageView>(ViewIds.btnSave).visibility = View.INVISIBLE
            // The conveyance entry screen is shown only when no blind receipt came in through the
            // intent.
            if (blindReceipt == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.mainContent, BlindReceivingFragment.newInstance())
                    .commit()
            }

            // Replaces the package list loaded from LocalDataStore above, so blind receiving
            // always starts with no packages.
            viewModel.xdockPackageList = ArrayList()

        }

        // Registered here and unregistered in onDestroy, so the two must stay paired across the
        // same lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, IntentFilter("xdock"))

        // GatewayLoading gets no submit or confirm handlers on these labels.
        if (mMode != Mode.GatewayLoading) {
            findViewById<AppCompatTextView>(ViewIds.lblSubmit).setOnClickListener { onSubmitClicked(this, it) }
            findViewById<AppCompatTextView>(ViewIds.lblTitle).setOnClickListener { onConfirmClicked(this, it) }
        }

        // The screen stays on when the app setting asks for it or while the device is charging.
        if (BraroFenApplication.getApp().isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Phones are locked to portrait; tablets keep the orientation free.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver)

        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first ENTER of a key repeat confirms, and a null event counts as a repeat.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event?.run { repeatCount == 0 } ?: false) {
            val locationFragment = supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment }

            if (locationFragment != null) {
                ((supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment }) as LocationModeFragment).triggerConfirm()
            }
        } else if (keyCode == KeyEvent.KEYCODE_F10) {
            showError("")
        } else if (keyCode == KeyEvent.KEYCODE_F5) {
            submitRequest()
        } else if (keyCode == KeyEvent.KEYCODE_F4) {
            showExitConfirmation()
        } else if (keyCode == KeyEvent.KEYCODE_F1) {
            toggleShortcuts()
        } else if (keyCode == KeyEvent.KEYCODE_F8) {
            showConfirmDialog()
        }

        // Every key, including the handled shortcuts, is still passed to the superclass.
        return super.onKeyUp(keyCode, event)
    }

    @SuppressLint("MissingSuperCall")
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Delays hiding the system bars until the first layout has had time to happen.
        scheduleDelayed(100)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Activity fields are restored again here, then the application's own saved state.
        restoreState(savedInstanceState)

        val v = scanApp as BraroFenApplication
        v.restoreState(savedInstanceState)
    }

    companion object {
        /**
         * Back-stack name shared by every push and pop of the location picker.
         */
        const val LOCATION = "Location"

    }

}
