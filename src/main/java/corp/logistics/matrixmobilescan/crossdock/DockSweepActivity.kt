/*
 * Runs a dock sweep screen: a typed or scanned barcode is classified by configured preambles as a
 * master, package or location area label. Label lookups and updates all go through one
 * NetworkFragment, and its single onNetworkResult callback acts on the mDownloadType that the
 * sender set. A package lookup that finds nothing falls back to a value added service search. A
 * hit there, when no list is held, asks to receive the packages into an area picked in
 * LocationModeFragment and reported back through the ScanViewModel. Scanning a location area label
 * while a list is loaded stages every listed package there. After a receive or a location move,
 * the first package's label is looked up again to refresh the list.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.AppUtils
import app.scanner.LineDividerDecoration
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.CrossdockHelper
import app.ui.LocationModeFragment
import app.ui.PackageAdapter
import app.ui.ScanViewModel

import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

import java.util.Date

/**
 * Screen that looks up packages by master or package label and moves the loaded packages to a
 * scanned location area. Network results come back through onNetworkResult and are routed by
 * mDownloadType.
 */
class DockSweepActivity : ScanActivity(), NetworkListener, LocationModeFragment.OnModeListener {

    private val viewModel: ScanViewModel by viewModels()
    /**
     * Set from the last label scan; it chooses which label field and endpoint submitPackageLabel
     * uses, and which label the post-update refresh looks up.
     */
    private var isMasterLabel: Boolean = false
    /**
     * Null until a lookup returns packages and cleared by each new label scan; while it is
     * non-null, location scans and area choices apply to every package in it.
     */
    private var packages: ArrayList<MBLXDockPkg>? = null
    /**
     * Set just before each request is sent and read in onNetworkResult, so no response may arrive
     * before the first send.
     */
    private lateinit var mDownloadType: CrossdockOperation
    private lateinit var mNetworkFragment: NetworkFragment
    /**
     * Set by submitPackageLabel and updateLocation, cleared in finishLoading; while it is true,
     * both of them skip sending.
     */
    private var isDownloadInProgress = false
    /**
     * Set by updateLocation and cleared at the start of submitPackageLabel, so only the response
     * to a location move sees it.
     */
    private var isLocationUpdatePending = false

    @SuppressLint("SetTextI18n", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_trip)

