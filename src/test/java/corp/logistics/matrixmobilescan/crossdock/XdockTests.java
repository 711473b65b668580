/*
 * Shared static steps for the crossdock screen tests: sign-in and config setup, package lookup in
 * the server state, and main-looper idling. signIn builds a MatrixBraroFenConfigDataDoc from unit
 * 101's stored config in the server state rather than from a config request. It overrides
 * SCAN_MODE, fills LocationAreas from the first location minus function type 100004, and installs
 * the result on the application singleton.
 */
package corp.logistics.matrixmobilescan.crossdock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import app.scanner.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenResponse;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixMobileCrossdockResponse;
import java.time.Duration;
import java.util.ArrayList;
import stub.server.StandInServer;
import testsupport.StandIn;
import testsupport.Work;

/** Crossdock screen test steps: jdoe signed in on unit 101 at DC01 (entity 9001), with that location's areas. */
final class XdockTests {
    static BraroFenApplication app() { return BraroFenApplication.getInstance(); }

    /** scanMode: the config's SCAN_MODE ("BG" uploads moves at once); without intermediate areas. */
    static StandInServer signIn(String scanMode) throws Exception {
        // Fresh server and signed-in user; the rest of the setup depends on its state.
        StandInServer s = StandIn.signInJdoe();
        Work.start(ApplicationProvider.getApplicationContext()); // CrossdockHelper.uploadDocument's queued uploads run
        Gson gson = AppUtils.INSTANCE.createGson();
        app().setEntityId(9001);
        // Stored configs are keyed by business unit id as a string.
        JsonObject unit = s.state().configs().getAsJsonObject("101");
        MatrixBraroFenConfigDataDoc config = new MatrixBraroFenConfigDataDoc();
        // Both parts are deserialized with the app's own Gson, so field mapping matches the app.
        config.BraroFenResponse = gson.fromJson(unit.get("BraroFenResponse"), MatrixBraroFenResponse.class);
        config.CrossdockResponse = gson.fromJson(unit.get("CrossdockResponse"), MatrixMobileCrossdockResponse.class);
        config.CrossdockResponse.SCAN_MODE = scanMode;
        // A new list, so only the filtered areas of the first location remain.
        config.CrossdockResponse.LocationAreas = new ArrayList<>();
        for (MBLXDockLocationArea a : gson.fromJson(s.state().locations().get(0).getAsJsonObject().get("LOCATION_AREAS"), MBLXDockLocationArea[].class))
            if (a.getLOCATION_AREA_FUNCTION_TYPE_ID() != 100004) config.CrossdockResponse.LocationAreas.add(a);
        // Installed last, once the config is complete.
        app().setConfigData(config);
        return s;
    }

    /** The stand-in's crossdock package with this label. */
    static JsonObject pkg(StandInServer s, String label) {
        // Linear search; returns the first match, or null when no package has that label.
        for (com.google.gson.JsonElement e : s.state().array("xdockPackages"))
            if (label.equals(e.getAsJsonObject().get("PACKAGE_LABEL").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /**
     * 500 ms of looper time, so delayed posts also run.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }
}
