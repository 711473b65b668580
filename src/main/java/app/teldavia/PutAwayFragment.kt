/*
 * Lets the user type or scan a new location for one FGOMSPart and submits it as a put-away order
 * update. The part comes from the arguments set by newInstance and is read in onCreate. The submit
 * listener checks the location, fills an FGOMSOrderRequest, shows a progress indicator and starts
 * PutAwayTask. The task calls the service off the main thread, then hides the progress and either
 * shows an error dialog or confirms success and pops the back stack.
 */
package app.teldavia

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import corp.logistics.matrix.core.DomainObjects.ServiceErrorTypeCodeEnum
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderRequest
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderResponse
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSPart
import corp.logistics.matrixmobilescan.DomainObjects.OrderUpdateType
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.AppUtils

class PutAwayFragment : Fragment() {

    /**
     * Filled in onCreate from the arguments; if the fragment has no arguments it stays unset and
     * any access throws.
     */
    private lateinit var mPart: FGOMSPart

    private val clickListener = View.OnClickListener {

        // Empty or whitespace-only text counts as missing: the error shows on the field and no
        // request is sent.
        if (requireView().findViewById<EditText>(R.id.txtNewLocation).text.toString().isNullOrBlank())
        {
            requireView()
                .findViewById<EditText>(R.id.txtNewLocation).error = "New Location Required"
        }
        else {
            // Get the Application Instance
            val app = BraroFenApplication.getInstance()

            val req = FGOMSOrderRequest()
            req.HANDHELD_EQUIPMENT_ID = MatrixMobileUtils.getDeviceId()
            req.AUTHOR = app.userName
            req.BUSINESS_UNIT_ID = app.getUser().getSelectedBU().BUSINESS_UNIT_ID
            // The entered location is written onto mPart before sending and stays there whether or
            // not the update succeeds.
            mPart.UNIT_LOCATION = requireView().findViewById<EditText>(R.id.txtNewLocation).text.toString()
            req.FG_OMS_PART = mPart
            req.FGOrderUpdateType = OrderUpdateType.PUT_AWAY.value

            val imm =
                activity!!
                    .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                requireView().findViewById<EditText>(R.id.txtNewLocation).windowToken,
                0
            )

            // true shows the progress bar in place of the main content, and onPostExecute calls it
            // with false to reverse this.
            AppUtils.crossfadeProgress(activity, requireView().findViewById(R.id.contMain), requireView().findViewById(R.id.pgbWorking), true)
            PutAwayTask().execute(req)
        }
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener(clickListener)

        //Setup text input if we aren't using the onscreen
        val onScreenKeyboard = BraroFenApplication.getInstance().isOnScreenKeyboard()
        if(!onScreenKeyboard){
            LocalDataStore.enableTextInput(requireView().findViewById<EditText>(R.id.txtNewLocation))
        }
    }

    /**
     * The scanned text goes into the field and the submit button is clicked in code, so a scan
     * takes the same validation and request path as a manual tap.
     */
    fun setScannedLocation(data : String){
        requireView().findViewById<EditText>(R.id.txtNewLocation).setText(data)
        requireView().findViewById<Button>(R.id.submitButton).performClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! and the cast fail if the arguments hold no FGOMSPart under PART_KEY.
            mPart = it.getSerializable(PART_KEY)!! as FGOMSPart
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_finished_goods_put_away, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class PutAwayTask : AsyncTask<FGOMSOrderRequest, Void, FGOMSOrderResponse>() {
        override fun doInBackground(vararg requests: FGOMSOrderRequest?): FGOMSOrderResponse {
            // Only the first request is sent; this runs on the AsyncTask background thread, and
            // the response is handed to onPostExecute on the main thread.
            return BraroFenService.fgomsOrderUpdate(requests[0]!!)
        }

        override fun onPostExecute(result: FGOMSOrderResponse) {
            // The view is gone if the screen was left or recreated while the request ran.
            if (view == null) return

            AppUtils.crossfadeProgress(activity, requireView().findViewById(R.id.contMain), requireView().findViewById(R.id.pgbWorking), false)

            // A positive errorCode is treated as a failure, and zero or below counts as success.
            if (result.errorCode > 0) {

                val builder = AlertDialog.Builder(activity!!)

                builder.setTitle("Error")

                builder.setMessage(result.errorMessage)

                builder.setPositiveButton(android.R.string.ok, null)

                builder.show()

                //If this is an uncaught error then report
                if (result.errorCode == ServiceErrorTypeCodeEnum.SYSTEM_ERROR.numericType) {
                    FirebaseCrashlytics.getInstance().recordException(result.fullException)
                }
            } else { //Good return
                Snackbar.make(requireView().findViewById<EditText>(R.id.txtNewLocation), "Location Updated", Snackbar.LENGTH_LONG).show()

                // Returns to the previous screen unless the activity is already finishing.
                if (!activity!!.isFinishing) {
                    fragmentManager!!.popBackStack()
                }
            }
        }
    }

    companion object {

        private const val PART_KEY = "part"

        /**
         * The part is stored as a Serializable in the arguments, so it is kept when the fragment
         * is recreated and is read back in onCreate.
         */
        fun newInstance(part: FGOMSPart) =
            PutAwayFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(PART_KEY, part)
                }
            }
    }
}