        findViewById<TextView>(R.id.textViewResults).text = "Results"
        findViewById<TextView>(R.id.textViewResults).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.textViewResults).textSize = 18f

        findViewById<TextInputLayout>(R.id.textInputLayoutInputContainer).hint = "Enter Barcode"
        findViewById<TextInputLayout>(R.id.textInputLayoutInputContainer).helperText = "Enter a Master or Package label you want to find"
        findViewById<TextInputEditText>(R.id.txtTripId).inputType = InputType.TYPE_CLASS_TEXT
        // Routes the keyboard's enter or done action into the same onScan path that hardware scans
        // use.
        findViewById<TextInputEditText>(R.id.txtTripId).setOnEditorActionListener { view, i, event -> this.handleEditorAction(view, i, event) }
        findViewById<TextInputLayout>(R.id.textInputLayoutInputLabel).visibility = View.GONE

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LineDividerDecoration(this))

        // The starting URL is only a default, because every sender calls setUrl before
        // startDownload.
        mNetworkFragment = NetworkFragment.Companion.newInstance(supportFragmentManager, BraroFenService.packagesForMasterLabelEndpoint)

        // The area picked in the LocationModeFragment opened by onReceiveConfirmed comes back
        // through this observer.
        viewModel.locationArea.observe(this) { this.onLocationAreaChanged(it) }

        if (BraroFenApplication.getInstance().isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        if (resources.getBoolean(R.bool.isTablet).not()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Only hardware enter (IME_NULL) and done with non-blank text are consumed; returning false
     * leaves any other action to the default handling.
     */
    private fun handleEditorAction(txt: TextView, i: Int, event: KeyEvent?): Boolean {
        return if ((i == EditorInfo.IME_NULL) || (i == EditorInfo.IME_ACTION_DONE)) {
            if (txt.text.isNullOrBlank() == false) {
                onScan(txt.text.trim().toString())
                true
            } else false
        } else false
    }

    private fun onLocationAreaChanged(locationArea: MBLXDockLocationArea?) {
        if (locationArea != null && packages != null) {
            // Pops the "Mode" back stack entry that onReceiveConfirmed pushed, before the chosen
            // area is submitted.
            supportFragmentManager.popBackStack()
            submitValueAddedService(locationArea)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onNetworkResult(result: String) {
        try {
            // Any parse failure or missing field lands in the catch below, which shows the raw
            // response text.
            val crossdockResponse = AppUtils.createGson().fromJson(result, CrossdockResponse::class.java)

            // Both a positive code and a non-empty message are needed; a positive code with an
            // empty message falls through to the normal handling.
            if (crossdockResponse.errorCode > 0 && (crossdockResponse.errorMessage.length > 0)) {
                AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(crossdockResponse.errorMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                return
            }

            // This is checked before mDownloadType, so any response after a location update
            // triggers a fresh lookup of the first package's label (its master label after a
            // master label search) to refresh the list.
            if (isLocationUpdatePending) {
                submitPackageLabel(if (isMasterLabel) packages!![0].MASTER_LABEL!! else packages!![0].PACKAGE_LABEL!!)
                return
            }

            findViewById<TextView>(R.id.textViewResults).visibility = View.VISIBLE

            // The branches pair the result (empty or not) with the operation; for example, a
            // GetPackages response with 3 packages loads them and clears the input field, while an
            // empty one starts the value added search.
            if (crossdockResponse.packages != null && crossdockResponse.packages.isNotEmpty() && mDownloadType == CrossdockOperation.GetPackages) {
                packages = crossdockResponse.packages
                findViewById<RecyclerView>(R.id.recyclerView).adapter = PackageAdapter(crossdockResponse.packages, crossdockResponse.milestones, null)
                findViewById<TextInputEditText>(R.id.txtTripId).setText("")
            } else if ((crossdockResponse.packages == null || crossdockResponse.packages.isEmpty()) && mDownloadType == CrossdockOperation.GetPackages) {
                // Falls back to the value added search, which reads the label from the input field
                // that onScan filled.
                searchValueAddedPackages()
            } else if ((crossdockResponse.packages == null || crossdockResponse.packages.isEmpty()) && mDownloadType == CrossdockOperation.GetPackagesVAS) {
                // Show a single placeholder row when nothing matched the label
                findViewById<RecyclerView>(R.id.recyclerView).adapter = PackageAdapter(arrayListOf(MBLXDockPkg(PACKAGE_LABEL = "Cant find any packages with that label!")), null, null)
            } else if ((crossdockResponse.packages != null && crossdockResponse.packages.isNotEmpty() && mDownloadType == CrossdockOperation.GetPackagesVAS) && packages.isNullOrEmpty()) {
                // A fresh label scan set packages to null, so a value added hit after it reaches
                // this branch and asks before receiving.
                packages = crossdockResponse.packages
                AlertDialog.Builder(this)
                        .setTitle("Receive Package")
                        .setMessage("Would you like to receive package?")
                        .setPositiveButton("Yes", this::onReceiveConfirmed)
                        .setNegativeButton("No", null)
                        .show()
            } else if ((crossdockResponse.packages != null && crossdockResponse.packages.isNotEmpty() && mDownloadType == CrossdockOperation.GetPackagesVAS) && packages.isNullOrEmpty() == false) {
                // When a list is already held, the value added results replace it without the
                // receive prompt.
                packages = crossdockResponse.packages
                findViewById<RecyclerView>(R.id.recyclerView).adapter = PackageAdapter(crossdockResponse.packages, crossdockResponse.milestones, null)
                findViewById<TextInputEditText>(R.id.txtTripId).setText("")
            } else if (mDownloadType == CrossdockOperation.ValueAddedService) {
                // After a value added service submit, the first package is looked up again to show
                // its updated state.
                submitPackageLabel(if (isMasterLabel) packages!![0].MASTER_LABEL!! else packages!![0].PACKAGE_LABEL!!)
            }

            // For example, a response with 4 packages shows "Results - 4", and a null or empty
            // list shows "Results - 0".
            findViewById<TextView>(R.id.textViewResults).text = "Results - ${if (crossdockResponse.packages.isNullOrEmpty()) 0 else crossdockResponse.packages.size}"
        } catch (e: Exception) {
            e.printStackTrace()
            AlertDialog.Builder(this).setTitle("Error").setMessage(result).setPositiveButton(android.R.string.ok, null).show()
        }
    }

    private fun submitValueAddedService(locationArea: MBLXDockLocationArea) {
        val crossdockRequest = CrossdockHelper.buildCrossdockRequest()
        // The request's area is read before the loop, so it keeps the first package's previous
        // area while each package is given the new one.
        crossdockRequest.LOCATION_AREA_ID = packages!![0].LOCATION_AREA_ID
        for (pkg in packages!!) {
            pkg.LAST_UPDATE_SOURCE = app.userName
            pkg.LAST_UPDATE_SOURCEIsNull = false
            pkg.LOCATION_AREA_ID = locationArea.LOCATION_AREA_ID
            pkg.LOCATION_AREA_IDIsNull = false
            pkg.EVENT_DATETIME = Date()
            pkg.EVENT_DATETIMEIsNull = false
            // The reason code is optional; when it is null, the packages keep their existing
            // quarantine fields.
            val reasonCode = viewModel.reasonCode.value
            if (reasonCode != null) {
                pkg.QUARANTINE_REASON_CODE_ID = reasonCode.REASON_CODE_ID
                pkg.QUARANTINE_REASON_CODE_IDIsNull = false
            }
        }

        crossdockRequest.PACKAGES = packages!!
        crossdockRequest.ACTION = "DOCK_SWEEP"
        crossdockRequest.COMMENTS = viewModel.searchText
        val url = BraroFenService.vasReceivePackagesEndpoint
        // Unlike the label lookups, this send neither checks nor sets isDownloadInProgress and
        // does not show the progress crossfade.
        mDownloadType = CrossdockOperation.ValueAddedService
        mNetworkFragment.setUrl(url)
        val json = AppUtils.createGson().toJson(crossdockRequest)
        mNetworkFragment.startDownload(json)
    }

    override fun finishLoading() {

        // Re-enables label lookups and location moves, and swaps the progress bar back out for the
        // main content.
        isDownloadInProgress = false

        AppUtils.crossfadeProgress(
            this,
            findViewById(R.id.mainContent),
            findViewById(R.id.pgbLoading),
            false
        )

    }

    override fun getNetworkInfo(): NetworkInfo? {
        // Returns null when no network is active.
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    override fun onModeChosen(newMode: LocationAreaFunctionType): Boolean {
        // Every mode is accepted.
        return true
    }

    private fun onReceiveConfirmed(di: DialogInterface, i: Int) {
        // The fragment is added to the back stack under "Mode" so that onLocationAreaChanged can
        // pop it once an area is chosen.
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainContent, LocationModeFragment.Companion.newInstance(LocationAreaFunctionType.Receiving, "", false, false, false, false, true), "Mode").addToBackStack("Mode").commit()
    }

    private fun searchValueAddedPackages() {

        try {
            val crossdockRequest = CrossdockHelper.buildCrossdockRequest()
            crossdockRequest.ACTION = "DOCK_SWEEP"

            val pkg = MBLXDockPkg()
            // isMasterLabel still tells whether the last label searched was a master label.
            if (isMasterLabel) {
                pkg.MASTER_LABEL = findViewById<TextInputEditText>(R.id.txtTripId).text?.trim().toString()
                // Master labels are flagged as scanned with "Y"; package labels leave
                // MASTER_SCANNED unset.
                pkg.MASTER_SCANNED = "Y"
            } else {
                pkg.PACKAGE_LABEL = findViewById<TextInputEditText>(R.id.txtTripId).text?.trim().toString()
            }
            crossdockRequest.PACKAGES.add(pkg)

            val url = BraroFenService.packagesForVASEndpoint
            // The response is then handled by the GetPackagesVAS branches of onNetworkResult.
            mDownloadType = CrossdockOperation.GetPackagesVAS
            mNetworkFragment.setUrl(url)
            val json = AppUtils.createGson().toJson(crossdockRequest)
            mNetworkFragment.startDownload(json)

        } catch (e: Exception) {
            android.app.AlertDialog.Builder(this).setTitle("Error").setMessage("Error getting Package: ${e.message}").setPositiveButton(android.R.string.ok, null).show()
            e.printStackTrace()
        }
    }

    override fun onScan(data: String) {

        var search: String = data
        // A blank scan falls back to the input field, and an empty field just gets focus; for an
        // empty scan the preamble length guards below all fail, so the field text is searched
        // unchanged.
        if (data.trim().isNotEmpty() == false) {
            if (findViewById<TextInputEditText>(R.id.txtTripId).text?.trim().isNullOrEmpty()) {
                findViewById<TextInputEditText>(R.id.txtTripId).requestFocus()
                return
            } else {
                search = findViewById<TextInputEditText>(R.id.txtTripId).text.toString()
            }
        }

        var searchString: String = search
        // Only a scan that matches the master preamble is a master label. isMasterLabel takes this
        // for a label search below; a location label leaves it as it was for the listed packages.
        var masterScanned = false

        val crossdockConfig = (app as BraroFenApplication).configData.CrossdockResponse

        // The length guard must be below data's length so the substring is safe and at least one
        // character follows the preamble; for example, with length 2 and scan "XY123", "XY" is
        // checked as a prefix of the configured preamble, ignoring case.
        if (crossdockConfig.MASTER_LABEL == true && !crossdockConfig.MASTER_LABEL_PREAMBLE.equals("null", ignoreCase = true) && crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH > 0 &&
                crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH < data.length && crossdockConfig.MASTER_LABEL_PREAMBLE.startsWith(searchString.substring(0, crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
            masterScanned = true
            // Master labels lose their preamble only when configured to, but package labels below
            // always do.
            if (crossdockConfig.MASTER_LABEL_STRIP_PREAMBLE) {
                searchString = searchString.substring(crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH)
            }
            searchString = LocalDataStore.stripCheckDigit(searchString, crossdockConfig.MASTER_LABEL_USE_CHECK_DIGIT, true)
        } else if (crossdockConfig.PACKAGE_LABEL == true && !crossdockConfig.PACKAGE_LABEL_PREAMBLE.equals("null", ignoreCase = true) && crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH > 0 &&
                crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH < data.length && crossdockConfig.PACKAGE_LABEL_PREAMBLE.startsWith(searchString.substring(0, crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH), ignoreCase = true)) {
            // If neither preamble matches, the label is sent unchanged, as a package label.
            searchString = searchString.substring(crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH)
            searchString = LocalDataStore.stripCheckDigit(searchString, crossdockConfig.PACKAGE_LABEL_USE_CHECK_DIGIT, true)
        }

        // Location labels are checked against the raw scan, not searchString, and only while a
        // package list is loaded. For example, with length 2, "XYD04" looks up area code "D04".
        if (packages != null && crossdockConfig.LOCATION_AREA_LABEL == true && !crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE.equals("null", ignoreCase = true) && crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0 &&
                crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < data.length && (crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE.startsWith(data.substring(0, crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH), ignoreCase = true))) {

            val locationArea = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas
                    .firstOrNull { areaLabel -> areaLabel.LOCATION_AREA_CODE.equals(data.substring(crossdockConfig.LOCATION_AREA_LABEL_PREAMBLE_LENGTH),  ignoreCase = true) }

            if (locationArea != null) {
                // Location scans return before the download-in-progress check; if no configured
                // area code matches, the scan goes on as a label search.
                updateLocation(locationArea)
                return
            }
        }

        // A label scan arriving while a search is pending leaves the flag, list and field untouched.
        if (isDownloadInProgress) return
        isMasterLabel = masterScanned
        packages = null
        findViewById<RecyclerView>(R.id.recyclerView).adapter = null
        // searchValueAddedPackages reads the label from the field, so a scanned label is written there too
        findViewById<TextInputEditText>(R.id.txtTripId).setText(searchString)

        submitPackageLabel(searchString)

    }

    private fun submitPackageLabel(searchString: String?) {

        // Cleared before the send check, so even a skipped refresh ends the pending location
        // update.
        isLocationUpdatePending = false

        val crossdockRequest = CrossdockHelper.buildCrossdockRequest()
        val pkg = MBLXDockPkg()
        pkg.MASTER_LABEL = if (isMasterLabel) searchString else ""
        // Exactly one of the two labels is marked non-null: in master mode MASTER_LABELIsNull is
        // false and PACKAGE_LABELIsNull is true, and the reverse in package mode.
        pkg.MASTER_LABELIsNull = isMasterLabel.xor(true)
        pkg.EVENT_DATETIME = Date()
        pkg.PACKAGE_LABEL = if (isMasterLabel) "" else searchString
        pkg.PACKAGE_LABELIsNull = isMasterLabel
        crossdockRequest.PACKAGES = arrayListOf(pkg)

        // If a download is running, the request is dropped without notice and mDownloadType keeps
        // its current value.
        if (!isDownloadInProgress) {

            isDownloadInProgress = true
            mDownloadType = CrossdockOperation.GetPackages

            AppUtils.crossfadeProgress(
                this,
                findViewById(R.id.mainContent),
                findViewById(R.id.pgbLoading),
                true
            )

            mNetworkFragment.setUrl(
                if (isMasterLabel) BraroFenService.packagesForMasterLabelEndpoint else BraroFenService.packagesForPackageLabelEndpoint
            )
            mNetworkFragment.startDownload(AppUtils.createGson().toJson(crossdockRequest))
        }

    }

    private fun updateLocation(locationArea: MBLXDockLocationArea) {

        // Marks the next response as a location move, so onNetworkResult refreshes the list
        // instead of dispatching on mDownloadType.
        isLocationUpdatePending = true

        val request = CrossdockHelper.buildCrossdockRequest()
        // As in submitValueAddedService, the request carries the first package's previous area,
        // read before the loop overwrites it.
        request.LOCATION_AREA_ID = packages!![0].LOCATION_AREA_ID
        for (pkg in packages!!) {
            pkg.LAST_UPDATE_SOURCE = app.userName
            pkg.LAST_UPDATE_SOURCEIsNull = false
            pkg.LOCATION_AREA_ID = locationArea.LOCATION_AREA_ID
            pkg.LOCATION_AREA_IDIsNull = false
            pkg.EVENT_DATETIME = Date()
            pkg.EVENT_DATETIMEIsNull = false
        }
        request.PACKAGES = packages!!
        request.COMMENTS = "Dock Check"
        request.ACTION = "DOCK_SWEEP"

        if (!isDownloadInProgress) {

            isDownloadInProgress = true

            AppUtils.crossfadeProgress(
                this,
                findViewById(R.id.mainContent),
                findViewById(R.id.pgbLoading),
                true
            )

            mDownloadType = CrossdockOperation.UpdateLocation
            mNetworkFragment.setUrl(BraroFenService.stagePackagesEndpoint)
            mNetworkFragment.startDownload(AppUtils.createGson().toJson(request))
        }
    }

    /**
     * Progress updates are ignored.
     */
    override fun updateStatus(i: Int, i2: Int) {}
}
