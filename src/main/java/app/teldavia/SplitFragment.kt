/*
 * Collects a location and a part code to split a finished-goods order, then sends the split to the
 * service in the background. onStart fills the part spinner from configuration and wires the save
 * button. submitSplit validates the input, builds an order request that wraps one part, shows the
 * progress bar and starts SaveSplitTask. Its doInBackground calls the service, and onPostExecute
 * hides the progress, then either shows an error dialog or appends the saved part to the
 * activity's order and pops the back stack. View lookups go through a per-view cache that
 * onDestroyView empties.
 */
package app.teldavia

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

import corp.logistics.matrix.core.DomainObjects.ServiceErrorTypeCodeEnum
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderRequest
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderResponse
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSPart
import corp.logistics.matrixmobilescan.DomainObjects.OrderUpdateType
import corp.logistics.matrixmobilescan.TeldaVia.TeldaViaMainActivity
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.AppUtils

class SplitFragment : Fragment() {
    /**
     * Maps view ids to views found in the current view hierarchy. It must be emptied when the view
     * is destroyed, so that lookups never return views from an old hierarchy.
     */
    val viewCache = mutableMapOf<Int, View>()

    override fun onStart() {
        super.onStart()

        // The spinner rows follow the order of TeldaViaPartCodeType. submitSplit maps the
        // selected position back into that same list by index, so the two orders must stay the
        // same.
        val builtInItemLayout = android.R.layout.simple_spinner_dropdown_item
        // activity!! means onStart expects the fragment to be attached.
        val spinnerAdapter = ArrayAdapter<String>(activity!!, builtInItemLayout)

        for (item in BraroFenApplication.getInstance().configData.TeldaViaPartCodeType) {
            spinnerAdapter.add(item.codE_DESCRIPTION)
        }
        (findCachedView(R.id.spnPart) as Spinner).adapter = spinnerAdapter

        (findCachedView(R.id.btnSave) as Button).setOnClickListener(clickListener)

        // The location field is handed to LocalDataStore.enableTextInput only when the application
        // reports no on-screen keyboard.
        val application = BraroFenApplication.getInstance()
        if (!application.isOnScreenKeyboard) {
            LocalDataStore.enableTextInput(findCachedView(R.id.txtLocation) as EditText)
        }
    }

    /**
     * Lets callers outside the fragment fill the location field. It works only while the view
     * exists, because casting a null lookup to EditText throws.
     */
    fun setLocationText(value: String)
    {
        (findCachedView(R.id.txtLocation) as EditText).setText(value)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_finished_goods_split, container, false)
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object
    {
        fun create(): SplitFragment {
            return SplitFragment()
        }
    }

