/*
 * Checks a trip in or out at a crossdock door, using the mode passed in the launching intent. A
 * scanned barcode is matched against the configured trip and location-area prefixes; the match
 * either fills the trip field or picks a dock door or loading area in the spinners. Once the
 * inputs validate, the submit button is clicked in code. A submit builds a ShipmentRouting inside
 * a request, serializes it with Gson and hands it to the NetworkFragment while a progress bar
 * covers the form. onNetworkResult then shows the error or closes the screen, and finishLoading
 * brings the form back.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonSyntaxException

import corp.logistics.matrix.core.DomainObjects.BaseResponse
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MatrixMobileCrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

import app.scanner.NetworkFragment
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.scanner.AppUtils
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.ui.CheckMode
import app.ui.CrossdockHelper
import app.ui.LocationAreaAdapter

@SuppressLint("SourceLockedOrientationActivity")
class CheckInOutActivity : ScanActivity(), NetworkListener {

    /**
     * Read from the "mode" extra in onCreate; it decides the titles, which fields are set up, what
     * the request carries and which endpoint is called.
     */
    private lateinit var screenType: CheckMode
    /**
     * Created in onCreate and used by submitRequest; its results come back through the
     * NetworkListener callbacks onNetworkResult and finishLoading.
     */
    private lateinit var networkFragment: NetworkFragment

    override fun onScan(data: String?) {
        if (data == null || data.isEmpty()) {
            // A null or empty scan is left to the base class; only non-empty data is parsed here.
            super.onScan(data)
        } else {
            val config = (app as BraroFenApplication).configData.CrossdockResponse

            // If the headings weren't set just notify the user we didn't find anything
            if (config.TRIP_LABEL_PREAMBLE.equals("null", true) &&
                config.LOCATION_AREA_LABEL_PREAMBLE.equals("null", true)
            ) {
                // When both preambles hold the text "null" (any case), no label type can be
                // recognised, so an error dialog is shown and the scan is dropped.
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Unable to determine scan")
                builder.setTitle("Error")
                builder.setPositiveButton("ok", null)
                builder.show()
                return
            }

            // If the TRIP label is present check the headings
            var foundMatch = false
            // The trip prefix is tried only when it is enabled and configured, and when its length
            // is shorter than the scan, so at least one character remains after the prefix.
            if (config.TRIP_LABEL &&
                !config.TRIP_LABEL_PREAMBLE.equals("null", true) &&
                config.TRIP_LABEL_PREAMBLE_LENGTH > 0 &&
                config.TRIP_LABEL_PREAMBLE_LENGTH < data.length
            ) {
                val heading = data.substring(0, config.TRIP_LABEL_PREAMBLE_LENGTH)

                // The configured preamble must start with the scanned heading, so only its first
                // LENGTH characters count: with preamble "TRIP" and length 2, the scan "TR123"
                // gives heading "TR", matches, and leaves "123".
                if (config.TRIP_LABEL_PREAMBLE.startsWith(heading, true)) {
                    foundMatch = true
                    val tripIdScan =
                        LocalDataStore.stripCheckDigit(
                            data.substring(config.TRIP_LABEL_PREAMBLE_LENGTH),
                            config.TRIP_LABEL_USE_CHECK_DIGIT,
                            true
                        )

                    // In at least the one instance we should have an integer here, so check and alert if not.
                    try {
                        // toInt throws for non-digits or values beyond Int range; the snackbar is
                        // shown and the method returns before the field is filled or an
                        // auto-submit is tried.
                        tripIdScan.toInt()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Snackbar.make(findViewById<TextInputEditText>(R.id.txtTripIdCheck), "Trip Id can only be numeric", Snackbar.LENGTH_SHORT).show()
                        return
                    }

                    findViewById<TextInputEditText>(R.id.txtTripIdCheck).setText(tripIdScan)
                }
            }

            // If we didn't find a match above check the LOCATION AREA label
            if (!foundMatch &&
                config.LOCATION_AREA_LABEL &&
                !config.LOCATION_AREA_LABEL_PREAMBLE.equals("null", true) &&
                config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH > 0 &&
                config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH < data.length
            ) {
                // Location-area labels are tried only when no trip label matched, with the same
                // length rules as the trip prefix.
                val heading = data.substring(0, config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH)

                if (config.LOCATION_AREA_LABEL_PREAMBLE.startsWith(heading, ignoreCase = true)) {
                    foundMatch = true

                    val locAreaCode = LocalDataStore.stripCheckDigit(
                        data.substring(config.LOCATION_AREA_LABEL_PREAMBLE_LENGTH),
                        config.LOCATION_AREA_LABEL_USE_CHECK_DIGIT,
                        true
                    )

                    selectMatchingAreas(locAreaCode, config)
                }
            }

            // An alert is raised when neither prefix matched, but the method goes on to the
            // validation below.
            if (!foundMatch) {
                AppUtils.alertUser(this)
            }

            // The silent validation submits at once when a scan completes the form, and shows no
            // error text when the form is still incomplete.
            if (validateInputs(false)) {
                findViewById<MaterialButton>(R.id.btnSubmit).callOnClick()
            }
        }
    }

    /**
     * Looks up the scanned code case-insensitively in both spinners' item lists and takes the
     * first match in each; the code expects both spinners to already hold LocationAreaAdapter
     * instances.
     */
    private fun selectMatchingAreas(locAreaCode: String, config: MatrixMobileCrossdockResponse) {
        val checkInAdapter = findViewById<Spinner>(R.id.spnDockDoor).adapter as LocationAreaAdapter
        var checkInPos = -1
        val checkInMatch = checkInAdapter.getAllItems().firstOrNull { area -> area.LOCATION_AREA_CODE.equals(locAreaCode,true) }

        val loadingAdapter = findViewById<Spinner>(R.id.spnLoadingArea).adapter as LocationAreaAdapter
        var loadingPos = -1
        val loadingMatch = loadingAdapter.getAllItems().firstOrNull { area -> area.LOCATION_AREA_CODE.equals(locAreaCode,true) }

        // A code found in neither list raises the same alert as an unrecognised label.
        if (checkInMatch == null && loadingMatch == null) {
            AppUtils.alertUser(this)
        } else {
            if (checkInMatch != null) checkInPos = checkInAdapter.getPosition(checkInMatch)
            if (loadingMatch != null) loadingPos = loadingAdapter.getPosition(loadingMatch)

            // The dock door gets priority while it still shows the placeholder or the loading area
            // is hidden. Otherwise a visible loading area is set. Example: a door is already
            // chosen, the loading area is visible and the code is in both lists, so the loading
            // area is the one that changes.
            if (checkInPos > -1 && (findViewById<Spinner>(R.id.spnDockDoor).selectedItemPosition == 0 || findViewById<LinearLayout>(
                    R.id.layLoadingArea
                ).visibility != View.VISIBLE)
            ) {
                // Changing the selection fires the spinner's listener, which clears the door error
                // label for any position above 0.
                findViewById<Spinner>(R.id.spnDockDoor).setSelection(checkInPos, true)
            } else if (loadingPos > -1 && findViewById<LinearLayout>(R.id.layLoadingArea).visibility == View.VISIBLE) {
                findViewById<Spinner>(R.id.spnLoadingArea).setSelection(loadingPos, true)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_out)

        networkFragment = NetworkFragment.newInstance(supportFragmentManager, "")

        // The intent must carry a CheckMode under "mode", which launch() supplies.
        screenType = (intent.getSerializableExtra("mode") as CheckMode)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(if (screenType == CheckMode.CheckIn) "Check In" else "Check Out")

        // The screen stays on when the app setting asks for it or the device is charging at
        // creation time.
        if (BraroFenApplication.getInstance().isKeepScreenOn || CrossdockHelper.isCharging(this))
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Phones are locked to portrait; tablets keep free rotation.
        if (!resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        findViewById<TextView>(R.id.lblTitle).text = if (screenType == CheckMode.CheckIn) "Check In" else "Check Out"

        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener { view: View ->
            onSubmitClick(view)
        }

        // Check-out returns here, so the check-in fields stay hidden and no spinner adapters or
        // listeners, and no radio-group listener, are set up.
        if (screenType == CheckMode.CheckOut) {
            findViewById<LinearLayout>(R.id.layCheckInFields).visibility = View.GONE
            return
        }

        val checkInAdapter =
            LocationAreaAdapter(application, android.R.layout.simple_spinner_item)
        val loadingAdapter =
            LocationAreaAdapter(application, android.R.layout.simple_spinner_item)

        // A single placeholder object sits at index 0 of both adapters; validateInputs and the
        // listeners treat position 0 as nothing chosen.
        val notSelected = MBLXDockLocationArea()
        notSelected.LOCATION_AREA_NAME = "- Not Selected -"

        checkInAdapter.add(notSelected)
        loadingAdapter.add(notSelected)

        // Populate Location List and add to the adapters
        val areas = (app as BraroFenApplication).configData.CrossdockResponse.LocationAreas

        // The door list holds the areas whose function type matches the mode, sorted by name and
        // placed after the placeholder.
        checkInAdapter.addAll(
            areas.filter {
                if (screenType == CheckMode.CheckIn)
                    it.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Check_In.typeId
                else
                    it.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Check_Out.typeId
            }.sortedBy { it.LOCATION_AREA_NAME }
        )

        // The loading list holds only areas of the Loading function type, also sorted by name.
        loadingAdapter.addAll(areas.filter { area -> area.LOCATION_AREA_FUNCTION_TYPE_ID == LocationAreaFunctionType.Loading.typeId }
            .sortedBy { it.LOCATION_AREA_NAME })

        // Specify the layout to use when the list of choices appears
        checkInAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        loadingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapters to the spinners
        findViewById<Spinner>(R.id.spnDockDoor).adapter = checkInAdapter
        findViewById<Spinner>(R.id.spnLoadingArea).adapter = loadingAdapter

        // Switching the function type shows or hides the loading-area block through
        // onFunctionTypeChanged.
        findViewById<RadioGroup>(R.id.rgpFunctionType).setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
            onFunctionTypeChanged(
                group,
                checkedId
            )
        }

        findViewById<Spinner>(R.id.spnDockDoor).onItemSelectedListener = (object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {

                // Picking a real area clears the door error; going back to the placeholder leaves
                // any message in place.
                if (position > 0) {
                    findViewById<TextView>(R.id.lblDockDoorError).text = ""
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        })

        findViewById<Spinner>(R.id.spnLoadingArea).onItemSelectedListener = (object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                if (position > 0) {
                    findViewById<TextView>(R.id.lblLoadingAreaError).text = ""
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun validateInputs(showErrors: Boolean): Boolean {
        var isValid = true

        val tripId = findViewById<TextInputEditText>(R.id.txtTripIdCheck)

        if (tripId.text.isNullOrEmpty()) {
            isValid = false

            if (showErrors)
                tripId.error = "Trip Id Required"
        }

        // In check-out mode this spinner has no adapter, so Android reports INVALID_POSITION (-1)
        // and this check does not fail.
        if (findViewById<Spinner>(R.id.spnDockDoor).selectedItemPosition == 0) {
            isValid = false

            if (showErrors)
                findViewById<TextView>(R.id.lblDockDoorError).text = "Dock Door Required"
        }

        // The loading area is required only while its block is visible.
        if (findViewById<LinearLayout>(R.id.layLoadingArea).visibility == View.VISIBLE &&
            findViewById<Spinner>(R.id.spnLoadingArea).selectedItemPosition == 0
        ) {
            isValid = false

            if (showErrors)
                findViewById<TextView>(R.id.lblLoadingAreaError).text = "Loading Area Required"
        }
        return isValid
    }

    private fun onSubmitClick(view: View) {
        // Submit request with trip, dock and loading (when visible)
        if (!validateInputs(true))
            return

        val tripId = findViewById<TextInputEditText>(R.id.txtTripIdCheck)

        // The trip must parse as an Int greater than 1; "0", "1" or a non-numeric entry returns
        // here without any message.
        if (tripId.text.isNullOrEmpty() || (tripId.text.toString().toIntOrNull() ?: 0) <= 1)
            return

        // && binds tighter than ||, so this passes for check-in with a real door chosen, or for
        // any check-out.
        if (screenType == CheckMode.CheckIn && findViewById<Spinner>(R.id.spnDockDoor).selectedItemPosition > 0 ||
            screenType == CheckMode.CheckOut
        ) {

            val routing = ShipmentRouting()
            // This parse already succeeded in the check above, so the text is known to be a valid
            // Int.
            routing.TRIP_INSTANCE_ID = tripId.text.toString().toInt()

            // Only check in sends location areas
            if (screenType == CheckMode.CheckIn) {
                // The selected item is the MBLXDockLocationArea itself; its ID becomes the door
                // area sent with the request.
                val checkInAdapter = findViewById<Spinner>(R.id.spnDockDoor).selectedItem as MBLXDockLocationArea
                routing.DOOR_LOCATION_AREA_ID = checkInAdapter.LOCATION_AREA_ID
                // If loading area is visible send the ID through.
                if (findViewById<LinearLayout>(R.id.layLoadingArea).visibility == View.VISIBLE) {
                    // The loading area ID is set only when the block is visible and a real area is
                    // chosen; otherwise the routing keeps its default value.
                    if (findViewById<Spinner>(R.id.spnLoadingArea).selectedItemPosition > 0) {
                        val loadingAdapter =
                            findViewById<Spinner>(R.id.spnLoadingArea).selectedItem as MBLXDockLocationArea
                        routing.LOADING_LOCATION_AREA_ID = loadingAdapter.LOCATION_AREA_ID
                    }
                }
            }

            val request = CrossdockHelper.buildCrossdockRequest()
            request.SHIPMENT_ROUTING = routing
            // The request's function type is Loading when the loading radio button is checked and
            // Receiving otherwise.
            request.LOCATION_AREA_FUNCTION_TYPE_ID =
                if (findViewById<RadioButton>(R.id.rdoLoading).isChecked) LocationAreaFunctionType.Loading.typeId
                else LocationAreaFunctionType.Receiving.typeId

            // The mode picks the check-in or the check-out endpoint; both receive the same request
            // shape.
            submitRequest(
                if (screenType == CheckMode.CheckIn) BraroFenService.doorCheckInEndpoint else BraroFenService.doorCheckOutEndpoint,
                request
            )
        }
    }

    private fun onFunctionTypeChanged(group: RadioGroup, checkedId: Int) {
        // The loading block appears only for the loading function in check-in mode; hiding it also
        // removes it from validation and from the request.
        if (checkedId == R.id.rdoLoading && screenType == CheckMode.CheckIn) {
            findViewById<LinearLayout>(R.id.layLoadingArea).visibility = (View.VISIBLE)
            findViewById<TextView>(R.id.lblLoadingAreaError).visibility = (View.VISIBLE)
        } else {
            findViewById<LinearLayout>(R.id.layLoadingArea).visibility = (View.GONE)
            findViewById<TextView>(R.id.lblLoadingAreaError).visibility = (View.GONE)
        }
    }

    /**
     * Progress updates from the network fragment are ignored.
     */
    override fun updateStatus(current: Int, total: Int) {

    }

    private fun submitRequest(url: String, request: CrossdockRequest) {
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainContent)
        val progressBar = findViewById<ProgressBar>(R.id.pgbLoading)
        // The form is faded out behind the progress bar before the request starts; finishLoading
        // reverses this.
        AppUtils.crossfadeProgress(this, mainLayout, progressBar, true)
        networkFragment.setUrl(url)
        networkFragment.startDownload(AppUtils.gson.toJson(request))
    }

    override fun onNetworkResult(result: String) {
        var response: BaseResponse
        try {
            // Invalid JSON is turned into a made-up error response with code 1 and the raw body
            // appended, so it is shown through the same dialog as a server error.
            response = AppUtils.gson.fromJson(result, CrossdockResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = CrossdockResponse()
            response.errorMessage = ex.message + "\n" + result
            response.errorCode = 1
        }

        // Only a positive errorCode counts as a failure; zero or a negative value closes the
        // screen and returns to the caller.
        if (response.errorCode > 0) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(response.errorMessage)
            builder.setTitle("Error")

            builder.setPositiveButton("Ok", null)

            builder.show()

        } else {
            finish()
        }
    }

    override fun finishLoading() {
        val mainLayout = findViewById<ConstraintLayout>(R.id.mainContent)
        val progressBar = findViewById<ProgressBar>(R.id.pgbLoading)
        // Fades the progress bar back to the form once loading ends, as reported by the network
        // fragment.
        AppUtils.crossfadeProgress(this, mainLayout, progressBar, false)
    }

    override fun getNetworkInfo(): NetworkInfo? {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active.
        return connectivityManager.activeNetworkInfo
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up arrow closes the screen and does not navigate to a parent.
        return if (item.itemId == android.R.id.home) {
            this.finish()
            true
        } else
            super.onOptionsItemSelected(item)

    }

    companion object Launcher {
        /**
         * Starts the screen with the mode stored under the "mode" extra that onCreate reads.
         */
        fun launch(context: Context, mode: CheckMode) {
            val intent = Intent(context, CheckInOutActivity::class.java)
            intent.putExtra("mode", mode)
            context.startActivity(intent)
        }
    }
}
