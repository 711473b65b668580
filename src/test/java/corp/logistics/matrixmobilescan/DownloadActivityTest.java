/*
 * Searches for a trip by package label, starting from the Receiving card, and checks the
 * application's current trip afterwards. search() runs the whole path: sign-in and Dashboard
 * through DashboardActivityTest, the Receiving card to DownloadActivity, then the label search.
 * When the search starts no activity, it waits for the No Trips Found! message instead.
 */
package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import corp.logistics.matrix.domainobjects.ShipmentPackage;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * Signs in, opens Receiving from its Dashboard card and searches the package label as the user types it;
     * returns the Intent the search starts (null when none).
     */
    static Intent search(String label) throws Exception {
        Intent download = DashboardActivityTest.open(DashboardActivityTest.dashboard("DC01").get(), "Receiving");
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        Activity a = AppStart.start(download).get();
        ((EditText) a.findViewById(R.id.txtLabel)).setText(label);
        a.findViewById(R.id.btnSearch).performClick();
        // The search counts as finished once download_progress is no longer visible.
        waitFor(() -> a.findViewById(R.id.download_progress).getVisibility() != android.view.View.VISIBLE);
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) waitFor(() -> shown(a.getWindow().getDecorView(), "No Trips Found!"));
        return next;
    }

    @Test
    public void tripFoundByLabelOpensReceivingWithThatPackageReceived() throws Exception {
        Intent next = search("PKG0001");
        assertEquals(ReceivingActivity.class.getName(), next.getComponent().getClassName());
        // Trip 5001 is found and its first stop is detail instance 6012. Its first package now has
        // a scanned time and the stop has an actual arrival time, so finding the trip by label
        // also receives that package.
        assertEquals(5001, app().getCurrentTrip().getTRIP_INSTANCE_ID());
        assertEquals(6012, app().getCurrentTrip().getSTOPS()[0].getSTOP_DETAIL_INSTANCE_ID());
        ShipmentPackage first = app().getCurrentTrip().getSTOPS()[0].getDELIVERY_SHIPMENTS()[0].getPackages()[0];
        assertFalse(first.isPACKAGE_SCANNED_DATETIMEIsNull());
        assertNotNull(app().getCurrentTrip().getSTOPS()[0].getACTUAL_ARRV_DATETIME());
    }

    @Test
    public void labelThatNoTripHoldsFindsNothing() throws Exception {
        signIn();
        // Clearing the current trip first lets the last assertion show that a failed search sets
        // none.
        app().setCurrentTrip(null);
        assertNull(search("NOPE0001"));
        assertNull(app().getCurrentTrip());
    }
}
