/*
 * Bundles an order ID, an optional order and its parts list with the fields inherited from
 * BaseResponse.
 */
package corp.logistics.matrixmobilescan.DomainObjects

import corp.logistics.matrix.core.DomainObjects.BaseResponse

import java.io.Serializable

data class FGOMSOrderResponse(
    var FG_OMS_ORDER_ID : Int = 0,
    var FG_OMS_ORDER: FGOMSOrder? = null,
    var FG_OMS_PARTS: MutableList<FGOMSPart> = mutableListOf()
) : BaseResponse(), Serializable
