package app.brarofen

import corp.logistics.matrixmobilescan.Support.R

/**
 * The view ids that the screens look up: the resource ids themselves.
 */
typealias ViewIds = R.id
