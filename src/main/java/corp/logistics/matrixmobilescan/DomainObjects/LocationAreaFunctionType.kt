/*
 * Pairs each location area function with a numeric ID and looks it up by ID.
 */
package corp.logistics.matrixmobilescan.DomainObjects

enum class LocationAreaFunctionType(val typeId: Int, )
{
    Receiving(100000),
    Staging(100001),
    Quarantine(100002),
    Loading(100003),
    Intermediate(100004),
    Undo(1),
    Remove_From_Quarantine(2),
    UndoQuarantine(3),
    Review(4),
    Trip_Staging(5),
    Check_Out(100008),
    Check_In(100009);

    companion object  {
        /**
         * The IDs are all distinct, so the map holds one entry per function, and an unlisted ID
         * such as 100005 gives null.
         */
        private val map = values().associateBy(LocationAreaFunctionType::typeId)
        fun fromInt(type: Int) = map[type]
    }

}
