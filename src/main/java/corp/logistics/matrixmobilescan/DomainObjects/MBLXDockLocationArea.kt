package corp.logistics.matrixmobilescan.DomainObjects

import java.io.Serializable

/**
 * Represents an area housing a grouping of dock locations.
 */
data class MBLXDockLocationArea (
    var LOCATION_AREA_ID                : Int = 0,
    var LOCATION_AREA_CODE              : String? = null,
    var LOCATION_AREA_NAME              : String? = null ,
    var LOCATION_AREA_FUNCTION_TYPE_ID  : Int = 0): Serializable
