package corp.logistics.matrixmobilescan.crossdock;

import static org.junit.Assert.*;
import static corp.logistics.matrixmobilescan.crossdock.XdockTests.*;

import android.content.Intent;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import app.ui.ScanViewModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IntStagingReceivingActivityTest {
    /** As DashboardActivity starts it (IntStagingReceivingActivity.start(this)). */
    private static Intent intStaging() {
        return new Intent(ApplicationProvider.getApplicationContext(), IntStagingReceivingActivity.class).putExtra("nextLeg", (java.io.Serializable) null);
    }

    @Test
    public void scannedPackagesMoveToTheScannedLocation() throws Exception {
        StandInServer s = signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("XP004");
                idle();
                a.onBarcodeSubmitted("LAS1");
                idle();
                assertTrue(new ViewModelProvider(a).get(ScanViewModel.class).getXdockPackageList().getValue().get(0).isScanned());
            });
        }
        assertEquals(302, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
    }

    @Test
    public void aTripLabelMustBeNumeric() throws Exception {
        signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("T12X");
                assertEquals("Trip Id can only be numeric", new ViewModelProvider(a).get(ScanViewModel.class).getScanMessage().getValue().getMessage());
            });
        }
    }
}
