package app.scanner

/**
 * The utility functions are those of AppUtils.
 */
typealias Utils = AppUtils
