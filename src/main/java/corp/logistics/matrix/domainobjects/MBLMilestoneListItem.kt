/*
 * Holds one milestone row as a mutable, serializable data record, with no behaviour beyond the
 * equals, hashCode, toString and copy that a data class generates over all its properties.
 */
package corp.logistics.matrix.domainobjects

import java.io.Serializable
import java.util.Date

/**
 * Each value after the type description is paired with an IsNull flag that defaults to true, so a
 * default item reads as absent; for example, an Int left at 0 counts as a real value only once its
 * flag is set false.
 */
data class MBLMilestoneListItem(
	var MILESTONE_INSTANCE_ID: Int = 0,
	var MILESTONE_TYPE_ID: Int = 0,
	var MILESTONE_TYPE_DESCRIPTION: String? = null,
	var EVENT_DATETIME: Date? = null,
	var EVENT_DATETIMEIsNull: Boolean = true,
	var REASON_CODE_ID: Int = 0,
	var REASON_CODE_IDIsNull: Boolean = true,
	var REASON_CODE_QUALIFIER: String? = null,
	var REASON_CODE_QUALIFIERIsNull: Boolean = true,
	var REASON_CODE_DESCRIPTION: String? = null,
	var REASON_CODE_DESCRIPTIONIsNull: Boolean = true,
	var LAST_UPDATE_SOURCE_TYPE_ID: Int = 0,
	var LAST_UPDATE_SOURCE_TYPE_IDIsNull: Boolean = true,
	var LAST_UPDATE_SOURCE_TYPE_DESCRIPTION: String? = null,
	var LAST_UPDATE_SOURCE_TYPE_DESCRIPTIONIsNull: Boolean = true,
	var LAST_UPDATE_SOURCE: String? = null,
	var LAST_UPDATE_SOURCEIsNull: Boolean = true,
	var LAST_UPDATE_SS_CODE_ID: Int = 0,
	var LAST_UPDATE_SS_CODE_IDIsNull: Boolean = true,
	var LAST_UPDATE_SS_CODE: String? = null,
	var LAST_UPDATE_SS_CODEIsNull: Boolean = true,
	var LAST_UPDATE_SS_CODE_DESCRIPTION: String? = null,
	var LAST_UPDATE_SS_CODE_DESCRIPTIONIsNull: Boolean = true,
	var TMS_ENTITY_TYPE_ID: Int = 0,
	var TMS_ENTITY_TYPE_IDIsNull: Boolean = true,
	var LOCATION_IDENTIFIER: String? = null,
	var LOCATION_IDENTIFIERIsNULL: Boolean = true
): Serializable
