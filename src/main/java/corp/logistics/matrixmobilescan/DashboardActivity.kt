/*
 * Drives the app's home screen: it turns the server's mobile configuration into dashboard cards
 * and drawer menu entries, and opens the feature screens behind them. Each time the activity
 * resumes, navigateByConfig checks what setup is still missing. That means one of four things:
 * validating the location alias, sending the user to Settings, fetching the user configuration, or
 * building the cards. Requests go out through requestData and the shared NetworkFragment. The
 * reply comes back in onNetworkResult, which uses pendingRequestType to choose the parser and
 * handler. Every successful handler ends by calling navigateByConfig again, so the steps run one
 * after another until the dashboard can be built.
 */
package corp.logistics.matrixmobilescan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.scanner.AppUtils
import app.ui.CheckMode
import app.ui.CrossdockHelper
import com.google.android.material.navigation.NavigationView
import corp.logistics.matrix.core.ConnectionTestActivity
import corp.logistics.matrix.domainobjects.GetMatrixMobileUserConfigDataParams
import corp.logistics.matrix.domainobjects.MasterDataRequest
import corp.logistics.matrix.domainobjects.MasterDataResponse
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc
import corp.logistics.matrixmobilescan.TeldaVia.TeldaViaActivity
import corp.logistics.matrixmobilescan.LoadManager.LoadMgrDashboardActivity
import corp.logistics.matrixmobilescan.Support.R
import corp.logistics.matrixmobilescan.crossdock.BlindReceivingActivity
import corp.logistics.matrixmobilescan.crossdock.BuildMasterActivity
import corp.logistics.matrixmobilescan.crossdock.CheckInOutActivity
import corp.logistics.matrixmobilescan.crossdock.DockSweepActivity
import corp.logistics.matrixmobilescan.crossdock.DownloadTripActivity
import corp.logistics.matrixmobilescan.crossdock.FindActivity
import corp.logistics.matrixmobilescan.crossdock.GatewayActivity
import corp.logistics.matrixmobilescan.crossdock.IntStagingReceivingActivity
import corp.logistics.matrixmobilescan.crossdock.ReceivingLoadingActivity
import corp.logistics.matrixmobilescan.crossdock.StagingQuarantineActivity

/**
 * Besides being the dashboard screen, the activity acts as the drawer's item listener and as the
 * NetworkFragment's callback target, and it receives scanner input through ScanActivity.onScan.
 */
class DashboardActivity : ScanActivity(), NavigationView.OnNavigationItemSelectedListener, NetworkListener {

    /**
     * Set to true in onCreate and cleared the first time buildDashboardItems jumps straight into a
     * single-app feature. A later onResume then shows the dashboard instead of jumping again.
     */
    private var autoNavigate: Boolean = false
    /**
     * requestData starts a download only while this is false.
     */
    private var busy = false
    private lateinit var recycler: RecyclerView
    /**
     * The dashboard content and the progress spinner; requestData and finishLoading crossfade
     * between the two.
     */
    private var contentView: View? = null
    private var loadingView: View? = null
    /**
     * Created once in onCreate and reused for every request; requestData points it at a new URL
     * before each download.
     */
    private lateinit var networkFragment: NetworkFragment
    /**
     * Tells onNetworkResult which JSON type to parse the next network response as.
     */
    private enum class RequestType { CONFIG, LOCATION_ALIAS_CHECK, LOCATION_AREA }
    /**
     * Stays null until the first requestData call; while it is null, onNetworkResult ignores
     * replies.
     */
    private var pendingRequestType: RequestType? = null

    /**
     * buttons and buttonEvents are parallel lists: the label at index i is wired to the listener
     * at the same index. bind reads buttonEvents[i] for every label, so buttonEvents must be at
     * least as long as buttons.
     */
    data class DashboardItem(val header: String,
                             val details: String,
                             val backgroundId: Int,
                             val buttons: List<String>,
                             val buttonEvents: List<View.OnClickListener>)

    /**
     * Shows a fixed list of dashboard cards; to change the cards, a new adapter is assigned (see
     * buildDashboardItems).
     */
    class DashboardAdapter(private val items: List<DashboardItem>) : RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardViewHolder {
            // attachToRoot is false because the RecyclerView attaches the card itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dasboard_card, parent, false)
            return DashboardViewHolder(view)
        }

