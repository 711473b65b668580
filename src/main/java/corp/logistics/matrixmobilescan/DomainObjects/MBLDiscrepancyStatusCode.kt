/*
 * Discrepancy status code record, Serializable so Java object serialization can store or pass it.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import java.io.Serializable

data class MBLDiscrepancyStatusCode(
    var DISCREPANCY_STATUS_CODE_ID: Int = 0,
    var DESCRIPTION: String? = null,
    var DESCRIPTIONIsNull: Boolean = true,
    var QUALIFIER: String? = null
) : Serializable
