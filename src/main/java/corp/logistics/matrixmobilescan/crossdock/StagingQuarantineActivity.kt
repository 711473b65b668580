/*
 * Runs a barcode-scanning crossdock screen that moves packages from a From location area to a To
 * location area in the staging, trip staging, quarantine and review modes. onPostCreate reads the
 * "mode" extra into ScanViewModel and opens either IntermediateModeFragment or a location screen;
 * choosing a From area loads its packages through refreshPackages, and choosing a To area shows
 * the package list. Each scan goes onScan → moveByLabel → moveList, which stamps the packages and
 * either uploads them or saves them through LocalDataStore. Every server call goes through
 * sendRequest, which records downloadType, and onNetworkResult uses that field to decide how to
 * apply the response. Pushes broadcast locally under "xdock" update the milestones and the package
 * list.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.MatrixMobileCrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.brarofen.ScanMessageAdapter
import org.json.JSONException
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.scanner.AppUtils
import app.ui.AddGoodsConditionDialog
import app.ui.BarcodeEntryFragment
import app.ui.CrossdockHelper
import app.ui.GcListFragment
import app.ui.GoodsConditionDialog
import app.ui.IntermediateModeFragment
import app.ui.LocationAreaAdapter
import app.ui.LocationFragment
import app.ui.LocationFragment.LocationType
import app.ui.LocationModeFragment
import app.ui.PkgReviewFragment
import app.ui.ReloadFragment
import app.ui.PackageListViewModel
import app.ui.ScanViewModel
import app.ui.WaitFragment
import app.ui.PackageListFragment
import java.util.ArrayList
import java.util.Date

/**
 * Fragments and dialogs hosted in R.id.mainContent call back through these interfaces. The
 * callbacks turn the user's choices into view-model updates, fragment replacements or server
 * requests, so the activity stays the single place where screen flow is decided.
 */
