package corp.logistics.matrixmobilescan.crossdock

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.brarofen.LocalDataStore
import corp.logistics.matrixmobilescan.BraroFenApplication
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
    private fun open(mode: ReceivingLoadingActivity.Mode): DownloadTripActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), DownloadTripActivity::class.java).putExtra("mode", mode)
        return Robolectric.buildActivity(DownloadTripActivity::class.java, intent).setup().get()
    }

    private fun submit(a: DownloadTripActivity, id: Int, text: String) =
        a.findViewById<EditText>(id).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)

    @Test
    fun receivingATripOpensReceivingWithItsPackages() {
        val a = open(ReceivingLoadingActivity.Mode.Receiving)
        submit(a, R.id.txtTripId, "5001")
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity::class.java.name, next.component!!.className)
        assertEquals(ReceivingLoadingActivity.Mode.Receiving, next.getSerializableExtra("mode"))
        assertEquals(5001, BraroFenApplication.getInstance().currentTrip.TRIP_INSTANCE_ID)
        assertEquals(listOf("PKG0001", "PKG0002", "PKG0003"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
        assertEquals("", a.findViewById<EditText>(R.id.txtTripId).text.toString())
    }

    @Test
    fun loadingAskForTheConveyanceAndOpensLoading() {
        val a = open(ReceivingLoadingActivity.Mode.Loading)
        a.findViewById<EditText>(R.id.txtTripId).setText("5002")
        submit(a, R.id.txtTripId, "5002")
        assertTrue(a.findViewById<EditText>(R.id.txtConveyanceId).hasFocus())
        assertNull(shadowOf(a).nextStartedActivity)
        a.findViewById<EditText>(R.id.txtConveyanceId).setText("TRL42")
        submit(a, R.id.txtTripId, "5002")
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity.Mode.Loading, next.getSerializableExtra("mode"))
        assertEquals("TRL42", next.getStringExtra("conveyance"))
    }

    @Test
    fun anUnknownTripShowsTheServersError() {
        val a = open(ReceivingLoadingActivity.Mode.Receiving)
        submit(a, R.id.txtTripId, "999")
        val dialog = SignedIn.waitFor { ShadowDialog.getLatestDialog() }
        assertEquals("Trip 999 not found", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
