/*
 * Shows a trip on the trip details screen. Trip 5002 is fetched through BraroFenService for unit
 * 101 and customer 501 and set as the application's current trip. The activity is then launched
 * with one freight bond in the "bond" extra. The test checks the header labels, the stop rows and
 * the bond row.
 */
package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Map;

import app.brarofen.BraroFenService;
import corp.logistics.matrix.domainobjects.GetTripRequest;
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripDetailsActivityTest {

    /** The current trip as the load manager leaves it, opened with a freight bond as the crossdock screens pass it ("bond"). */
    @Test
    public void tripStopsAndFreightBondsAreShown() throws Exception {
        signIn();
        // Unit 101 and customer 501 match the user that RecvTests.signIn sets up.
        GetTripRequest request = new GetTripRequest();
        request.setBUSINESS_UNIT_ID(101);
        request.setCUSTOMER_ID(501);
        request.setTRIP_INSTANCE_ID(5002);
        // The first trip of the response becomes the application's current trip, which the
        // activity then shows.
        app().setCurrentTrip(BraroFenService.INSTANCE.getTripById(request).getTrips()[0]);
        MBLFreightBond bond = new MBLFreightBond();
        bond.setBOND_ID_NBR("B-77");
        ArrayList<MBLFreightBond> bonds = new ArrayList<>();
        bonds.add(bond);
        // The ArrayList binds to putExtra's Serializable overload, since Intent has no putExtra
        // that takes a list.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TripDetailsActivity.class).putExtra("bond", bonds);
        try (ActivityScenario<TripDetailsActivity> sc = ActivityScenario.launch(intent)) {
            sc.onActivity(a -> {
                assertEquals("5002", ((TextView) a.findViewById(R.id.lblTripId)).getText().toString());
                assertEquals("R200", ((TextView) a.findViewById(R.id.lblRouteNumber)).getText().toString());
                assertEquals("TRL42", ((TextView) a.findViewById(R.id.lblTrailerNumber)).getText().toString());
                ListView stops = a.findViewById(R.id.lstStops);
                assertEquals(3, stops.getAdapter().getCount());
                // Stop rows are maps, and the third row, at index 2, has the destination DLR200.
                assertEquals("DLR200", ((Map<?, ?>) stops.getAdapter().getItem(2)).get("dest"));
                ListView bondRows = a.findViewById(R.id.lstBonds);
                // Bond rows are maps too, with the bond number inside the "info" text.
                assertTrue(((Map<?, ?>) bondRows.getAdapter().getItem(0)).get("info").toString().contains("Bond Number: B-77"));
            });
        }
    }
}
