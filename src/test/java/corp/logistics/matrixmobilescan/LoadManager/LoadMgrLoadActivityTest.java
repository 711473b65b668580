package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrLoadActivityTest {

    /** Master label with an LPN for dealer DLR100, closed and saved: the stand-in holds the shipment. */
    @Test
    public void manualLoadIsSavedAndShownInTheStatusTabs() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrLoadActivity> sc = ActivityScenario.launch(fromDashboard(5002, LOAD))) {
            sc.onActivity(a -> {
                idle();
                assertEquals("DLR100", a.getDealer().getDealerAlias());
                a.showScanError("DDLR200"); // dealer barcode
                idle();
                assertEquals("DLR200", a.getDealer().getDealerAlias());
                a.showScanError("MDLR1000001"); // nothing scanned yet: the label's dealer is taken
                idle();
                assertEquals("DLR100", a.getDealer().getDealerAlias());
                a.showScanError("L12345");
                a.showScanError("MDLR2000001");
                assertEquals("The master label you scanned doesn't have the same dealer as the one you're currently using!", message());
                a.showScanError("MDLR1000001");
                assertEquals(1, a.getDealer().getScannedParentLPNs().size());
                assertEquals("12345", a.getDealer().getScannedParentLPNs().get(0).getChildPackages().get(0).getChildPackageId());

                a.findViewById(R.id.fab_save).performClick();
                ok();
                waitForMessage("The shipment & containers were loaded successfully!");
                JsonObject shipment = s.state().loadedShipments().get(0).getAsJsonObject().getAsJsonObject("SHIPMENT");
                assertEquals("DLR1000001", shipment.getAsJsonArray("PACKAGES").get(0).getAsJsonObject().get("PACKAGE_LABEL").getAsString());
                assertEquals("12345", shipment.getAsJsonArray("PACKAGES").get(1).getAsJsonObject().get("PACKAGE_LABEL").getAsString());
                assertEquals("DLR100", shipment.get("SHIPTO_ALIAS").getAsString());
                assertEquals(1, a.getDealer().getShipmentCount());

                ViewPager pager = a.findViewById(R.id.view_pager);
                pager.setCurrentItem(2);
                idle();
                ViewGroup packages = (ViewGroup) ((LoadManagerPageFragment) ((LoadMgrLoadActivity.TabPagerAdapter) pager.getAdapter()).getItem(2)).getView();
                assertEquals("1", ((TextView) packages.findViewById(R.id.lblTotalLeftValue)).getText().toString());
                pager.setCurrentItem(3);
                idle();
                ListView status = (ListView) ((LoadMgrLoadActivity.TabPagerAdapter) pager.getAdapter()).getItem(3).getView();
                assertEquals("DLR100 - Loaded Shipments: 1", status.getAdapter().getItem(0));
            });
        }
    }

    /** Trip 5003 is auto-load: the released packing of DLR100 is offered and loaded as it stands. */
    @Test
    public void autoLoadLoadsTheReleasedPacking() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrLoadActivity> sc = ActivityScenario.launch(fromDashboard(5003, LOAD))) {
            sc.onActivity(a -> {
                waitFor(() -> dialog() != null && dialog().getListView() != null);
                assertEquals(1, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
                assertEquals("M5001", dialog().getListView().getAdapter().getItem(0));
                ok();
                waitFor(() -> a.getDealer().getShipmentCount() == 1);
                JsonObject shipment = s.state().loadedShipments().get(0).getAsJsonObject();
                assertEquals(6031, shipment.get("STOP_DETAIL_INSTANCE_ID").getAsInt());
                assertEquals(1, shipment.getAsJsonObject("SHIPMENT").getAsJsonArray("PACKAGES").size());
                assertTrue(delivery(s, 6031).getAsJsonArray("Packages").get(0).getAsJsonObject().get("FREIGHT_STAGING_SHIPMENT_CREATED").getAsBoolean());
            });
        }
    }
}
