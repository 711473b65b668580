package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ActivityScenario;

import corp.logistics.matrix.domainobjects.ShipmentPackage;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /** Searches the package label as the user types it; returns the Intent the search starts (null when none). */
    static Intent search(String label) {
        try (ActivityScenario<DownloadActivity> sc = ActivityScenario.launch(DownloadActivity.class)) {
            Intent[] next = new Intent[1];
            sc.onActivity(a -> {
                ((EditText) a.findViewById(R.id.txtLabel)).setText(label);
                a.findViewById(R.id.btnSearch).performClick();
                waitFor(() -> a.findViewById(R.id.download_progress).getVisibility() != android.view.View.VISIBLE);
                next[0] = shadowOf(a).getNextStartedActivity();
                if (next[0] == null) waitFor(() -> shown(a.getWindow().getDecorView(), "No Trips Found!"));
            });
            return next[0];
        }
    }

    @Test
    public void tripFoundByLabelOpensReceivingWithThatPackageReceived() throws Exception {
        signIn();
        Intent next = search("PKG0001");
        assertEquals(ReceivingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5001, app().getCurrentTrip().getTRIP_INSTANCE_ID());
        assertEquals(6012, app().getCurrentTrip().getSTOPS()[0].getSTOP_DETAIL_INSTANCE_ID());
        ShipmentPackage first = app().getCurrentTrip().getSTOPS()[0].getDELIVERY_SHIPMENTS()[0].getPackages()[0];
        assertFalse(first.isPACKAGE_SCANNED_DATETIMEIsNull());
        assertNotNull(app().getCurrentTrip().getSTOPS()[0].getACTUAL_ARRV_DATETIME());
    }

    @Test
    public void labelThatNoTripHoldsFindsNothing() throws Exception {
        signIn();
        app().setCurrentTrip(null);
        assertNull(search("NOPE0001"));
        assertNull(app().getCurrentTrip());
    }
}
