package corp.logistics.matrixmobilescan.LoadManager;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Ui.*;

import android.content.Intent;

import androidx.test.core.app.ActivityScenario;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.brarofen.BraroFenService;
import app.brarofen.LocalDataStore;
import app.scanner.AppUtils;
import corp.logistics.matrix.domainobjects.GetTripRequest;
import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentConsolidationConfigDataDoc;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenResponse;
import corp.logistics.matrixmobilescan.Support.R;
import stub.server.StandInServer;
import testsupport.StandIn;

/** Load manager test steps: the signed-in state login leaves and stand-in lookups. */
final class LoadMgrTests {
    static BraroFenApplication app() { return BraroFenApplication.getInstance(); }

    /** User jdoe on business unit 101, customer 501 at DC01, with that unit's config; no stored trips. */
    static StandInServer signIn() throws Exception {
        StandInServer s = StandIn.signInJdoe();
        Gson gson = AppUtils.INSTANCE.createGson();
        JsonObject config = s.state().configs().getAsJsonObject("101");
        MatrixBraroFenConfigDataDoc configData = new MatrixBraroFenConfigDataDoc(); // the parts this area reads
        configData.BraroFenResponse = gson.fromJson(config.get("BraroFenResponse"), MatrixBraroFenResponse.class);
        configData.LoadManagerConfigDoc = gson.fromJson(config.get("LoadManagerConfigDoc"), AdHocShipmentConsolidationConfigDataDoc.class);
        app().setConfigData(configData);
        for (String id : LocalDataStore.INSTANCE.listTripIds()) LocalDataStore.INSTANCE.deleteTrip(Integer.parseInt(id));
        return s;
    }

    /** The trip as LoadMgrDownloadActivity leaves a chosen one: in the application and stored. */
    static void chooseTrip(int tripId) {
        GetTripRequest request = new GetTripRequest();
        request.setBUSINESS_UNIT_ID(101);
        request.setCUSTOMER_ID(501);
        request.setTRIP_INSTANCE_ID(tripId);
        Trip trip = BraroFenService.INSTANCE.getTripById(request).getTrips()[0];
        app().getTrips().add(trip);
        LocalDataStore.INSTANCE.saveTrip(tripId, trip);
    }

    /** Opens the dashboard on the chosen trip and taps a button; returns the Intent it starts. */
    static Intent fromDashboard(int tripId, int buttonId) {
        chooseTrip(tripId);
        try (ActivityScenario<LoadMgrDashboardActivity> sc = launchDashboard()) {
            Intent[] next = new Intent[1];
            sc.onActivity(a -> {
                idle();
                a.findViewById(buttonId).performClick();
                next[0] = shadowOf(a).getNextStartedActivity();
            });
            return next[0];
        }
    }

    /** The dashboard as DashboardActivity starts it. */
    static ActivityScenario<LoadMgrDashboardActivity> launchDashboard() {
        return ActivityScenario.launch(LoadMgrDashboardActivity.class);
    }

    static void waitForMessage(String text) { waitFor(() -> text.equals(message())); }

    /** Stand-in record of a freight staging delivery (packing) for a stop. */
    static JsonObject delivery(StandInServer s, int stopId) {
        for (JsonElement e : s.state().freightStaging())
            if (e.getAsJsonObject().get("STOP_DETAIL_INSTANCE_ID").getAsInt() == stopId) return e.getAsJsonObject();
        return null;
    }

    static final int PACK = R.id.btnPack, LOAD = R.id.btnLoad;
}
