/*
 * Pairs a customer with a location, given both by alias and by id, and a list of uploaded
 * containers.
 */
package corp.logistics.matrixmobilescan.DomainObjects

data class ContainerReturnedUpload
(
    var CustomerId : Int = 0,
    var LocationAlias: String = "",
    var LocationId: Int = 0,
    var Containers: List<ContainerUpload> = arrayListOf()


)
