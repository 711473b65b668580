/*
 * Tests the gateway screen. A label is typed into txtScanGt and submitted with Done, or it is
 * scanned. Receiving is the default, and the rdoLoadingGt radio button switches to loading. The
 * screen is expected to store the looked-up packages in LocalDataStore and to start
 * ReceivingLoadingActivity with the extras "mode" (GatewayReceiving or GatewayLoading), "isMaster"
 * and "label". An unknown label is reported in a dialog and starts nothing.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import app.brarofen.LocalDataStore
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayActivityTest {
    @Before
    fun setUp() { SignedIn.start() }

    /** As the Dashboard opens it: GatewayActivity.start(context). */
    private fun open(): Activity = Robolectric.buildActivity(GatewayActivity::class.java,
        SignedIn.launched { GatewayActivity.start(it) }).setup().get()

    @Test
    fun aTypedPackageLabelOpensGatewayReceiving() {
        val a = open()
        // Typing the label and pressing Done is the manual path; other tests use the scanner path
        // through SignedIn.scan.
        a.findViewById<EditText>(R.id.txtScanGt).apply { setText("PKG0001") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity.Mode.GatewayReceiving, next.getSerializableExtra("mode"))
        // isMaster is read back as a Serializable, so it is compared with a boxed false.
        assertEquals(false, next.getSerializableExtra("isMaster"))
        assertEquals("PKG0001", next.getStringExtra("label"))
        // Only the single package is stored locally.
        assertEquals(listOf("PKG0001"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
    }

    @Test
    fun aTypedMasterLabelGoesAsAMasterLabel() {
        val a = open()
        a.findViewById<EditText>(R.id.txtScanGt).apply { setText("ML7001") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(true, next.getSerializableExtra("isMaster"))
        // A master label stores the two packages on that master.
        assertEquals(listOf("XP001", "XP002"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
    }

    @Test
    fun aScannedMasterLabelOpensGatewayLoadingWithItsPackages() {
        val a = open()
        // Loading is selected before the scan, so the scan opens gateway loading.
        a.findViewById<RadioButton>(R.id.rdoLoadingGt).isChecked = true
        SignedIn.scan(a, "ML7001")
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(ReceivingLoadingActivity.Mode.GatewayLoading, next.getSerializableExtra("mode"))
        assertEquals(true, next.getSerializableExtra("isMaster"))
        assertEquals(listOf("XP001", "XP002"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
    }

    @Test
    fun aPackageLabelScannedAfterAMasterLabelGoesAsAPackageLabel() {
        val a = open()
        a.findViewById<RadioButton>(R.id.rdoLoadingGt).isChecked = true
        SignedIn.scan(a, "ML7001")
        // The first launch is consumed here, so the next wait sees only the launch caused by
        // XP003.
        SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        SignedIn.scan(a, "XP003") // no package preamble is configured
        val next = SignedIn.waitFor { shadowOf(a).nextStartedActivity }
        assertEquals(false, next.getSerializableExtra("isMaster"))
        // The stored packages are replaced by XP003 alone rather than added to the master's two.
        assertEquals(listOf("XP003"), LocalDataStore.loadCrossdockResponse()!!.PACKAGES.map { it.PACKAGE_LABEL })
    }

    @Test
    fun anUnknownLabelIsReportedAndOpensNothing() {
        val a = open()
        SignedIn.scan(a, "NOPE1")
        assertEquals("NOPE1 not found", SignedIn.dialogMessage())
        // A null means no next activity was started.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
