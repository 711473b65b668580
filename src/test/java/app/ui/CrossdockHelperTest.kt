/*
 * Tests three CrossdockHelper functions under Robolectric. buildCrossdockRequest copies session
 * values from BraroFenApplication into a CrossdockRequest. assignShipmentRouting gives each
 * package of a CrossdockResponse one routing by shipment ID. getRoutingLabel turns a package's
 * routing into its displayed text. The tests set application state directly, so each result
 * depends on what setUser, setAlias and setCurrentTrip left before the call.
 */
package app.ui

import corp.logistics.matrix.core.DomainObjects.MatrixMobileSecurityContextListItem
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUser
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrix.domainobjects.Stop
import corp.logistics.matrix.domainobjects.Trip
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrossdockHelperTest {

    /**
     * A null trip leaves TRIP_INSTANCE_ID at 0 with TRIP_INSTANCE_IDIsNull true, while any given
     * trip clears the flag.
     */
    private fun routing(shipment: Int, active: Boolean = false, trip: Int? = null) = ShipmentRouting().apply {
        EM_SHIPMENT_ID = shipment; ACTIVE_LOADING = active
        TRIP_INSTANCE_ID = trip ?: 0; TRIP_INSTANCE_IDIsNull = trip == null
    }

    @Test
    fun requestCarriesSessionAndFirstStopOfTheCurrentTrip() {
        val app = BraroFenApplication.getInstance()
        app.setUser(MatrixMobileUser().apply { setSelectedBU(MatrixMobileSecurityContextListItem().apply { BUSINESS_UNIT_ID = 101 }) })
        app.setUserName("jdoe")
        app.setEntityId(9001)
        app.setAlias("dc01")
        // With no current trip, both trip and stop are expected to come back as 0.
        app.setCurrentTrip(null)
        var request = CrossdockHelper.buildCrossdockRequest()
        assertEquals(listOf(101, 9001, 0, 0), listOf(request.BUSINESS_UNIT_ID, request.ENTITY_ID, request.TRIP_INSTANCE_ID, request.STOP_DETAIL_INSTANCE_ID))
        // The alias was set in lower case and must come back upper-cased.
        assertEquals(listOf("DC01", "jdoe", MatrixMobileUtils.getDeviceId()), listOf(request.LOCATION_ALIAS, request.AUTHOR, request.HANDHELD_EQUIPMENT_ID))

        app.setCurrentTrip(Trip().apply {
            TRIP_INSTANCE_ID = 5001
            STOPS = arrayOf(Stop().apply { STOP_DETAIL_INSTANCE_ID = 6011 }, Stop().apply { STOP_DETAIL_INSTANCE_ID = 6012 })
        })
        request = CrossdockHelper.buildCrossdockRequest()
        // Only the first stop counts, so 6012 is ignored.
        assertEquals(listOf(5001, 6011), listOf(request.TRIP_INSTANCE_ID, request.STOP_DETAIL_INSTANCE_ID))
    }

    @Test
    fun routingPrefersActiveLoadingThenATripThenTheFirst() {
        // Shipment 9 gets no routing in the reply, so its existing routing must be kept.
        val kept = routing(9)
        val pkgs = (1..4).map { MBLXDockPkg(EM_SHIPMENT_ID = it) } + MBLXDockPkg(EM_SHIPMENT_ID = 9, shipmentRouting = kept)
        val r1 = routing(1); val r1Active = routing(1, active = true)
        val r2 = routing(2); val r2Trip = routing(2, trip = 77)
        val r3First = routing(3); val r3 = routing(3)
        val response = CrossdockResponse()
        response.PACKAGES = ArrayList(pkgs)
        // The preferred entry sits second for shipments 1 and 2 but first for shipment 3, so plain
        // first-wins or last-wins order cannot pass.
        response.SHIPMENT_ROUTING = listOf(r1, r1Active, r2, r2Trip, r3First, r3)
        CrossdockHelper.assignShipmentRouting(response)
        assertSame(r1Active, pkgs[0].shipmentRouting)
        assertSame(r2Trip, pkgs[1].shipmentRouting)
        assertSame(r3First, pkgs[2].shipmentRouting)
        // Shipment 4 has no routing in the reply and none before, so it stays null.
        assertEquals(null, pkgs[3].shipmentRouting)
        assertSame(kept, pkgs[4].shipmentRouting)
    }

    @Test
    fun routingLabelNamesDoorStageOrLoad() {
        val pkg = MBLXDockPkg(shipmentRouting = routing(1, active = true, trip = 42).apply {
            LOADING_LOCATION_AREA_NAME = "L3"; STAGING_LOCATION_AREA_NAME = "S1"; CONVEYANCE_ID_NUMBER = "C9"
        })
        // Without a door name, the door part falls back to the loading name L3, followed by trip
        // 42 and conveyance C9.
        assertEquals("Door: L3 Trip: 42 [C9]", CrossdockHelper.getRoutingLabel(pkg))
        pkg.shipmentRouting!!.DOOR_LOCATION_AREA_NAME = "D1"
        assertEquals("Door: D1 Trip: 42 [C9]", CrossdockHelper.getRoutingLabel(pkg))
        pkg.shipmentRouting!!.ACTIVE_LOADING = false
        // Once loading is inactive, a staging name wins, and the door and trip are left out.
        assertEquals("Stage: S1", CrossdockHelper.getRoutingLabel(pkg))
        pkg.shipmentRouting!!.STAGING_LOCATION_AREA_NAME = null
        // Without a staging name, the loading area shows with its conveyance but no trip.
        assertEquals("Load: L3 [C9]", CrossdockHelper.getRoutingLabel(pkg))
        pkg.shipmentRouting!!.LOADING_LOCATION_AREA_NAME = ""
        // An empty loading name, no staging name and inactive loading give an empty label, and the
        // door name D1 is ignored.
        assertEquals("", CrossdockHelper.getRoutingLabel(pkg))
    }
}
