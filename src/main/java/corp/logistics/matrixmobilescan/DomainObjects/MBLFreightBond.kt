/*
 * Holds a freight bond's ids, type and status codes, start and end dates and in-transit flag as
 * one Java-serializable value.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import java.io.Serializable
import java.util.Date

/**
 * Every property has a default (0, null or false), so a no-argument constructor exists, and
 * equality compares all twelve properties.
 */
data class MBLFreightBond (
    var FREIGHT_BOND_ID	            : Int = 0,
    var FREIGHT_BOND_TYPE_ID	    : Int = 0,
    var FREIGHT_BOND_STATUS_TYPE_ID	: Int = 0,
    var BOND_ID_NBR	                : String? = null,
    var START_DATE	                : Date? = null,
    var END_DATE	                : Date? = null,
    var IN_TRANSIT	                : Boolean = false,
    var CURRENT_STATE_TYPE_ID	    : Int = 0,
    var FREIGHT_BOND_TYPE_CODE	    : String? = null,
    var FREIGHT_BOND_STATUS_TYPE_CODE : String? = null,
    var TMS_ENTITY_TYPE_ID          : Int = 0,
    var TMS_ENTITY_ID               : Int = 0) : Serializable {

}
