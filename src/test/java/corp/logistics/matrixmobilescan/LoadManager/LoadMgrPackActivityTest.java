/*
 * Robolectric tests of the packing screen, opened with the intent the dashboard's Pack button
 * builds for trip 5002. Each test waits until the dealer's freight staging delivery id is positive
 * before it scans. A scan of a master, its LPNs and the same master again makes one closed master;
 * the test then saves and reads the packing back from the server state by stop 6021. Other tests
 * reopen the same intent to see the uploaded packing in the Details and Summary tabs and to
 * release or unrelease it. The Unrelease button is governed by the ALLOW_PACKING_UNRELEASE config
 * flag.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.test.core.app.ActivityScenario;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrPackActivityTest {

    /**
     * Save uploads one master and its LPN and then empties the dealer's scanned list.
     */
    @Test
    public void packingIsSaved() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(fromDashboard(5002, PACK))) {
            sc.onActivity(a -> {
                // Scanning starts only once the dealer and a positive delivery id have arrived.
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                assertTrue(a.findViewById(R.id.fab_save).isEnabled());
                // The master is scanned before and after its LPN: the first scan opens it and the
                // second closes it.
                a.onScan("MDLR1000009");
                a.onScan("L22222");
                a.onScan("MDLR1000009");
                a.findViewById(R.id.fab_save).performClick();
                waitForMessage("Packages successfully uploaded.");
                JsonArray packages = delivery(s, 6021).getAsJsonArray("Packages");
                // The upload stores the master label without its M, keeping "M" in
                // PACKAGE_PREAMBLE.
                assertEquals("DLR1000009", packages.get(0).getAsJsonObject().get("PACKAGE_LABEL").getAsString());
                assertEquals("M", packages.get(0).getAsJsonObject().get("PACKAGE_PREAMBLE").getAsString());
                // The LPN's PARENT_PACKAGE_LABEL points at the master.
                assertEquals("DLR1000009", packages.get(1).getAsJsonObject().get("PARENT_PACKAGE_LABEL").getAsString());
                // After the upload, the dealer's scanned parents are cleared.
                assertTrue(a.getDealer().getScannedParentLPNs().isEmpty());
            });
        }
    }

    /** The screen is recreated (a rotation): scans still reach the shown Pack tab and are uploaded. */
    @Test
    public void packingIsSavedAfterRecreation() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(fromDashboard(5002, PACK))) {
            // recreate destroys and rebuilds the activity before onActivity, so the lambda gets
            // the new instance and its rebuilt tab fragments.
            sc.recreate();
            sc.onActivity(a -> {
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                a.onScan("MDLR1000009");
                a.onScan("L22222");
                a.onScan("MDLR1000009");
                // One closed master on the new instance shows that the scans reached the Pack tab
                // on screen.
                assertEquals(1, a.getDealer().getScannedParentLPNs().size());
                a.findViewById(R.id.fab_save).performClick();
                waitForMessage("Packages successfully uploaded.");
                assertEquals("DLR1000009", delivery(s, 6021).getAsJsonArray("Packages").get(1).getAsJsonObject().get("PARENT_PACKAGE_LABEL").getAsString());
            });
        }
    }

    /** Two masters with three LPNs uploaded; Pack opened again: Details groups each master's LPNs, Summary counts them. */
    @Test
    public void detailsAndSummaryShowTheUploadedPacking() throws Exception {
        signIn();
        // The intent is kept and launched twice, so the second scenario opens the same trip's
        // packing afresh and must load the upload from the server.
        Intent pack = fromDashboard(5002, PACK);
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(pack)) {
            sc.onActivity(a -> {
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                // Two masters are each opened and closed around their LPNs: 66001 and 66002 under
                // the first, 66003 under the second.
                for (String scan : new String[]{"MDLR1000070", "L66001", "L66002", "MDLR1000070", "MDLR1000071", "L66003", "MDLR1000071"})
                    a.onScan(scan);
                a.findViewById(R.id.fab_save).performClick();
                waitForMessage("Packages successfully uploaded.");
            });
        }
        // The new scenario starts only after the first has closed and the upload has finished.
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(pack)) {
            sc.onActivity(a -> {
                // tab() renders each master label followed by its list of LPNs.
                assertEquals("[DLR1000070 [66001, 66002], DLR1000071 [66003]]", tab(a, 1));
                ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
                idle();
                // The Summary groups have no children, so each count prints with an empty [].
                assertEquals("[Master Labels = 2 [], LPNs = 3 [], Assets = 0 []]", tab(a, 2));
            });
        }
    }

    /** The list a Details or Summary tab shows once loaded: each group's header with its children's. */
    private static String tab(LoadMgrPackActivity a, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // fragment for a position is found by that tag.
        ExpandableListView list = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position)
                .getView().findViewById(R.id.expList);
        // The tab sets its adapter only after its data has loaded, so waitFor polls for it.
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> children = new ArrayList<>();
            // Each child is a Map whose "header" entry is its shown text.
            for (int c = 0; c < adapter.getChildrenCount(g); c++) children.add(((Map<?, ?>) adapter.getChild(g, c)).get("header").toString());
            // A group's line is its header, a space, and the list of its children's headers.
            groups.add(((Map<?, ?>) adapter.getGroup(g)).get("header") + " " + children);
        }
        // List.toString gives the "[a, b]" form that the assertions compare against.
        return groups.toString();
    }

    /** Summary tab: Release, then Unrelease, which only the config's ALLOW_PACKING_UNRELEASE enables. */
    @Test
    public void releaseThenUnrelease() throws Exception {
        StandInServer s = signIn();
        Intent pack = fromDashboard(5002, PACK);
        // The first launch finds Release enabled, clicks it and confirms, and the delivery is
        // marked as released.
        summaryButton(pack, "Release", true, true);
        assertTrue(delivery(s, 6021).get("RELEASED").getAsBoolean());

        // With unrelease turned off, the reopened Summary shows Unrelease disabled, and nothing is
        // clicked.
        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().ALLOW_PACKING_UNRELEASE = false;
        summaryButton(pack, "Unrelease", false, false);
        // With the flag on, Unrelease is enabled and confirmed, and RELEASED turns false again.
        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().ALLOW_PACKING_UNRELEASE = true;
        summaryButton(pack, "Unrelease", true, true);
        assertFalse(delivery(s, 6021).get("RELEASED").getAsBoolean());
    }

    /** Release tapped on the Summary tab before its load has answered: the packing is released. */
    @Test
    public void releaseTappedBeforeTheSummaryLoads() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(fromDashboard(5002, PACK))) {
            sc.onActivity(a -> {
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
                // The button's tag is still null, which means the Summary's load has not answered
                // yet.
                Button button = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")
                        .getView().findViewById(R.id.btnMoveRemove);
                assertNull(button.getTag());
                // The click and confirmation still release the packing; that change reaches the
                // server asynchronously, so the test polls the record.
                button.performClick();
                ok();
                waitFor(() -> delivery(s, 6021).get("RELEASED").getAsBoolean());
            });
        }
    }

    /**
     * Opens the packing on the Summary tab, waits until the button's tag is set, and checks the
     * button's label and enabled state; when confirm is true, it clicks the button and accepts the
     * dialog.
     */
    private static void summaryButton(Intent pack, String text, boolean enabled, boolean confirm) {
        try (ActivityScenario<LoadMgrPackActivity> sc = ActivityScenario.launch(pack)) {
            sc.onActivity(a -> {
                waitFor(() -> a.getDealer() != null && a.getDealer().getFreightStagingDeliveryId() > 0);
                ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
                idle();
                Button button = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")
                        .getView().findViewById(R.id.btnMoveRemove);
                // The tag is set once the Summary has loaded, so the label and enabled state
                // checked below are final.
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
