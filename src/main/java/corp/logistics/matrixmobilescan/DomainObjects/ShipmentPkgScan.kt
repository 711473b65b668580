/*
 * Serializable pair of package counts, total and scanned, both zero by default.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import java.io.Serializable

data class ShipmentPkgScan(
    var pkgCount: Int = 0,
    var pkgScnCount: Int = 0
) : Serializable
