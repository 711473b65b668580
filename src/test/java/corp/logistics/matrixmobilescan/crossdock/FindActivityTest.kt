/*
 * Tests the Find screen: each test opens it, types a label, presses Done and waits for the result
 * adapter. rows then reads the lblMain text of every row, and the header reports "Results - n". A
 * package label finds one row and a master label finds the packages on it. An unknown label shows
 * zero results with a single explanatory row and leaves the typed text in place.
 */
package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FindActivityTest {
    @Before
    fun setUp() { SignedIn.start() }

    /** As the Dashboard opens it: startActivity(Intent(this, FindActivity::class.java)). */
    private fun find(label: String): Activity {
        val a: Activity = Robolectric.buildActivity(FindActivity::class.java,
            SignedIn.launched { it.startActivity(Intent(it, FindActivity::class.java)) }).setup().get()
        a.findViewById<EditText>(R.id.txtTripId).apply { setText(label) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The adapter is set only once the search result has arrived.
        SignedIn.waitFor { a.findViewById<RecyclerView>(R.id.recyclerView).adapter }
        return a
    }

    private fun rows(a: Activity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        // The 2000-pixel layout binds every row, and a row that is not bound would make the !!
        // fail.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.lblMain).text.toString() }
    }

    @Test
    fun aPackageLabelFindsThatPackage() {
        val a = find("XP003")
        assertEquals("Results - 1", a.findViewById<TextView>(R.id.textViewResults).text.toString())
        assertEquals(listOf("XP003"), rows(a))
    }

    @Test
    fun aMasterLabelFindsThePackagesOnIt() {
        val a = find("ML7001")
        assertEquals("Results - 2", a.findViewById<TextView>(R.id.textViewResults).text.toString())
        assertEquals(listOf("XP001", "XP002"), rows(a))
    }

    @Test
    fun anUnknownLabelSaysNothingWasFound() {
        val a = find("NOPE1")
        assertEquals("Results - 0", a.findViewById<TextView>(R.id.textViewResults).text.toString())
        // The explanatory message occupies one adapter row even though the header count is 0.
        assertEquals(listOf("Cant find any packages with that label!"), rows(a))
        assertEquals("NOPE1", a.findViewById<EditText>(R.id.txtTripId).text.toString())
    }

    @Test
    fun aLabelShorterThanTheMasterPreambleIsSearchedAsAPackageLabel() {
        // With preamble stripping on, the one-character label "X" is shorter than the master
        // preamble and is therefore searched as a package label, which finds nothing.
        BraroFenApplication.getInstance().configData.CrossdockResponse.MASTER_LABEL_STRIP_PREAMBLE = true
        val a = find("X")
        assertEquals("Results - 0", a.findViewById<TextView>(R.id.textViewResults).text.toString())
    }
}
