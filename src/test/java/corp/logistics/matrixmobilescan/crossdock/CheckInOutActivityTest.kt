package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.widget.EditText
import app.ui.CheckMode
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class CheckInOutActivityTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() { server = SignedIn.start() }

    /** As the Dashboard opens it: CheckInOutActivity.launch(context, mode). */
    private fun open(mode: CheckMode): Activity {
        val intent = SignedIn.launched { CheckInOutActivity.launch(it, mode) }
        return Robolectric.buildActivity(CheckInOutActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the most recent door check-in on the server, or null if there is none.
     */
    private fun checkIn(): JsonObject? = server.state().array("doorCheckIns").map { it.asJsonObject }.lastOrNull()

    @Test
    fun scanningTripAndDoorChecksTheTripIn() {
        val a = open(CheckMode.CheckIn)
        SignedIn.scan(a, "T5002")
        SignedIn.scan(a, "LACI")
        // The screen finishing is taken as the sign that the check-in request has completed.
        SignedIn.waitFor { a.takeIf { it.isFinishing } }
        assertEquals(5002, checkIn()!!.get("TRIP_INSTANCE_ID").asInt)
        assertEquals(306, checkIn()!!.get("DOOR_LOCATION_AREA_ID").asInt)
    }

    @Test
    fun submittingATripChecksItOut() {
        // Seeds a check-in for trip 5002 so that the check-out has a record to act on.
        server.state().array("doorCheckIns").add(JsonParser.parseString("""{"TRIP_INSTANCE_ID":5002,"DOOR_LOCATION_AREA_ID":306}"""))
        val b = open(CheckMode.CheckOut)
        b.findViewById<EditText>(R.id.txtTripIdCheck).setText("5002")
        b.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        SignedIn.waitFor { b.takeIf { it.isFinishing } }
        assertTrue(checkIn()!!.has("CHECK_OUT_DATETIME"))
    }

    @Test
    fun anEmptyTripIdIsAskedForAndNothingIsSent() {
        val a = open(CheckMode.CheckOut)
        a.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        assertEquals("Trip Id Required", a.findViewById<EditText>(R.id.txtTripIdCheck).error.toString())
        assertFalse(a.isFinishing)
        // A null here means no check-in record was written to the server.
        assertNull(checkIn())
    }

    @Test
    fun aTripIdTooLongForANumberIsNotSent() {
        val b = open(CheckMode.CheckOut)
        // Eleven digits exceed Int.MAX_VALUE (2147483647, which has ten digits), so the id cannot
        // be parsed as an Int and the screen stays open.
        b.findViewById<EditText>(R.id.txtTripIdCheck).setText("99999999999")
        b.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        assertFalse(b.isFinishing)
    }
}
