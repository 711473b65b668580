/*
 * Maps goods-condition statuses to numeric type IDs and back.
 */
package corp.logistics.matrixmobilescan.DomainObjects

enum class GoodsConditionsStatusType(val typeId: Int)
{
    LOGGED(100000),
    RESOLVED(100001),
    NOT_RESOLVED(100002)
    ;

    companion object  {
        private val map = GoodsConditionsStatusType.values().associateBy(GoodsConditionsStatusType::typeId)
        /**
         * Returns null for an ID with no matching status, for example fromInt(5).
         */
        fun fromInt(type: Int) = map[type]
    }
}
