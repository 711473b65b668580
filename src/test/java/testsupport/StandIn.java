package testsupport;

import app.brarofen.EndpointUrls;
import app.scanner.AppUtils;
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUser;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import java.io.IOException;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stub.server.StandInServer;

/**
 * Starts the REST service stand-in once per test class loader and points the app's EndpointUrls
 * at it, before BraroFenService (which reads them once) is first used; each call resets its data.
 */
public final class StandIn {
    private static StandInServer server;

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
            EndpointUrls.scanCommonApiUrl = server.baseUrl() + "/ScanCommonAPI";
            EndpointUrls.crossdockApiUrl = server.baseUrl() + "/CrossdockAPI";
            EndpointUrls.loadManagerApiUrl = server.baseUrl() + "/LoadManagerAPI";
            EndpointUrls.teldaViaApiUrl = server.baseUrl() + "/TeldaViaAPI";
        }
        server.state().reset();
        return server;
    }

    /**
     * The application as sign-in leaves it for the stand-in's jdoe: business unit 101, customer 501, alias DC01
     * (no configuration); background tasks run at once, so their results are posted before the caller goes on.
     */
    public static StandInServer signInJdoe() throws IOException {
        StandInServer s = server();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MatrixMobileUser user = AppUtils.INSTANCE.createGson().fromJson(s.state().users().get(0).getAsJsonObject().get("MobileUser"), MatrixMobileUser.class);
        user.setSelectedBU(user.getSecurityContext()[0]);
        BraroFenApplication app = BraroFenApplication.getInstance();
        app.setUser(user);
        app.setUserName("jdoe");
        app.setPassword("secret1");
        app.setCustomerId(501);
        app.setAlias("DC01");
        return s;
    }
}
