package corp.logistics.matrixmobilescan.LoadManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.junit.Assume;
import org.robolectric.shadows.ShadowDialog;
import stub.server.StandInServer;
import testsupport.StandIn;

/** Load manager test steps: the signed-in state login leaves, stand-in lookups, waits and dialogs. */
final class LoadMgrTests {
    static BraroFenApplication app() { return BraroFenApplication.getInstance2(); }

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
        try (ActivityScenario<Activity> sc = launchDashboard()) {
            Intent[] next = new Intent[1];
            sc.onActivity(a -> {
                idle();
                a.findViewById(buttonId).performClick();
                next[0] = shadowOf(a).getNextStartedActivity();
            });
            return next[0];
        }
    }

    /**
     * The dashboard as DashboardActivity starts it. It is named, not referenced, while it waits for
     * SettingsActivity and TripDetailsActivity (excluded-sources.txt): until then its tests are skipped.
     */
    static ActivityScenario<Activity> launchDashboard() {
        String name = "corp.logistics.matrixmobilescan.LoadManager.LoadMgrDashboardActivity";
        try {
            Class.forName(name, false, LoadMgrTests.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(name + " is not in the build yet", e);
        }
        return ActivityScenario.launch(new Intent().setClassName(ApplicationProvider.getApplicationContext(), name));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    /** Runs the main looper until the condition holds (background calls post their results there). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String message() {
        TextView text = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    static void waitForMessage(String text) { waitFor(() -> text.equals(message())); }

    static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Stand-in record of a freight staging delivery (packing) for a stop. */
    static JsonObject delivery(StandInServer s, int stopId) {
        for (JsonElement e : s.state().freightStaging())
            if (e.getAsJsonObject().get("STOP_DETAIL_INSTANCE_ID").getAsInt() == stopId) return e.getAsJsonObject();
        return null;
    }

    static final int PACK = R.id.btnPack, LOAD = R.id.btnLoad;
}
