package corp.logistics.matrixmobilescan.crossdock

import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg

/**
 * Comparator for sorting crossdock packages by location area
 */
class LocationAreaComparator : Comparator<MBLXDockPkg> {
    /**
     * compareValues orders a null area name before any other.
     */
    override fun compare(pkg1: MBLXDockPkg, pkg2: MBLXDockPkg): Int {
        return compareValues(pkg1.LOCATION_AREA_NAME, pkg2.LOCATION_AREA_NAME)
    }
}
