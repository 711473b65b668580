/*
 * Lists the two check directions: in and out.
 */
package app.ui

enum class CheckMode {
    CheckIn,
    CheckOut,
}
