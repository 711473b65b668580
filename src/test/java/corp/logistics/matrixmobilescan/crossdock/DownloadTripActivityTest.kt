/*
 * Tests the trip download screen, opened with DownloadTripActivity.start and a
 * ReceivingLoadingActivity mode. A trip is either scanned as a label such as T5001 or typed into
 * txtTripId and submitted with Done. The tests expect the screen to set the application's
 * currentTrip, to keep the trip's packages in LocalDataStore and to start ReceivingLoadingActivity
 * with a "mode" extra. Loading mode also asks for a conveyance first. Further tests cover the
 * delivery-exceptions checkbox, a review prompt for pending local scans and the rejection of a
 * trip label that is not numeric.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.brarofen.LocalDataStore
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DownloadTripActivityTest {
    @Before
    fun setUp() { SignedIn.start() }

    /** As the Dashboard opens it: DownloadTripActivity.start(context, mode). */
    private fun open(mode: ReceivingLoadingActivity.Mode): Activity {
        val intent = SignedIn.launched { DownloadTripActivity.start(it, mode) }
        return Robolectric.buildActivity(DownloadTripActivity::class.java, intent).setup().get()
    }

    /**
     * Sets the field's text and fires the Done editor action on that field.
     */
    private fun submit(a: Activity, id: Int, text: String) =
        a.findViewById<EditText>(id).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)

    @Test
    fun receivingATripOpensReceivingWithItsPackages() {
        val a = open(ReceivingLoadingActivity.Mode.Receiving)
        SignedIn.scan(a, "T5001")
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity::class.java.name, next.component!!.className)
        assertEquals(ReceivingLoadingActivity.Mode.Receiving, next.getSerializableExtra("mode"))
        // Scanning T5001 made trip 5001 the application's current trip.
        assertEquals(5001, BraroFenApplication.getInstance().currentTrip.TRIP_INSTANCE_ID)
        // The downloaded packages are kept locally in the order the trip lists them.
        assertEquals(listOf("PKG0001", "PKG0002", "PKG0003"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
        // The trip field is cleared after a successful download.
        assertEquals("", a.findViewById<EditText>(R.id.txtTripId).text.toString())
    }

    @Test
    fun loadingAsksForTheConveyanceAndOpensLoading() {
        val a = open(ReceivingLoadingActivity.Mode.Loading)
        submit(a, R.id.txtTripId, "5002")
        // Without a conveyance, focus moves to the conveyance field and nothing is started yet.
        assertTrue(a.findViewById<EditText>(R.id.txtConveyanceId).hasFocus())
        assertNull(shadowOf(a).nextStartedActivity)
        a.findViewById<EditText>(R.id.txtConveyanceId).setText("TRL42")
        // The trip is submitted again once the conveyance is filled in.
        submit(a, R.id.txtTripId, "5002")
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity.Mode.Loading, next.getSerializableExtra("mode"))
        assertEquals("TRL42", next.getStringExtra("conveyance"))
    }

    @Test
    fun aTripAskedForWithoutDeliveryExceptionsAfterOneWithThemGetsItsPackages() {
        // Switches on the DELV_EXC_RECEIVING sub-feature under RECEIVING so that the
        // delivery-exceptions checkbox takes effect.
        BraroFenApplication.getInstance().configData.CrossdockResponse.FEATURES_SUB_FEATURES = hashMapOf("RECEIVING" to listOf("DELV_EXC_RECEIVING"))
        val a = open(ReceivingLoadingActivity.Mode.Receiving)
        val exceptions = a.findViewById<CheckBox>(R.id.chkDeliveryExceptions)
        exceptions.isChecked = true
        SignedIn.scan(a, "T5001")
        // Each wait consumes one started intent, so the second wait can only succeed on a new
        // launch.
        SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        exceptions.isChecked = false
        SignedIn.scan(a, "T5001")
        SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        // After the second request, made without delivery exceptions, the local store holds the
        // trip's three packages.
        assertEquals(listOf("PKG0001", "PKG0002", "PKG0003"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
    }

    @Test
    fun pendingScansCanBeReviewedWithoutATrip() {
        // A locally saved request for trip 5001 with one package stands in for scans that have not
        // been uploaded.
        LocalDataStore.savePackage(CrossdockRequest().apply { TRIP_INSTANCE_ID = 5001; PACKAGES.add(MBLXDockPkg(PACKAGE_LABEL = "PKG0002", EM_SHIPMENT_PACKAGE_ID = 8102)) })
        val a = open(ReceivingLoadingActivity.Mode.Receiving)
        assertEquals("You have pending scans not uploaded.\nWould you like to review them?", SignedIn.dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity.Mode.Receiving, next.getSerializableExtra("mode"))
        // Reviewing makes the saved package and its trip current without any trip being entered.
        assertEquals("PKG0002", LocalDataStore.loadCrossdockResponse()!!.PACKAGES[0].PACKAGE_LABEL)
        assertEquals(5001, BraroFenApplication.getInstance().currentTrip.TRIP_INSTANCE_ID)
    }

    @Test
    fun aTripLabelThatIsNotANumberIsNotSent() {
        val a = open(ReceivingLoadingActivity.Mode.Receiving)
        SignedIn.scan(a, "TABC")
        // The non-numeric label is cleared from the field and no screen is started.
        assertEquals("", a.findViewById<EditText>(R.id.txtTripId).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
