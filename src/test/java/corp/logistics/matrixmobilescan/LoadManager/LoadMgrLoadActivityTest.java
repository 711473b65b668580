/*
 * Robolectric tests of the load screen. Each test opens it through LoadMgrTests.fromDashboard, so
 * it gets the same intent the dashboard's Load button builds for the trip. Scans go straight to
 * onScan, dialogs are answered with ok, and the saved shipments and packings are read back from
 * the server state that signIn returned. Config fields set between signIn and launch change the
 * conveyance check, the scan hierarchy and dealer validation for one test only, because signIn
 * rebuilds the config each time.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentConsolidationConfigResponse;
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
        // The server handle is kept so that the saved shipment can be inspected later.
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrLoadActivity> sc = ActivityScenario.launch(fromDashboard(5002, LOAD))) {
            sc.onActivity(a -> {
                idle();
                // The screen starts on the trip's first dealer, DLR100.
                assertEquals("DLR100", a.getDealer().getDealerAlias());
                a.onScan("DDLR200"); // dealer barcode
                idle();
                // A dealer barcode switches the current dealer.
                assertEquals("DLR200", a.getDealer().getDealerAlias());
                a.onScan("MDLR1000001"); // nothing scanned yet: the label's dealer is taken
                idle();
                // The master label's dealer replaces DLR200, which had been picked by scan before
                // any label was scanned.
                assertEquals("DLR100", a.getDealer().getDealerAlias());
                // This LPN goes under the master label that is open.
                a.onScan("L12345");
                a.onScan("MDLR2000001");
                // A master label of another dealer is refused with a message, and the current
                // dealer stays DLR100.
                assertEquals("The master label you scanned doesn't have the same dealer as the one you're currently using!", message());
                a.onScan("MDLR1000001");
                // Scanning the same master a second time closes it, leaving one parent LPN whose
                // child is 12345.
                assertEquals(1, a.getDealer().getScannedParentLPNs().size());
                assertEquals("12345", a.getDealer().getScannedParentLPNs().get(0).getChildPackages().get(0).getChildPackageId());

                // Save asks for confirmation and ok accepts it; the upload runs asynchronously, so
                // the test waits for the success message.
                a.findViewById(R.id.fab_save).performClick();
                ok();
                waitForMessage("The shipment & containers were loaded successfully!");
                JsonObject shipment = s.state().loadedShipments().get(0).getAsJsonObject().getAsJsonObject("SHIPMENT");
                // The saved shipment lists the master first and its LPN second, both without their
                // M and L scan prefixes.
                assertEquals("DLR1000001", shipment.getAsJsonArray("PACKAGES").get(0).getAsJsonObject().get("PACKAGE_LABEL").getAsString());
                assertEquals("12345", shipment.getAsJsonArray("PACKAGES").get(1).getAsJsonObject().get("PACKAGE_LABEL").getAsString());
                assertEquals("DLR100", shipment.get("SHIPTO_ALIAS").getAsString());
                // The dealer's shipment count goes up to 1 after the save.
                assertEquals(1, a.getDealer().getShipmentCount());

                ViewPager pager = a.findViewById(R.id.view_pager);
                // ViewPager builds only the pages near the current one, so the test moves to a tab
                // and idles before reading that tab's view.
                pager.setCurrentItem(2);
                idle();
                ViewGroup packages = (ViewGroup) ((LoadManagerPageFragment) ((LoadMgrLoadActivity.TabPagerAdapter) pager.getAdapter()).getItem(2)).getView();
                // The packages tab shows 1 in its total-left value.
                assertEquals("1", ((TextView) packages.findViewById(R.id.lblTotalLeftValue)).getText().toString());
                pager.setCurrentItem(3);
                idle();
                // The status tab's view is itself a ListView; its first row sums up DLR100's
                // loaded shipments.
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
                // For an auto-load trip the screen offers a list dialog of released masters, so
                // the test polls until it has a list view.
                waitFor(() -> dialog() != null && dialog().getListView() != null);
                // Only one tab is shown while the auto-load offer is open.
                assertEquals(1, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
                assertEquals("M5001", dialog().getListView().getAdapter().getItem(0));
                ok();
                // Accepting loads the offered packing in the background, so the test waits for the
                // shipment count.
                waitFor(() -> a.getDealer().getShipmentCount() == 1);
                JsonObject shipment = s.state().loadedShipments().get(0).getAsJsonObject();
                // The shipment goes to stop 6031 and carries the packing's one package as it
                // stands.
                assertEquals(6031, shipment.get("STOP_DETAIL_INSTANCE_ID").getAsInt());
                assertEquals(1, shipment.getAsJsonObject("SHIPMENT").getAsJsonArray("PACKAGES").size());
                // The packing record at that stop marks its package as having had a shipment
                // created.
                assertTrue(delivery(s, 6031).getAsJsonArray("Packages").get(0).getAsJsonObject().get("FREIGHT_STAGING_SHIPMENT_CREATED").getAsBoolean());
            });
        }
    }

    /** Conveyance validation on: a differing number typed with spaces and accepted is kept and sent trimmed. */
    @Test
    public void overriddenConveyanceIsSentTrimmed() throws Exception {
        StandInServer s = signIn();
        // The flag is set on the shared config after signIn and before launch, so the screen sees
        // it on.
        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().CONVEYANCE_VALIDATION_VALIDATE_CONVEYANCE_ID_NUMBER = true;
        try (ActivityScenario<LoadMgrLoadActivity> sc = ActivityScenario.launch(fromDashboard(5002, LOAD))) {
            sc.onActivity(a -> {
                idle();
                a.onScan("MDLR1000001");
                a.findViewById(R.id.fab_save).performClick();
                ok(); // complete the load
                ok(); // validate the conveyance
                ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(" TRL99 ");
                ok();
                // The mismatch message quotes the text as entered, hence two spaces around TRL99,
                // next to the trip's TRL42.
                assertEquals("The Conveyance you entered  TRL99  doesn't match with what is on the Trip TRL42. Do you want to override?", message());
                // Accepting the override lets the save continue.
                ok();
                waitForMessage("The shipment & containers were loaded successfully!");
                JsonObject shipment = s.state().loadedShipments().get(0).getAsJsonObject().getAsJsonObject("SHIPMENT");
                // The shipment reference holds the trimmed number.
                assertEquals("TRL99", shipment.getAsJsonArray("References").get(0).getAsJsonObject().get("REFERENCE_NUMBER").getAsString());
                // The application's current trip holds the trimmed number too.
                assertEquals("TRL99", app().getCurrentTrip().getCONVEYANCE_ID_NUMBER());
            });
        }
    }

    /** Load tab scans: a scan shorter than the container preamble is refused; a confirmed, unpacked master opens by hand. */
    @Test
    public void shortScanIsRefusedAndConfirmedUnpackedMasterIsAdded() throws Exception {
        signIn();
        // The config is changed before launch, so the screen reads the new scan hierarchy and the
        // dealer-validation exclusion rule.
        AdHocShipmentConsolidationConfigResponse config = app().getConfigData().LoadManagerConfigDoc.getConfigResponse();
        config.SCAN_HIERARCHY = "MLA";
        config.DEALER_VALIDATION_EXCLUSION_EXPRESSION = "DLR1";
        // CONFIRM makes a master label that the exclusion expression matches ask for the dealer to
        // be confirmed before it is taken.
        config.DEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION = "CONFIRM";
        try (ActivityScenario<LoadMgrLoadActivity> sc = ActivityScenario.launch(fromDashboard(5003, LOAD))) {
            sc.onActivity(a -> {
                waitFor(() -> dialog() != null && dialog().getListView() != null);
                // The auto-load offer is declined with the negative button, which leaves manual
                // scanning.
                dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no auto-load
                idle();
                // A two-character scan is refused with the invalid-label message.
                a.onScan("TO");
                assertEquals("The label you scanned doesn't appear to be valid!", message());
                a.onScan("MDLR1000001");
                ok(); // dealer confirmed
                // The master has no packing behind it, so the screen asks whether to go on loading
                // it by hand.
                assertEquals("The master label you scanned wasn't packed. Do you want to continue manually loading?", message());
                ok();
                // Going on by hand makes the master label's id the conveyance id, and that id is
                // also the dealer's first parent LPN.
                assertEquals("DLR1000001", a.getConveyanceId());
                assertEquals("DLR1000001", a.getDealer().getScannedParentLPNs().get(0).getParentPackageId());
            });
        }
    }
}
