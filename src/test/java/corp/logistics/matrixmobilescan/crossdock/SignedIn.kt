package corp.logistics.matrixmobilescan.crossdock

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.brarofen.EndpointUrls
import app.scanner.AppUtils
import app.scanner.UrlChecker
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUserDoc
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import stub.server.StandInServer
import testsupport.StandIn

/** The application as sign-in leaves it for the stand-in's jdoe at DC01 (business unit 101), and a bounded wait. */
object SignedIn {
    fun start(): StandInServer {
        val server = StandIn.server()
        // a DataWedge scanner: ScanActivity hands its broadcasts to onScan
        ShadowBuild.setManufacturer("Zebra Technologies")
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

    /** The Intent that launch starts from an activity (as the Dashboard starts the screens). */
    fun launched(launch: (Activity) -> Unit): Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        launch(host)
        return shadowOf(host).nextStartedActivity
    }

    /** A barcode read by the DataWedge scanner. */
    fun scan(a: Activity, data: String) {
        a.sendBroadcast(Intent("corp.logistics.scan").putExtra("com.symbol.datawedge.data_string", data))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message of the dialog shown last (waiting for one to show). */
    fun dialogMessage(): String = waitFor { ShadowDialog.getLatestDialog() }.findViewById<TextView>(android.R.id.message).text.toString()
}