internal class StagingQuarantineActivity : ScanActivity(),
    NetworkListener, LocationFragment.LocationSelectionListener, PackageListFragment.OnListFragmentInteractionListener,
    LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener, ReloadFragment.ReloadListener,
    BarcodeEntryFragment.BarcodeEntryListener, IntermediateModeFragment.LocationSelectListener,
    AddGoodsConditionDialog.ConditionListener, GcListFragment.OnGcRemoveListener, GoodsConditionDialog.OnStatusSelectedListener {
    /**
     * One NetworkFragment serves every request. sendRequest sets its URL just before each
     * download, and results arrive through onNetworkResult.
     */
    private lateinit var networkFragment: NetworkFragment
    /**
     * Area that packages are moved out of, null until chosen. refreshPackages,
     * requestReviewPackages and moveList dereference it with !!, so they need it set first. The
     * push receiver only adds new packages located in it, and a GetTrip response may set it from
     * the trip's packages.
     */
    private var fromLocationArea: MBLXDockLocationArea? = null

    /**
     * Type of the most recent request sent. sendRequest overwrites it on every call and
     * onNetworkResult branches on it.
     */
    private lateinit var downloadType: DownloadType
    /**
     * Root view. Child 0 is the inflated activity layout; toggleShortcuts treats a second child as
     * the shortcut overlay.
     */
    private lateinit var mainLayout: FrameLayout
    /**
     * Replaced wholesale by Refresh and GetTrip responses when they carry milestones, and merged
     * by the push receiver. isValidForMove searches it.
     */
    private var milestones = ArrayList<MBLMilestoneInstance>()
    /**
     * Goods condition whose delete request is outstanding. It is set by onGcRemoved and used and
     * cleared by the DeletePackageGC response.
     */
    private var pendingGoodsCondition: MBLPackageGC? = null
    /**
     * Handler() binds to the looper of the thread that builds the activity, so the runnables below
     * run on the UI thread.
     */
    private val handler = Handler()

    /**
     * Combines the immersive-sticky flags so the status and navigation bars stay hidden until the
     * user swipes. hideBarsAndScheduleFullscreen posts it 300 ms after hiding the action bar.
     */
    @SuppressLint("InlinedApi")
    private val systemUiRunnable: Runnable = Runnable {
        findViewById<CoordinatorLayout>(R.id.coordinatorLayout).systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
    /**
     * hideBarsAndScheduleFullscreen cancels any pending post of this runnable so a queued show
     * cannot undo a hide.
     */
    private val showActionBarRunnable: Runnable = Runnable {
        supportActionBar?.show()
    }
    /**
     * postHideDelayed schedules this runnable, so every delayed hide goes through the same
     * action-bar and system-UI steps.
     */
    private val hideBarsRunnable: Runnable = Runnable { hideBarsAndScheduleFullscreen() }

    /**
     * ViewModelLazy creates the model on first access from this activity's ViewModelStore and
     * default factory, the same as by viewModels(). The model therefore survives configuration
     * changes.
     */
    private val viewModel: ScanViewModel by ViewModelLazy(
        ScanViewModel::class,
        { viewModelStore }, { defaultViewModelProviderFactory }
    )
    /**
     * History shown in rvMessages. Only error messages are appended, and the whole list is handed
     * to a fresh adapter on every message.
     */
    private var messages: MutableList<ScanMessage> = ArrayList()
    /**
     * Filled only while handling a GetTrip response, with one entry per kept package. Three
     * packages in one area add that area three times, and the filter dialog lists every entry.
     */
    private var locationAreas: MutableList<MBLXDockLocationArea> = ArrayList()

    /**
     * Builds the view tree inside a FrameLayout so that toggleShortcuts can lay an overlay over
     * it. Also prepares the bottom sheet, the network fragment, the push receiver, the
     * keep-screen-on flag and the orientation lock.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainLayout = FrameLayout(this)
        val inflater = layoutInflater
        // The view is inflated with no parent and then added to mainLayout, so mainLayout becomes
        // the content view instead of the inflated root.
        val views = inflater.inflate(R.layout.activity_receiving_full, null, false)
        mainLayout.addView(views)
        setContentView(mainLayout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val sheet = findViewById<View>(R.id.bottom_sheet)
        val behavior = BottomSheetBehavior.from(sheet)
        // CrossdockHelper sizes the bottom sheet's peek height from lblCurrentMessage once layout
        // has happened.
        CrossdockHelper.setPeekHeightOnLayout(mainLayout, R.id.lblCurrentMessage, behavior)
        setupLabels()
        // The package-list endpoint is only the starting URL; sendRequest replaces it before every
        // download.
        networkFragment = NetworkFragment.newInstance(
            supportFragmentManager,
            BraroFenService.activePackagesForLocationAreaEndpoint
        )
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        val list = findViewById<RecyclerView>(R.id.rvMessages)
        list.layoutManager = mLayoutManager
        // pushReceiver stays registered for the whole activity lifetime and is removed in
        // onDestroy.
        val ifilter = IntentFilter("xdock")
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, ifilter)
        val application = BraroFenApplication.getInstance()
        // Checked once at creation, so plugging or unplugging the charger later does not change
        // the flag.
        if (application.isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Devices that are not tablets are locked to portrait; tablets may rotate.
        if (!resources.getBoolean(R.bool.isTablet)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The first hide of the bars runs 100 ms after creation, once the window exists.
        postHideDelayed(100)
        // start always supplies the "mode" extra. The non-null cast throws if the activity is
        // launched without it.
        val type = intent.getSerializableExtra("mode") as LocationAreaFunctionType
        viewModel.setFunctionType(type)
        // Only Trip_Staging makes the From and selected-location labels open the location filter
        // dialog; in every other mode their click listeners are removed.
        viewModel.getModeType.observe(this) {
            if (it == LocationAreaFunctionType.Trip_Staging) {
                findViewById<AppCompatTextView>(R.id.lblFromLocation).setOnClickListener(
                    shortcutClickListener
                )
                findViewById<AppCompatTextView>(R.id.lblSelectedLocation).setOnClickListener(
                    shortcutClickListener
                )
            } else {
                findViewById<AppCompatTextView>(R.id.lblFromLocation).setOnClickListener(null)
                findViewById<AppCompatTextView>(R.id.lblSelectedLocation).setOnClickListener(null)
            }
        }
        // Searches the configured areas for one whose function type is Intermediate, stopping at
        // the first match.
        val areas = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
        var found: MBLXDockLocationArea? = null
        for (area in areas) {
            if (area.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Intermediate.typeId) {
                found = area
                break
            }
        }
        // With an intermediate area configured, the flow starts at IntermediateModeFragment.
        // Otherwise it opens From selection: a plain From screen for Quarantine and FromTrip for
        // every other mode.
        if (found != null) {
            showIntermediateMode()
        } else {
            // Read right after setFunctionType above; the !! assumes the mode is already present.
            val funcType = viewModel.getModeType.value!!
            openLocationScreen(
                if (funcType == LocationAreaFunctionType.Quarantine) LocationType.From else LocationType.FromTrip,
                null
            )
        }
        // Fires whenever the To area changes, including a reset to null from confirmExit, in which
        // case lblToLocation is cleared.
        viewModel.locationArea.observe(this) {
            // A To area equal to From is refused and the To screen opens again, so From and To
            // never match in the labels.
            if (it != null && it == fromLocationArea) {
                viewModel.setScanMessage(
                    ScanMessage(
                        "Cant set the same location as From",
                        true,
                        Date()
                    )
                )
                openLocationScreen(LocationType.To, null)
                return@observe
            }
            findViewById<AppCompatTextView>(R.id.lblToLocation).text = it?.LOCATION_AREA_NAME
            val modeType = viewModel.getModeType.value!!
            // Shows the mode with underscores replaced by spaces, so Trip_Staging reads "Trip
            // Staging".
            findViewById<AppCompatTextView>(R.id.lblMode)
                .text = modeType.name.replace("_", " ")
            // Staging shows nothing more here, Review fetches the quarantine review packages, and
            // every other mode opens the package list.
            if (modeType != LocationAreaFunctionType.Staging && modeType != LocationAreaFunctionType.Review) {
                showPackageListFragment()
            } else if (modeType == LocationAreaFunctionType.Review) {
                requestReviewPackages()
            }
        }

        findViewById<ImageView>(R.id.imgExit).setOnClickListener {
            confirmExit()
        }
        findViewById<AppCompatTextView>(R.id.lblMode).setOnClickListener(
            locationClickListener
        )
        findViewById<AppCompatTextView>(R.id.lblToLocation).setOnClickListener(
            locationClickListener
        )

        // Every message replaces the banner text, but only errors are kept in the history list.
        // Errors also turn the banner red and call AppUtils.alertUser.
        viewModel.scanMessage.observe(this) {
            if (it.isError) {
                messages.add(it)
            }
            // A new adapter is set for each message instead of notifying the existing one.
            findViewById<RecyclerView>(R.id.rvMessages).adapter = ScanMessageAdapter(messages)
            val label = findViewById<TextView>(R.id.lblMessage)
            label.text = it.message
            if (it.isError) {
                label.setBackgroundColor(Color.RED)
                label.setTextColor(Color.WHITE)
                AppUtils.alertUser(this)
            } else {
                label.setBackgroundColor(Color.WHITE)
                label.setTextColor(Color.BLACK)
            }
        }
        // Driven by the location filter dialog and by GetTrip responses, which select the trip's
        // From area.
        viewModel.selectedLocationArea.observe(this) {
            findViewById<AppCompatTextView>(R.id.lblSelectedLocation).text =
                "Location ${it.LOCATION_AREA_NAME}"
        }
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy so no push can reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver)
        super.onDestroy()
    }

    /**
     * Back goes through the same path as the exit button and F4, so intermediate-mode handling
     * applies to it as well.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Function keys: F1 toggles the shortcut overlay, F10 opens To selection, F4 exits and F5
        // reloads packages. super.onKeyUp still runs for every key, so none of these is consumed
        // here.
        when (keyCode) {
            KeyEvent.KEYCODE_F1 ->
                toggleShortcuts()
            KeyEvent.KEYCODE_F10 ->
                openLocationScreen(LocationType.To, null)
            KeyEvent.KEYCODE_F4 ->
                confirmExit()
            KeyEvent.KEYCODE_F5 ->
                refreshPackages()
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Refocus, for example after a dialog closes, re-hides the bars 200 ms later because
            // the system may have shown them.
            postHideDelayed(200)
        }
    }

    /**
     * Whatever the review decided, the mode returns to the one from the launch intent, the From
     * area's packages are reloaded and To selection opens.
     */
    override fun onReviewDecision(removed: Boolean, packages: ArrayList<MBLXDockPkg>?) {
        viewModel.setFunctionType(intent.getSerializableExtra("mode") as LocationAreaFunctionType)
        refreshPackages()

        openLocationScreen(LocationType.To, null)
    }

    override fun onRefreshRequested() {
        refreshPackages()
    }

    /**
     * Names the outstanding request. sendRequest shows a WaitFragment for the three
     * goods-condition types, and onNetworkResult does not replace the goods-condition list for
     * those types because their branches update it themselves.
     */
    private enum class DownloadType {
        PackageNotFound,
        MasterNotFound,
        Refresh,
        ReviewPackages,
        GetTrip,
        GoodConditions,
        InsertPackageGC,
        DeletePackageGC
    }

    override fun onReloadRequested() {
        // The !! requires a ReloadFragment to be present; after it is removed the packages are
        // requested again.
        val trans = supportFragmentManager.beginTransaction()
        trans.remove(supportFragmentManager.fragments.firstOrNull { it is ReloadFragment }!!).commit()
        refreshPackages()
    }

    override fun onBarcodeSubmitted(data: String) {
        // Typed barcodes take the same path as hardware scans.
        onScan(data)
    }

    override fun onPackageClicked(selectedPkg: MBLXDockPkg) {
        // Tapping a package opens its goods-condition list.
        openGcList(selectedPkg)
    }

    override fun onPackageListRefreshRequested() {
        refreshPackages()
    }

    override fun onUndoRequested() {
    }

    override fun onScanRequested() {
    }

    /**
     * A From choice is stored, shown, refreshed and followed by To selection. A To choice goes to
     * the view model and is followed by From selection again: IntermediateFrom in Quarantine and
     * FromTrip in every other mode.
     */
    override fun onLocationSelected(
        selectingFrom: Boolean,
        locationArea: MBLXDockLocationArea
    ) {
        if (selectingFrom) {
            fromLocationArea = locationArea
            findViewById<AppCompatTextView>(R.id.lblFromLocation).text = locationArea.LOCATION_AREA_NAME
            refreshPackages()
        } else {
            viewModel.setLocationArea(locationArea)
        }
        openLocationScreen(
            if (selectingFrom) LocationType.To else {
                if (viewModel.getModeType.value == LocationAreaFunctionType.Quarantine && !selectingFrom) LocationType.IntermediateFrom
                else if (viewModel.getModeType.value!! == LocationAreaFunctionType.Quarantine) LocationType.From
                else LocationType.FromTrip
            }, null
        )
    }

    /**
     * Shown as an error; the location screen stays as it was.
     */
    override fun onUnknownLocation(locationData: String) {
        viewModel.setScanMessage(
            ScanMessage(
                "$locationData location was not found",
                true,
                Date()
            )
        )
    }

    override fun onTripIdEntered(tripId: Int) {
        // Hides the bars and pushes a WaitFragment under "Wait"; finishLoading pops it when it is
        // present.
        hideBarsAndScheduleFullscreen()
        supportFragmentManager.beginTransaction().replace(R.id.mainContent, WaitFragment())
            .addToBackStack("Wait").commit()
        // The request combines the trip id with the user's business unit, entity, upper-case
        // alias, author and device. The GetTrip response then builds the package list and picks
        // the From area.
        val request = CrossdockRequest()
        request.BUSINESS_UNIT_ID = app.user.selectedBU.BUSINESS_UNIT_ID
        request.TRIP_INSTANCE_ID = tripId
        request.ENTITY_ID = (app as BraroFenApplication).entityId
        request.LOCATION_ALIAS = (app as BraroFenApplication).aliasUpper
        request.EVENT_DATETIME = Date()
        request.AUTHOR = app.userName
        request.HANDHELD_EQUIPMENT_ID = app.deviceInfo
        sendRequest(BraroFenService.packagesForLoadingEndpoint, request, DownloadType.GetTrip)
    }

    override fun onLocationSelected(
        area: MBLXDockLocationArea?,
        locationType: LocationType
    ) {
        // Branch for To selections, which covers every location type except From, IntermediateFrom
        // and FromTrip.
        if (locationType != LocationType.From && locationType != LocationType.IntermediateFrom
            && locationType != LocationType.FromTrip
        ) {
            // A To area different from From is accepted; the same area posts an error and leaves
            // the To area unchanged.
            if (area != null && area != fromLocationArea) {
                viewModel.setLocationArea(area)
            } else if (area == fromLocationArea) {
                viewModel.setScanMessage(
                    ScanMessage(
                        "Cant set the same location as From",
                        true,
                        Date()
                    )
                )
            }
            // If a To area is already set, the package list is shown; otherwise From selection
            // reopens, FromTrip outside Quarantine.
            if (viewModel.locationArea.value != null) {
                showPackageListFragment()
                return
            }
            openLocationScreen(
                if (viewModel.getModeType.value!! != LocationAreaFunctionType.Quarantine) LocationType.FromTrip
                else LocationType.From, null
            )
            return
        }
        // Branch for From selections. A From area equal to the current To area is refused with an
        // error.
        if (viewModel.locationArea.value != null
            && area == viewModel.locationArea.value
        ) {
            viewModel.setScanMessage(
                ScanMessage(
                    "Cant set the same location as From",
                    true,
                    Date()
                )
            )
            return
        }
        // A null From area ends the activity.
        if (area == null) {
            finish()
            return
        }
        fromLocationArea = area
        val funcType = viewModel.getModeType.value!!
        // Trip_Staging shows the area code, which the GetTrip handling has replaced with the trip
        // instance id, and skips the refresh because the trip response already holds the packages.
        if (funcType != LocationAreaFunctionType.Trip_Staging) {
            findViewById<AppCompatTextView>(R.id.lblFromLocation).text = area.LOCATION_AREA_NAME
            refreshPackages()
        } else {
            findViewById<AppCompatTextView>(R.id.lblFromLocation).text = area.LOCATION_AREA_CODE
        }
        // With no To area yet, To selection opens next; otherwise the package list appears
        // directly.
        if (viewModel.locationArea.value == null) {
            openLocationScreen(LocationType.To, null)
        } else {
            // Moving out of an intermediate area while quarantining means releasing from quarantine
            if (viewModel.getModeType.value == LocationAreaFunctionType.Quarantine
                && viewModel.locationArea.value != null
                && viewModel.locationArea.value!!.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Intermediate.typeId
            ) {
                // Switches the view-model mode, so moveList later picks the remove-from-quarantine
                // endpoint.
                viewModel.setFunctionType(LocationAreaFunctionType.Remove_From_Quarantine)
            }
            showPackageListFragment()
        }
    }

    override fun onModeChosen(newMode: LocationAreaFunctionType): Boolean {
        // Accepts any mode without acting on it.
        return true
    }

    override fun updateStatus(counter: Int, max: Int) {
    }

    override fun finishLoading() {
        // popBackStack removes the newest back-stack entry, which is the "Wait" entry when
        // sendRequest or onTripIdEntered added it last.
        if (supportFragmentManager.fragments.firstOrNull { it is WaitFragment } != null) {
            supportFragmentManager.popBackStack()
        }
    }

    override fun getNetworkInfo(): NetworkInfo? {
        // activeNetworkInfo is null when there is no active network.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    override fun onCloseRequested() {
        TODO("Not yet implemented")
    }

    override fun cancelTask() {
        TODO("not implemented")
    }

    override fun onInputCleared() {
    }

    override fun onConditionSaved(
        dialog: DialogFragment,
        pkg: MBLXDockPkg,
        gcItem: MBLPackageGC
    ) {
        // The dialog closes before the request goes out. The response, handled as InsertPackageGC,
        // adds the saved conditions to the list.
        dialog.dismiss()
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = arrayListOf(pkg)
        request.GOODS_CONDITIONS = arrayListOf(gcItem)
        sendRequest(BraroFenService.insertPackageGCEndpoint, request, DownloadType.InsertPackageGC)
    }

    /**
     * Sends the delete and remembers the condition, so the DeletePackageGC response can remove
     * that exact object from the shared list.
     */
    override fun onGcRemoved(mblPackageGC: MBLPackageGC) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.GOODS_CONDITIONS = arrayListOf(mblPackageGC)
        sendRequest(BraroFenService.deletePackageGCEndpoint, request, DownloadType.DeletePackageGC)
        pendingGoodsCondition = mblPackageGC
    }

    override fun onNetworkResult(result: String) {
        try {
            // All responses are parsed as CrossdockResponse whatever endpoint produced them. Parse
            // failures land in the catch below.
            val response = AppUtils.gson.fromJson(result, CrossdockResponse::class.java)
            // An error needs both a positive code and a non-empty message. For example, code 3
            // with an empty message is handled as a success.
            if (response.errorCode > 0 && response.errorMessage.isNotEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(response.errorMessage)
                    .setPositiveButton(android.R.string.ok, this::dismissDialog)
                    .show()
                // On error the current package list is handed back to the view model unchanged,
                // and processing stops.
                if (viewModel.getPackages.value != null)
                    viewModel.setXdockPackageList(viewModel.getPackages.value!!)
                return
            }

            // The goods-condition list is replaced from the response when goods conditions are in
            // use (GC_DTQ, or GOODS_CONDITIONS in the display setting). The three goods-condition
            // request types are excluded because their own branches edit the list.
            if (((app as BraroFenApplication).configData.CrossdockResponse.GC_DTQ
                        || (app as BraroFenApplication).configData.CrossdockResponse.PACKAGE_LIST_DISPLAY.contains("GOODS_CONDITIONS"))
                && downloadType != DownloadType.GoodConditions
                && downloadType != DownloadType.InsertPackageGC
                && downloadType != DownloadType.DeletePackageGC
            ) {
                viewModel.setGcPackageList(response.GOODS_CONDITIONS)
            }

            // Set for every non-error response, including goods-condition responses.
            viewModel.setFreightBondList(response.FREIGHT_BONDS)
            when (downloadType) {
                // A refresh replaces the package list. Milestones are replaced only when the
                // response includes them, so a response without them keeps the old ones.
                DownloadType.Refresh -> {
                    CrossdockHelper.assignShipmentRouting(response)
                    viewModel.setXdockPackageList(response.PACKAGES)
                    if (response.MILESTONES != null) milestones = response.MILESTONES!!
                }
                DownloadType.GoodConditions -> viewModel.removeClearedGoodsConditions(response.GOODS_CONDITIONS)
                // The review list reuses the package list in the view model before the review
                // screen is shown, and showReviewFragment reads it back.
                DownloadType.ReviewPackages -> {
                    viewModel.setXdockPackageList(response.PACKAGES)
                    Log.d("SQActivity", "Review Count: ${response.PACKAGES.size}")
                    showReviewFragment()
                }
                // Keeps only packages with a positive area id, sorted by that id, so the first
                // kept package has the lowest id. Example: ids 0, 12, 5 are sorted to 0, 5, 12; 0
                // is dropped, and area 5 becomes From with its code replaced by the trip instance
                // id.
                DownloadType.GetTrip -> {
                    if (response.TRIP != null) {
                        CrossdockHelper.assignShipmentRouting(response)
                        val list = ArrayList<MBLXDockPkg>()
                        val packages = response.PACKAGES.sortedWith(compareBy { it.LOCATION_AREA_ID })
                        for (pkg in packages) {
                            if (pkg.LOCATION_AREA_ID > 0) {
                                // Looks up the package's area in the configured areas. If none
                                // matches, the foundArea!! below throws and the catch reports it.
                                var foundArea: MBLXDockLocationArea? = null
                                for (lArea in (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas) {
                                    if (lArea.LOCATION_AREA_ID == pkg.LOCATION_AREA_ID) {
                                        foundArea = lArea
                                        break
                                    }
                                }
                                // The From area's code is overwritten with the trip instance id.
                                // This changes the area object taken from the location area list,
                                // and onLocationSelected then shows that code in
                                // lblFromLocation.
                                if (fromLocationArea == null) {
                                    foundArea!!.LOCATION_AREA_CODE =
                                        response.TRIP!!.TRIP_INSTANCE_ID.toString()
                                    fromLocationArea = foundArea
                                }
                                // When a To area is already set, packages already sitting in it
                                // are marked scanned.
                                if (viewModel.locationArea.value != null)
                                    pkg.isScanned =
                                        pkg.LOCATION_AREA_ID == viewModel.locationArea.value!!.LOCATION_AREA_ID
                                list.add(pkg)
                                locationAreas.add(foundArea!!)
                            }
                        }
                        // Thrown when no package had a positive area id. The catch shows the
                        // message in an error dialog.
                        if (fromLocationArea == null)
                            throw Exception("Package(s) don't have a location area in this facility")
                        if (response.MILESTONES != null) milestones = response.MILESTONES!!

                        viewModel.setXdockPackageList(list)
                        viewModel.setSelectedLocationArea(fromLocationArea!!)
                        // Goes through the same path as a manual FromTrip choice, which then shows
                        // the list or asks for a To area.
                        onLocationSelected(fromLocationArea, LocationType.FromTrip)
                    } else {
                        // A response without a TRIP gets a simple alert, and the state is left
                        // unchanged.
                        AlertDialog.Builder(this)
                            .setTitle("Trip")
                            .setMessage("Trip Not Found")
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
                DownloadType.InsertPackageGC -> {
                    // Saved conditions are flagged as the user's own. When a list exists they are
                    // appended to it in place; otherwise they become the new list.
                    if (response.GOODS_CONDITIONS != null && response.GOODS_CONDITIONS!!.size > 0) {
                        for (gc in response.GOODS_CONDITIONS!!)
                            gc.IS_MINE = true
                        if (viewModel.getGoodsConditions.value != null)
                            viewModel.getGoodsConditions.value!!.addAll(response.GOODS_CONDITIONS!!)
                        else
                            viewModel.setGcPackageList(response.GOODS_CONDITIONS)
                    }
                }
                DownloadType.DeletePackageGC -> {
                    // Both !! require the goods-condition list and the pending condition to exist
                    // when this response arrives.
                    viewModel.getGoodsConditions.value!!.remove(pendingGoodsCondition)
                    viewModel.setGcPackage(pendingGoodsCondition!!)
                    pendingGoodsCondition = null
                }
                else -> {
                    // Lookup responses for an unknown label. An empty result reads "No package
                    // found!", and otherwise the first package's label and area code are reported,
                    // e.g. "Package P1 found at A12". The message is always posted as an error.
                    val message = if (response.PACKAGES.isEmpty())
                        "No package found!"
                    else if (downloadType == DownloadType.PackageNotFound)
                        "Package ${response.PACKAGES[0].PACKAGE_LABEL} found at ${response.PACKAGES[0].LOCATION_AREA_CODE}"
                    else if (downloadType == DownloadType.MasterNotFound)
                        "Master ${response.PACKAGES[0].MASTER_LABEL} found at ${response.PACKAGES[0].LOCATION_AREA_CODE}"
                    else ""
                    if (response.PACKAGES.isNotEmpty())
                        Log.d("SQActivity", response.PACKAGES[0].toString())
                    viewModel.setScanMessage(ScanMessage(message, true, Date()))
                }
            }
        } catch (e: Exception) {
            // Any failure in parsing or handling ends here. When the cause is a JSONException the
            // raw response text is appended so the bad payload is visible.
            e.printStackTrace()
            AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(e.message + if (e.cause is JSONException) "\n$result" else "")
                .setPositiveButton(android.R.string.ok, this::dismissDialog)
                .show()
            // With no packages loaded, ReloadFragment offers a retry; any existing list is handed
            // back to the view model unchanged.
            if (viewModel.getPackages.value.isNullOrEmpty())
                ReloadFragment.show(supportFragmentManager)
            if (viewModel.getPackages.value != null)
                viewModel.setXdockPackageList(viewModel.getPackages.value!!)
        }
    }

    override fun onScan(data: String) {
        var barcode = data
        val crossdockConfig: MatrixMobileCrossdockResponse =
            (app as BraroFenApplication).configData.CrossdockResponse
        // Each scan first posts an empty non-error message, which clears the banner to white.
        setLocationAreaMessage("", false)
        Log.d("SQActivity", "Begin Process Scan $barcode")
        // Setup counts as done only once a To area exists. Master and package scans are ignored
        // until then.
        val setupDone = viewModel.locationArea.value != null
        Log.d("SQActivity", "Setup Complete $setupDone")
        val locationFragment =
            supportFragmentManager.fragments.firstOrNull { it.javaClass == LocationFragment::class.java }
        // A barcode goes to the location path when a LocationFragment is showing, or when location
        // labels are enabled and the barcode starts with the configured preamble. For example,
        // preamble "LA" of length 2 and barcode "LA0042" give prefix "LA", which matches.
        if (locationFragment == null
            && !(crossdockConfig.LOCATION_AREA_LABEL
                    && !crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE.equals("null", true)
                    && crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0
                    && crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < barcode.length
                    && crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE.startsWith(
                barcode.substring(0, crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), true
            ))
        ) {
            // Master labels use the same preamble test as location labels. The preamble is removed
            // only when MASTER_LABEL_STRIP_PREAMBLE is set, and the result goes through
            // stripCheckDigit.
            if (setupDone && crossdockConfig.MASTER_LABEL
                && !crossdockConfig.MASTER_LABEL_PREAMBLE.equals("null", true)
                && crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH > 0
                && crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH < barcode.length
                && crossdockConfig.MASTER_LABEL_PREAMBLE.startsWith(
                    barcode.substring(0, crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH), true
                )
            ) {
                if (crossdockConfig.MASTER_LABEL_STRIP_PREAMBLE) {
                    barcode = barcode.substring(crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH)
                }
                moveByLabel(
                    LocalDataStore.stripCheckDigit(
                        barcode,
                        crossdockConfig.MASTER_LABEL_USE_CHECK_DIGIT,
                        true
                    ), true
                )
                return
            }
            // With setup done and package labels on, any barcode not taken as a location or master
            // label is tried as a package label. A matching preamble is removed first; otherwise
            // the raw barcode is looked up.
            if (setupDone
                && crossdockConfig.PACKAGE_LABEL
            ) {
                // Check-digit handling applies only when the package preamble matched; a raw
                // barcode is passed to moveByLabel unchanged.
                if (!crossdockConfig.PACKAGE_LABEL_PREAMBLE.equals("null", true)
                    && crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH > 0
                    && crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH < barcode.length
                    && crossdockConfig.PACKAGE_LABEL_PREAMBLE.startsWith(
                        barcode.substring(0, crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH), true
                    )
                ) {
                    barcode = LocalDataStore.stripCheckDigit(
                        barcode.substring(crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH),
                        crossdockConfig.PACKAGE_LABEL_USE_CHECK_DIGIT,
                        true
                    )
                }
                moveByLabel(barcode, false)
                return
            }
            // Without a To area the error is "Setup not complete"; with one, the barcode matched
            // none of the enabled label kinds.
            viewModel.setScanMessage(
                ScanMessage(
                    if (!setupDone) "Setup not complete" else {
                        "Cant identify barcode"
                    }, true, Date()
                )
            )
            return
        }
        // Location label: strip the preamble and hand the code to the location screen
        if (barcode.length >= crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH && crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE.startsWith(
                barcode.substring(
                    0,
                    crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH
                ), true
            )
        ) {
            // Removes a matching preamble, e.g. "LA0042" becomes "0042". This also happens when a
            // LocationFragment is showing, even with location labels disabled.
            barcode = barcode.substring(
                crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH
            )
        }

        // Without a From area the scanned code picks From (From in Quarantine, FromTrip
        // otherwise); after that it picks To.
        openLocationScreen(
            if (fromLocationArea == null) {
                if (viewModel.getModeType.value!! == LocationAreaFunctionType.Quarantine) LocationType.From
                else LocationType.FromTrip
            } else LocationType.To,
            barcode
        )
    }

    private fun setLocationAreaMessage(message: String, isError: Boolean) {
        // Uses ScanMessage's two-argument form, so no date is passed.
        viewModel.setScanMessage(ScanMessage(message, isError))
    }

    /**
     * Has three paths. A code with a LocationFragment showing goes to that fragment. A code
     * without one is resolved against the configured areas. No code opens a mode or location
     * screen for locationType.
     */
    private fun openLocationScreen(
        locationType: LocationType,
        locationCode: String?
    ) {
        val functionType = viewModel.getModeType.value!!

        val location =
            supportFragmentManager.fragments.firstOrNull { it.javaClass == LocationFragment::class.java }
        // A visible LocationFragment resolves the code itself, so none of the logic below runs.
        if (location != null && locationCode != null) {
            (supportFragmentManager.fragments.firstOrNull { it.javaClass == LocationFragment::class.java } as LocationFragment)
                .selectLocationByCode(locationCode)
            return
        }
        if (locationCode != null) {
            // Codes are matched case-insensitively. An unknown code ends at the final return
            // without any message.
            val area = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
                .firstOrNull { it.LOCATION_AREA_CODE.equals(locationCode, true) }
            if (area != null) {
                // An area that is not of Quarantine type and is not From becomes the To area,
                // handed to a visible LocationModeFragment when there is one. In Quarantine mode
                // the reason code is cleared so a new one must be chosen.
                if (area.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Quarantine.typeId
                    && area != fromLocationArea
                ) {
                    if (supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment } != null) {
                        (supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment } as LocationModeFragment)
                            .handleScannedLocation(locationCode, this)
                    } else {
                        viewModel.setLocationArea(area)
                    }
                    if (functionType == LocationAreaFunctionType.Quarantine) {
                        viewModel.setReasonCode(null)
                    }
                    return
                }
                // A Quarantine-type area or the From area in Quarantine mode goes to the mode
                // screen, which is created with the code when none is showing.
                if (functionType == LocationAreaFunctionType.Quarantine) {
                    if (supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment } != null) {
                        (supportFragmentManager.fragments.firstOrNull { it is LocationModeFragment } as LocationModeFragment)
                            .handleScannedLocation(locationCode, this)
                        return
                    }
                    supportFragmentManager.popBackStack("Mode", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    supportFragmentManager.beginTransaction().replace(
                        R.id.mainContent,
                        LocationModeFragment.newInstance(LocationAreaFunctionType.Quarantine, locationCode, true, true, false)
                    ).addToBackStack("Mode").commit()
                    return
                }
                // Outside Quarantine, a Quarantine-type area that is not From reaches this check,
                // fails it and returns without a message.
                if (area == fromLocationArea) {
                    viewModel.setScanMessage(
                        ScanMessage(
                            "Cant set the same location as From",
                            true,
                            Date()
                        )
                    )
                    return
                }
            }
            return
        }
        // Only the To screen is pre-filled, with the From area's code; every other screen starts
        // empty.
        val locationAreaCode = if (locationType == LocationType.To && fromLocationArea != null)
            fromLocationArea!!.LOCATION_AREA_CODE!!
        else ""
        // In both quarantine modes, once From is known and To is not an intermediate area, the
        // mode screen replaces the location screen.
        if ((functionType == LocationAreaFunctionType.Quarantine
                    || functionType == LocationAreaFunctionType.Remove_From_Quarantine)
            && fromLocationArea != null
            && !(viewModel.locationArea.value != null
                    && viewModel.locationArea.value!!.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Intermediate.typeId)
        ) {
            // The earlier "Mode" entry and everything above it are popped first, so repeated calls
            // do not stack mode screens.
            supportFragmentManager.popBackStack("Mode", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().replace(
                R.id.mainContent,
                LocationModeFragment.newInstance(
                    functionType,
                    "",
                    fromLocationArea!!.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Quarantine.typeId,
                    true,
                    false
                )
            ).addToBackStack("Mode").commit()
            return
        }
        // Any earlier "Location" entry is popped first, for the same reason as "Mode" above.
        supportFragmentManager.popBackStack("Location", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The "allowPicklist" extra from start switches to the four-argument
        // LocationFragment.create.
        if (intent.getBooleanExtra("allowPicklist", false)) {
            supportFragmentManager.beginTransaction().replace(
                R.id.mainContent,
                LocationFragment.create(locationType, locationAreaCode, false, true)
            ).addToBackStack("Location").commit()
        } else {
            supportFragmentManager.beginTransaction().replace(
                R.id.mainContent,
                LocationFragment.create(locationType, locationAreaCode)
            ).addToBackStack("Location").commit()
        }
    }

    private fun sendRequest(endpoint: String, request: Any, downloadType: DownloadType) {
        // Only goods-condition requests show a WaitFragment here; package loads and lookups do
        // not.
        if (downloadType == DownloadType.GoodConditions || downloadType == DownloadType.DeletePackageGC
            || downloadType == DownloadType.InsertPackageGC
        ) {
            supportFragmentManager.beginTransaction().replace(R.id.mainContent, WaitFragment())
                .addToBackStack("Wait").commit()
        }
        networkFragment.setUrl(endpoint)
        networkFragment.startDownload(AppUtils.gson.toJson(request))
        // Only the latest request type is held, and onNetworkResult applies each response
        // according to this value.
        this.downloadType = downloadType
    }

    private val pushReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast carries a JSON CrossdockResponse under "pushData".
            val data = intent.getStringExtra("pushData")
            val pushResponse = AppUtils.gson.fromJson(
                data,
                CrossdockResponse::class.java
            )
            // Pushes with a positive STOP_DETAIL_INSTANCE_ID are ignored completely.
            if (pushResponse.STOP_DETAIL_INSTANCE_ID > 0) {
                return
            }
            // Only milestones whose TMS_ENTITY_ID matches a loaded package's inbound stop detail
            // are kept. Each one replaces any entry with the same MILESTONE_INSTANCE_ID, so there
            // is at most one per instance. The list is empty until a Refresh or GetTrip response
            // loads milestones.
            if (pushResponse.MILESTONES != null) {
                for (milestone in pushResponse.MILESTONES!!) {
                    // The safe call plus continue also skips every milestone while no package list
                    // is loaded.
                    viewModel.getPackages.value?.firstOrNull { pkg -> pkg.IB_STOP_DETAIL_INSTANCE_ID == milestone.TMS_ENTITY_ID }
                        ?: continue
                    val m =
                        milestones.firstOrNull { it.MILESTONE_INSTANCE_ID == milestone.MILESTONE_INSTANCE_ID }
                    if (m != null) milestones.remove(m)
                    milestones.add(milestone)
                }
            }
            // A known package whose area code changed (ignoring case) is removed from the list and
            // its old object is passed to setXdockPackage. A known package with the same code is
            // removed and then handled like an unknown one. An unknown package is added only when
            // it sits in the From area, so nothing is added before a From area is chosen.
            if (pushResponse.PACKAGES != null && pushResponse.PACKAGES.size > 0) {
                for (pkg in pushResponse.PACKAGES) {
                    var p = viewModel.getPackages.value?.firstOrNull { p ->
                        p.EM_SHIPMENT_PACKAGE_ID == pkg.EM_SHIPMENT_PACKAGE_ID
                    }
                    if (p != null) {
                        viewModel.getPackages.value?.remove(
                            p
                        )
                        if (!p.LOCATION_AREA_CODE.equals(pkg.LOCATION_AREA_CODE, true))
                            viewModel.setXdockPackage(p)
                        else p = null
                    }
                    if (p == null && (pkg.LOCATION_AREA_ID == fromLocationArea?.LOCATION_AREA_ID)) {
                        viewModel.getPackages.value?.add(pkg)
                        viewModel.setXdockPackage(pkg)
                    }
                }
            }
        }
    }

    /**
     * Attached only in Trip_Staging mode by the mode observer.
     */
    private val shortcutClickListener =
        View.OnClickListener { showLocationFilterDialog() }

    /**
     * Clicking the mode or To label first leaves Review mode for the launch mode and reloads. If
     * To is an intermediate area, From selection reopens; otherwise To selection does.
     */
    private val locationClickListener =
        View.OnClickListener {
            if (viewModel.getModeType.value == LocationAreaFunctionType.Review) {
                viewModel.setFunctionType(intent.getSerializableExtra("mode") as LocationAreaFunctionType)
                refreshPackages()
            }
            if (viewModel.locationArea.value != null
                && viewModel.locationArea.value!!.LOCATION_AREA_FUNCTION_TYPE_ID ==
                LocationAreaFunctionType.Intermediate.typeId
            ) {
                openLocationScreen(
                    when (viewModel.getModeType.value) {
                        LocationAreaFunctionType.Quarantine -> LocationType.IntermediateFrom
                        else -> LocationType.FromTrip
                    }, null
                )
            } else
                openLocationScreen(LocationType.To, null)
        }

    /**
     * Offers the areas collected from the last GetTrip response; picking one sets the view model's
     * selected area.
     */
    private fun showLocationFilterDialog() {
        val adapter = LocationAreaAdapter(this, android.R.layout.simple_list_item_single_choice)
        adapter.addAll(locationAreas)
        AlertDialog.Builder(this)
            .setAdapter(adapter) { dlg, which -> onLocationFilterSelected(adapter, dlg, which) }
            .setTitle("Filter Location")
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * With an intermediate area configured and its screen not showing, exit returns to that screen
     * instead of asking. Otherwise the user confirms before finish.
     */
    private fun confirmExit() {
        val intermediateArea = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
            .firstOrNull { it.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Intermediate.typeId }
        if (intermediateArea != null
            && supportFragmentManager.fragments.firstOrNull { it is IntermediateModeFragment } == null
        ) {
            // With intermediate areas, leaving a mode returns to the intermediate mode screen
            val type = viewModel.getModeType.value!!
            if (type == LocationAreaFunctionType.Remove_From_Quarantine
                || type == LocationAreaFunctionType.Quarantine
            ) {
                // Remove_From_Quarantine goes back to Quarantine and both areas are cleared,
                // undoing the switch made when a From area was chosen.
                viewModel.setFunctionType(LocationAreaFunctionType.Quarantine)
                fromLocationArea = null
                viewModel.setLocationArea(null)
            }
            showIntermediateMode()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(viewModel.getModeType.value?.name?.replace("_", " "))
            .setMessage("Are you sure you want to exit?")
            .setNegativeButton(android.R.string.cancel) { dlg, _ -> dlg.dismiss() }
            .setPositiveButton(android.R.string.yes) { dlg, _ ->
                dlg.dismiss()
                finish()
            }
            .show()
    }

    private fun showIntermediateMode() {
        // Replaced without a back-stack entry, so Back on this screen goes to confirmExit.
        supportFragmentManager.beginTransaction().replace(
            R.id.mainContent,
            IntermediateModeFragment.newInstance()
        ).commit()
    }

    private fun showPackageListFragment() {
        // Only the first entry of supportFragmentManager.fragments is checked. The freight bonds
        // are read once, when the fragment is created.
        if (supportFragmentManager.fragments[0] !is PackageListFragment) {
            supportFragmentManager.popBackStack("PkgList", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().replace(
                R.id.mainContent, PackageListFragment.newInstance(
                    PackageListFragment.ScanDisplayType.Scan,
                    null, PackageListFragment.FilterOption.Count, false, false,
                    true, viewModel.freightBondList.value,
                    false
                )
            ).addToBackStack("PkgList").commit()
        }
    }

    /**
     * Master scans collect every package with that master label; package scans stop at the first
     * match. One invalid or blocked package aborts the whole move.
     */
    private fun moveByLabel(label: String, isMaster: Boolean) {
        val list: ArrayList<MBLXDockPkg> = ArrayList()

        // A null list means nothing has loaded yet; an empty list falls through to the server
        // lookup.
        if (viewModel.getPackages.value == null) {
            setLocationAreaMessage("Packages not loaded yet. Wait and try again!", true)
            return
        }
        val packages = viewModel.getPackages.value!!
        for (pkg in packages) {
            if (isMaster && pkg.MASTER_LABEL.equals(label, true)) {
                if (!isValidForMove(pkg)) {
                    setLocationAreaMessage("$label: ${getString(R.string.require_verified)}", true)
                    return
                }
                // With GC_DTQ, any goods condition on the package's shipment blocks the move until
                // it is cleared.
                if ((app as BraroFenApplication).configData.CrossdockResponse.GC_DTQ
                    && viewModel.getGoodsConditions.value?.isNotEmpty() ?: false
                ) {
                    for (g in viewModel.getGoodsConditions.value!!)
                        if (g.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID) {
                            setLocationAreaMessage(
                                "Clear all goods conditions before you move",
                                true
                            )
                            return
                        }
                }
                list.add(pkg)
            } else if (!isMaster && pkg.PACKAGE_LABEL.equals(label, true)) {
                if (!isValidForMove(pkg)) {
                    setLocationAreaMessage("$label: ${getString(R.string.require_verified)}", true)
                    return
                }
                if ((app as BraroFenApplication).configData.CrossdockResponse.GC_DTQ
                    && viewModel.getGoodsConditions.value?.isNotEmpty() ?: false
                ) {
                    for (g in viewModel.getGoodsConditions.value!!)
                        if (g.EM_SHIPMENT_ID == pkg.EM_SHIPMENT_ID) {
                            setLocationAreaMessage(
                                "Clear all goods conditions before you move",
                                true
                            )
                            return
                        }
                }
                list.add(pkg)
                break
            }
        }
        if (list.isNotEmpty()) {
            moveList(list, isMaster)
            // In Quarantine without a reason code, moveList shows a dialog and returns early, so
            // no "moved" message is posted.
            if (viewModel.getModeType.value != LocationAreaFunctionType.Quarantine || viewModel.reasonCode.value != null)
                setLocationAreaMessage(
                    "$label moved to ${viewModel.locationArea.value!!.LOCATION_AREA_NAME}",
                    false
                )
        } else {
            // Without a From area there is nothing to search, so an unknown label is reported at
            // once.
            if (fromLocationArea == null) {
                setLocationAreaMessage("$label not found or valid", true)
                return
            }
            // Not in the loaded list: ask the server where the label is
            val request = CrossdockHelper.buildCrossdockRequest()
            // The lookup package carries only the scanned label, marking the other label field as
            // null, plus the From area so the server can search from it.
            val p = MBLXDockPkg()
            p.MASTER_LABEL = if (isMaster) label else ""
            p.MASTER_LABELIsNull = !isMaster
            p.EVENT_DATETIME = Date()
            // The safe call followed by !! cannot fail here because the branch above returned when
            // From was null.
            p.LOCATION_AREA_ID = fromLocationArea?.LOCATION_AREA_ID!!
            p.LOCATION_AREA_NAME = fromLocationArea?.LOCATION_AREA_NAME!!
            p.PACKAGE_LABEL = if (isMaster) "" else label
            p.PACKAGE_LABELIsNull = isMaster
            request.PACKAGES = arrayListOf(p)
            val endpoint =
                if (isMaster) BraroFenService.packagesForMasterLabelEndpoint
                else BraroFenService.packagesForPackageLabelEndpoint
            sendRequest(
                endpoint, request, if (isMaster) DownloadType.MasterNotFound
                else DownloadType.PackageNotFound
            )
        }
    }

    private fun moveList(packages: ArrayList<MBLXDockPkg>, master: Boolean) {
        // The request's LOCATION_AREA_ID is the From area, while each package's own
        // LOCATION_AREA_ID is changed to the To area below.
        val request = CrossdockHelper.buildCrossdockRequest()
        request.LOCATION_AREA_ID = fromLocationArea!!.LOCATION_AREA_ID
        for (pkg in packages) {
            if (!isValidForMove(pkg)) {
                setLocationAreaMessage(
                    "${pkg.PACKAGE_LABEL}: ${getString(R.string.require_verified)}",
                    true
                )
                return
            }
            pkg.LAST_UPDATE_SOURCE = app.userName
            pkg.LAST_UPDATE_SOURCEIsNull = false
            pkg.LOCATION_AREA_ID = viewModel.locationArea.value!!.LOCATION_AREA_ID
            pkg.LOCATION_AREA_IDIsNull = false
            pkg.EVENT_DATETIME = Date()
            pkg.EVENT_DATETIMEIsNull = false
            // A master scan sends "Y"; a package scan sends "N" flagged as null.
            pkg.MASTER_SCANNED = if (master) "Y" else "N"
            pkg.MASTER_SCANNEDIsNull = !master
            if (viewModel.getModeType.value == LocationAreaFunctionType.Quarantine) {
                // Quarantine needs a reason code; without one a dialog is shown and nothing is
                // sent.
                if (viewModel.reasonCode.value == null) {
                    AlertDialog.Builder(this)
                        .setTitle("Reason Code Error")
                        .setMessage("Reason Code is required to quarantine!")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return
                }
                pkg.QUARANTINE_REASON_CODE_ID =
                    viewModel.reasonCode.value!!.REASON_CODE_ID
                pkg.QUARANTINE_REASON_CODE_IDIsNull = false
            }
            // Pending packages are excluded from the related-package check below.
            pkg.isPending = true

            pkg.isScanned = true
        }
        request.PACKAGES = packages
        // The view model's search text goes along as the request comment.
        request.COMMENTS = viewModel.searchText
        // SCAN_MODE "BG" uploads right away to the endpoint for the current mode; any other value
        // stores the request through LocalDataStore.savePackage.
        if ((app as BraroFenApplication).configData.CrossdockResponse.SCAN_MODE == "BG") {
            val type = viewModel.getModeType.value!!
            val endpoint = when (type) {
                LocationAreaFunctionType.Quarantine -> BraroFenService.quarantinePackagesEndpoint
                LocationAreaFunctionType.Remove_From_Quarantine -> BraroFenService.removePackagesFromQuarantineEndpoint
                else -> BraroFenService.stagePackagesEndpoint
            }
            CrossdockHelper.uploadDocument(this, endpoint, AppUtils.gson.toJson(request))
        } else {
            LocalDataStore.savePackage(request)
        }
        // Each moved package is pushed to the view model one at a time so the list shows its new
        // state.
        for (pkg in packages) {
            viewModel.setXdockPackage(pkg)
        }
        // The message uses the first package's label, which is the scanned label for master scans
        // as well.
        val label = packages[0].let {
            (if (master) it.MASTER_LABEL else it.PACKAGE_LABEL)
        }

        viewModel.setScanMessage(
            ScanMessage(
                "Moving ${label} to ${viewModel.locationArea.value!!.LOCATION_AREA_CODE}",
                false,
                Date()
            )
        )

        // Quarantining one package asks for the rest of its shipment. For example, if shipment
        // packages A, B and C are loaded and A is scanned, B and C are listed. The second message
        // then replaces the banner, and both are kept in the history.
        if (viewModel.getModeType.value == LocationAreaFunctionType.Quarantine &&
            !master
        ) {
            val pkgs = viewModel.getPackages.value!!
            val related: MutableList<MBLXDockPkg> = java.util.ArrayList()
            for (pkgt in pkgs) {
                if (pkgt.EM_SHIPMENT_ID ==
                    packages[0].EM_SHIPMENT_ID && !pkgt.isPending
                ) {
                    related.add(pkgt)
                }
            }
            if (related.isNotEmpty()) {
                var msg = "Related packages must be quarantined: "
                for (pkgt in related) msg = msg + pkgt.PACKAGE_LABEL + ", "
                setLocationAreaMessage(msg, true)
                setLocationAreaMessage(related.size.toString() + " related packages needs to be moved", true)
            }
        }
    }

    private fun isValidForMove(pkg: MBLXDockPkg): Boolean {
        val application = app as BraroFenApplication
        // Checked only in Staging mode, when RECEIPT_VERIFIED_VALIDATION contains "STAGING" and
        // the package has an inbound stop detail. Every other package is valid.
        if (viewModel.getModeType.value
            == LocationAreaFunctionType.Staging && application.configData.CrossdockResponse.RECEIPT_VERIFIED_VALIDATION.contains(
                "STAGING"
            )
            && !pkg.IB_STOP_DETAIL_INSTANCE_IDIsNull
        ) {
            // Needs a stop-detail-instance milestone for the package's inbound stop detail with a
            // process state other than 100005. When no such milestone exists, the package is
            // refused.
            val milestone = milestones.firstOrNull { it.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.STOPDETAILINSTANCE.numericType && it.TMS_ENTITY_ID == pkg.IB_STOP_DETAIL_INSTANCE_ID }
            return milestone != null && milestone.PROCESS_STATE_TYPE_ID != 100005
        }
        return true
    }

    private fun requestReviewPackages() {
        val request = CrossdockHelper.buildCrossdockRequest()
        // The !! below requires a From area, so Review mode must not reach this before From is
        // chosen.
        val locationAreaId = if (fromLocationArea == null) null
        else (fromLocationArea!!).LOCATION_AREA_ID
        request.LOCATION_AREA_ID = (locationAreaId!!)
        sendRequest(
            BraroFenService.packagesForShipmentsInQuarantineEndpoint,
            request, DownloadType.ReviewPackages
        )
    }

    private fun toggleShortcuts() {
        Log.d("SQActivity", "Layout count before ${mainLayout.childCount}")
        // Two children mean the overlay is showing, so it is removed; otherwise CrossdockHelper
        // adds the labels as a new child.
        if (mainLayout.childCount == 2) {
            mainLayout.removeViewAt(1)
            setLocationAreaMessage("(F1) to display shortcuts", false)
        } else {
            val exitButton: ImageView = findViewById(R.id.imgExit)
            val modeButton = findViewById<AppCompatTextView>(R.id.lblMode)
            // Show some keyboard shortcuts
            var pkgList: FrameLayout? = null
            // The package-list container is labelled only while a PackageListFragment is present.
            val xdock = supportFragmentManager.fragments.firstOrNull { it is PackageListFragment }
            if (xdock != null)
                pkgList = findViewById(R.id.pkgListContainer)

            CrossdockHelper.addFunctionKeyLabels(this, mainLayout, exitButton, null, modeButton, pkgList)
            Log.d("SQActivity", "Layout count after ${mainLayout.childCount}")
            setLocationAreaMessage("(F1) to hide shortcuts", false)
        }
    }

    /**
     * Hides the action bar and schedules hiding the system ui.
     */
    private fun hideBarsAndScheduleFullscreen() {
        supportActionBar?.hide()
        // Cancels a pending action-bar show so it cannot reappear after this hide.
        handler.removeCallbacks(showActionBarRunnable)
        handler.postDelayed(systemUiRunnable, 300)
    }

    private fun postHideDelayed(milliseconds: Int) {
        // Cancels any earlier scheduled hide, so only the last call's delay counts. For example, a
        // 200 ms call made 50 ms after a 100 ms call runs once, 250 ms after the first.
        handler.removeCallbacks(hideBarsRunnable)
        handler.postDelayed(hideBarsRunnable, milliseconds.toLong())
    }

    /**
     * An existing review screen is kept. The PackageListViewModel gets the current packages, which must be
     * loaded.
     */
    private fun showReviewFragment() {
        val fragment = supportFragmentManager.fragments.firstOrNull { it is PkgReviewFragment }
        if (fragment == null) {
            supportFragmentManager.popBackStack("Review", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // ViewModelProvider(this) returns the activity-scoped instance, so the review screen
            // reads the packages placed in it here.
            val model: PackageListViewModel =
                ViewModelProvider(this).get(PackageListViewModel::class.java)
            model.setPackages(viewModel.getPackages.value!!)
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(
                    R.id.mainContent,
                    PkgReviewFragment.newInstance(PkgReviewFragment.DisplayType.FacilityReview)
                )
                .addToBackStack("Review").commit()
        }
    }

    private fun refreshPackages() {
        // Always reloads the From area's active packages, which requires From to be set; the
        // response replaces the list and the milestones.
        val request = CrossdockHelper.buildCrossdockRequest()
        request.LOCATION_AREA_ID = (fromLocationArea!!).LOCATION_AREA_ID
        sendRequest(
            BraroFenService.activePackagesForLocationAreaEndpoint,
            request, DownloadType.Refresh
        )
    }

    /**
     * Placeholder texts until areas are chosen; the previous-arrow image stays invisible in this
     * screen.
     */
    @SuppressLint("SetTextI18n")
    private fun setupLabels() {
        findViewById<AppCompatTextView>(R.id.lblSelectedLocation).text = "Location Area"
        findViewById<ImageView>(R.id.imgPrevious).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.lblFromLocation).text = "Area"
        findViewById<AppCompatTextView>(R.id.lblToLocation).text = "Area"
    }

    private fun onLocationFilterSelected(adapter: LocationAreaAdapter, dlg: DialogInterface, which: Int) {
        val selected = adapter.getItem(which)
        // getItem can return null for a bad position, so the !! expects a valid selection.
        viewModel.setSelectedLocationArea(selected!!)
        dlg.dismiss()
    }

    /**
     * Matches DialogInterface.OnClickListener, so it can be passed as this::dismissDialog.
     */
    private fun dismissDialog(dlg: DialogInterface, which: Int) {
        dlg.dismiss()
    }

    /**
     * These strings must match the items added in onPackageSelected exactly.
     */
    private fun onPackageActionSelected(
        items: ArrayAdapter<String>, pkg: MBLXDockPkg,
        bond: MBLFreightBond?, dlg: DialogInterface, which: Int
    ) {
        // "Move" always uses the package-label path, never the master path.
        when (items.getItem(which)) {
            "Add Goods Condition" -> addGoodsCondition(pkg)
            "Clear Goods Condition" -> openGcList(pkg)
            "Move" -> moveByLabel(pkg.PACKAGE_LABEL!!, false)
            "Bond Details" -> CrossdockHelper.showBondDetails(bond, this)
        }
        // The menu closes after any choice, including text that matches none of the cases.
        dlg.dismiss()
    }

    companion object {
        /**
         * The only launch path shown; it supplies the "mode" extra that onPostCreate requires and
         * the "allowPicklist" flag read in openLocationScreen.
         */
        fun start(context: Context, mode: LocationAreaFunctionType, showPickList: Boolean = false) {
            val intent = Intent(context, StagingQuarantineActivity::class.java)
            intent.putExtra("mode", mode)
            intent.putExtra("allowPicklist", showPickList)
            context.startActivity(intent)
        }
    }

    private fun addGoodsCondition(pkg: MBLXDockPkg) {
        // The dialog reports a saved condition back through onConditionSaved.
        val dialog = AddGoodsConditionDialog(pkg)
        dialog.show(supportFragmentManager, "Add Goods Condition")
    }

    private fun openGcList(pkg: MBLXDockPkg) {
        // The second argument is the inverse of GC_DTQ. The list is added under "GCList", so Back
        // returns to the previous screen.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(
                R.id.mainContent, GcListFragment.newInstance(
                    pkg,
                    !(app as BraroFenApplication).configData.CrossdockResponse.GC_DTQ
                )
            )
            .addToBackStack("GCList").commit()
    }

    override fun onGoodsConditionsUpdated(
        item: MenuItem,
        dialog: DialogFragment,
        pkg: MBLXDockPkg,
        gcList: ArrayList<MBLPackageGC>
    ) {
        // The response, handled as GoodConditions, removes the cleared conditions from the view
        // model.
        dialog.dismiss()
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = arrayListOf(pkg)
        request.GOODS_CONDITIONS = gcList
        sendRequest(
            BraroFenService.clearGoodsConditionEndpoint,
            request, DownloadType.GoodConditions
        )
    }

    override fun onPackageSelected(selectedPkg: MBLXDockPkg, bond: MBLFreightBond?) {
        // Scanned packages get no action menu at all.
        if (selectedPkg.isScanned) return
        val items: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1
        )
        // "Move" is always offered. Goods-condition items depend on GC and GC_DTQ, and "Bond
        // Details" appears only with a bond. The texts must match the cases in
        // onPackageActionSelected.
        items.add("Move")
        if (!selectedPkg.isScanned
            && (app as BraroFenApplication).configData.CrossdockResponse.GC
        ) items.add("Add Goods Condition")
        if ((app as BraroFenApplication).configData.CrossdockResponse.GC_DTQ
            && viewModel.getGoodsConditions.value != null
            && viewModel.getGoodsConditions.value!!.isNotEmpty()
        ) {
            // A single goods condition on the same shipment is enough to offer clearing.
            for (gc in viewModel.getGoodsConditions.value!!) {
                if (gc.EM_SHIPMENT_ID == selectedPkg.EM_SHIPMENT_ID) {
                    items.add("Clear Goods Condition")
                    break
                }
            }
        }
        if (bond != null) items.add("Bond Details")
        AlertDialog.Builder(this)
            .setTitle("Package " + selectedPkg.PACKAGE_LABEL)
            .setAdapter(items) { dlg, which ->
                onPackageActionSelected(
                    items, selectedPkg,
                    bond, dlg, which
                )
            }
            .setNegativeButton(android.R.string.cancel) { dlg, which ->
                dlg.dismiss()
            }
            .show()
    }
}
