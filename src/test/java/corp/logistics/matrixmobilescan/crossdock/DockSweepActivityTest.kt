/*
 * Tests the dock sweep screen, opened with the extra "fix" set to true the way the dashboard opens
 * it. A label is either typed into txtTripId and submitted with the Done action or scanned with
 * SignedIn.scan. The found packages are shown as "Results - n" with rows in recyclerView, and a
 * scanned location label moves the listed packages; inDock reads each package's location back from
 * the server's xdockPackages. A package that is not in the dock raises a receive prompt, and after
 * Yes a fragment tagged "Mode" appears. The tests then set the location area on the activity's
 * ScanViewModel directly instead of choosing it in that fragment's views.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.content.DialogInterface
import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui.ScanViewModel
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stub.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DockSweepActivityTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() { server = SignedIn.start() }

    /** As the Dashboard opens it: startActivity(Intent(this, DockSweepActivity::class.java).putExtra("fix", true)). */
    private fun open(): Activity = Robolectric.buildActivity(DockSweepActivity::class.java,
        SignedIn.launched { it.startActivity(Intent(it, DockSweepActivity::class.java).putExtra("fix", true)) }).setup().get()

    /**
     * Opens a fresh screen, types the label and fires the Done editor action, which is the same
     * path a keyboard's Done key takes.
     */
    private fun search(label: String) = open().also { it.findViewById<EditText>(R.id.txtTripId).apply { setText(label) }.onEditorAction(EditorInfo.IME_ACTION_DONE) }

    private fun results(a: Activity) = a.findViewById<TextView>(R.id.textViewResults).text.toString()

    /**
     * Copies the package list while holding the server state's monitor and then searches the copy;
     * the result is null when the label is absent.
     */
    private fun inDock(label: String) = synchronized(server.state()) { server.state().array("xdockPackages").map { it.asJsonObject } }
        .firstOrNull { it.get("PACKAGE_LABEL").asString == label }

    /** The details of the first row of the results, once the list shows them. */
    private fun firstRow(a: Activity): String? {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Returns null while the list is empty, so that waitFor keeps polling.
        if ((list.adapter?.itemCount ?: 0) == 0) return null
        // A tall layout makes the list bind its first row before that row is read.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        return list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.lblContent)?.text?.toString()
    }

    @Test
    fun foundPackagesMoveToTheScannedLocation() {
        val a = search("XP003")
        // The adapter is set only once the search result has arrived.
        SignedIn.waitFor { a.findViewById<RecyclerView>(R.id.recyclerView).adapter }
        assertEquals("Results - 1", results(a))
        SignedIn.scan(a, "LAR1")
        SignedIn.waitFor { firstRow(a)?.takeIf { it.contains("Location Area: Receiving Dock") } }
        // 301 is the area id shown as Receiving Dock, so the server record confirms that the move
        // to LAR1 reached the server.
        assertEquals(301, inDock("XP003")!!.get("LOCATION_AREA_ID").asInt)
    }

    @Test
    fun aScannedPackageNotInTheDockIsReceivedWhereTheUserChooses() {
        val a = open()
        // PKG0001 is not in xdockPackages, which is why the screen offers to receive it.
        SignedIn.scan(a, "PKG0001")
        assertEquals("Would you like to receive package?", SignedIn.dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedIn.waitFor { (a as AppCompatActivity).supportFragmentManager.findFragmentByTag("Mode") }
        // the area picked in that LocationModeFragment reaches the screen through the shared ScanViewModel
        val dock = BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas.first { it.LOCATION_AREA_ID == 301 }
        // The fragment and the screen share this activity-scoped ViewModel, so setting the area
        // here stands in for picking it in the fragment.
        ViewModelProvider(a as AppCompatActivity)[ScanViewModel::class.java].setLocationArea(dock)
        // Waits until the received package appears in the server's dock packages.
        SignedIn.waitFor { inDock("PKG0001") }
        SignedIn.waitFor { firstRow(a) }
        assertEquals("Results - 1", results(a))
    }

    @Test
    fun theScreenRecreatedAfterAReceiveStaysOpen() {
        // Keeps the controller so that the activity can be recreated later in the test.
        val c = Robolectric.buildActivity(DockSweepActivity::class.java,
            SignedIn.launched { it.startActivity(Intent(it, DockSweepActivity::class.java).putExtra("fix", true)) }).setup()
        val a = c.get()
        SignedIn.scan(a, "PKG0001")
        (SignedIn.waitFor { ShadowDialog.getLatestDialog() } as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedIn.waitFor { a.supportFragmentManager.findFragmentByTag("Mode") }
        ViewModelProvider(a)[ScanViewModel::class.java].setLocationArea(BraroFenApplication.getInstance().configData.CrossdockResponse.LocationAreas.first { it.LOCATION_AREA_ID == 301 })
        SignedIn.waitFor { firstRow(a) }
        // recreate returns the controller; the recreated activity must not be finishing.
        assertFalse(c.recreate().get().isFinishing)
    }

    @Test
    fun aMasterLabelsPackagesMovedToAScannedLocationAreListedThere() {
        val a = open()
        SignedIn.scan(a, "ML7001") // XP001 and XP002, at Staging Lane 1
        SignedIn.waitFor { firstRow(a) }
        SignedIn.scan(a, "LAR1")
        SignedIn.waitFor { firstRow(a)?.takeIf { it.contains("Location Area: Receiving Dock") } }
        // Both packages on the master are listed and moved, so the count is 2.
        assertEquals("Results - 2", results(a))
        // XP002, the second package on the master, now also sits at area 301.
        assertEquals(301, inDock("XP002")!!.get("LOCATION_AREA_ID").asInt)
    }

    @Test
    fun aPackageOfATripScannedAfterAMasterLabelIsOfferedForReceiving() {
        val a = open()
        SignedIn.scan(a, "ML7001")
        SignedIn.waitFor { firstRow(a) }
        SignedIn.scan(a, "PKG0001") // no package preamble is configured
        assertEquals("Would you like to receive package?", SignedIn.dialogMessage())
    }

    @Test
    fun anUnknownLabelIsReported() {
        search("NOPE1")
        // The unknown label is reported in a dialog whose message names the label.
        assertEquals("NOPE1 not found", SignedIn.dialogMessage())
    }
}
