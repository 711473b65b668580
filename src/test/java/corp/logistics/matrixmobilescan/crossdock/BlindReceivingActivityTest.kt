package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class BlindReceivingActivityTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = SignedIn.start()
        // The receipt is written into the server state before any activity is built, so the
        // screen's first load already sees it; 4242 and TRL9 are the values the row text "4242 -
        // TRL9" is checked against.
        server.state().array("blindReceipts").add(JsonParser.parseString(
            """{"BLIND_RECEIPT_ID":4242,"CONVEYANCE_ID_NBR":"TRL9","LOCATION_ALIAS":"DC01","STATUS":"ACTIVE","PACKAGES":[]}"""))
    }

    /**
     * open hands back just the activity, while opened keeps the controller for tests that must
     * drive the lifecycle.
     */
    private fun open(): Activity = opened().get()

    /** As the Dashboard opens it: startActivity(Intent(this, BlindReceivingActivity::class.java)). */
    private fun opened() = Robolectric.buildActivity(BlindReceivingActivity::class.java,
        SignedIn.launched { it.startActivity(Intent(it, BlindReceivingActivity::class.java)) }).setup()

    @Test
    fun listsTheActiveReceiptsAndOpensTheOneTapped() {
        val a = open()
        val list = a.findViewById<RecyclerView>(R.id.rcyList)
        // Polls until the adapter exists and holds exactly one item, because the list is filled
        // only after the server replies.
        SignedIn.waitFor { list.adapter?.takeIf { it.itemCount == 1 } }
        // A fixed measure and layout make the RecyclerView bind its rows; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("4242 - TRL9", row.text.toString())
        row.performClick()
        // nextStartedActivity pops the intent that Robolectric recorded for the tapped row.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ReceivingLoadingActivity.Mode.BlindReceiving, next.getSerializableExtra("mode"))
        assertEquals(4242, (next.getSerializableExtra("blind") as MBLBlindReceipt).BLIND_RECEIPT_ID)
    }

    @Test
    fun startOpensANewBlindReceiptOnceTheListHasLoaded() {
        val a = open()
        val start = a.findViewById<Button>(R.id.btnStartBlindReceiving)
        // waitFor returns the button only once it is enabled, which happens after the list has
        // loaded.
        SignedIn.waitFor { start.takeIf { it.isEnabled } }.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ReceivingLoadingActivity.Mode.BlindReceiving, next.getSerializableExtra("mode"))
        // No "blind" extra means a new receipt is being started rather than an existing one
        // reopened.
        assertNull(next.getSerializableExtra("blind"))
    }

    @Test
    fun aReceiptClosedMeanwhileIsGoneOnReturn() {
        val c = opened()
        val list = c.get().findViewById<RecyclerView>(R.id.rcyList)
        SignedIn.waitFor { list.adapter?.takeIf { it.itemCount == 1 } }
        // Changing the status after the first load simulates the receipt being closed elsewhere
        // while the screen is open.
        server.state().array("blindReceipts")[0].asJsonObject.addProperty("STATUS", "CLOSED")
        // Pausing and resuming makes the screen fetch again; the wait for zero items shows that a
        // receipt with status CLOSED is no longer listed.
        c.pause().resume()
        SignedIn.waitFor { list.adapter?.takeIf { it.itemCount == 0 } }
    }
}
