/*
 * Robolectric tests of the trip search screen. Each test picks a search type in the spinner, types
 * or scans a value, taps Find and waits for the results list, then picks rows. Picking a trip
 * finishes the screen and keeps the trip both in LocalDataStore and in the application's list,
 * which the tests check after the scenario closes. Input that is bad or empty is answered with a
 * dialog message or the no-trip label instead of results.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import app.brarofen.LocalDataStore;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrDownloadActivityTest {

    /** Search by route (as the dashboard's Select Trip opens this screen) -> the chosen trip is kept and stored. */
    @Test
    public void tripFoundByRouteIsStored() throws Exception {
        signIn();
        // The screen is launched from an explicit intent, the way the dashboard's Select Trip
        // opens it.
        Intent download = new Intent(ApplicationProvider.getApplicationContext(), LoadMgrDownloadActivity.class);
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(download)) {
            sc.onActivity(a -> {
                ((Spinner) a.findViewById(R.id.spnSearchBy)).setSelection(1);
                EditText value = a.findViewById(R.id.txtValue);
                // The value field gets focus before typing, as a user would have it.
                shadowOf(a).setCurrentFocus(value);
                value.setText("R200");
                a.findViewById(R.id.btnFind).performClick();
                ListView results = a.findViewById(R.id.lstResults);
                // The search answers asynchronously, so the adapter stays null until results
                // arrive; waitFor polls until it is set.
                waitFor(() -> results.getAdapter() != null);
                assertEquals(1, results.getAdapter().getCount());
                // performItemClick needs a row view, so the view for position 0 is built from the
                // adapter.
                results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
                assertTrue(a.isFinishing());
            });
        }
        // This is checked after the scenario closes, once the finished screen has stored the trip;
        // the store lists trip ids as strings, so 5002 appears as "5002".
        assertEquals(Collections.singletonList("5002"), LocalDataStore.INSTANCE.listTripIds());
        assertEquals(5002, app().getTrips().get(0).getTRIP_INSTANCE_ID());
    }

    /** Master route: rows are picked, then the button fetches and stores every picked trip. */
    @Test
    public void pickedTripsOfAMasterRouteAreStored() throws Exception {
        signIn();
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(LoadMgrDownloadActivity.class)) {
            sc.onActivity(a -> {
                ((Spinner) a.findViewById(R.id.spnSearchBy)).setSelection(4);
                idle();
                assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
                shadowOf(a).setCurrentFocus(a.findViewById(R.id.txtValue));
                ((EditText) a.findViewById(R.id.txtValue)).setText("MR20");
                a.findViewById(R.id.btnFind).performClick();
                ListView results = a.findViewById(R.id.lstResults);
                waitFor(() -> results.getAdapter() != null);
                // Rows 0 and 1 are clicked; here a click marks a row as picked instead of
                // finishing the screen.
                for (int i = 0; i < 2; i++) results.performItemClick(results.getAdapter().getView(i, null, results), i, i);
                a.findViewById(R.id.fab).performClick();
                // The fab fetches each picked trip asynchronously, so the test waits for the
                // screen to finish rather than asserting at once.
                waitFor(a::isFinishing);
            });
        }
        // Both picked trips are in the store and in the application's list.
        assertEquals(2, LocalDataStore.INSTANCE.listTripIds().size());
        assertEquals(2, app().getTrips().size());
    }

    /**
     * A dealer barcode scanned while the value field has focus fills the field with the dealer
     * alias and searches without Find; that dealer has two trips.
     */
    @Test
    public void scannedDealerBarcodeFindsItsTrips() throws Exception {
        signIn();
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(LoadMgrDownloadActivity.class)) {
            sc.onActivity(a -> {
                shadowOf(a).setCurrentFocus(a.findViewById(R.id.txtValue)); // the user is in the value field
                // onScan is called directly, as the scanner would deliver the barcode.
                a.onScan("DDLR1001");
                ListView results = a.findViewById(R.id.lstResults);
                waitFor(() -> results.getAdapter() != null);
                // The field holds the alias DLR100, not the raw scan text.
                assertEquals("DLR100", ((EditText) a.findViewById(R.id.txtValue)).getText().toString());
                assertEquals(2, results.getAdapter().getCount());
            });
        }
    }

    /** A trip barcode that is no whole number, then trip id 0: answered on screen, no crash. */
    @Test
    public void unusableTripIdsAreAnswered() throws Exception {
        signIn();
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(LoadMgrDownloadActivity.class)) {
            sc.onActivity(a -> {
                EditText value = a.findViewById(R.id.txtValue);
                shadowOf(a).setCurrentFocus(value);
                // The scan is refused before any search, so the message can be read at once
                // without waiting.
                a.onScan("T5002X");
                assertEquals("Trip Id must be a whole number", message());
                // ok dismisses the dialog so that the next step starts without it.
                ok();
                // Zero is a whole number, so it passes the check and reaches the search.
                value.setText("0");
                a.findViewById(R.id.btnFind).performClick();
                // The search finds no trip for 0 and shows lblNoTrip, which the test polls for
                // because the answer is asynchronous.
                waitFor(() -> a.findViewById(R.id.lblNoTrip).getVisibility() == View.VISIBLE);
            });
        }
    }

    /**
     * Find with an empty value field shows a message and starts no search, so the results adapter
     * is never set.
     */
    @Test
    public void emptySearchIsRefused() throws Exception {
        signIn();
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(LoadMgrDownloadActivity.class)) {
            sc.onActivity(a -> {
                a.findViewById(R.id.btnFind).performClick();
                assertEquals("You must enter a value to search on", message());
                assertNull(((ListView) a.findViewById(R.id.lstResults)).getAdapter());
            });
        }
    }
}
