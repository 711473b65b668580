/*
 * Orders dock location areas by LOCATION_AREA_NAME; compareValues sorts a null name ahead of any
 * non-null name.
 */
package app.ui

import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea

class LocationAreaNameComparator : Comparator<MBLXDockLocationArea> {
    override fun compare(locArea1: MBLXDockLocationArea, locArea2: MBLXDockLocationArea): Int {
        return compareValues(locArea1.LOCATION_AREA_NAME, locArea2.LOCATION_AREA_NAME)
    }
}
