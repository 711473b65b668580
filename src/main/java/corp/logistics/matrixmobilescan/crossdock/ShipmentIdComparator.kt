package corp.logistics.matrixmobilescan.crossdock

import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg

/**
 * Comparator for sorting crossdock packages by shipment ID
 */
class ShipmentIdComparator : Comparator<MBLXDockPkg> {
    /**
     * compareValues orders a null ID before any other.
     */
    override fun compare(pkg1: MBLXDockPkg, pkg2: MBLXDockPkg): Int {
        return compareValues(pkg1.EM_SHIPMENT_ID, pkg2.EM_SHIPMENT_ID)
    }
}
