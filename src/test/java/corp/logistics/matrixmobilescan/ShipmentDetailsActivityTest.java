/*
 * Follows the path from the receiving screen to shipment details. Tapping PKG0002 and choosing
 * option 2 yields an intent carrying the shipment id. That intent is launched once for 8001 and
 * once more for 8002, after its extra is overwritten. Pages are read from the platform fragment
 * manager by their pager tags: page 0 holds the shipment labels and page 1 is itself the
 * references ListView.
 */
package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;

import java.util.Map;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShipmentDetailsActivityTest {

    /** Receiving -> tap PKG0002 -> Shipment Details: the tabs show shipment 8001, its reference and service. */
    @Test
    public void shipmentDetailsShowTheShipmentsReferences() throws Exception {
        signIn();
        Intent details;
        try (ActivityScenario<ReceivingActivity> sc = ActivityScenario.launch(DownloadActivityTest.search("PKG0001"))) {
            // A one-element array carries the started intent out of the lambda, which cannot
            // assign the local, and keeps it after the scenario closes.
            Intent[] next = new Intent[1];
            sc.onActivity(a -> {
                idle();
                tapRow(ReceivingActivityTest.packages(a, 0), "PKG0002");
                choose(2); // Shipment Details
                next[0] = shadowOf(a).getNextStartedActivity();
            });
            details = next[0];
        }
        // The shipment of PKG0002 is 8001.
        assertEquals(8001, details.getIntExtra(ShipmentDetailsActivity.shipmentIdExtra, 0));
        try (ActivityScenario<ShipmentDetailsActivity> sc = ActivityScenario.launch(details)) {
            sc.onActivity(a -> {
                idle();
                android.view.View page0 = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
                assertEquals("SH8001", ((TextView) page0.findViewById(R.id.lblShipmentId)).getText().toString());
                // The details label holds a combined text, so only the mode part is checked.
                assertTrue(((TextView) page0.findViewById(R.id.lblDetails)).getText().toString().contains("Mode: Truckload"));
                ListView references = (ListView) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView();
                assertEquals(1, references.getAdapter().getCount());
                // Reference rows are maps, keyed refQual for the qualifier and refNumber for the
                // value.
                Map<?, ?> row = (Map<?, ?>) references.getAdapter().getItem(0);
                assertEquals("PO Number", row.get("refQual"));
                assertEquals("PO-1001", row.get("refNumber"));
            });
        }
        // shipment 8002 has no extended record: the details fall back to its ship-from alias
        try (ActivityScenario<ShipmentDetailsActivity> sc = ActivityScenario.launch(details.putExtra(ShipmentDetailsActivity.shipmentIdExtra, 8002))) {
            sc.onActivity(a -> {
                idle();
                android.view.View page0 = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
                assertEquals("SUP01", ((TextView) page0.findViewById(R.id.lblOrigin)).getText().toString());
            });
        }
    }
}
