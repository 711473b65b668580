package corp.logistics.matrixmobilescan.crossdock;

import static org.junit.Assert.*;
import static corp.logistics.matrixmobilescan.crossdock.XdockTests.*;

import android.content.Intent;
import android.widget.TextView;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class StagingQuarantineActivityTest {
    /** As DashboardActivity starts it (StagingQuarantineActivity.start). */
    private static Intent staging() {
        return new Intent(ApplicationProvider.getApplicationContext(), StagingQuarantineActivity.class)
                .putExtra("mode", LocationAreaFunctionType.Staging).putExtra("allowPicklist", false);
    }

    @Test
    public void movesAScannedPackageFromTheFromAreaToTheToArea() throws Exception {
        StandInServer s = signIn("BG");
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
        Ui.waitFor(() -> pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt() == 302); // uploaded in the background
        assertEquals(302, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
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
                assertEquals("XP004 location was not found", ((TextView) a.findViewById(R.id.lblMessage)).getText().toString());
            });
        }
        assertEquals(301, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
    }
}
