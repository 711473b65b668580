/*
 * Drives ReceivingLoadingActivity under Robolectric through its receiving, loading, blind,
 * gateway, direct receiving and direct staging modes, then checks what reached the StandInServer
 * state. Before every test, signIn sets up the application and starts WorkManager, and the config
 * is changed to upload each scan as it is made. Each test then builds the screen from the Intent
 * that a caller's start call produces, using trip data fetched by post when the mode needs it.
 * Scans arrive as broadcasts, and the main looper is idled so the screen reacts. Because uploads
 * finish on other threads, waitFor polls the server state until they land.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.brarofen.BraroFenService
import app.scanner.AppUtils
import app.scanner.UrlChecker
import app.ui.CloseLoadDialog
import app.ui.DirectReceivingFragment
import app.ui.NotFoundBottomSheet
import com.google.gson.JsonObject
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.Support.R
import corp.logistics.matrixmobilescan.crossdock.ReceivingLoadingActivity.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import stub.server.StandInServer
import testsupport.Work
import java.time.Duration

/** Each mode started as its caller starts it, jdoe at DC01 (unit 101); labels read by the scanner; the stand-in checked after. */
@RunWith(RobolectricTestRunner::class)
class ReceivingLoadingActivityTest {
    /**
     * Replaced before each test; tests read its state() for what uploads wrote, and two tests seed
     * that state before the screen starts.
     */
    private lateinit var server: StandInServer
    /**
     * Application singleton; tests write its configData and currentTrip before starting a screen.
     */
    private val app = BraroFenApplication.getInstance()
    private val gson = AppUtils.createGson()

