/*
 * Drives the package list inside a fully set-up IntStagingReceivingActivity under Robolectric and
 * checks what its rows, count labels and buttons show. Each test builds the screen through
 * screen(). screen() installs config data whose crossdock settings are the shared settings field,
 * then gives the packages to the activity's ScanViewModel and drains the main looper so the list
 * rebinds. rows() reads the list back by binding each adapter position into a fresh holder, so it
 * sees every item, not only the rows laid out on screen. A test that changes settings must do so
 * before it calls screen().
 */
package app.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenResponse
import corp.logistics.matrixmobilescan.DomainObjects.MatrixMobileCrossdockResponse
import corp.logistics.matrixmobilescan.Support.R
import corp.logistics.matrixmobilescan.crossdock.IntStagingReceivingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The package list's filters, totals and sorts, in a screen that hosts it (interactive staging). */
@RunWith(RobolectricTestRunner::class)
class PackageListFragmentTest {
    /**
     * Crossdock settings that screen() installs: no display options, no location areas and scan
     * mode BG. JUnit 4 builds a fresh test instance for each test, so the UI mode set in
     * scanModeUiPutsPendingPackagesLast does not carry into the other tests.
     */
    private val settings = MatrixMobileCrossdockResponse().apply {
        PACKAGE_LIST_DISPLAY = listOf(); SCAN_MODE = "BG"; LocationAreas = listOf()
    }

    /**
     * The MASTER_LABELIsNull flag follows the master argument, so pkg("P1", null, true) is a
     * scanned package with no master.
     */
    private fun pkg(label: String, master: String?, scanned: Boolean, pending: Boolean = false) = MBLXDockPkg(
        PACKAGE_LABEL = label, PACKAGE_LABELIsNull = false, MASTER_LABEL = master, MASTER_LABELIsNull = master == null,
        isScanned = scanned, isPending = pending)

    /**
     * Order matters here. Config data is installed before the activity is built, and the packages
     * go to the ScanViewModel that ViewModelProvider scopes to this activity only after setup().
     * Idling the main looper then lets the posted update reach the adapter before the caller reads
     * rows.
     */
    private fun screen(vararg pkgs: MBLXDockPkg): IntStagingReceivingActivity {
        BraroFenApplication.getInstance().setConfigData(MatrixBraroFenConfigDataDoc().apply {
            BraroFenResponse = MatrixBraroFenResponse(); CrossdockResponse = settings })
        val activity = Robolectric.buildActivity(IntStagingReceivingActivity::class.java).setup().get()
        ViewModelProvider(activity)[ScanViewModel::class.java].setPackages(arrayListOf(*pkgs))
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * Binds every adapter position into a newly created holder of view type 0 and reads its
     * lblMain text, so the result lists all items in adapter order however many rows the
     * RecyclerView has laid out.
     */
    private fun IntStagingReceivingActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.packageList)
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(list, 0)
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.lblMain).text.toString()
        }
    }

    private fun IntStagingReceivingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idles the main looper after the click so that whatever the click posts is applied before the
     * next assertion.
     */
    private fun IntStagingReceivingActivity.click(id: Int) { findViewById<android.view.View>(id).performClick(); ShadowLooper.idleMainLooper() }

    @Test
    fun countListsWhatIsLeftToScanAndScannedWhatIsDone() {
        // P3 and P2 are unscanned and P1 and P4 are scanned. The list starts on the unscanned ones
        // sorted by label, so P2 comes before P3 although P3 was given first. Count shows 2 left,
        // Scanned shows 2 done, and Count has a red background.
        val a = screen(pkg("P3", "M1", false), pkg("P1", null, true), pkg("P2", "M2", false), pkg("P4", null, true))
        assertEquals(listOf("P2", "P3"), a.rows())
        assertEquals(listOf("Count: 2", "Scanned: 2"), listOf(a.text(R.id.txtCount), a.text(R.id.txtScanned)))
        assertEquals(Color.RED, (a.findViewById<TextView>(R.id.txtCount).background as ColorDrawable).color)
        // Tapping Scanned switches the list to the scanned packages, and btnFilter then toggles
        // between the two sets, as the next two clicks show.
        a.click(R.id.txtScanned)
        assertEquals(listOf("P1", "P4"), a.rows())
        a.click(R.id.btnFilter)
        assertEquals(listOf("P2", "P3"), a.rows())
        a.click(R.id.btnFilter)
        assertEquals(listOf("P1", "P4"), a.rows())
    }

    @Test
    fun sortMovesOnToMasterAndIsRemembered() {
        // P1 has master M2 and P2 has master M1, so the package sort and the master sort give
        // opposite orders and the switch is visible in the rows.
        val a = screen(pkg("P1", "M2", false), pkg("P2", "M1", false))
        assertEquals(listOf("P1", "P2"), a.rows())
        // One tap on btnSort moves from the package sort to the master sort. The rows then show
        // master labels, and the choice is stored both under the xDoc_package_sort preference and
        // as the application's scanSettings.
        a.click(R.id.btnSort)
        assertEquals(listOf("M1", "M2"), a.rows())
        assertEquals("Master", PreferenceManager.getDefaultSharedPreferences(a).getString("xDoc_package_sort", ""))
        assertEquals(PackageListAdapter.FilterType.Master, BraroFenApplication.getInstance().scanSettings)
    }

    @Test
    fun scanModeUiPutsPendingPackagesLast() {
        // Set before screen() so the config it installs already holds scan mode UI. With UI, the
        // pending P1 goes after P2 and P3 although it sorts first by label.
        settings.SCAN_MODE = "UI"
        val a = screen(pkg("P1", null, false, pending = true), pkg("P2", null, false), pkg("P3", null, false))
        assertEquals(listOf("P2", "P3", "P1"), a.rows())
    }
}
