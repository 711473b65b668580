/*
 * Data class, so equals and hashCode use all five ids; each id defaults to 0.
 */
package corp.logistics.matrix.domainobjects

import java.io.Serializable

data class MBLMilestoneInstance(
	var MILESTONE_INSTANCE_ID: Int = 0,
	var MILESTONE_TYPE_ID: Int = 0,
	var TMS_ENTITY_ID: Int = 0,
	var TMS_ENTITY_TYPE_ID: Int = 0,
	var PROCESS_STATE_TYPE_ID: Int = 0
): Serializable
