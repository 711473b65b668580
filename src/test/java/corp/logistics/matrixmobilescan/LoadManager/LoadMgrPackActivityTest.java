package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;

import androidx.test.core.app.ActivityScenario;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrPackActivityTest {

    @Test
    public void packingIsSaved() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(fromDashboard(5002, PACK))) {
            sc.onActivity(a -> {
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                assertTrue(a.findViewById(R.id.fab_save).isEnabled());
                a.showScanError("MDLR1000009");
                a.showScanError("L22222");
                a.showScanError("MDLR1000009");
                a.findViewById(R.id.fab_save).performClick();
                waitForMessage("Packages successfully uploaded.");
                JsonArray packages = delivery(s, 6021).getAsJsonArray("Packages");
                assertEquals("DLR1000009", packages.get(0).getAsJsonObject().get("PACKAGE_LABEL").getAsString());
                assertEquals("M", packages.get(0).getAsJsonObject().get("PACKAGE_PREAMBLE").getAsString());
                assertEquals("DLR1000009", packages.get(1).getAsJsonObject().get("PARENT_PACKAGE_LABEL").getAsString());
                assertTrue(a.getDealer().getScannedParentLPNs().isEmpty());
            });
        }
    }

    /** Summary tab: Release, then Unrelease, which only the config's ALLOW_PACKING_UNRELEASE enables. */
    @Test
    public void releaseThenUnrelease() throws Exception {
        StandInServer s = signIn();
        Intent pack = fromDashboard(5002, PACK);
        summaryButton(pack, "Release", true, true);
        assertTrue(delivery(s, 6021).get("RELEASED").getAsBoolean());

        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().ALLOW_PACKING_UNRELEASE = false;
        summaryButton(pack, "Unrelease", false, false);
        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().ALLOW_PACKING_UNRELEASE = true;
        summaryButton(pack, "Unrelease", true, true);
        assertFalse(delivery(s, 6021).get("RELEASED").getAsBoolean());
    }

    private static void summaryButton(Intent pack, String text, boolean enabled, boolean confirm) {
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(pack)) {
            sc.onActivity(a -> {
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
                idle();
                Button button = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")
                        .getView().findViewById(R.id.btnMoveRemove);
                waitFor(() -> button.getTag() != null);
                assertEquals(text.equals("Release"), a.findViewById(R.id.fab_save).isEnabled()); // a released packing takes no scans
                assertEquals(text, button.getText().toString());
                assertEquals(enabled, button.isEnabled());
                if (confirm) {
                    button.performClick();
                    ok();
                }
            });
        }
    }
}