    @Before
    fun signIn() {
        // Must run before the config edit below, because SignedIn.start replaces app.configData
        // with the freshly fetched configuration.
        server = SignedIn.start()
        app.configData.CrossdockResponse.SCAN_MODE = "BG" // scans are sent as they are made (CrossdockWorker)
        Work.start(app)
        // Runs every AsyncTask body inline on the calling thread, so work the screen starts that
        // way finishes within the idle() calls instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * Builds a CrossdockRequest for unit 101 at DC01 and the given trip, sends it synchronously
     * through UrlChecker.sendRequest and parses the reply; the trip, packages, milestones and
     * lists in it are what the screens are started with.
     */
    private fun post(endpoint: String, tripId: Int): CrossdockResponse {
        val request = CrossdockRequest()
        request.BUSINESS_UNIT_ID = 101
        request.TRIP_INSTANCE_ID = tripId
        request.LOCATION_ALIAS = "DC01"
        return gson.fromJson(UrlChecker.sendRequest(endpoint, gson.toJson(request), "jdoe", "secret1", false), CrossdockResponse::class.java)
    }

    /**
     * Each controller built by started, kept so close can destroy it.
     */
    private val screens = ArrayList<ActivityController<ReceivingLoadingActivity>>()

    /**
     * SignedIn.launched runs start on a throwaway host and returns the Intent it fired; setup()
     * then takes the screen built from that Intent through create, start and resume.
     */
    private fun started(start: (Activity) -> Unit): ReceivingLoadingActivity =
        Robolectric.buildActivity(ReceivingLoadingActivity::class.java, SignedIn.launched(start)).also { screens.add(it) }.setup().get()

    /** Closed screens let go of the "xdock" broadcast (LocalBroadcastManager outlives a test). */
    @After
    fun close() = screens.forEach { it.destroy() }

    /** As DownloadTripActivity: the trip's packages downloaded, then start(...) with them. */
    private fun fromDownloadTrip(endpoint: String, tripId: Int, mode: Mode): ReceivingLoadingActivity {
        val r = post(endpoint, tripId)
        // Set before started, because the screen is created inside that call.
        app.currentTrip = r.TRIP
        return started { ReceivingLoadingActivity.start(it, r.PACKAGES, r.MILESTONES, mode, r.TRIP.CONVEYANCE_ID_NUMBER, null, r.NEXT_LEGS,
            r.GOODS_CONDITIONS, r.FREIGHT_BONDS, null, null, false) }
    }

    /** A label read by the scanner (DataWedge), which ScanActivity hands to onScan. */
    private fun scan(activity: ReceivingLoadingActivity, label: String) {
        // SignedIn.scan idles once; the idle after it also runs work the scan posts with a delay
        // of up to 500 ms.
        SignedIn.scan(activity, label)
        idle()
    }

    /** The mode screen opens on the first receiving area: ENTER confirms it (R1, "Receiving Dock"). */
    private fun pickLocation(activity: ReceivingLoadingActivity) {
        // Lets the screen finish opening its location picker, so the ENTER below confirms the
        // preselected area.
        idle()
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // Lets the chosen area take effect before the test scans packages.
        idle()
    }

    /**
     * Advances the paused main looper's clock by 500 ms, so delayed posts also run, not just tasks
     * already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun message(activity: ReceivingLoadingActivity) = activity.findViewById<TextView>(R.id.scanMessageText).text.toString()

    /** Uploads run on WorkManager's threads: waits for their effect on the stand-in. */
    private fun <T> waitFor(get: () -> T?): T = SignedIn.waitFor(get)

    /**
     * First entry in xdockPackages with that label, or null while none has arrived; entries
     * without PACKAGE_LABEL are skipped.
     */
    private fun xdock(label: String): JsonObject? =
        server.state().array("xdockPackages").map { it.asJsonObject }.firstOrNull { it["PACKAGE_LABEL"]?.asString == label }

    /**
     * Clicks the positive button of the most recently shown dialog, then idles so the confirmed
     * action runs.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun receivingPutsTheScannedPackageInTheScannedArea() {
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.Receiving)
        pickLocation(activity)
        scan(activity, "PKG0001")
        val pkg = waitFor { xdock("PKG0001") }
        // 301 is the area that pickLocation confirms (R1).
        assertEquals(301, pkg["LOCATION_AREA_ID"].asInt)
        // A positive MILESTONE_INSTANCE_ID shows that the upload attached the package to a
        // milestone.
        assertTrue(pkg["MILESTONE_INSTANCE_ID"].asInt > 0)
    }

    @Test
    fun finishingAFullyReceivedStopVerifiesTheReceipt() {
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.Receiving)
        pickLocation(activity)
        for (label in listOf("PKG0001", "PKG0002", "PKG0003")) scan(activity, label)
        waitFor { xdock("PKG0003") }
        // Read right after confirm without waitFor, so the verification milestone must land during
        // confirm's idle.
        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
        confirm()
        val milestone = server.state().array("milestones")[0].asJsonObject
        // 341 and 6012 are the type and entity that the push in
        // aPushedReceiptVerificationLocksTheScreen carries, so that push stands for the state this
        // test reaches.
        assertEquals(341, milestone["MILESTONE_TYPE_ID"].asInt)
        assertEquals(6012, milestone["TMS_ENTITY_ID"].asInt)
    }

    @Test
    fun aPushedReceiptVerificationLocksTheScreen() {
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.Receiving)
        pickLocation(activity)
        val push = """{"MILESTONES": [{"MILESTONE_INSTANCE_ID": 9, "MILESTONE_TYPE_ID": 341, "TMS_ENTITY_ID": 6012, "TMS_ENTITY_TYPE_ID": 2}]}"""
        // Delivered on the "xdock" action with the JSON in the pushData extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("xdock").putExtra("pushData", push)) // as MQTTService / FCM do
        idle()
        assertEquals("Receipt Complete - No changes allowed", message(activity))
        scan(activity, "PKG0001")
        // A fixed pause rather than waitFor, because the expected outcome is absence; it gives a
        // background upload time to land before the null check.
        Thread.sleep(300)
        assertNull(xdock("PKG0001"))
    }

    @Test
    fun aPackageScanBeforeALocationIsRefused() {
        // No pickLocation here, so no area is chosen when the package is scanned.
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.Receiving)
        scan(activity, "PKG0001")
        assertEquals("No location selected", message(activity))
        Thread.sleep(300)
        assertNull(xdock("PKG0001"))
    }

    @Test
    fun anUnknownLabelOpensTheNotFoundSheet() {
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.Receiving)
        pickLocation(activity)
        scan(activity, "PKG9999")
        assertEquals("PKG9999 was not found", message(activity))
        assertTrue(activity.supportFragmentManager.fragments.any { it is NotFoundBottomSheet })
    }

    @Test
    fun theModeScreenTakesALocationCodeScannedWithoutItsPreamble() {
        // The screen is started with named arguments and no fromDownloadTrip, so currentTrip is
        // not set in this test.
        val r = post(BraroFenService.packagesForReceivingEndpoint, 5001)
        val activity = started { // as GatewayActivity
            ReceivingLoadingActivity.start(context = it, packages = r.PACKAGES, milestones = r.MILESTONES, mode = Mode.GatewayReceiving,
                blindReceipt = null, conveyanceId = null, isMasterLabel = false, goodsConditions = r.GOODS_CONDITIONS, scanData = "PKG0001")
        }
        idle()
        scan(activity, "R")  // shorter than the preamble
        // Other tests scan areas as "LAR1" or "LAL1"; "R1" is the same code without that "LA"
        // prefix.
        scan(activity, "R1") // the area code alone
        assertEquals("Receiving Dock", activity.findViewById<TextView>(R.id.tvLocationArea).text.toString())
    }

    @Test
    fun loadingPutsTheScannedPackageOnTheTrip() {
        // Loading scans need no area, so pickLocation is not called.
        val activity = fromDownloadTrip(BraroFenService.packagesForLoadingEndpoint, 5002, Mode.Loading)
        scan(activity, "PKG0002")
        // takeIf keeps polling while the package exists without LOADED_TRIP_INSTANCE_ID, so only a
        // finished load upload ends the wait.
        val pkg = waitFor { xdock("PKG0002")?.takeIf { it.has("LOADED_TRIP_INSTANCE_ID") } }
        assertEquals(5002, pkg["LOADED_TRIP_INSTANCE_ID"].asInt)
    }

    @Test
    fun closingALoadWithMoreReferencesThanFitOnScreenVerifiesTheLoad() {
        // until excludes the end, giving ids 100100 to 100129.
        val types = (100100 until 100130).toList() // 30 qualifiers, none required
        // Adds a qualifier to trip 5002 for each id. Together with the config lists below, this
        // runs before fromDownloadTrip, so the downloaded trip and the screen both see them.
        val qualifiers = server.state().trip(5002)["REFERENCE_QUALIFIERS"].asJsonArray
        for (id in types) qualifiers.add(JsonObject().apply { addProperty("TYPE_ID", id); addProperty("DESCRIPTION", "Ref $id") })
        app.configData.CrossdockResponse.REF_TYPES_TRIP_LOADING = types
        app.configData.CrossdockResponse.REF_TYPES_TRIP_LOADING_REQUIRED = HashMap(types.associateWith { false })
        val activity = fromDownloadTrip(BraroFenService.packagesForLoadingEndpoint, 5002, Mode.Loading)
        for (label in listOf("PKG0001", "PKG0002")) scan(activity, label)
        waitFor { xdock("PKG0001")?.takeIf { it.has("LOADED_TRIP_INSTANCE_ID") } }
        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("Close Load") as CloseLoadDialog
        // Fires the toolbar's save item directly, as tapping it would.
        dialog.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)
        // Polled, because the close-load milestone is sent asynchronously.
        val milestone = waitFor { server.state().array("milestones").firstOrNull() }.asJsonObject
        assertEquals(342, milestone["MILESTONE_TYPE_ID"].asInt)
        assertEquals(6020, milestone["TMS_ENTITY_ID"].asInt)
    }

    @Test
    fun blindReceivingCreatesAReceiptAndReceivesTheScannedLabels() {
        val activity = started { ReceivingLoadingActivity.start(it, null, null, Mode.BlindReceiving, null) } // as BlindReceivingActivity
        activity.findViewById<EditText>(R.id.txtConveyanceId).setText("TRL99")
        activity.findViewById<Button>(R.id.btnCreate).performClick()
        idle()
        // The test keeps this object and polls its PACKAGES below, so it relies on scanned
        // packages being added to this same receipt object.
        val receipt = server.state().array("blindReceipts")[0].asJsonObject
        assertEquals("TRL99", receipt["CONVEYANCE_ID_NBR"].asString)
        activity.onKeyUp(KeyEvent.KEYCODE_F10, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F10))
        pickLocation(activity)
        scan(activity, "BLIND01")
        waitFor { receipt["PACKAGES"].asJsonArray.firstOrNull() }
        assertEquals("BLIND01", receipt["PACKAGES"].asJsonArray[0].asJsonObject["PACKAGE_LABEL"].asString)
        // 301 again is the area confirmed by pickLocation.
        assertEquals(301, receipt["PACKAGES"].asJsonArray[0].asJsonObject["LOCATION_AREA_ID"].asInt)
    }

    @Test
    fun gatewayReceivingSendsThePendingScansAsOneVasRequest() {
        val r = post(BraroFenService.packagesForReceivingEndpoint, 5001)
        app.currentTrip = r.TRIP
        val activity = started { // as GatewayActivity
            ReceivingLoadingActivity.start(context = it, packages = r.PACKAGES, milestones = r.MILESTONES, mode = Mode.GatewayReceiving,
                blindReceipt = null, conveyanceId = null, isMasterLabel = false, goodsConditions = r.GOODS_CONDITIONS, scanData = "PKG0001")
        }
        pickLocation(activity)
        scan(activity, "PKG0001")
        // Checked immediately after the scan: gateway mode holds scans until save instead of
        // uploading each one.
        assertNull(xdock("PKG0001"))
        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
        confirm()
        assertTrue(xdock("PKG0001")!!.has("IB_VAS"))
        // The screen closes itself once the pending scans are sent.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun directReceivingReceivesAWorkListPackageIntoTheChosenArea() {
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.DirectReceiving)
        pickLocation(activity)
        scan(activity, "PKG0001") // onto the work list
        scan(activity, "LAL1")    // destination (a loading area), taken by the direct receiving screen
        scan(activity, "PKG0001")
        // 304 is the LAL1 area, the one chosen as the destination.
        assertEquals(304, waitFor { xdock("PKG0001") }["LOCATION_AREA_ID"].asInt)
    }

    @Test
    fun directReceivingRefusesATripIdTooLongForANumber() {
        val activity = fromDownloadTrip(BraroFenService.packagesForReceivingEndpoint, 5001, Mode.DirectReceiving)
        pickLocation(activity)
        // The key-up is sent directly; the DirectReceivingFragment looked up next is expected to
        // be showing after it.
        activity.onKeyUp(KeyEvent.KEYCODE_F10, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F10))
        idle()
        val direct = activity.supportFragmentManager.fragments.first { it is DirectReceivingFragment }.requireView()
        // Eleven digits exceed Int.MAX_VALUE (2147483647), so the value cannot be read as an Int.
        direct.findViewById<EditText>(R.id.txtTripIdDirect).setText("99999999999")
        direct.findViewById<Button>(R.id.btnOk).performClick()
        // dialogMessage waits for a dialog to appear, then reads its message.
        assertEquals("You have to fill either one.", SignedIn.dialogMessage())
    }

    @Test
    fun directStagingMovesAPackageOfTheSourceArea() {
        val pkg = JsonObject()
        pkg.addProperty("EM_SHIPMENT_ID", 8002); pkg.addProperty("EM_SHIPMENT_PACKAGE_ID", 8103)
        pkg.addProperty("PACKAGE_LABEL", "PKG0003"); pkg.addProperty("LOCATION_AREA_ID", 301); pkg.addProperty("MILESTONE_INSTANCE_ID", 1)
        // Seeded before the screen starts, so the source area 301 lists PKG0003 when LAR1 is
        // scanned.
        server.state().array("xdockPackages").add(pkg)
        val activity = started { ReceivingLoadingActivity.start(it, mode = Mode.DirectStaging) } // as the Dashboard
        scan(activity, "LAR1")    // source area: its packages
        scan(activity, "PKG0003") // onto the work list
        scan(activity, "LAS1")    // destination
        scan(activity, "PKG0003")
        // The wait is the assertion: it throws "timed out" unless this same seeded object moves to
        // 302 within 10 s.
        waitFor { pkg.takeIf { it["LOCATION_AREA_ID"].asInt == 302 } }
    }
}
