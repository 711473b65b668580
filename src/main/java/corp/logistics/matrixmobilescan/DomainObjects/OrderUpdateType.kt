/*
 * Names two kinds of order update, each with a fixed integer code.
 */
package corp.logistics.matrixmobilescan.DomainObjects

enum class OrderUpdateType(val value: Int) {
    PUT_AWAY(1),
    SPLIT(2)
}
