/*
 * Launches StagingQuarantineActivity in Staging mode under Robolectric, feeds it barcodes through
 * onBarcodeSubmitted, and checks the message bar, the chosen areas, the package list and the
 * StandInServer state. Every test first calls XdockTests.signIn("BG"), which builds the config
 * with the location's areas and uploads moves in the background. XdockTests.idle runs after each
 * step so the screen's posted work completes. The order of scans matters: a From area, then a To
 * area, then labels; while a picker is open, any scan is read as a location. Screen checks run
 * inside onActivity, while server checks run after the scenario closes.
 */
package corp.logistics.matrixmobilescan.crossdock;

import static org.junit.Assert.*;
import static corp.logistics.matrixmobilescan.crossdock.XdockTests.*;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import app.ui.ScanViewModel;
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType;
import corp.logistics.matrixmobilescan.Support.R;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class StagingQuarantineActivityTest {
    /** As DashboardActivity starts it (StagingQuarantineActivity.start). */
    private static Intent staging() {
        // allowPicklist is false here; the picklist test puts the extra again with true, which
        // replaces this value.
        return new Intent(ApplicationProvider.getApplicationContext(), StagingQuarantineActivity.class)
                .putExtra("mode", LocationAreaFunctionType.Staging).putExtra("allowPicklist", false);
    }

    @Test
    public void movesAScannedPackageFromTheFromAreaToTheToArea() throws Exception {
        // Kept so the server state can be checked after the scenario closes.
        StandInServer s = signIn("BG");
        // try-with-resources closes the scenario, which destroys the activity.
        try (ActivityScenario<StagingQuarantineActivity> sc = ActivityScenario.launch(staging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("LAR1"); // From: Receiving Dock (301), its packages load
                idle();
                a.onBarcodeSubmitted("LAS1"); // To: Staging Lane 1 (302)
                idle();
                a.onBarcodeSubmitted("XP004");
                idle();
                assertEquals("XP004 moved to Staging Lane 1", ((TextView) a.findViewById(R.id.lblMessage)).getText().toString());
            });
        }
        // Ui.waitFor polls until the background move reaches the server.
        Ui.waitFor(() -> pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt() == 302); // uploaded in the background
        assertEquals(302, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
        // XP005 sits in the same From area and must stay at 301: only the scanned package moves.
        assertEquals(301, pkg(s, "XP005").get("LOCATION_AREA_ID").getAsInt());
    }

    @Test
    public void aLabelScannedWhileAnAreaIsBeingChosenIsReportedAsNoLocation() throws Exception {
        StandInServer s = signIn("BG");
        try (ActivityScenario<StagingQuarantineActivity> sc = ActivityScenario.launch(staging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("LAR1");
                idle();
                a.onBarcodeSubmitted("XP004"); // the To picker is open: every scan names a location
                idle();
                // The label is treated as a location code and reported as not found.
                assertEquals("XP004 location was not found", ((TextView) a.findViewById(R.id.lblMessage)).getText().toString());
            });
        }
        // Checked without waiting because nothing should have changed: XP004 stays in 301.
        assertEquals(301, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
    }

    @Test
    public void aMessageShowsInTheMessageBarWhileTheFromPickerListsAreas() throws Exception {
        signIn("BG");
        try (ActivityScenario<StagingQuarantineActivity> sc = ActivityScenario.launch(staging())) {
            sc.onActivity(a -> {
                idle();
                // As in the first test, the leading "LA" is dropped from the code, so the message
                // names X9.
                a.onBarcodeSubmitted("LAX9"); // no area X9
                idle();
                // Scoped to bottom_sheet, so the check reads that sheet's lblMessage and not
                // another view with the same id.
                TextView bar = a.findViewById(R.id.bottom_sheet).findViewById(R.id.lblMessage);
                assertEquals("X9 location was not found", bar.getText().toString());
            });
        }
    }

    /** As the Dashboard's Picklist button starts it (StagingQuarantineActivity.start(this, Staging, true)). */
    @Test
    public void aTripIdTypedForThePicklistLoadsTheTripsPackages() throws Exception {
        signIn("BG");
        try (ActivityScenario<StagingQuarantineActivity> sc = ActivityScenario.launch(staging().putExtra("allowPicklist", true))) {
            sc.onActivity(a -> {
                idle();
                TextView tripId = a.findViewById(R.id.txtTripId);
                tripId.setText("5077");
                // The IME Done action is what submits the typed trip id.
                tripId.onEditorAction(EditorInfo.IME_ACTION_DONE);
                idle();
                // ViewModelProvider on the activity returns the activity-scoped ScanViewModel
                // already held for it, so this reads the list the screen filled.
                List<String> labels = new ViewModelProvider(a).get(ScanViewModel.class).getXdockPackageList().getValue()
                        .stream().map(p -> p.getPACKAGE_LABEL()).collect(Collectors.toList());
                assertEquals(List.of("ZP901", "ZP902", "ZP903"), labels);
            });
        }
    }

    /** A push as MQTTService hands it on, and a scan shorter than the location preamble, before a From area is chosen. */
    @Test
    public void aPushAndAShortScanBeforeAFromAreaIsChosenLeaveTheScreenWorking() throws Exception {
        signIn("BG");
        try (ActivityScenario<StagingQuarantineActivity> sc = ActivityScenario.launch(staging())) {
            sc.onActivity(a -> {
                idle();
                LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("xdock").putExtra("pushData",
                        "{\"PACKAGES\":[{\"EM_SHIPMENT_PACKAGE_ID\":8604,\"PACKAGE_LABEL\":\"XP004\",\"LOCATION_AREA_ID\":302}]}"));
                idle();
                // Shorter than the location prefix; the screen must report it rather than fail.
                a.onBarcodeSubmitted("X");
                idle();
                assertEquals("X location was not found", ((TextView) a.findViewById(R.id.bottom_sheet).findViewById(R.id.lblMessage)).getText().toString());
                a.onBarcodeSubmitted("LAR1");
                idle();
                // Shows that the screen still selects a From area after the push and the short
                // scan.
                assertEquals("Receiving Dock", ((TextView) a.findViewById(R.id.lblFromLocation)).getText().toString());
            });
        }
    }
}
