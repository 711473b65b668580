/*
 * Runs a three-step connectivity check from one button, logging one status line per step. Each
 * step points the shared NetworkFragment at a URL and starts a download, and onNetworkResult
 * appends the outcome and launches the next step. The currentStep string carries the chain from
 * Google to the store URL to the test URL passed in the "testUrl" extra. updateStatus records
 * whether the last download failed, so the raw result is shown instead of "OK". The busy flag
 * makes back press cancel a running download instead of leaving.
 */
package corp.logistics.matrix.core

import corp.logistics.matrixmobilescan.Support.R
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.scanner.AppUtils
import app.scanner.LayoutIds.LAYOUT_SCAN
import app.scanner.MatrixApplication
import app.scanner.NetworkFragment
import app.scanner.NetworkListener

import corp.logistics.matrix.core.DomainObjects.IsAliveResponse

class ConnectionTestActivity : AppCompatActivity(), NetworkListener {

    companion object {
        /**
         * Supplies the URL for the final step; onCreate reads it with !!, so the activity must be
         * started with this extra.
         */
        fun launch(context: Context, testUrl: String) {
            val intent = Intent(context, ConnectionTestActivity::class.java)
            intent.putExtra("testUrl", testUrl)
            context.startActivity(intent)
        }
    }

    /**
     * Set by updateStatus; when true, the raw result replaces the success text for the current
     * step.
     */
    private var failed = false
    /**
     * True while a download runs, so onBackPressed cancels it rather than closing the activity.
     */
    private var busy = false
    private lateinit var networkFragment: NetworkFragment
    private var testUrl = ""
    /**
     * Holds "Google:", "Store:" or "Matrix:"; it labels each status line and picks the next step.
     */
    private var currentStep = ""

    private fun onGoogleClick(view: View) {
        // Clearing the label starts a fresh log, since onNetworkResult appends to the existing
        // text.
        findViewById<TextView>(R.id.lblStatus).text = ""
        currentStep = "Google:"
        failed = false
        startTest("https://www.google.com")
    }

    /**
     * Shows the progress bar and hides the web view; finishLoading later hides the bar again.
     */
    private fun startTest(url: String) {
        busy = true
        findViewById<ProgressBar>(R.id.pgbStatus).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webStatus).visibility = View.INVISIBLE
        networkFragment.setUrl(url)
        networkFragment.startDownload(null)
    }

    override fun onNetworkResult(result: String) {
        try {
            var status = findViewById<TextView>(R.id.lblStatus).text.toString()
            // Example: a good Google step appends "Google: OK" plus a newline, a failed step
            // appends the result text, and a good Matrix step appends the parsed server date.
            val statusValue = if (failed) result else if (currentStep == "Matrix:") parseServerDate(result) else "OK"
            status += currentStep + ' ' + statusValue + '\n'
            findViewById<TextView>(R.id.lblStatus).text = status
            // The checks run in order: Google, then the store, then the Matrix server
            if (currentStep == "Google:") {
                currentStep = "Store:"
                startTest("https://appstore.example")
            } else if (currentStep == "Store:") {
                currentStep = "Matrix:"
                startTest(testUrl)
            } else {
                busy = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (result.contains("html")) {
                findViewById<WebView>(R.id.webStatus).visibility = View.VISIBLE
                findViewById<WebView>(R.id.webStatus).loadData(result, "text/html", "utf-8")
                findViewById<TextView>(R.id.lblStatus).text = "Connection Failed"
            } else {
                val msg = "Connection Failed\n" + result + "\n\nException Message:\n" + e.message
                findViewById<TextView>(R.id.lblStatus).text = msg
            }
            MatrixApplication.getInstance().setAlive(false)
            busy = false
        }

    }

    private fun parseServerDate(result: String): String {
        val gson = AppUtils.createGson()
        // Gson throws on malformed JSON, which moves control to the catch block in
        // onNetworkResult.
        val response = gson.fromJson(result, IsAliveResponse::class.java)
        busy = false
        return "Acme Server Date/UTC Time: ${response.getDate()}"

    }

    override fun updateStatus(state: Int, progress: Int) {
        // Each call overwrites the flag, so it reflects the latest state reported.
        failed = state == NetworkListener.NetworkStates.Failed
    }

    override fun finishLoading() {
        findViewById<ProgressBar>(R.id.pgbStatus).visibility = View.INVISIBLE
    }

    /**
     * Returns null when no network is active.
     */
    override fun getNetworkInfo(): NetworkInfo? {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun onBackPressed() {
        // The activity stays open after a cancel; a later press while not busy leaves it.
        if (busy)
            networkFragment.cancelTask()
        else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LAYOUT_SCAN)

        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
        }
        testUrl = intent.getStringExtra("testUrl")!!

        // Starts with Google's URL; startTest replaces it before each download.
        networkFragment = NetworkFragment.newInstance(supportFragmentManager, "https://www.google.com")
        findViewById<Button>(R.id.btnGoogle).setOnClickListener { view -> onGoogleClick(view) }

    }
}
