/*
 * Reads a scanned or typed label, decides from the configured preambles whether it is a master
 * label or a package label, and trims it. It then sends a one-package crossdock request as JSON
 * through a NetworkFragment. The reply either shows an error dialog or opens
 * ReceivingLoadingActivity in gateway receiving or loading mode. Three flags link the steps:
 * isReceiving comes from the radio group, isMasterLabel is set per scan and read again when the
 * reply arrives, and isRequestPending blocks new scans from sendRequest until finishLoading.
 * onCreate must create the network fragment before any scan is handled.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.RadioGroup
import android.widget.TextView
import com.google.gson.JsonSyntaxException
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import kotlinx.android.synthetic.main.activity_gateway.*
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.scanner.AppUtils
import app.ui.CrossdockHelper

/**
 * Crossdock gateway: scans a package or master label and opens receiving or loading for it
 */
class GatewayActivity : ScanActivity(), NetworkListener {

    /**
     * Picks the IB_VAS action and receiving mode when true, or OB_VAS and loading when false. It
     * starts true and only onModeChanged changes it.
     */
    private var isReceiving = true
    /**
     * Set by handleScan for every scan it processes. submitPackage and onNetworkResult both read
     * it, so it always describes the most recent scan sent.
     */
    private var isMasterLabel = false
    /**
     * True from sendRequest until finishLoading. While it is set, handleScan ignores scans and
     * sendRequest does nothing.
     */
    private var isRequestPending = false

    /**
     * Assigned in onCreate, so calling sendRequest before that would throw an
     * uninitialized-property error.
     */
    private lateinit var mNetworkFragment: NetworkFragment

    /**
     * Reads the label from the text field, not from a parameter, so handleScan must write the
     * trimmed code into the field first. Any exception thrown while building the request is shown
     * in a dialog and nothing is sent.
     */
    private fun submitPackage() {
        try {
            val request = CrossdockHelper.buildCrossdockRequest()
            request.ACTION = if (isReceiving) "IB_VAS" else "OB_VAS"
            val vasPkg = MBLXDockPkg()
            // A master label fills MASTER_LABEL and sets MASTER_SCANNED to "Y". Otherwise only
            // PACKAGE_LABEL is filled.
            if (isMasterLabel) {
                vasPkg.MASTER_LABEL = txtScanGt.text?.trim().toString()
                vasPkg.MASTER_SCANNED = "Y"
            }
            else {
                vasPkg.PACKAGE_LABEL = txtScanGt.text?.trim().toString()
            }
            request.PACKAGES.add(vasPkg)
            sendRequest(request)
        }
        catch (e: Exception) {
            AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Error getting Package: ${e.message}")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            e.printStackTrace()
        }
    }

    /**
     * Select choice about receiving / loading
     */
    private fun onModeChanged(group: RadioGroup, i: Int) {
        // Any checked id other than rdoReceivingGt selects loading, including -1 when the group is
        // cleared.
        isReceiving = (i == R.id.rdoReceivingGt)
    }