        override fun onBindViewHolder(holder: DashboardViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        override fun getItemCount() = items.size

        class DashboardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            @SuppressLint("ResourceType")
            fun bind(item: DashboardItem) {
                itemView.findViewById<TextView>(R.id.lblHeader).text = item.header
                itemView.findViewById<TextView>(R.id.lblDetails).text = item.details
                itemView.findViewById<ImageView>(R.id.imgBackground).setImageResource(item.backgroundId)

                // This is the physical screen width in pixels from the system resources, not
                // density-independent units, so the row-size threshold below is in raw pixels.
                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                // Starts above both limits so the very first button always opens a new row.
                var buttonPerRow = 3
                var layoutRow: LinearLayout? = null
                // Holders are recycled, so rows left over from an earlier card must be cleared
                // before new ones are added.
                itemView.findViewById<LinearLayout>(R.id.layButtonRowContainer).removeAllViews()
                for (i in 0 until item.buttons.size) {
                    // A new row starts once the current row is full: two buttons under 250 px,
                    // three above. Example at 1080 px with 5 buttons: the row opens at button 1,
                    // fills with buttons 1–3, and a second row takes buttons 4–5. At 200 px the
                    // rows hold 2, 2 and 1.
                    if ((screenWidth< 250 && buttonPerRow>1)||(screenWidth> 250 && buttonPerRow>2)) {
                        layoutRow = LinearLayout(itemView.context)
                        layoutRow.orientation = LinearLayout.HORIZONTAL
                        layoutRow.layoutParams = android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        itemView.findViewById<LinearLayout>(R.id.layButtonRowContainer).addView(layoutRow)
                        buttonPerRow = 0
                    }

                    val button = Button(itemView.context)
                    button.setPadding(8, 0, 8, 0)
                    button.text = item.buttons[i]
                    button.setOnClickListener(item.buttonEvents[i])

                    // Uses the theme's selectableItemBackground as the button background, which
                    // gives the theme's touch feedback instead of the default button look.
                    val outValue = TypedValue()
                    itemView.context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        outValue, true
                    )
                    val backgroundID = outValue.resourceId
                    button.setBackgroundResource(backgroundID)

                    // Width 0 with weight 1 makes the buttons in a row share its width equally.
                    button.layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                    )
                    button.setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.ceva_select_color
                        )
                    )
                    layoutRow?.addView(button)
                    buttonPerRow++
                }
                // With exactly one action, tapping anywhere on the image runs it. Otherwise the
                // listener is cleared, so a recycled holder does not keep a listener from a
                // previous card.
                if(item.buttons.size==1)
                {
                    itemView.findViewById<ImageView>(R.id.imgBackground).setOnClickListener(item.buttonEvents[0])
                }
                else
                {
                    itemView.findViewById<ImageView>(R.id.imgBackground).setOnClickListener(null)
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        networkFragment = NetworkFragment.newInstance( supportFragmentManager, BraroFenService.configurationEndpoint)
        setSupportActionBar(findViewById(R.id.toolbar))
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val headerText = "Matrix Scan ${app.versionName}"
        navigationView.getHeaderView(0).findViewById<TextView>(R.id.textView).text = headerText
        loadingView=findViewById(R.id.loading_progress)
        contentView=findViewById(R.id.dash_content)
        recycler = findViewById(R.id.rcyDashboard)
        recycler.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        // Allows one automatic jump into a single-app feature after this activity is created.
        autoNavigate=true
        // The MQTT service is started only when the configured endpoint string contains "MQTT".
        if (app.endpoint.contains("MQTT")) {
            val mqtt = Intent(this@DashboardActivity, MQTTService::class.java)
            startService(mqtt)
        }
        // Keeps the screen on when the app-wide setting asks for it or when the device is charging
        // at creation time.
        if(BraroFenApplication.getInstance().isKeepScreenOn || CrossdockHelper.isCharging(this))
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Phones are locked to portrait; devices whose isTablet resource is true keep free
        // rotation.
        if(!resources.getBoolean(R.bool.isTablet)){
            requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Restores the LocalDataStore session that onSaveInstanceState wrote into the bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState : Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore value of members from saved state
        LocalDataStore.restoreSession(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.dashboard, menu)
        return true
    }

    /**
     * Only the settings item is handled here; everything else goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs navigateByConfig on every return to the foreground, so coming back from Settings
     * re-checks the setup and rebuilds or re-requests as needed.
     */
    override fun onResume() {
        super.onResume()
        navigateByConfig()
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState ( outState : Bundle) {
        super.onSaveInstanceState(outState)
        LocalDataStore.saveSession(outState)
    }

    /**
     * Routes drawer picks to the same open* helpers that the dashboard buttons use, so their setup
     * checks apply here too. The drawer is closed whatever item was chosen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_receiving -> openReceivingLoading(ReceivingLoadingActivity.Mode.Receiving)
            R.id.nav_direct_receiving -> openReceivingLoading(ReceivingLoadingActivity.Mode.DirectReceiving)
            R.id.nav_staging -> openStagingQuarantine(false)
            R.id.nav_direct_staging -> openReceivingLoading(ReceivingLoadingActivity.Mode.DirectStaging)
            R.id.nav_quarantine -> openStagingQuarantine(true)
            R.id.nav_build_master -> openBuildMaster()
            R.id.nav_loading -> openReceivingLoading(ReceivingLoadingActivity.Mode.Loading)
            R.id.nav_unload -> showAssetTrackingFragment(AssetContainerFragment.ContainerType.Unload)
            R.id.nav_load -> showAssetTrackingFragment(AssetContainerFragment.ContainerType.Load)
            R.id.nav_bulk_add -> showAssetTrackingFragment(AssetContainerFragment.ContainerType.Bulk_Add)
            R.id.nav_replace_barcode -> openReplaceBarcode()
            R.id.nav_load_manager -> openLoadManagerOrSettings()
            R.id.nav_finished_goods -> openTeldaVia()
            R.id.nav_trip_receiving -> openDownload()
            R.id.nav_check_in -> openCheckInOut(CheckMode.CheckIn)
            R.id.nav_check_out -> openCheckInOut(CheckMode.CheckOut)
            R.id.nav_gateway -> openGateway()
            R.id.nav_int_staging -> openIntStagingReceiving(this)
            R.id.nav_network_check -> ConnectionTestActivity.launch(this, BraroFenService.isAliveEndpoint)
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back works in layers. An open drawer is closed first. Otherwise a fragment on the back stack
     * is popped. With neither, the user is asked to confirm logging out, and Yes opens
     * LoginActivity and finishes this screen.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else {
            if(supportFragmentManager.backStackEntryCount>=1)
                super.onBackPressed()
            else
                AlertDialog.Builder(this).setTitle("Log Out").setMessage("Are you sure you want to log out?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes") { _, _ ->
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }.show()
        }
        // The title is reset only when no fragment is left in holder_container.
        if (supportFragmentManager.findFragmentById(R.id.holder_container)==null) {
            title="Matrix Scan Dashboard"
        }
    }

    /**
     * Without a customer id or location alias, the user is sent to Settings instead of the
     * feature. openDownload and openLoadManagerOrSettings use the same check.
     */
    private fun openTeldaVia() {
        val application = app as BraroFenApplication
        if (application.customerId == 0 || application.aliasUpper.isNullOrEmpty()) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        else {
            startActivity(Intent(this, TeldaViaActivity::class.java))
        }
    }

    private fun openDownload() {
        val application = app as BraroFenApplication
        if (application.customerId == 0 || application.aliasUpper.isNullOrEmpty()) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        else {
            startActivity(Intent(this, DownloadActivity::class.java))
        }
    }

    private fun openCheckInOut(checkMode: CheckMode) {
        CheckInOutActivity.launch(this, checkMode)
    }

    private fun openGateway() {
        GatewayActivity.start(this)
    }

    /**
     * Even with the setup complete, nothing opens when configData has no LoadManagerConfigDoc.
     */
    private fun openLoadManagerOrSettings() {
        val application = app as BraroFenApplication
        if (application.customerId == 0 || application.aliasUpper.isNullOrEmpty()) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        else {
            if(application.configData.LoadManagerConfigDoc!= null) {
                startActivity(Intent(this, LoadMgrDashboardActivity::class.java))
            }
        }
    }

    /**
     * Asset Tracking counts as configured when CHECK_DIGIT_IGNORE_CHECK_DIGIT is non-null. Any
     * fragment already on the back stack is popped before the new one is added, so asset screens
     * replace each other rather than piling up.
     */
    private fun openReplaceBarcode() {
        val application = app as BraroFenApplication
        if(application.configData.AssetTrackingResponse.CHECK_DIGIT_IGNORE_CHECK_DIGIT!=null) {
            if (supportFragmentManager.backStackEntryCount >= 1) supportFragmentManager.popBackStack()
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.holder_container, AssetReplaceBarcodeFragment.newInstance()).addToBackStack(null).commit()
            title = "Replace Barcode"
        }
        else{
            AlertDialog.Builder(this).setTitle("Setup Error").setMessage("Asset Tracking config is not set/active").setPositiveButton(android.R.string.ok, null).show()
        }
    }

    /**
     * Sends a scan to whichever asset fragment is in holder_container. Only when neither asset
     * fragment is shown does the scan reach the base ScanActivity handling.
     */
    override fun onScan(data: String?) {
        val fragment=supportFragmentManager.findFragmentById(R.id.holder_container)
        if(fragment is AssetContainerFragment){
            fragment.onBarcodeScanned(data)
            return
        }
        if(fragment is AssetReplaceBarcodeFragment){
            fragment.handleScannedBarcode(data)
            return
        }
        super.onScan(data)
    }

    /**
     * Uses the same configured check and back-stack replacement as openReplaceBarcode, then sets
     * the title from the container type. The when covers all three types without an else branch.
     */
    private fun showAssetTrackingFragment(containerType: AssetContainerFragment.ContainerType) {
        val application = app as BraroFenApplication
        if (application.configData.AssetTrackingResponse.CHECK_DIGIT_IGNORE_CHECK_DIGIT!=null) {
            if (supportFragmentManager.backStackEntryCount >= 1) supportFragmentManager.popBackStack()
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.holder_container, AssetContainerFragment.newInstance(containerType)).addToBackStack(null).commit()
            val title = when (containerType) {
                AssetContainerFragment.ContainerType.Unload -> "Unload"
                AssetContainerFragment.ContainerType.Load -> "Load"
                AssetContainerFragment.ContainerType.Bulk_Add -> "Bulk Add"
            }
            setTitle(title)
        } else {
            AlertDialog.Builder(this).setTitle("Setup Error").setMessage("Asset Tracking config is not set/active").setPositiveButton(android.R.string.ok, null).show()
        }
    }

    /**
     * isCrossdockReady may start a location-area request or open Settings instead, in which case
     * this does nothing further.
     */
    private fun openBuildMaster() {
        if(isCrossdockReady())
            startActivity(Intent(this, BuildMasterActivity::class.java))
    }

    /**
     * After the readiness check, BlindReceiving goes to its own activity and DirectStaging goes
     * straight to ReceivingLoadingActivity. Every other mode (Receiving, DirectReceiving, Loading)
     * goes through DownloadTripActivity with that mode.
     */
    private fun openReceivingLoading(mode: ReceivingLoadingActivity.Mode) {
        if(isCrossdockReady()) {
            when (mode) {
                ReceivingLoadingActivity.Mode.BlindReceiving -> startActivity(Intent(this,BlindReceivingActivity::class.java))
                ReceivingLoadingActivity.Mode.DirectStaging -> ReceivingLoadingActivity.start(this, mode = mode)
                else -> DownloadTripActivity.start(this, mode)
            }
        }
    }

    /**
     * Starts the activity with this activity as the context; the parameter is not read.
     */
    private fun openIntStagingReceiving(dashboardActivity: DashboardActivity) {
        IntStagingReceivingActivity.start(this)
    }

    /**
     * A picklist always opens the Staging area with the extra flag set, whatever the quarantine
     * argument. Otherwise quarantine picks Quarantine or Staging.
     */
    private fun openStagingQuarantine(quarantine: Boolean, isPickList:Boolean = false) {// one function for this plus picklist= mode
        if(isCrossdockReady()) {
            if(isPickList)
                StagingQuarantineActivity.start(this, LocationAreaFunctionType.Staging, true)
            else
                StagingQuarantineActivity.start(this, if (quarantine) LocationAreaFunctionType.Quarantine else LocationAreaFunctionType.Staging)
        }
    }

    /**
     * Reports the active network to NetworkFragment through the NetworkListener contract; it can
     * be null when the device is offline.
     */
    override fun getNetworkInfo(): NetworkInfo? {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connMgr.activeNetworkInfo
    }

    /**
     * Progress updates from the download are ignored.
     */
    override fun updateStatus(status: Int, progress: Int) {
    }

    /**
     * Parses the reply as the type recorded when the request was sent. Any parse or handler
     * exception shows the raw reply text, and pressing OK runs navigateByConfig again. That
     * retries whichever step is still pending.
     */
    override fun onNetworkResult(result: String) {
        try {
            when (pendingRequestType) {
                RequestType.CONFIG -> handleConfigResponse(AppUtils.gson.fromJson(result, MatrixBraroFenConfigDataDoc::class.java))
                RequestType.LOCATION_ALIAS_CHECK -> handleMasterDataResponse(AppUtils.gson.fromJson(result, MasterDataResponse::class.java))
                RequestType.LOCATION_AREA -> handleCrossdockResponse(AppUtils.gson.fromJson(result, CrossdockResponse::class.java))
                null -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AlertDialog.Builder(this).setTitle("Error").setMessage(result).setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                dialogInterface.dismiss()
                navigateByConfig()
            }.show()
        }
    }

    /**
     * Swaps the spinner back out for the dashboard content; requestData swapped it in.
     */
    override fun finishLoading() {
        AppUtils.crossfadeProgress(this, contentView!!, loadingView!!, false)
    }

    /**
     * An empty or missing LOCATION_AREA list is turned into error code 1 with a setup message, so
     * it is reported like a server error. On success the areas are stored in configData, which
     * lets isCrossdockReady pass, and the dashboard flow moves on.
     */
    private fun handleCrossdockResponse(crossdockResponse: CrossdockResponse) {
        if (crossdockResponse.LOCATION_AREA == null || crossdockResponse.LOCATION_AREA.isEmpty()) {
            crossdockResponse.errorCode=1
            crossdockResponse.errorMessage = "No Location areas found. Please setup a location area to use the Crossdock features."
        }
        if (crossdockResponse.errorCode > 0) {
            AlertDialog.Builder(this).setTitle("Error").setMessage(crossdockResponse.errorMessage).setPositiveButton(android.R.string.ok, null).show()
        }
        else {
            val application = app as BraroFenApplication
            application.configData.CrossdockResponse.LocationAreas = crossdockResponse.LOCATION_AREA
            navigateByConfig()
        }
    }

    /**
     * An invalid location sends the user to Settings once they press OK. A valid one stores
     * ENTITY_ID in memory and in preferences, so navigateByConfig stops re-checking the alias.
     */
    private fun handleMasterDataResponse(response: MasterDataResponse) {
        if (!response.IS_VALID_LOCATION()) {
            AlertDialog.Builder(this).setTitle("Location").setMessage("Location Invalid")
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }.show()
        }
        else {
            val application = app as BraroFenApplication
            application.entityId = response.ENTITY_ID
            // Saved under the "entityId" key of the default shared preferences.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("entityId", application.entityId).apply()
            val apps=application.configData.BraroFenResponse.APPS
            // Location areas are fetched at this point only when the already-loaded config lists
            // MOBILE_CROSSDOCK.
            if(apps.contains("MOBILE_CROSSDOCK")){
                requestCrossdockLocations(application)
            }
            navigateByConfig()
        }
    }

    /**
     * Resetting businessUnitId to 0 first keeps navigateByConfig from asking for the configuration
     * again. Even a failed config ends the request loop.
     */
    private fun handleConfigResponse(configData: MatrixBraroFenConfigDataDoc) {
        val application = app as BraroFenApplication
        application.businessUnitId = 0
        val mobileResponse = configData.BraroFenResponse
        val apps = mobileResponse?.APPS
        // "-1" as the first app means the business unit has no apps. An empty APPS list throws
        // here, and onNetworkResult then shows the raw response.
        if (mobileResponse == null || apps == null || apps[0] == "-1") {
            // Means there are no apps associated with this Business Unit
            configData.errorMessage = "No Mobile Scan Config has been set for this Business."
            configData.errorCode = 1
            // Clears any existing cards so a business unit without apps shows an empty dashboard.
            recycler.adapter=DashboardActivity.DashboardAdapter(ArrayList<DashboardActivity.DashboardItem>())
        }
        if (configData.errorCode == 0) {
            application.configData = configData
            navigateByConfig()
        }
        else {
            AlertDialog.Builder(this).setTitle("Error").setMessage(configData.errorMessage).setPositiveButton(android.R.string.ok, null).show()
        }
    }

    /**
     * Picks the next setup step from the application state, checked in this order. Example: a
     * known alias, business unit and customerId 42 with entityId 0 triggers the location check.
     * Once entityId is set and businessUnitId is above 0, the user config is fetched and cached
     * files are deleted. With businessUnitId at 0, the cards are built from the config already
     * held.
     */
    private fun navigateByConfig() {
        val application = app as BraroFenApplication
        if ((application.entityId == 0)  && application.aliasUpper != null && application.user.selectedBU != null && application.customerId > 0) {
            val requestParams = MasterDataRequest()
            requestParams.setBUSINESS_UNIT_ID(application.user.selectedBU.BUSINESS_UNIT_ID)
            requestParams.setLOCATION_ALIAS(application.aliasUpper)
            val url = BraroFenService.isLocationValidForBusinessUnitEndpoint
            val json = AppUtils.gson.toJson(requestParams)
            requestData(url, json, RequestType.LOCATION_ALIAS_CHECK)
        }
        else if( application.aliasUpper == null || application.user.selectedBU == null || application.customerId <= 0 || application.entityId == 0) {
            // Reached when the alias, the selected business unit or a positive customer id is
            // missing.
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        else if (application.businessUnitId > 0) {
            requestUserConfig()
            // Deletes the named cached files while a new configuration is being fetched.
            AppUtils.deleteFile(this, "ConfigDataDoc", false)
            AppUtils.deleteFile(this, "UserCtx", false)
            AppUtils.deleteFile(this, "trip", false)
        }
        else {
            buildDashboardItems()
        }
    }

    /**
     * Sends the user name, selected business unit, customer and entity ids; the reply is handled
     * by handleConfigResponse.
     */
    private fun requestUserConfig() {
        val application = app as BraroFenApplication
        val requestParams = GetMatrixMobileUserConfigDataParams()
        requestParams.setLCID(1033)
        requestParams.setUserName(app.userName)
        requestParams.setBUSINESS_UNIT_ID(app.user.selectedBU.BUSINESS_UNIT_ID)
        requestParams.setCUSTOMER_ID(application.customerId)
        requestParams.setEntityId(application.entityId)
        val url = BraroFenService.configurationEndpoint
        val json = AppUtils.gson.toJson(requestParams)
        requestData(url, json, RequestType.CONFIG)
    }

    /**
     * Asks for the location areas of the selected business unit and entity; the reply goes to
     * handleCrossdockResponse.
     */
    private fun requestCrossdockLocations(application: BraroFenApplication) {
        val requestParams = CrossdockRequest()
        requestParams.BUSINESS_UNIT_ID = application.user.selectedBU.BUSINESS_UNIT_ID
        requestParams.ENTITY_ID = application.entityId
        val url = BraroFenService.locationAreaEndpoint
        val json = AppUtils.gson.toJson(requestParams)
        requestData(url, json, RequestType.LOCATION_AREA)
    }

    /**
     * Builds one card per recognised entry in APPS, in APPS order, and shows the matching drawer
     * entries. Unknown entries are skipped. Menu items are only ever made visible here, never
     * hidden again.
     */
    private fun buildDashboardItems() {
        val items = ArrayList<DashboardItem>()
        val menu = findViewById<NavigationView>(R.id.nav_view).menu
        val application = app as BraroFenApplication
        application.configData.BraroFenResponse.APPS.forEach{
            if(it=="ASSET_TRACKING") {
                menu.findItem(R.id.nav_group_asset_tracking).isVisible=true
                val buttons =ArrayList<String>()
                val buttonEvents = ArrayList<View.OnClickListener>()
                buttons.add("Unload")
                buttonEvents.add(View.OnClickListener { showAssetTrackingFragment(AssetContainerFragment.ContainerType.Unload) })
                buttons.add("Load")
                buttonEvents.add(View.OnClickListener { showAssetTrackingFragment(AssetContainerFragment.ContainerType.Load) })
                buttons.add("Bulk Add")
                buttonEvents.add(View.OnClickListener { showAssetTrackingFragment(AssetContainerFragment.ContainerType.Bulk_Add) })
                buttons.add("Barcode Replace")
                buttonEvents.add(View.OnClickListener { openReplaceBarcode() })
                items.add(DashboardItem("Asset Tracking", "This functions is used to add and update assets in Matrix", R.drawable.asset,buttons, buttonEvents))
            }

            if(it=="LOAD_MANAGER") {
                menu.findItem(R.id.nav_load_manager).isVisible=true
                val buttons =ArrayList<String>()
                val buttonEvents = ArrayList<View.OnClickListener>()
                buttons.add("Load Manager")
                buttonEvents.add(View.OnClickListener { openLoadManagerOrSettings() })
                items.add(DashboardItem("Load Manager", "This function is used to load and unload a truck", R.drawable.load,buttons, buttonEvents))
            }

            if(it=="MOBILE_CROSSDOCK") {
                items.add(buildCrossdockItem())
                menu.findItem(R.id.nav_crossdock).isVisible=true
            }

            if(it=="RECEIVING") {
                menu.findItem(R.id.nav_trip_receiving).isVisible=true
                val buttons =ArrayList<String>()
                val buttonEvents = ArrayList<View.OnClickListener>()
                buttons.add("Receiving")
                buttonEvents.add(View.OnClickListener { openDownload() })
                items.add(DashboardItem("Receiving", "This function is used to receive the packages of a trip", R.drawable.receiving,buttons, buttonEvents))
            }

            if(it=="FINISHED_GOODS") {
                menu.findItem(R.id.nav_finished_goods).isVisible=true
                val buttons =ArrayList<String>()
                val buttonEvents = ArrayList<View.OnClickListener>()
                buttons.add("Finished Goods")
                buttonEvents.add(View.OnClickListener { openTeldaVia() })
                items.add(DashboardItem("Finished Goods", "This function is for updating order location info for finished goods", R.drawable.finished_goods,buttons, buttonEvents))
            }
        }

        // The adapter is replaced as a whole each time the dashboard is built.
        recycler.adapter=DashboardAdapter(items)

        // When the business unit has exactly one app and no automatic jump has happened yet,
        // LOAD_MANAGER or FINISHED_GOODS is opened at once. Example: with APPS = ["LOAD_MANAGER"],
        // the first resume opens Load Manager. Coming back lands on the dashboard because
        // autoNavigate is now false.
        if (application.configData.BraroFenResponse.APPS.size == 1 && autoNavigate) {
            val onlyApp =application.configData.BraroFenResponse.APPS[0]
            if(onlyApp == "LOAD_MANAGER") {
                autoNavigate=false
                openLoadManagerOrSettings()
                return
            }
            if(onlyApp == "FINISHED_GOODS") {
                autoNavigate=false
                openTeldaVia()
                return
            }
        }
    }

    /**
     * Adds one button per recognised feature, in FEATURES order. Buttons and drawer items are
     * paired one to one, except that CHECK_IN_OUT adds both Check In and Check Out. Find is always
     * appended last. Example: FEATURES = ["STAGING", "CHECK_IN_OUT"] gives Staging, Check In,
     * Check Out and Find, which is one full row of three and one single button on a wide screen.
     */
    private fun buildCrossdockItem(): DashboardItem {
        val application = app as BraroFenApplication
        val crossdockResponse = application.configData.CrossdockResponse
        val menu = findViewById<NavigationView>(R.id.nav_view).menu
        var buttons =ArrayList<String>()
        var buttonEvents = ArrayList<View.OnClickListener>()
        crossdockResponse.FEATURES.forEach {
            if (it == "RECEIVING") {
                buttons.add("Receiving")
                buttonEvents.add(View.OnClickListener { openReceivingLoading(ReceivingLoadingActivity.Mode.Receiving) })
                menu.findItem(R.id.nav_receiving).isVisible = true
            }

            if (it == "DIRECT_RECEIVING") {
                buttons.add("Direct Receiving")
                buttonEvents.add(View.OnClickListener { openReceivingLoading(ReceivingLoadingActivity.Mode.DirectReceiving) })
                menu.findItem(R.id.nav_direct_receiving).isVisible = true
            }

            if (it == "STAGING") {
                buttons.add("Staging")
                buttonEvents.add(View.OnClickListener { openStagingQuarantine(false) })
                menu.findItem(R.id.nav_staging).isVisible = true
            }

            if (it == "DIRECT_STAGING") {
                buttons.add("Direct Staging")
                buttonEvents.add(View.OnClickListener { openReceivingLoading(ReceivingLoadingActivity.Mode.DirectStaging) })
                menu.findItem(R.id.nav_direct_staging).isVisible = true
            }


            if (it == "QUARANTINE") {
                buttons.add("Quarantine")
                buttonEvents.add(View.OnClickListener { openStagingQuarantine(true) })
                menu.findItem(R.id.nav_quarantine).isVisible = true
            }

            if (it == "BUILD_MASTER") {
                buttons.add("Build Master")
                buttonEvents.add(View.OnClickListener { openBuildMaster() })
                menu.findItem(R.id.nav_build_master).isVisible = true
            }

            if (it == "LOADING") {
                buttons.add("Loading")
                buttonEvents.add(View.OnClickListener { openReceivingLoading(ReceivingLoadingActivity.Mode.Loading) })
                menu.findItem(R.id.nav_loading).isVisible = true
            }
            // Blind Receiving and Dock Sweep appear only as card buttons; they have no drawer item
            // here.
            if (it == "BLIND_RECEIVING") {
                buttons.add("Blind Receiving")
                buttonEvents.add(View.OnClickListener { openReceivingLoading(ReceivingLoadingActivity.Mode.BlindReceiving) })
            }

            if (it == "CHECK_IN_OUT") {
                buttons.add("Check In")
                buttonEvents.add(View.OnClickListener { openCheckInOut(CheckMode.CheckIn) })
                menu.findItem(R.id.nav_check_in).isVisible = true
            }

            if (it == "CHECK_IN_OUT") {
                buttons.add("Check Out")
                buttonEvents.add(View.OnClickListener { openCheckInOut(CheckMode.CheckOut) })
                menu.findItem(R.id.nav_check_out).isVisible = true
            }

            if (it == "GATEWAY") {
                buttons.add("VAS / Gateway")
                buttonEvents.add(View.OnClickListener { openGateway() })
                menu.findItem(R.id.nav_gateway).isVisible = true
            }
            // Picklist shares the Staging drawer item, which opens plain staging instead of the
            // picklist.
            if (it == "PICKLIST") {
                buttons.add("Picklist")
                buttonEvents.add(View.OnClickListener { openStagingQuarantine(false,true) })
                menu.findItem(R.id.nav_staging).isVisible = true
            }

            // one user name gets its own label for the dock sweep button
            if (it == "DOCK_SWEEP") {
                buttons.add(if(application.userName=="jsample") "Sam's Fix" else "Dock Sweep")
                // DockSweepActivity is always opened with the "fix" extra set to true.
                buttonEvents.add(View.OnClickListener { startActivity(Intent(this@DashboardActivity, DockSweepActivity::class.java).putExtra("fix", true))   })
            }
            // The feature key is matched exactly as spelled; this button also reads "Staging" but
            // opens the interactive staging screen.
            if (it == "INTRTACTIVE_STAGING") {
                buttons.add("Staging")
                buttonEvents.add(View.OnClickListener { openIntStagingReceiving(this@DashboardActivity) })
                menu.findItem(R.id.nav_int_staging).isVisible = true
            }
        }
        buttons.add("Find")
        buttonEvents.add(View.OnClickListener { startActivity(Intent(this, FindActivity::class.java)) })
        return DashboardItem("Crossdock", "Crossdock operations", R.drawable.crossdock,buttons,buttonEvents)
    }

    /**
     * Returns true only when a customer, an alias and at least one location area are present. With
     * no areas, it starts the fetch and returns false. The fetched reply rebuilds the dashboard
     * rather than opening the feature, so the user must tap again.
     */
    private fun isCrossdockReady(): Boolean {
        val application = app as BraroFenApplication
        if (application.customerId == 0 || application.aliasUpper.isNullOrEmpty()) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return false
        }
        else if (application.configData.CrossdockResponse.LocationAreas.isNullOrEmpty()) {
            requestCrossdockLocations(application)
            return false
        }
        return application.configData.CrossdockResponse != null
                && !application.configData.CrossdockResponse.LocationAreas.isEmpty()
    }

    /**
     * The spinner is shown before the busy check, so it appears even when no download is started.
     */
    private fun requestData(url: String, requestJson: String, requestType: RequestType) {
        AppUtils.crossfadeProgress(this, contentView!!, loadingView!!, true)
        if (!busy) {
            // Set before the download starts so onNetworkResult knows how to parse the reply.
            pendingRequestType = requestType
            networkFragment.setUrl(url)
            networkFragment.startDownload(requestJson)
        }
    }
}
