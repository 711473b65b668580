/*
 * Holds a customer id and a location alias with a list of container uploads; every field has an
 * empty or zero default.
 */
package corp.logistics.matrixmobilescan.DomainObjects

data class ContainerBulkAdd
(
    var CustomerId : Int = 0,
    var CurrentLocationAlias: String = "",
    var Containers: List<ContainerUpload> = arrayListOf()


)
