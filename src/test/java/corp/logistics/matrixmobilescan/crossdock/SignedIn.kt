package corp.logistics.matrixmobilescan.crossdock

import android.os.Looper
import app.brarofen.EndpointUrls
import app.scanner.AppUtils
import app.scanner.UrlChecker
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUserDoc
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc
import org.robolectric.Shadows.shadowOf
import stub.server.StandInServer
import testsupport.StandIn

/** The application as sign-in leaves it for the stand-in's jdoe at DC01 (business unit 101), and a bounded wait. */
object SignedIn {
    fun start(): StandInServer {
        val server = StandIn.server()
        val app = BraroFenApplication.getInstance()
        app.userName = "jdoe"
        app.password = "secret1"
        val gson = AppUtils.createGson()
        val user = gson.fromJson(UrlChecker.sendRequest(EndpointUrls.scanCommonApiUrl + "/AuthenticateUser",
            """{"UserName":"jdoe","Password":"secret1"}""", "jdoe", "secret1", true), MatrixMobileUserDoc::class.java).MobileUser
        user.selectedBU = user.securityContext[0]
        app.user = user
        app.setAlias("DC01")
        app.entityId = 9001
        app.configData = gson.fromJson(UrlChecker.sendRequest(EndpointUrls.scanCommonApiUrl + "/GetConfiguration",
            """{"BUSINESS_UNIT_ID":101,"EntityId":9001,"LCID":1033}""", "jdoe", "secret1", true), MatrixBraroFenConfigDataDoc::class.java)
        return server
    }

    /** Runs the main looper until get() gives a value (network replies arrive there), for up to 10 s. */
    fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
