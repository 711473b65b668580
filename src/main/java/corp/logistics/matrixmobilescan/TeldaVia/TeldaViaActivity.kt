/*
 * Lets the user scan or type a reference number, builds an FGOMSOrderRequest from it, and looks
 * the order up on a background AsyncTask. The radio buttons pick whether the number is sent as a
 * serial number or a work unit number. The Enter key and the scanner both trigger the search
 * button, so every lookup goes through the same click handler. The progress bar and the disabled
 * button stay in place until onPostExecute resets them. That method then shows an error dialog,
 * marks the field as not found, or hands the whole response to TeldaViaMainActivity.
 * LocalDataStore's session is saved into the instance state and restored from it.
 */
package corp.logistics.matrixmobilescan.TeldaVia

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.ScanActivity
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrix.domainobjects.ReferenceNumberQualifierCode
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderRequest
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderResponse
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

/**
 * Lookup screen that takes a serial or work unit number, queries the order, and opens
 * TeldaViaMainActivity on a match.
 */
class TeldaViaActivity : ScanActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_finished_goods)

        // Enter is handled only on key up, so one press starts one search, and returning true
        // consumes it. Key down for Enter and every other key return false and pass through.
        findViewById<EditText>(R.id.txtNumber).setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    findViewById<Button>(R.id.btnSearch).performClick()
                    return@OnKeyListener true
                }
            }
            false
        })


        if (!(app as BraroFenApplication).isOnScreenKeyboard)
            LocalDataStore.enableTextInput(findViewById<EditText>(R.id.txtNumber))

        findViewById<Button>(R.id.btnSearch).setOnClickListener {
            // isBlank also rejects whitespace-only input such as "   ". The field shows an error
            // and no request is sent.
            if (findViewById<EditText>(R.id.txtNumber).text.toString().isBlank()) {
                findViewById<EditText>(R.id.txtNumber).error = "You must scan or enter a value"
                return@setOnClickListener
            }

            val request = FGOMSOrderRequest()
            request.BUSINESS_UNIT_ID = app.user.selectedBU.BUSINESS_UNIT_ID
            request.AUTHOR = app.userName
            request.REFERENCE_NUMBER = findViewById<EditText>(R.id.txtNumber).text.toString()
            // Only the serial radio button is checked, so any other state sends the work unit
            // qualifier. The request carries that qualifier's numericType.
            request.REFERENCE_TYPE_ID = (if (findViewById<RadioButton>(R.id.rbSerialNumber).isChecked) ReferenceNumberQualifierCode.SERIAL_NUMBER else ReferenceNumberQualifierCode.WORK_UNIT_NUMBER).numericType
            request.HANDHELD_EQUIPMENT_ID = MatrixMobileUtils.getDeviceId()

            // Disabling the button stops further taps until onPostExecute re-enables it.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnSearch).isEnabled = false

            OrderLookupTask().execute(request)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        LocalDataStore.restoreSession(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        LocalDataStore.saveSession(outState)
    }

    /**
     * The string passed in replaces the field text and goes through the same click handler. A null
     * becomes empty text, so the blank check rejects it.
     */
    override fun onScan(errorMsg: String?) {
        findViewById<EditText>(R.id.txtNumber).setText(errorMsg)
        findViewById<Button>(R.id.btnSearch).performClick()
    }

    /**
     * doInBackground runs off the UI thread and onPostExecute runs on it. Being an inner class
     * lets the task reach the activity's views.
     */
    private inner class OrderLookupTask : AsyncTask<FGOMSOrderRequest, Void, FGOMSOrderResponse>() {

        override fun doInBackground(vararg params: FGOMSOrderRequest): FGOMSOrderResponse {
            // execute is called with exactly one request, so only params[0] is read.
            return BraroFenService.getFgomsOrderByReference(params[0])
        }

        override fun onPostExecute(result: FGOMSOrderResponse) {

            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<Button>(R.id.btnSearch).isEnabled = true

            // Any positive errorCode counts as a failure. Zero or below moves on to the order
            // check.
            if (result.errorCode > 0) {
                val builder = AlertDialog.Builder(this@TeldaViaActivity)
                builder.setTitle("Error")
                builder.setMessage(result.errorMessage)
                builder.setPositiveButton(android.R.string.ok, null)
                // The dialog is skipped when the activity is finishing, because it would have no
                // live window to attach to.
                if (!isFinishing)
                    builder.show()
                return
            }

            // A null order with no error means the number matched nothing, and the user stays on
            // this screen.
            if (result.FG_OMS_ORDER == null)
                findViewById<EditText>(R.id.txtNumber).error = "Number not found!"
            else {
                val intent = Intent(this@TeldaViaActivity, TeldaViaMainActivity::class.java)
                // The whole response goes under key "fg", which TeldaViaMainActivity reads
                // back, so the key must change in both places.
                intent.putExtra("fg", result)
                startActivity(intent)
            }

        }
    }

}
