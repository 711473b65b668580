package corp.logistics.matrixmobilescan.crossdock

import corp.logistics.matrixmobilescan.BraroFenApplication

/**
 * The LAST_UPDATE_SOURCE written on a scanned package (shown as "already scanned by ..."): the signed-in user.
 */
object UpdateSource {
    fun current(): String = BraroFenApplication.getInstance().userName
}
