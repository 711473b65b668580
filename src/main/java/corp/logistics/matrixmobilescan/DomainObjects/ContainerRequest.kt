/*
 * Bundles a customer id, old and new serial numbers and comments with three optional nested
 * payloads into one BaseRequest subclass; payloads that are not set stay null.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import corp.logistics.matrix.core.DomainObjects.BaseRequest

/**
 * Defaults give a no-argument constructor; the generated equals and hashCode cover only these
 * constructor fields, not state inherited from BaseRequest.
 */
data class ContainerRequest(
    var CUSTOMER_ID: Int = 0,
    var OLD_SERIAL_NBR: String = "",
    var NEW_SERIAL_NBR: String = "",
    var COMMENTS: String? = null,
    var ContainerShipmentUpload: ContainerShipmentUpload? = null,
    var ContainerReturnedUpload: ContainerReturnedUpload? = null,
    var ContainerBulkAdd:ContainerBulkAdd? = null
)
    : BaseRequest()
