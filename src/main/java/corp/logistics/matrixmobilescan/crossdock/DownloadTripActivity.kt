/*
 * Collects a trip id, plus a conveyance id outside the receiving modes, by typing or scanning,
 * posts it as a JSON crossdock request through a NetworkFragment, and opens
 * ReceivingLoadingActivity with the packages that come back. onCreate reads the mode from the
 * intent, points the fragment at the receiving or loading endpoint and sets up the form.
 * submitTrip validates the fields and picks the normal or delivery-exceptions request.
 * postTripRequest and finishLoading share the isRequesting flag, so only one request runs at a
 * time. Locally stored pending scans are offered at startup, either for view-only review or to be
 * cleared.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.AppUtils
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.CrossdockHelper
import corp.logistics.matrix.domainobjects.Trip
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.LoginActivity
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

import java.util.Date

class DownloadTripActivity : ScanActivity(), NetworkListener
{
    // Created in onCreate with the mode's endpoint; each request method calls setUrl on it before
    // posting, so its URL is whatever the last request chose.
    private lateinit var networkFragment : NetworkFragment
    // Set in postTripRequest and cleared only in finishLoading, so a submit made while a download
    // is running is dropped silently.
    private var isRequesting: Boolean = false
    // Read from the "mode" extra in onCreate; it decides the endpoint, which fields are shown and
    // how packages are marked as scanned.
    private lateinit var mode : ReceivingLoadingActivity.Mode
    // Kept so the keyboard menu handlers can show the opposite item by its index.
    private var optionsMenu: Menu? = null

    // The trip id comes from the text field through toInt, so text that is not a number or is
    // outside Int range throws. Null text becomes "null" and also fails to parse. Both callers
    // catch this and show an error dialog.
    private fun buildTripRequest(): CrossdockRequest {
        val request = CrossdockRequest()
        request.BUSINESS_UNIT_ID = (app!!).user!!.selectedBU!!.BUSINESS_UNIT_ID
        request.TRIP_INSTANCE_ID = findViewById<TextInputEditText>(R.id.txtTripId).text?.trim().toString().toInt()
        request.ENTITY_ID = (app as BraroFenApplication).entityId
        request.LOCATION_ALIAS = (app as BraroFenApplication).aliasUpper
        request.EVENT_DATETIME = Date()
        request.AUTHOR = app!!.userName
        request.HANDHELD_EQUIPMENT_ID = app!!.endpoint
        return request
    }

    // The conveyance id is added only when its field has text, and only DirectReceiving sets
    // ACTION. Setting the URL here undoes any earlier switch to the exceptions endpoint.
    private fun requestTripWithConveyance() {
        try {
            val request = buildTripRequest()
            if (!findViewById<TextInputEditText>(R.id.txtConveyanceId).text.isNullOrEmpty()) request.CONVEYANCE_ID_NUMBER = findViewById<TextInputEditText>(R.id.txtConveyanceId).text.toString().trim()
            if (mode == ReceivingLoadingActivity.Mode.DirectReceiving) request.ACTION = "DIRECT_RECEIVING"
            // Receiving and DirectReceiving share the receiving endpoint, and every other mode
            // uses loading, the same mapping as in onCreate.
            networkFragment.setUrl(if (mode == ReceivingLoadingActivity.Mode.Receiving || mode == ReceivingLoadingActivity.Mode.DirectReceiving) BraroFenService.packagesForReceivingEndpoint else BraroFenService.packagesForLoadingEndpoint)
            postTripRequest(request)
        } catch (ex: Exception) {
            AlertDialog.Builder(this).setTitle("Error").setMessage("Error getting trip: " + ex.message).setPositiveButton(android.R.string.ok, null).show()
            ex.printStackTrace()
        }
    }

    // The fragment's URL stays on the exceptions endpoint until a normal request sets it back to
    // the mode's endpoint.
    private fun requestTripViaExceptions() {
        try {
            val request = buildTripRequest()
            networkFragment.setUrl(BraroFenService.packagesForReceivingDeliveryExceptionsEndpoint)
            postTripRequest(request)
        } catch (ex: Exception) {
            AlertDialog.Builder(this).setTitle("Error").setMessage("Error getting trip: " + ex.message).setPositiveButton(android.R.string.ok, null).show()
            ex.printStackTrace()
        }
    }

    // Builds a view-only trip from the locally stored requests, merging the packages of every
    // stored file into one list. It then appends a placeholder package whose labels carry the
    // on-screen message and opens ReceivingLoadingActivity with null milestones.
    private fun openPendingScans() {
        val files = LocalDataStore.listPackageNames()
        val packages = ArrayList<MBLXDockPkg>()
        val trip = Trip()
        for (fileName in files) {
            val request = LocalDataStore.loadCrossdockRequest(fileName)
            for (pkg in request.PACKAGES) packages.add(pkg)
            // Overwritten on each pass, so the id of the last file loaded wins; with no files the
            // Trip keeps its default id.
            trip.TRIP_INSTANCE_ID = request.TRIP_INSTANCE_ID
        }
        BraroFenApplication.getInstance()!!.setCurrentTrip(trip)
        val pkg = MBLXDockPkg()
        pkg.PACKAGE_LABEL = "Trip not loaded. View and upload pending only"
        pkg.PACKAGE_LABELIsNull = false
        pkg.MASTER_LABEL = "View only mode. After you upload you can download the trip"
        pkg.MASTER_LABELIsNull = false
        // The id is 0, but the null flag below marks it as absent.
        pkg.MILESTONE_INSTANCE_ID = 0
        pkg.MILESTONE_INSTANCE_IDIsNull = true
        pkg.ULTIMATE_DEST_ALIAS = ""
        pkg.ULTIMATE_DEST_ALIASIsNull = false
        packages.add(pkg)
        ReceivingLoadingActivity.start(this, packages, null, mode, findViewById<TextInputEditText>(R.id.txtConveyanceId).text.toString().trim())
    }

    // Returns true only when the config's sub-feature map exists, holds an entry for the tag, and
    // that entry contains "DELV_EXC_RECEIVING". A missing map or a missing tag gives false.
    private fun hasDeliveryExceptionsFeature(tag: String): Boolean {
        var rv = false
        if ((app as BraroFenApplication).configData.CrossdockResponse.FEATURES_SUB_FEATURES != null) {
            val subFeatures = (app as BraroFenApplication).configData.CrossdockResponse.FEATURES_SUB_FEATURES[tag]
            if (subFeatures != null) rv = subFeatures.contains("DELV_EXC_RECEIVING")
        }
        return rv
    }

    // Serializes the payload with Gson and crossfades the form out for the progress bar;
    // finishLoading reverses both steps.
    private fun postTripRequest(payload: Any) {
        if (!isRequesting) {
            isRequesting = true
            AppUtils.crossfadeProgress(this, findViewById<ConstraintLayout>(R.id.mainContent), findViewById<ProgressBar>(R.id.pgbLoading), true)
            networkFragment.startDownload(AppUtils.createGson().toJson(payload))
        }
    }

    // Checks the conveyance field first, but only when it is visible; the receiving modes hide it.
    // It then checks the trip id. The first empty field gets focus and nothing is sent.
    private fun submitTrip() {
        if (findViewById<TextInputEditText>(R.id.txtConveyanceId).visibility == View.VISIBLE) {
            if (findViewById<TextInputEditText>(R.id.txtConveyanceId).text?.trim().isNullOrEmpty()) {
                findViewById<TextInputEditText>(R.id.txtConveyanceId).requestFocus()
                return
            }
        }
        if (findViewById<TextInputEditText>(R.id.txtTripId).text?.trim().isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.txtTripId).requestFocus()
            return
        }
        // A checked delivery-exceptions box sends the request to the exceptions endpoint and skips
        // the conveyance id and ACTION.
        if (findViewById<AppCompatCheckBox>(R.id.chkDeliveryExceptions).isChecked) requestTripViaExceptions() else requestTripWithConveyance()
    }

    // A response is treated as an error only when errorCode is positive and the message is
    // non-empty. A response without TRIP does nothing. If the JSON fails to parse, the raw result
    // text is shown in the dialog.
    override fun onNetworkResult(result: String) {
        try {
            val response = (AppUtils.createGson().fromJson<CrossdockResponse>(result, CrossdockResponse::class.java))
            // For example, errorCode 3 with an empty message falls through and is handled as a
            // trip response.
            if (response.errorCode > 0 && response.errorMessage.isNotEmpty()) {
                AlertDialog.Builder(this).setTitle("Error").setMessage(response.errorMessage).setPositiveButton(android.R.string.ok, null).show()
                return
            }

            response.TRIP?.let { trip ->
                (app as BraroFenApplication).setCurrentTrip(trip)
                // Both fields are cleared, so returning from the next screen shows an empty form.
                findViewById<TextInputEditText>(R.id.txtTripId).setText("")
                findViewById<TextInputEditText>(R.id.txtConveyanceId).setText("")

                val packages = response.PACKAGES
                val milestones = response.MILESTONES
                // Packages already at a milestone count as scanned; when receiving, so do quarantined ones
                packages.forEach { pkg ->
                    pkg.isScanned = if (pkg.MILESTONE_INSTANCE_IDIsNull) {
                        if (mode == ReceivingLoadingActivity.Mode.Receiving || mode == ReceivingLoadingActivity.Mode.DirectReceiving) {
                            pkg.QUARANTINE_REASON_CODE_ID == 101703 || pkg.QUARANTINE_REASON_CODE_ID == 139
                        }
                        else false
                    }
                    else true
                }

                // Initialize the routing list
                CrossdockHelper.assignShipmentRouting(response)

                // The conveyance id is taken from the returned trip, because the field was just
                // cleared. The checkbox state is passed as the last argument.
                ReceivingLoadingActivity.start(this, packages, milestones, mode, trip.CONVEYANCE_ID_NUMBER, null, response.NEXT_LEGS, response.GOODS_CONDITIONS, response.FREIGHT_BONDS, null, null, findViewById<AppCompatCheckBox>(R.id.chkDeliveryExceptions).isChecked)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AlertDialog.Builder(this).setTitle("Error").setMessage(result).setPositiveButton(android.R.string.ok, null).show()
        }
    }
    // Progress updates are ignored; only the crossfade shows that work is in progress.
    override fun updateStatus(total: Int, progress: Int) { }

    // Called when the download ends. It brings the form back and clears isRequesting so the next
    // submit can post.
    override fun finishLoading() {
        AppUtils.crossfadeProgress(this, findViewById<ConstraintLayout>(R.id.mainContent), findViewById<ProgressBar>(R.id.pgbLoading), false)
        isRequesting = false
    }

    // Supplies the active network to the NetworkFragment through the NetworkListener contract.
    override fun getNetworkInfo(): NetworkInfo? {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_trip)
        // The redirect happens only when both the user name and the password are empty.
        if(app!!.userName.isNullOrEmpty() && app!!.password.isNullOrEmpty()) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        // The mode extra is required, and start() always supplies it. Launching without the extra
        // makes this non-null cast throw.
        val argMode = intent.getSerializableExtra("mode") as ReceivingLoadingActivity.Mode
        mode = argMode
        val fragmentManager = supportFragmentManager
        val endpoint = when (mode) {
            ReceivingLoadingActivity.Mode.Receiving -> BraroFenService.packagesForReceivingEndpoint
            ReceivingLoadingActivity.Mode.DirectReceiving -> BraroFenService.packagesForReceivingEndpoint
            else -> BraroFenService.packagesForLoadingEndpoint
        }
        networkFragment = NetworkFragment.newInstance(fragmentManager, endpoint)
        findViewById<TextView>(R.id.textViewResults).visibility = View.INVISIBLE

        findViewById<TextInputEditText>(R.id.txtTripId).setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // Done and IME_NULL, which a hardware Enter sends, submit only when the field is not
        // blank; returning true consumes the event.
        findViewById<TextInputEditText>(R.id.txtTripId).setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_NULL, EditorInfo.IME_ACTION_DONE -> {
                    if (v.text.isNullOrBlank()) false
                    else {
                        submitTrip()
                        true
                    }
                }
                else -> false
            }
        }
        // LocalDataStore.enableTextInput is applied to the trip field only when the on-screen
        // keyboard setting is off.
        if(!(app as BraroFenApplication).isOnScreenKeyboard) LocalDataStore.enableTextInput(findViewById<TextInputEditText>(R.id.txtTripId))

        // If scans are pending show dialog to review or clear them
        val pendingScans = LocalDataStore.listPackageNames()
        // Yes opens the stored scans in view-only mode, and "Clear Pending" deletes them through
        // LocalDataStore.clearPackages.
        if (pendingScans.isNotEmpty()) {
            AlertDialog.Builder(this).setTitle("Pending Scans")
                    .setMessage("You have pending scans not uploaded.\nWould you like to review them?")
                    .setPositiveButton(android.R.string.yes) { di, _ ->
                        openPendingScans()
                        di.dismiss()
                    }
                    .setNegativeButton("Clear Pending") { di, _ ->
                        LocalDataStore.clearPackages()
                        di.dismiss()
                    }.show()
        }

        // Underscores in the enum name become spaces in the title.
        title = "Crossdock - " + mode.name.replace("_", " ")
        // Hiding the conveyance field means submitTrip skips its check and onScan never routes a
        // scan into it. The checkbox appears only when the config feature exists for the tag that
        // matches the mode.
        if (mode == ReceivingLoadingActivity.Mode.Receiving  || mode == ReceivingLoadingActivity.Mode.DirectReceiving) {
            findViewById<TextInputEditText>(R.id.txtConveyanceId).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutInputLabel).visibility = View.GONE
            val deliveryExceptions = if (mode == ReceivingLoadingActivity.Mode.Receiving) hasDeliveryExceptionsFeature("RECEIVING") else hasDeliveryExceptionsFeature("DIRECT_RECEIVING")

            findViewById<AppCompatCheckBox>(R.id.chkDeliveryExceptions).visibility = if (!deliveryExceptions) View.GONE else View.VISIBLE
        }

        // The screen stays on when the app setting asks for it or when the device is charging.
        if(BraroFenApplication.getInstance()!!.isKeepScreenOn || CrossdockHelper.isCharging(this)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Devices that are not tablets are locked to portrait.
        if(!resources.getBoolean(R.bool.isTablet)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        optionsMenu = menu
        // The login menu is reused without its test item, which leaves the keyboard toggles at
        // positions 0 and 1.
        menu.removeItem(R.id.mnuTest)
        return true
    }

    // Each keyboard toggle saves the "on_screen_keyboard" preference, updates the app flag,
    // changes the trip field's input handling, hides the chosen item and shows the other one by
    // its position.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        when (item.itemId) {
            R.id.mnuKeyboard -> {
                sp.edit().putBoolean("on_screen_keyboard", true).apply()
                LocalDataStore.enableNumericInput(findViewById<TextInputEditText>(R.id.txtTripId))
                findViewById<TextInputEditText>(R.id.txtTripId).inputType = InputType.TYPE_CLASS_TEXT
                imm.showSoftInput(findViewById<TextInputEditText>(R.id.txtTripId), InputMethodManager.SHOW_IMPLICIT)
                (app as BraroFenApplication).isOnScreenKeyboard = true
                item.isVisible = false
                optionsMenu?.getItem(1)?.isVisible = true
            }
            R.id.mnuHide_keyboard -> {
                sp.edit().putBoolean("on_screen_keyboard", false).apply()
                LocalDataStore.enableTextInput(findViewById<TextInputEditText>(R.id.txtTripId))
                imm.hideSoftInputFromWindow(findViewById<TextInputEditText>(R.id.txtTripId).windowToken, 0)
                (app as BraroFenApplication).isOnScreenKeyboard = false
                item.isVisible = false
                optionsMenu?.getItem(0)?.isVisible = true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Only the on-screen keyboard case is adjusted; otherwise the inflated visibility stays as it
    // is.
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if((app as BraroFenApplication).isOnScreenKeyboard){
            menu.getItem(0).isVisible=false
            menu.getItem(1).isVisible=true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // CrossdockHelper state is saved and restored along with the activity state.
        CrossdockHelper.saveState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        CrossdockHelper.restoreState(savedInstanceState)
    }

    // Rewrites a configured trip prefix to "[" and a conveyance prefix to "|", then routes the
    // scan. Example: with a trip preamble of "TRP" and length 3, the scan "TRP12345" becomes
    // "[12345", the marker is stripped and 12345 is submitted as the trip id.
    override fun onScan(scan: String?) {
        if (!scan.isNullOrEmpty()) {
            var mScan: String = scan
            var isScanned = false
            val cdResponse = (app as BraroFenApplication).configData.CrossdockResponse
            // Configured trip and conveyance label prefixes are replaced by the "[" and "|" markers
            if (cdResponse.TRIP_LABEL && !cdResponse.TRIP_LABEL_PREAMBLE.equals("null", ignoreCase = true)) {
                val trip_label_len: Int = cdResponse.TRIP_LABEL_PREAMBLE_LENGTH
                // A length of 0 or less turns prefix matching off, and the scan must have at least
                // one character after the prefix.
                if (trip_label_len > 0 && trip_label_len < mScan.length) {
                    val trip_label = cdResponse.TRIP_LABEL_PREAMBLE
                    val prefix_scan = mScan.substring(0, cdResponse.TRIP_LABEL_PREAMBLE_LENGTH)
                    // The match ignores case: the scan's first preamble-length characters must be
                    // the start of the configured preamble.
                    if (trip_label.startsWith(prefix_scan, true)) {
                        mScan = ("[" + mScan.substring(cdResponse.TRIP_LABEL_PREAMBLE_LENGTH))
                        isScanned = true
                    }
                }
            }
            // The conveyance prefix is tried only when the trip prefix did not match.
            if (!isScanned) if (cdResponse.CONVEYANCE_LABEL && !cdResponse.CONVEYANCE_LABEL_PREAMBLE.equals("null", ignoreCase = true)) {
                val conv_label_len: Int = cdResponse.CONVEYANCE_LABEL_PREAMBLE_LENGTH
                if (conv_label_len > 0 && conv_label_len < mScan.length) {
                    val conv_label = cdResponse.CONVEYANCE_LABEL_PREAMBLE
                    val prefix_scan = mScan.substring(0, cdResponse.CONVEYANCE_LABEL_PREAMBLE_LENGTH)
                    if (conv_label.startsWith(prefix_scan, true)) {
                        mScan = ("|" + mScan.substring(cdResponse.CONVEYANCE_LABEL_PREAMBLE_LENGTH))
                    }
                }
            }
            // A scan goes to the conveyance path when it has no "[" marker, the conveyance field
            // is visible, and either the scan has the "|" marker or the trip field lacks focus.
            if (!mScan.contains("[") && (mScan.startsWith("|") || !findViewById<TextInputEditText>(R.id.txtTripId).hasFocus()) && findViewById<TextInputEditText>(R.id.txtConveyanceId).visibility != View.GONE) {
                // When the scan contains "|", its first character is removed.
                if (mScan.contains("|")) mScan = mScan.substring(1)
                findViewById<TextInputEditText>(R.id.txtConveyanceId).setText(mScan)
                submitTrip()
                return
            }
            // The "[" marker is removed the same way before the numeric check.
            if(mScan.contains("[")) mScan = mScan.substring(1)
            try {
                // Only a parse check. For example, "12A" or a value above Int range shows the
                // snackbar and leaves the trip field unchanged.
                mScan.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                Snackbar.make(findViewById<TextInputEditText>(R.id.txtTripId), "Trip Id can only be numeric", Snackbar.LENGTH_SHORT).show()
                return
            }
            findViewById<TextInputEditText>(R.id.txtTripId).setText(mScan)
            submitTrip()
            return
        }
        // Null and empty scans go to the base ScanActivity handler.
        super.onScan(scan)
    }

    companion object  {
        /**
         * Puts the mode in the "mode" extra, which onCreate requires.
         */
        fun start(context: Context, mode: ReceivingLoadingActivity.Mode) {
            val intent = Intent(context, DownloadTripActivity::class.java)
            intent.putExtra("mode", mode)
            context.startActivity(intent)
        }
    }
}
