/*
 * Holds helper routines shared by the crossdock scan screens: queuing a document upload, showing
 * freight-bond details, building a request from the current application session, picking one
 * shipment routing per package, and turning it into a label. assignShipmentRouting must run on a
 * response before getRoutingLabel is used on its packages, because the label reads the routing it
 * attached. The remaining routines overlay function-key captions on views, read the battery
 * charging state, pass saved-instance bundles to LocalDataStore, and size a bottom sheet's peek
 * height after layout.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.workDataOf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.dispatchers.CrossdockWorker
import app.brarofen.LocalDataStore
import app.scanner.AppUtils
import java.util.UUID

object CrossdockHelper {
    /**
     * Writes the document to a new file with a random UUID name ending in ".dat", so repeated
     * uploads never overwrite each other. It then queues a one-time CrossdockWorker that receives
     * the url and that file name. The work waits until the device has a connected network.
     */
    fun uploadDocument(context: Context, url: String, doc: String){
        val fileName = UUID.randomUUID().toString() + ".dat"
        AppUtils.writeFile(context, fileName, doc)

        val workManager = WorkManager.getInstance(context)
        val data = workDataOf(
            "url" to url,
            "fileName" to fileName
        )
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val uploadWorkRequest:WorkRequest = OneTimeWorkRequestBuilder<CrossdockWorker>()
            .setConstraints(constraints)
            .setInputData(data)
            .build()

        workManager.enqueue(uploadWorkRequest)

    }

    /**
     * A null bond still shows the dialog, with "null" in each field. The trip branch reads bond
     * without a null check because a null bond yields a null type id, which never equals the trip
     * type.
     */
    fun showBondDetails(bond: MBLFreightBond?, ctx: Context) {
        val inTransit = if (bond?.IN_TRANSIT == true) "Yes" else "No"
        val dialogMessage = "Bonded Freight: " + bond?.FREIGHT_BOND_STATUS_TYPE_CODE +
                "\nBond Number: " + bond?.BOND_ID_NBR +
                "\nIn Transit: " + inTransit +
                "\nStart Date: " + MatrixMobileUtils.stringFromDate(bond?.START_DATE) +
                "\nEnd Date: " + MatrixMobileUtils.stringFromDate(bond?.END_DATE) + "\n" +
                (if (bond?.TMS_ENTITY_TYPE_ID == TMSEntityTypeEnum.TRIP_INSTANCE.numericType)
                    "Trip Id: " + bond.TMS_ENTITY_ID + "\n"
                else "Shipment Id: " + bond?.TMS_ENTITY_ID)
        AlertDialog.Builder(ctx)
            .setTitle("Bond Details")
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok) { di: DialogInterface, _: Int -> di.dismiss() }
            .show()
    }

    /**
     * Fills the request from the application singleton's current user, location and device. When a
     * trip is active, the trip must have at least one stop, and the first stop's id is used.
     */
    fun buildCrossdockRequest(): CrossdockRequest{
        val application = BraroFenApplication.getInstance()
        val request = CrossdockRequest()
        request.BUSINESS_UNIT_ID = application.user.selectedBU.BUSINESS_UNIT_ID
        request.ENTITY_ID = application.entityId
        request.setLOCATION_ALIAS(application.aliasUpper)
        request.setAUTHOR(application.userName)
        request.HANDHELD_EQUIPMENT_ID = MatrixMobileUtils.getDeviceId()
        val trip = application.currentTrip
        if (trip != null) {
            request.TRIP_INSTANCE_ID = trip.TRIP_INSTANCE_ID
            request.STOP_DETAIL_INSTANCE_ID = trip.STOPS[0].STOP_DETAIL_INSTANCE_ID
        }
        return request
    }

    /**
     * A package with no matching routing keeps whatever routing it already had; nothing is
     * cleared.
     */
    fun assignShipmentRouting(crossdockResponse: CrossdockResponse){
        if (crossdockResponse.SHIPMENT_ROUTING == null) return
        if (crossdockResponse.SHIPMENT_ROUTING!!.isEmpty()) return
        for (p in crossdockResponse.PACKAGES){
            val routings = crossdockResponse.SHIPMENT_ROUTING!!
                .filter { it.EM_SHIPMENT_ID == p.EM_SHIPMENT_ID }
            if (routings.isNotEmpty()) {
                var r: ShipmentRouting? = null
                // With several routings for one shipment, the choice falls through three
                // preferences. For example, A (not loading, no trip) and B (not loading, trip set)
                // gives B, and two routings with neither property gives the first.
                if (routings.size > 1) {
                    //Trip has been assigned and load assignment made
                    r = routings.firstOrNull { it.ACTIVE_LOADING }

                    //Doors/Loading are assigned but no load assignment made
                    if (r == null)
                        r = routings.firstOrNull { !it.TRIP_INSTANCE_IDIsNull }

                    //no load locations assigned
                    if (r == null)
                        r = routings[0]
                }
                else
                    r = routings[0]
                p.shipmentRouting = r
            }
        }
    }

    /**
     * shipmentRouting must already be set, because every branch dereferences it with !!.
     */
    fun getRoutingLabel(xdocPkg: MBLXDockPkg): String {
        return if (xdocPkg.shipmentRouting!!.ACTIVE_LOADING) {
            // first non-empty of door, loading, staging area
            val area = if (!xdocPkg.shipmentRouting!!.DOOR_LOCATION_AREA_NAME.isNullOrEmpty())
                xdocPkg.shipmentRouting!!.DOOR_LOCATION_AREA_NAME
            else if (!xdocPkg.shipmentRouting!!.LOADING_LOCATION_AREA_NAME.isNullOrEmpty())
                xdocPkg.shipmentRouting!!.LOADING_LOCATION_AREA_NAME
            else xdocPkg.shipmentRouting!!.STAGING_LOCATION_AREA_NAME

            val tripId = if (!xdocPkg.shipmentRouting!!.TRIP_INSTANCE_IDIsNull) "Trip: ${xdocPkg.shipmentRouting!!.TRIP_INSTANCE_ID}" else ""
            val con = if (xdocPkg.shipmentRouting!!.CONVEYANCE_ID_NUMBER != null) "[${xdocPkg.shipmentRouting!!.CONVEYANCE_ID_NUMBER}]" else ""
            "Door: $area $tripId $con"
        } else {
            // When not actively loading, staging wins over loading, and an empty string is
            // returned when neither is set.
            if (!xdocPkg.shipmentRouting!!.STAGING_LOCATION_AREA_NAME.isNullOrEmpty()){
                "Stage: ${xdocPkg.shipmentRouting?.STAGING_LOCATION_AREA_NAME}"
            }
            else {
                if (!xdocPkg.shipmentRouting!!.LOADING_LOCATION_AREA_NAME.isNullOrEmpty()){
                    val con =
                        if (xdocPkg.shipmentRouting!!.CONVEYANCE_ID_NUMBER != null) "[${xdocPkg.shipmentRouting!!.CONVEYANCE_ID_NUMBER}]" else ""
                    "Load: ${xdocPkg.shipmentRouting!!.LOADING_LOCATION_AREA_NAME} $con"
                }
                else ""
            }
        }
    }

    /**
     * Positions are read once from each key's current x, y, width and height, so the keys must
     * already be laid out, or the labels land near 0,0. The coordinates are relative to each key's
     * own parent but are applied inside the new overlay. They line up only when that parent shares
     * mainLayout's origin.
     */
    @SuppressLint("SetTextI18n")
    fun addFunctionKeyLabels(
        context: Context,
        mainLayout: FrameLayout,
        f4Key: ImageView?,
        f8Key: ImageView?,
        f10Key: TextView?,
        f5Key: View?
    ) {
        val f5Label = TextView(context)
        val f10Label = TextView(context)
        val f4Label = TextView(context)
        val f8Label = TextView(context)

        // The overlay is added to mainLayout last, so it draws above the views already there.
        val f = FrameLayout(context)

        f4Key?.let{
            f4Label.x = it.x
            f4Label.y = it.y + it.height
            f4Label.text = "F4"
            styleTextView(f4Label)
            f.addView(f4Label)
        }

        f8Key?.let{
            f8Label.x = it.x
            f8Label.y = it.y + it.height + 8
            f8Label.text = "F8"
            styleTextView(f8Label)
            f.addView(f8Label)
        }

        f10Key?.let{
            // Pins the caption near the key's right edge: a key at x 100 with width 60 gives a
            // label x of 150.
            f10Label.x = it.x + it.width - 10
            f10Label.y = it.y
            f10Label.text = "F10"
            styleTextView(f10Label)
            f.addView(f10Label)
        }

        f5Key?.let {
            f5Label.x = it.x + it.width / 2
            f5Label.y = it.y + it.height / 2
            f5Label.text = "F5"
            styleTextView(f5Label)
            f.addView(f5Label)
        }

        mainLayout.addView(f)
    }


    /**
     * The text size is 15 sp and the padding is 8 pixels on each side.
     */
    private fun styleTextView(textView: TextView) {
        textView.setTypeface(textView.typeface, Typeface.BOLD)
        textView.textSize = 15f
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textView.setPadding(8, 8, 8, 8)
        textView.setBackgroundColor(Color.LTGRAY)
    }

    /**
     * Registering a null receiver for the sticky battery intent returns the last broadcast without
     * keeping a registration. A missing intent makes both values -1, which gives false.
     */
    fun isCharging(context: Context): Boolean{
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            context.registerReceiver(null, ifilter)
        }
        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val chargePlug: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // A plugged-in device counts as charging even when its status is full or not charging.
        val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING
                || chargePlug == (BatteryManager.BATTERY_PLUGGED_AC)
                || chargePlug == (BatteryManager.BATTERY_PLUGGED_USB)
                || chargePlug == (BatteryManager.BATTERY_PLUGGED_WIRELESS )
        return isCharging
    }

    fun restoreState(savedInstanceState: Bundle)
    {
        LocalDataStore.restoreSession(savedInstanceState)
    }

    fun saveState(outState: Bundle)
    {
        LocalDataStore.saveSession(outState)
    }

    /**
     * The listener removes itself on the first layout pass, so the peek height is set only once.
     * The child with id i must exist inside layout, or the bottom lookup fails. Its bottom is
     * measured in its parent's coordinates.
     */
    fun setPeekHeightOnLayout(layout: ViewGroup, i: Int, behavior: BottomSheetBehavior<View>) {
        layout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                behavior.peekHeight = layout.findViewById<View>(i).bottom
            }
        })
    }
}
