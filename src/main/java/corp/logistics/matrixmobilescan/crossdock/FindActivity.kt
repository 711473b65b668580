/*
 * Looks up crossdock packages by a scanned or typed label and lists them with their milestones.
 * Input reaches onScan from the scanner base class or from the text field's Enter or Done action.
 * searchByLabel then uses the crossdock configuration to decide whether it is a master or a
 * package label, builds a FIND request holding one package and points the NetworkFragment at the
 * matching endpoint. The loading flag is set before a download and cleared in finishLoading, so
 * scans arriving meanwhile are dropped. The options menu toggles the on-screen keyboard, storing
 * the choice both in preferences and in the application state.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.AppUtils
import app.scanner.LineDividerDecoration
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.CrossdockHelper
import app.ui.PackageAdapter
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.MatrixMobileCrossdockResponse
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import kotlinx.android.synthetic.main.activity_download_trip.*
import java.util.Date

class FindActivity : ScanActivity(), NetworkListener {

    private lateinit var mNetworkFragment: NetworkFragment
    /**
     * Holds the packages of the last non-empty result; a null or empty reply leaves the previous
     * value in place.
     */
    private var packages: ArrayList<MBLXDockPkg>? = null
    /**
     * Kept so one keyboard menu item can reveal the other; it stays null until onCreateOptionsMenu
     * runs.
     */
    private var optionsMenu: Menu? = null

    private var loading = false

    private fun searchByLabel(label: String) {
        val globalState: BraroFenApplication = app as BraroFenApplication
        val crossdockConfig: MatrixMobileCrossdockResponse = globalState.configData.CrossdockResponse
        var isMasterLabel = false

        // A preamble holding the text "null", in any case, counts as unset. A label shorter than
        // MASTER_LABEL_PREAMBLE_LENGTH is not a master label.
        if (crossdockConfig.MASTER_LABEL && crossdockConfig.MASTER_LABEL_PREAMBLE.equals("null", true) == false) {
            // The configured preamble must start with the label's first N characters, ignoring
            // case: with preamble "MST" and length 3, "mst12345" is a master label, while "PK123"
            // and the two-character "MS" are not.
            isMasterLabel = label.length >= crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH &&
                    crossdockConfig.MASTER_LABEL_PREAMBLE.startsWith(label.substring(0, crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH), true)
        }

        val request = CrossdockHelper.buildCrossdockRequest()

        val xDockPackage = MBLXDockPkg()
        // The preamble is cut only from master labels, and only when stripping is configured.
        val masterLabel = if(isMasterLabel && crossdockConfig.MASTER_LABEL_STRIP_PREAMBLE)  label.substring(crossdockConfig.MASTER_LABEL_PREAMBLE_LENGTH) else label
        // Only master labels pass through stripCheckDigit with the configured check-digit flag;
        // whichever label field goes unused is set to an empty string and marked through its
        // IsNull flag.
        xDockPackage.MASTER_LABEL = if(isMasterLabel) LocalDataStore.stripCheckDigit(masterLabel, crossdockConfig.MASTER_LABEL_USE_CHECK_DIGIT, true) else ""
        xDockPackage.MASTER_LABELIsNull = !isMasterLabel
        // The event time is the device's current time at the moment of the search.
        xDockPackage.EVENT_DATETIME = Date()
        xDockPackage.PACKAGE_LABEL = if(isMasterLabel)"" else label
        xDockPackage.PACKAGE_LABELIsNull = isMasterLabel

        request.PACKAGES = arrayListOf(xDockPackage)
        request.ACTION = "FIND"

        // The request is built even during a running download but is sent only when none is in
        // progress; otherwise the label is silently dropped.
        if (!loading) {
            loading = true
            val utils = AppUtils
            utils.crossfadeProgress(this, mainContent, pgbLoading, true)
            // One fragment serves both endpoints, so the URL is set before each download and
            // replaces the one given in onCreate.
            mNetworkFragment.setUrl(if(isMasterLabel)BraroFenService.packagesForMasterLabelEndpoint else BraroFenService.packagesForPackageLabelEndpoint)
            mNetworkFragment.startDownload(utils.createGson().toJson(request))
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onNetworkResult(result: String) {
        try {
            val crossdockResponse: CrossdockResponse = AppUtils.createGson().fromJson(result, CrossdockResponse::class.java)

            // The error dialog needs both a positive code and a non-empty message; a positive code
            // with an empty message falls through to the results branch.
            if (crossdockResponse.errorCode > 0 && crossdockResponse.errorMessage.isNotEmpty()) {
                AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(crossdockResponse.errorMessage)
                        .setPositiveButton(android.R.string.ok, null).show()
            } else {
                textViewResults.visibility = View.VISIBLE

                val packages : List<MBLXDockPkg>? = crossdockResponse.PACKAGES

                if (packages != null && packages.isNotEmpty()) {
                    this.packages = crossdockResponse.PACKAGES
                    recyclerView.adapter = PackageAdapter(packages, crossdockResponse.MILESTONES, crossdockResponse.MILESTONE_LISTITEMS)
                    // After a match the input is cleared for the next label; after a miss the text
                    // stays so it can be corrected.
                    txtTripId.setText("")
                } else {
                    // With no match, a single placeholder row carries the message in PACKAGE_LABEL,
                    // while the count shows 0.
                    recyclerView.adapter = PackageAdapter(arrayListOf(MBLXDockPkg(PACKAGE_LABEL = "Cant find any packages with that label!")), null, null)
                }

                // For example, four packages show "Results - 4"; the placeholder row of a miss
                // still counts as 0.
                textViewResults.text = "Results - ${if(packages != null && packages.isNotEmpty()) packages.size else 0}"
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Unlike the error-code path, a reply that fails to parse is shown raw, without the
            // exception message.
            AlertDialog.Builder(this).setTitle("Error").setMessage(result)
                    .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    override fun finishLoading() {
        // Cleared here so the next searchByLabel can send a request again.
        loading = false

        val utils = AppUtils
        utils.crossfadeProgress(this, mainContent, pgbLoading, false)
    }

    override fun updateStatus(recordsProcessed: Int, totalRecords: Int) {
        // Progress updates are not shown.
    }

    override fun getNetworkInfo(): NetworkInfo? {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connMgr.activeNetworkInfo
    }

    @SuppressLint("SetTextI18n", "SourceLockedOrientationActivity")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_trip)

        // enableTextInput is applied to the field at start only when the on-screen keyboard
        // setting is off.
        if (!(app as BraroFenApplication).isOnScreenKeyboard) {
            LocalDataStore.enableTextInput(txtTripId)
        }

        textViewResults.text = "Results"
        textViewResults.visibility = View.INVISIBLE
        textViewResults.textSize = 18f
        textInputLayoutInputContainer.hint = "Enter Barcode"
        textInputLayoutInputContainer.helperText = "Enter a Master or Package label you want to find"
        txtTripId.inputType = InputType.TYPE_CLASS_TEXT
        // Enter (IME_NULL) or Done submits the trimmed text; blank text returns false, leaving the
        // event unconsumed.
        txtTripId.setOnEditorActionListener { txt: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                if ((txt.text != null && txt.text.isNotBlank())) {
                    onScan(txt.text.trim().toString())
                    return@setOnEditorActionListener true
                }
            }

            false
        }
        textInputLayoutInputLabel.visibility = View.GONE

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(LineDividerDecoration(this))

        // This starting endpoint is replaced in searchByLabel before each request.
        mNetworkFragment = NetworkFragment.newInstance(supportFragmentManager, BraroFenService.packagesForMasterLabelEndpoint)
        val globalState: BraroFenApplication = BraroFenApplication.getInstance()

        if (globalState.isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        optionsMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        when (item.itemId) {
            // Assumes the menu holds the show item at index 0 and the hide item at index 1; after
            // enableNumericInput, the input type is set back to plain text.
            R.id.mnuKeyboard  -> {
                prefs.edit().putBoolean("on_screen_keyboard", true).apply()
                LocalDataStore.enableNumericInput(txtTripId)
                txtTripId.inputType = InputType.TYPE_CLASS_TEXT
                imm.showSoftInput(txtTripId, InputMethodManager.SHOW_IMPLICIT)
                (app as BraroFenApplication).isOnScreenKeyboard = true
                item.isVisible = false
                this.optionsMenu?.getItem(1)?.setVisible(true)
            }

            // Mirrors the show branch: it saves the setting, hides the soft keyboard and swaps
            // back to the item at index 0.
            R.id.mnuHide_keyboard -> {
                prefs.edit().putBoolean("on_screen_keyboard", false).apply()
                LocalDataStore.enableTextInput(txtTripId)
                imm.hideSoftInputFromWindow(txtTripId.windowToken, 0)
                (app as BraroFenApplication).isOnScreenKeyboard = false
                item.isVisible = false
                this.optionsMenu?.getItem(0)?.setVisible(true)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Menus inflated while the on-screen keyboard is on are made to show the hide item;
        // otherwise the menu resource's own visibility applies.
        if ((app as BraroFenApplication).isOnScreenKeyboard) {
            menu.getItem(0).isVisible = false
            menu.getItem(1).isVisible = true
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onScan(s: String?) {
        // Any non-null string is searched, even an empty one; only null is handed to ScanActivity.
        if (s != null) {
            searchByLabel(s)
        } else {
            super.onScan(s)
        }
    }

}
