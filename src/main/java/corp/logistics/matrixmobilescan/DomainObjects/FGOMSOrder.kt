/*
 * A mutable, serializable record of one order; every field has a default, so an instance can be
 * built empty and filled in later.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import java.io.Serializable
import java.util.Date

/**
 * Each IsNull flag defaults to true apart from its paired value, so a default instance marks those
 * fields as null.
 */
data class FGOMSOrder(
        var SERIAL_NUMBER: String = "",
        var SERIAL_NUMBERIsNull: Boolean = true,
        var WORK_UNIT_NUMBER: String = "",
        var WORK_UNIT_NUMBERIsNull: Boolean = true,
		var AUTHOR: String = "",
		var AUTHORIsNull: Boolean = true,
        var DELIVERY_DATETIME: Date? = null,
        var DELIVERY_DATETIMEIsNull: Boolean = true,
        var SHIP_DATETIME: Date? = null,
        var SHIP_DATETIMEIsNull: Boolean = true,
        var SHIPTO_ALIAS: String = "",
        var SHIPFROM_ALIAS: String = "",
        var CUSTOMER_ID: Int = 0,
        var BUSINESS_UNIT_ID: Int = 0,
        var BUSINESS_UNIT_IDIsNull: Boolean = true,
        var OMS_ORDER_ID: Int = 0
) : Serializable
