/*
 * Lists the four kinds of crossdock operation as plain enum constants.
 */
package corp.logistics.matrixmobilescan.crossdock

enum class CrossdockOperation {
    GetPackages,
    GetPackagesVAS,
    ValueAddedService,
    UpdateLocation
}
