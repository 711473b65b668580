package testsupport;

import app.brarofen.EndpointUrls;
import java.io.IOException;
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
}