    /**
     * Handle enter key
     */
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Passing an empty string makes handleScan read the field's text. Returning false for
        // other actions or blank text leaves the key to default handling.
        if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE)
            && !view.text.isNullOrBlank()) {
            handleScan("")
            return true
        }
        return false
    }

    private fun sendRequest(request: CrossdockRequest) {
        if (!isRequestPending) {
            // The flag is set before the progress view and the download start, so a scan arriving
            // mid-request is dropped.
            isRequestPending = true
            AppUtils.crossfadeProgress(this, mainContentGt, pgbLoadingGt, true)
            val requestJson = AppUtils.gson.toJson(request)
            // The reply comes back through onNetworkResult, and finishLoading clears the pending
            // flag.
            mNetworkFragment.startDownload(requestJson)
        }
    }

    /**
     * Extract data from the current scan
     */
    private fun handleScan(data: String) {
        // A scan arriving while a request is pending leaves the field and flag untouched.
        if (isRequestPending) return
        // Scanner data wins. If it is blank, the field's text is used instead, and a blank field
        // only gets focus and sends nothing.
        var scanCode = if (data.isNotBlank()) data else {
            if (txtScanGt.text.isNullOrBlank()) {
                txtScanGt.requestFocus()
                return
            }
            txtScanGt.text.toString()
        }

        val crossdockConfig = (app as BraroFenApplication).configData.CrossdockResponse
        // The config's preamble must start with the scan's first LENGTH characters, ignoring case.
        // LENGTH must also be below the scan length, so at least one character follows. For
        // example, with preamble "MX", length 2 and scan "mx12345", the prefix "mx" matches and
        // stripping gives "12345".
        if (crossdockConfig.MASTER_LABEL
            && !crossdockConfig.MASTER_LABEL_PREAMBLE.equals("null", ignoreCase = true)
            && (crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH > 0)
            && (crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH < scanCode.count())
            && crossdockConfig.MASTER_LABEL_PREAMBLE.startsWith(
                scanCode.substring(
                    0,
                    crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH
                ), true
            )) {
            isMasterLabel = true
            if (crossdockConfig.MASTER_LABEL_STRIP_PREAMBLE) {
                scanCode =
                    scanCode.substring(crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH)
            }
            // This runs after any preamble strip, so the check-digit step sees the code without
            // its preamble.
            scanCode = LocalDataStore.stripCheckDigit(
                scanCode,
                crossdockConfig.MASTER_LABEL_USE_CHECK_DIGIT,
                true
            )
            // The trimmed code is written back before submitting because submitPackage reads the
            // field.
            txtScanGt.setText(scanCode)
            submitPackage()
            return
        }

        // No master preamble matched, so this is no master label, whether or not a package
        // preamble matches. Unlike master labels, a matched package preamble is always stripped.
        isMasterLabel = false
        if (crossdockConfig.PACKAGE_LABEL && !crossdockConfig.PACKAGE_LABEL_PREAMBLE.equals("null", ignoreCase = true) &&
            crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH > 0 && crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH < scanCode.count()) {
            if (crossdockConfig.PACKAGE_LABEL_PREAMBLE.startsWith(scanCode.substring(0, crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH), true)) {
                scanCode = scanCode.substring(crossdockConfig.PACKAGE_LABEL_PREAMBLE_LENGTH)
                scanCode =
                    LocalDataStore.stripCheckDigit(
                        scanCode,
                        crossdockConfig.PACKAGE_LABEL_USE_CHECK_DIGIT,
                        true
                    )
            }
        }
        txtScanGt.setText(scanCode)
        submitPackage()
    }

    /**
     *
     * Implements NetworkListener
     * Shows the returned error, or opens receiving / loading with the returned packages
     * @param result
     */
    override fun onNetworkResult(result: String) {
        try {
            // When errorCode is above zero, only a dialog is shown. The field keeps its text and
            // no activity starts.
            val response = AppUtils.gson.fromJson(result, CrossdockResponse::class.java)
            if (response.errorCode > 0) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(response.errorMessage)
                    .setTitle("Error")
                    .setPositiveButton("Ok", null)
                    .show()
                return
            }
            // The text is captured before the field is cleared so it can still be passed on as
            // scanData.
            val scanText = txtScanGt.text
            txtScanGt.setText("")
            CrossdockHelper.assignShipmentRouting(response)
            // Packages that already have a milestone instance id start out marked as scanned.
            response.PACKAGES.forEach {
                it.isScanned = !it.MILESTONE_INSTANCE_IDIsNull
            }
            // isMasterLabel here is the value from the scan that triggered this request.
            ReceivingLoadingActivity.start(
                context = this,
                packages = response.PACKAGES,
                milestones = response.MILESTONES,
                mode = if (isReceiving) ReceivingLoadingActivity.Mode.GatewayReceiving else ReceivingLoadingActivity.Mode.GatewayLoading,
                blindReceipt = null,
                conveyanceId = null,
                isMasterLabel = isMasterLabel,
                goodsConditions = response.GOODS_CONDITIONS,
                scanData = scanText.toString()
            )
        }
        catch (je: JsonSyntaxException) {
            // A response object is built only to carry the parser message plus the raw body for
            // the dialog. The field is not cleared.
            val response = CrossdockResponse()
            response.errorMessage = "${je.message}\n$result"
            response.errorCode = 1
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(response.errorMessage)
                .setTitle("Error")
                .setPositiveButton("Ok", null)
                .show()
        }
    }

    /**
     * This is the only place the pending flag is cleared. Until it runs, every scan is ignored.
     */
    override fun finishLoading() {
        AppUtils.crossfadeProgress(this, mainContentGt, pgbLoadingGt, false)
        isRequestPending = false
    }

    override fun getNetworkInfo(): NetworkInfo? {
        // Uses the deprecated activeNetworkInfo, which is null when no network is active.
        return (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    }

    /**
     * Progress and connection updates are ignored. The progress view only toggles in sendRequest
     * and finishLoading.
     */
    override fun updateStatus(progress: Int, connectionStatus: Int) {
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway)
        // Every request from this screen goes to packagesForVASEndpoint.
        mNetworkFragment = NetworkFragment.newInstance(supportFragmentManager, BraroFenService.packagesForVASEndpoint)

        findViewById<RadioGroup>(R.id.radioGroupGt).setOnCheckedChangeListener { group, i-> onModeChanged(group, i) }
        txtScanGt.setOnEditorActionListener(fun(view: TextView, actionId, keyEvent: android.view.KeyEvent?): Boolean {
            return onEditorAction(view, actionId, keyEvent)
        })

        // Checked once, at creation. Plugging in or unplugging later does not change the flag.
        if (BraroFenApplication.getInstance().isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        }

        // Phones are locked to portrait, while tablets keep free rotation.
        if (!resources.getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * Hardware scanner input takes the same path as typed input.
     */
    override fun onScan(data: String) {
        handleScan(data)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)

        LocalDataStore.saveSession(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        LocalDataStore.saveSession(outState)
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(
                Intent(context, GatewayActivity::class.java)
            )
        }
    }
}
