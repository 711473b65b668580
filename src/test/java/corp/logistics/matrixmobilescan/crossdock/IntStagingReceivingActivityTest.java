package corp.logistics.matrixmobilescan.crossdock;

import static org.junit.Assert.*;
import static corp.logistics.matrixmobilescan.crossdock.XdockTests.*;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import app.ui.ScanViewModel;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class IntStagingReceivingActivityTest {
    /** As DashboardActivity starts it (IntStagingReceivingActivity.start(this)). */
    private static Intent intStaging() {
        // The cast picks a single putExtra overload, because a bare null would be ambiguous
        // between them in Java.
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
                // After the location scan, the first package in the list is marked as scanned.
                assertTrue(new ViewModelProvider(a).get(ScanViewModel.class).getXdockPackageList().getValue().get(0).isScanned());
            });
        }
        assertEquals(302, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
    }

    /** The first row of the package list, laid out. */
    private static View firstRow(IntStagingReceivingActivity a) {
        // Measuring and laying out the list makes it bind a holder for position 0; an empty list
        // would cause a NullPointerException here.
        RecyclerView list = a.findViewById(R.id.packageList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Picks the spinner's entry in the dialog shown under that tag and taps its Save. */
    private static void save(IntStagingReceivingActivity a, String tag, int spinner, int position) {
        // The dialog is found by its fragment tag, and requireView throws if its view has not been
        // created.
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Lets the save's request and the screen's update complete before the caller reads them.
        idle();
    }

    @Test
    public void withGcDtqAConditionAddedOnceIsListedOnceAndItsStatusReachesTheStandIn() throws Exception {
        StandInServer s = signIn("PACKAGE");
        // Turning GC_DTQ on adds the status button to the condition list.
        app().getConfigData().CrossdockResponse.GC_DTQ = true;
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                addConditionOpened(a);
                save(a, "Add Goods Condition", R.id.spnCode, 1); // Wet
                String row = ((TextView) firstRow(a).findViewById(R.id.lblContent)).getText().toString();
                // The row text ends with the condition's count and its name.
                assertTrue(row, row.endsWith("\n1 Wet,"));
                firstRow(a).findViewById(R.id.imgAlert).performClick(); // its conditions, with a status button under GC_DTQ
                idle();
                // The status button opens the "Goods Condition" dialog that is saved below.
                a.findViewById(R.id.gcConditionButton).performClick();
                idle();
                save(a, "Goods Condition", R.id.spnStatus, 1); // Resolved
                View gcList = a.getSupportFragmentManager().findFragmentById(R.id.mainContent).requireView();
                // A resolved condition is no longer listed.
                assertEquals(0, ((RecyclerView) gcList.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            });
        }
        // The server no longer holds the condition once it has been resolved.
        assertEquals(0, s.state().array("goodsConditions").size());
    }

    @Test
    public void theConditionDialogsOutliveTheScreensRecreation() throws Exception {
        StandInServer s = signIn("PACKAGE");
        app().getConfigData().CrossdockResponse.GC_DTQ = true;
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            // Opens the add dialog before the activity is recreated.
            sc.onActivity(IntStagingReceivingActivityTest::addConditionOpened);
            sc.recreate(); // the device turns
            // The dialog is still found by its tag after recreation, meaning it was restored with
            // the activity.
            sc.onActivity(a -> save(a, "Add Goods Condition", R.id.spnCode, 1)); // Wet
            // The saved condition reached the server even though it was saved from the restored
            // dialog.
            assertEquals(1, s.state().array("goodsConditions").size());
            sc.onActivity(a -> {
                firstRow(a).findViewById(R.id.imgAlert).performClick();
                idle();
                a.findViewById(R.id.gcConditionButton).performClick();
                idle();
            });
            // A second recreation, this time with the status dialog open.
            sc.recreate();
            sc.onActivity(a -> save(a, "Goods Condition", R.id.spnStatus, 1)); // Resolved
        }
        assertEquals(0, s.state().array("goodsConditions").size());
    }

    @Test
    public void aTripLabelMustBeNumeric() throws Exception {
        signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("T12X");
                // The rejection is reported through the ViewModel's scan message rather than in a
                // view.
                assertEquals("Trip Id can only be numeric", new ViewModelProvider(a).get(ScanViewModel.class).getScanMessage().getValue().getMessage());
            });
        }
    }

    @Test
    public void anUnknownLocationAreaLabelIsReported() throws Exception {
        signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("LAX9"); // no area X9
                idle();
                assertEquals("Location area not found", new ViewModelProvider(a).get(ScanViewModel.class).getScanMessage().getValue().getMessage());
            });
        }
    }

    @Test
    public void aLocationScannedWhileAPackageScanIsPendingStagesTheListedPackages() throws Exception {
        StandInServer s = signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("XP004");
                idle();
                // XP005 is submitted without idling first, so its reply is still outstanding when
                // LAS1 arrives.
                a.onBarcodeSubmitted("XP005"); // its reply is not in yet,
                a.onBarcodeSubmitted("LAS1"); // so XP004's move is queued behind it
                // Two idle passes: one for XP005's reply and one for the queued move that runs
                // after it.
                idle();
                idle();
            });
        }
        assertEquals(302, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
        // XP005, which was still pending when LAS1 was scanned, is at 301 rather than at LAS1's
        // 302.
        assertEquals(301, pkg(s, "XP005").get("LOCATION_AREA_ID").getAsInt());
    }

    @Test
    public void aTripLabelLoadsAPackageScannedForThatTrip() throws Exception {
        StandInServer s = signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("ZP901"); // its next leg is trip 5077
                idle();
                a.onBarcodeSubmitted("T5077");
                idle();
                assertTrue(new ViewModelProvider(a).get(ScanViewModel.class).getXdockPackageList().getValue().get(0).isScanned());
            });
        }
        // The trip label set the package's loaded trip on the server.
        assertEquals(5077, pkg(s, "ZP901").get("LOADED_TRIP_INSTANCE_ID").getAsInt());
    }

    @Test
    public void aPackagesConditionsOpenAgainAfterOneWasRemoved() throws Exception {
        StandInServer s = signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                RecyclerView gcs = wetConditionListed(a);
                // Tapping a condition the user added asks whether to remove it, and Ui.ok
                // confirms.
                gcs.findViewHolderForAdapterPosition(0).itemView.performClick(); // own condition: remove it
                Ui.ok();
                idle();
                // Returns from the condition list to the package list before reopening the
                // conditions.
                a.findViewById(R.id.gcListButton).performClick();
                idle();
                firstRow(a).findViewById(R.id.imgAlert).performClick();
                idle();
                gcs = a.getSupportFragmentManager().findFragmentById(R.id.mainContent).requireView().findViewById(R.id.recyclerView);
                // Opening the conditions again shows the list without the removed one.
                assertEquals(0, gcs.getAdapter().getItemCount());
            });
        }
        assertEquals(0, s.state().array("goodsConditions").size());
    }

    @Test
    public void aLocationScannedWhileARemovalIsPendingStagesTheListedPackages() throws Exception {
        StandInServer s = signIn("PACKAGE");
        try (ActivityScenario<IntStagingReceivingActivity> sc = ActivityScenario.launch(intStaging())) {
            sc.onActivity(a -> {
                wetConditionListed(a).findViewHolderForAdapterPosition(0).itemView.performClick();
                var yes = Ui.dialog();
                // The loop below runs one main-looper task at a time until the dialog closes, so
                // the removal has been sent but its reply has not been handled when LAS1 is
                // scanned.
                yes.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                while (yes.isShowing()) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the Yes click sends the removal
                a.onBarcodeSubmitted("LAS1"); // the removal's reply is not in yet, so XP004's move is queued
                idle();
                idle();
            });
        }
        assertEquals(0, s.state().array("goodsConditions").size());
        // Both the queued removal and the queued move reached the server.
        assertEquals(302, pkg(s, "XP004").get("LOCATION_AREA_ID").getAsInt());
    }

    /** Scans XP004 and opens its Add Goods Condition dialog from the row's menu. */
    private static void addConditionOpened(IntStagingReceivingActivity a) {
        idle();
        a.onBarcodeSubmitted("XP004");
        idle();
        // Tapping the package row opens its menu dialog.
        firstRow(a).performClick();
        Ui.dialog().getListView().performItemClick(null, 2, 0); // Undo, Details, Add Goods Condition
        idle();
    }

    /** Scans XP004, adds a Wet condition to it and opens its goods-condition list. */
    private static RecyclerView wetConditionListed(IntStagingReceivingActivity a) {
        addConditionOpened(a);
        save(a, "Add Goods Condition", R.id.spnCode, 1); // Wet
        // The alert icon opens the package's condition list in mainContent, which is then laid out
        // so that its first row can be tapped.
        firstRow(a).findViewById(R.id.imgAlert).performClick();
        idle();
        RecyclerView gcs = a.getSupportFragmentManager().findFragmentById(R.id.mainContent).requireView().findViewById(R.id.recyclerView);
        gcs.measure(0, 0);
        gcs.layout(0, 0, 480, 2000);
        return gcs;
    }
}
