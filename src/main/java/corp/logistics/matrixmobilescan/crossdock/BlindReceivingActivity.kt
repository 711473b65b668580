/*
 * Shows the active blind receipts from the server and opens the receiving flow, either for a
 * tapped receipt or with no receipt from the start button. Each onResume and each swipe-to-refresh
 * sends a crossdock request through the NetworkFragment. While the request runs, the list is
 * covered by a progress indicator and the start button is disabled. The fragment then hands the
 * reply to onNetworkResult and calls finishLoading to restore the view. The parsed receipts are
 * kept in mList so a tapped row position maps back to its receipt, and back presses or F4 cancel a
 * running download instead of leaving the screen.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.brarofen.BraroFenService
import app.scanner.AppUtils
import app.scanner.LineDividerDecoration
import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.simplelist.SimpleAdapter2
import app.ui.CrossdockHelper
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import kotlinx.android.synthetic.main.activity_blind_receiving.*

class BlindReceivingActivity : AppCompatActivity(), NetworkListener, SimpleAdapter2.OnItemClickListener {

    // Created in onCreate, so it exists before onResume first calls requestBlindReceipts.
    private lateinit var mNetwork: NetworkFragment
    // Assigned only together with the adapter and in the same order as its rows, so row n in
    // onItemClick is mList[n], and no row can be tapped before the list is set.
    private lateinit var mList: List<MBLBlindReceipt>

    private fun requestBlindReceipts() {
        val request = CrossdockHelper.buildCrossdockRequest()
        mNetwork.startDownload(AppUtils.createGson().toJson(request))
        AppUtils.crossfadeProgress(this, rcyList, pgbLoading, true)
        btnStartBlindReceiving.isEnabled = false
    }

    override fun onNetworkResult(result: String) {
        swipeRefreshLayout.isRefreshing = false
        try {
            val response: CrossdockResponse = AppUtils.createGson().fromJson(result, CrossdockResponse::class.java)

            // A positive error code only shows a dialog; processing continues, so receipts in the
            // same reply are still listed.
            if (response.errorCode > 0) {
                AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(response.errorMessage)
                        .setPositiveButton(android.R.string.ok, null).show()
            }

            val blindReceipts : List<MBLBlindReceipt>? = response.BLIND_RECEIPT

            // On a null list, mList and the adapter keep their previous contents; an empty one
            // clears them.
            if (blindReceipts != null) {
                val elements = ArrayList<String>()
                mList = blindReceipts

                for (receipt in blindReceipts) {
                    // Each row reads "ID - conveyance number", e.g. receipt 12 with conveyance 345
                    // shows as "12 - 345".
                    elements.add("${receipt.BLIND_RECEIPT_ID} - ${receipt.CONVEYANCE_ID_NBR}")
                }

                rcyList.adapter = SimpleAdapter2(elements, this)
            }
        } catch (e: Exception) {
            // A reply that fails to parse is shown raw with the exception message; the refresh
            // spinner was already stopped before the try.
            AlertDialog.Builder(this).setTitle("Error").setMessage("$result - ${e.message}")
                    .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    override fun updateStatus(recordsProcessed: Int, totalRecords: Int) {
        // Progress updates are not shown.
    }

    override fun finishLoading() {
        // Reverses both UI changes made in requestBlindReceipts.
        AppUtils.crossfadeProgress(this, rcyList, pgbLoading, false)
        btnStartBlindReceiving.isEnabled = true
    }

    override fun getNetworkInfo(): NetworkInfo? {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connMgr.activeNetworkInfo
    }

    override fun onBackPressed() {
        // A visible progress bar is taken as the sign that a download is running.
        if (pgbLoading.visibility == View.VISIBLE) {
            // cancel the download
            mNetwork.cancelTask()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blind_receiving)

        // The endpoint is fixed here, so every request from this screen goes to the active blind
        // receipts endpoint.
        mNetwork = NetworkFragment.newInstance(supportFragmentManager, BraroFenService.activeBlindReceiptsEndpoint)

        rcyList.layoutManager = LinearLayoutManager(this)
        rcyList.addItemDecoration(LineDividerDecoration(this))

        btnStartBlindReceiving.setOnClickListener {
            // Opens blind receiving without a receipt, unlike onItemClick, which passes the tapped
            // one as an extra argument.
            ReceivingLoadingActivity.start(this, null, null, ReceivingLoadingActivity.Mode.BlindReceiving, null)
        }
        swipeRefreshLayout.setOnRefreshListener { requestBlindReceipts() }

        val globalState: BraroFenApplication = BraroFenApplication.getInstance()

        // The screen is kept on if the app setting asks for it or the device is charging at
        // creation time.
        if (globalState.isKeepScreenOn || CrossdockHelper.isCharging(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Hardware keys: 0 acts as the start button and F4 as back; the event is still passed
            // to the superclass afterwards.
            KeyEvent.KEYCODE_0 -> btnStartBlindReceiving.performClick()
            KeyEvent.KEYCODE_F4 -> onBackPressed()
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores application-wide state written in onSaveInstanceState, so the two calls must
        // stay paired.
        BraroFenApplication.getInstance().restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every return to the screen, including coming back from
        // ReceivingLoadingActivity.
        requestBlindReceipts()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        BraroFenApplication.getInstance().saveState(outState)
    }

    override fun onItemClick(position: Int) {
        ReceivingLoadingActivity.start(this, null, null, ReceivingLoadingActivity.Mode.BlindReceiving, null, mList[position])
    }
}