    /**
     * Routes button clicks to submitSplit, passing the clicked view.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener {
        this.submitSplit(it)
    }

    fun clearViewCache()
    {
        viewCache.clear()
    }

    /**
     * Checks viewCache first and falls back to findViewById on the fragment's current view. Only
     * non-null results are stored, so a lookup made before the view exists returns null and is
     * retried on the next call.
     */
    fun findCachedView(id: Int) : View? {
        var view = viewCache[id]
        if(view == null) {
            view = this.view?.findViewById<View>(id)
            if(view != null)
            {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache here keeps later lookups from returning views of the destroyed
        // hierarchy.
        clearViewCache()
    }

    private fun submitSplit(view: View)
    {
        // Validation functions
        if ((findCachedView(R.id.txtLocation) as EditText).text.toString().isBlank()) {
            (findCachedView(R.id.txtLocation) as EditText).error = "Value Required!"
            // A blank location stops the submission with an inline error on the field; text made
            // only of whitespace counts as blank.
            return
        }
        // The spinner reports -1 when nothing is selected, so no request is built without a part.
        if ((findCachedView(R.id.spnPart) as Spinner).selectedItemPosition < 0) {
            Snackbar.make(findCachedView(R.id.txtLocation) as EditText, "Select a part", Snackbar.LENGTH_LONG)
                .show()
            return
        }

        // Setup for the async request
        val application = BraroFenApplication.getInstance()

        val splitReq = FGOMSOrderRequest()
        splitReq.HANDHELD_EQUIPMENT_ID = MatrixMobileUtils.getDeviceId()
        splitReq.AUTHOR = application.userName
        splitReq.BUSINESS_UNIT_ID = application.user.selectedBU.BUSINESS_UNIT_ID
        splitReq.FGOrderUpdateType = OrderUpdateType.SPLIT.value

        val partReq = FGOMSPart()
        partReq.AUTHOR = application.userName
        partReq.AUTHORIsNull=false
        partReq.UNIT_LOCATION = (findCachedView(R.id.txtLocation) as EditText).text.toString()
        // The order id comes from the hosting activity, so this cast requires the fragment to live
        // in TeldaViaMainActivity.
        partReq.OMS_ORDER_ID = (activity as TeldaViaMainActivity).mTeldaVia.FG_OMS_ORDER_ID
        // The spinner position indexes TeldaViaPartCodeType directly: position 2 picks the third
        // configured code and sends its codE_ID as the part number.
        partReq.PART_NUMBER =
            application.configData.TeldaViaPartCodeType[(findCachedView(R.id.spnPart) as Spinner).selectedItemPosition].codE_ID

        partReq.CUSTOMER_ID = application.customerId

        splitReq.FG_OMS_PART = partReq

        // Clear the ui
        (findCachedView(R.id.txtLocation) as EditText).setText("")

        // Perform the async work
        AppUtils.crossfadeProgress(
            activity,
            findCachedView(R.id.contMain) as ConstraintLayout,
            findCachedView(R.id.pgbWorking) as ProgressBar,
            true
        )
        // onPostExecute reverses this crossfade, passing false, once the response arrives.
        SaveSplitTask().execute(splitReq)
    }

    /**
     * onPostExecute returns at once if the fragment is no longer attached or its view is gone by
     * the time the response arrives, before activity and fragmentManager are used with !!.
     */
    inner class SaveSplitTask : AsyncTask<FGOMSOrderRequest, Void, FGOMSOrderResponse>() {

        /**
         * Only requests[0] is sent. On error code 0, the response's part list is replaced by a
         * one-item list holding the submitted part, so onPostExecute can read it at index 0.
         */
        override fun doInBackground(vararg requests: FGOMSOrderRequest?): FGOMSOrderResponse {
            val response = BraroFenService.fgomsOrderUpdate(requests[0]!!)
            if (response.errorCode == 0) {
                response.FG_OMS_PARTS= ArrayList<FGOMSPart>()
                response.FG_OMS_PARTS .add(requests[0]?.FG_OMS_PART!!)
            }
            return response
        }

        override fun onPostExecute(result: FGOMSOrderResponse) {
            // The screen may be gone when the response arrives
            if (activity == null || view == null) return
            // Hide the progress bar
            AppUtils.crossfadeProgress(
                activity,
                findCachedView(R.id.contMain) as ConstraintLayout,
                findCachedView(R.id.pgbWorking) as ProgressBar,
                false
            )
            // Any positive error code shows the service message in a dialog and leaves the screen
            // open. Only SYSTEM_ERROR responses also send the full exception to Crashlytics.
            if (result.errorCode > 0) {
                // Build our error dialog on failure
                val alert = AlertDialog.Builder(activity!!)

                alert.setTitle("Error")
                alert.setMessage(result.errorMessage)
                alert.setPositiveButton(android.R.string.ok, null)
                alert.show()
                if (result.errorCode == ServiceErrorTypeCodeEnum.SYSTEM_ERROR.numericType) {
                    FirebaseCrashlytics.getInstance().recordException(result.fullException)
                }
                return
            } else {
                // Complete the part data using the response data
                result.FG_OMS_PARTS [0].OMS_PART_ID = result.FG_OMS_ORDER_ID
                (activity as TeldaViaMainActivity).mTeldaVia.FG_OMS_PARTS.add(result.FG_OMS_PARTS [0])
            }
            // Reached only on the success path: confirm the save, hide the keyboard for this
            // fragment's window, then leave the screen by popping the back stack.
            Snackbar.make(
                findCachedView(R.id.txtLocation) as EditText,
                "Split Saved",
                Snackbar.LENGTH_LONG
            )
                .show()
            // hide the keyboard
            val imm = activity!!.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

            imm.hideSoftInputFromWindow(view?.windowToken, 0)
            fragmentManager!!.popBackStack()
        }
    }
}
