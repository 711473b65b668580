package corp.logistics.matrixmobilescan.DomainObjects

import java.util.Date

/**
 * A data class that represents a scan message to be displayed to user. The message could either be
 * a success message or an error message
 */
data class ScanMessage(val message: String, val isError: Boolean, val eventDate:Date = Date(), val color: Int? = null)
