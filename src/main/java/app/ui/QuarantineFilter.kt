/*
 * Decides whether quarantine is offered. It is offered only when the area is missing or is not a
 * quarantine area, and the mode is not remove-from-quarantine.
 */
package app.ui

import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea

object QuarantineFilter : (MBLXDockLocationArea?, LocationAreaFunctionType?) -> Boolean {
    override fun invoke(area: MBLXDockLocationArea?, funType: LocationAreaFunctionType?): Boolean {
        return (area == null || area.LOCATION_AREA_FUNCTION_TYPE_ID != LocationAreaFunctionType.Quarantine.typeId) &&
                funType != LocationAreaFunctionType.Remove_From_Quarantine
    }
}
