package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;
import testsupport.Work;

@RunWith(RobolectricTestRunner.class)
public class ReceivingActivityTest {

    /**
     * Pager fragments are found by the tag FragmentPagerAdapter gives them: "android:switcher:"
     * plus the container id and the page. requireView throws if that page's view does not exist
     * yet.
     */
    static ListView packages(ReceivingActivity a, int page) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page)
                .requireView().findViewById(R.id.lstPackages);
    }

    /** PKG0001 comes received from the label search; PKG0002 is received by tap, PKG0003 by scan; PKG0001 is undone. */
    @Test
    public void receiveUndoAndCompleteSendsTheStopToTheService() throws Exception {
        StandInServer s = signIn();
        Work.start(ApplicationProvider.getApplicationContext()); // as the manifest's WorkManager provider does on a device
        try (ActivityScenario<ReceivingActivity> sc = ActivityScenario.launch(DownloadActivityTest.search("PKG0001"))) {
            sc.onActivity(a -> {
                idle();
                // PKG0001 arrives already received, which leaves PKG0002 and PKG0003 on page 0.
                assertEquals(2, packages(a, 0).getAdapter().getCount());
                tapRow(packages(a, 0), "PKG0002");
                choose(0); // Receive
                a.onScan("PKG0003");
                // One package received by tap and one by scan leave page 0 empty.
                assertEquals(0, packages(a, 0).getAdapter().getCount());
                a.onScan("PKG9999");
                assertEquals("PKG9999 label not found!", message());
                ok();

                ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(1);
                idle();
                tapRow(packages(a, 1), "PKG0001");
                choose(0); // Undo Receive
                assertEquals(2, packages(a, 1).getAdapter().getCount()); // the list now shows PKG0002, PKG0003
                assertEquals(1, a.audits.size());

                a.findViewById(R.id.fab).performClick();
                ok(); // Complete
                assertTrue(a.isFinishing());
            });
        }
        // Because the audits are stored last, their presence means the stop and package updates
        // checked below are already in place.
        waitFor(() -> s.state().array("audits").size() > 0); // the stand-in stores the audits last
        JsonObject stop = s.state().stop(6012);
        assertFalse(stop.get("ACTUAL_DEPART_DATETIMEIsNull").getAsBoolean());
        assertFalse(stop.get("ACTUAL_ARRV_DATETIMEIsNull").getAsBoolean());
        // The IsNull flags trace each package: the undo clears PKG0001's scan time, while PKG0002
        // and PKG0003 keep theirs.
        assertTrue(s.state().packageByLabel("PKG0001").get("PACKAGE_SCANNED_DATETIMEIsNull").getAsBoolean());
        assertFalse(s.state().packageByLabel("PKG0002").get("PACKAGE_SCANNED_DATETIMEIsNull").getAsBoolean());
        assertFalse(s.state().packageByLabel("PKG0003").get("PACKAGE_SCANNED_DATETIMEIsNull").getAsBoolean());
        assertEquals(1, s.state().array("audits").size());
    }

    /** A choice closes the package options, so the package cannot be received (and audited) twice. */
    @Test
    public void choosingReceiveClosesThePackageOptions() throws Exception {
        signIn();
        try (ActivityScenario<ReceivingActivity> sc = ActivityScenario.launch(DownloadActivityTest.search("PKG0001"))) {
            sc.onActivity(a -> {
                idle();
                tapRow(packages(a, 0), "PKG0002");
                choose(0); // Receive
                assertFalse(dialog().isShowing());
                assertEquals(1, a.audits.size());
            });
        }
    }
}
