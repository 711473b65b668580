/*
 * Links a reference number and its reference type id to a shipment id; numeric fields default to
 * zero.
 */
package corp.logistics.matrixmobilescan.DomainObjects

data class ContainerShipmentReference
(
    var CONTAINER_SHIPMENT_REF_ID: Int=0,
    var REFERENCE_TYPE_ID: Int=0,
    var SHIPMENT_ID: Int=0,
    var REFERENCE_NUMBER: String=""
)
