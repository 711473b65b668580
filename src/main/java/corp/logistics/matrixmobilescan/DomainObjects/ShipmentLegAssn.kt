/*
 * Serializable holder of shipment, leg and trip ids, plus a Boolean, true by default, flagging the
 * trip id as null.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import java.io.Serializable

data class ShipmentLegAssn(
        var EM_SHIPMENT_ID: Int = 0,
        var TRIP_INSTANCE_IDIsNull: Boolean = true,
        var LEG_INSTANCE_ID: Int = 0,
        var TRIP_INSTANCE_ID: Int = 0
) : Serializable
