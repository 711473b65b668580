package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;

import app.brarofen.LocalDataStore;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrDownloadActivityTest {

    /** Dashboard without trips -> Select Trip -> search by route -> the chosen trip is stored and shown. */
    @Test
    public void tripFoundByRouteIsStoredAndShownOnTheDashboard() throws Exception {
        signIn();
        Intent download;
        try (ActivityScenario<LoadMgrDashboardActivity> sc = ActivityScenario.launch(LoadMgrDashboardActivity.class)) {
            Intent[] next = new Intent[1];
            sc.onActivity(a -> {
                assertFalse(a.findViewById(R.id.btnLoad).isEnabled());
                a.findViewById(R.id.btnSelectTrip).performClick();
                next[0] = shadowOf(a).getNextStartedActivity();
            });
            download = next[0];
        }
        assertEquals(LoadMgrDownloadActivity.class.getName(), download.getComponent().getClassName());
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(download)) {
            sc.onActivity(a -> {
                ((Spinner) a.findViewById(R.id.spnSearchBy)).setSelection(1);
                EditText value = a.findViewById(R.id.txtValue);
                shadowOf(a).setCurrentFocus(value);
                value.setText("R200");
                a.findViewById(R.id.btnFind).performClick();
                ListView results = a.findViewById(R.id.lstResults);
                waitFor(() -> results.getAdapter() != null);
                assertEquals(1, results.getAdapter().getCount());
                results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
                assertTrue(a.isFinishing());
            });
        }
        assertEquals(Collections.singletonList("5002"), LocalDataStore.INSTANCE.listTripIds());

        try (ActivityScenario<LoadMgrDashboardActivity> sc = ActivityScenario.launch(LoadMgrDashboardActivity.class)) {
            sc.onActivity(a -> {
                idle();
                assertEquals("R200", ((TextView) a.findViewById(R.id.lblRoute)).getText().toString());
                assertEquals("TRL42", ((TextView) a.findViewById(R.id.lblTrailer)).getText().toString());
                assertEquals("Lee Loader", ((TextView) a.findViewById(R.id.lblDriver)).getText().toString());
                assertEquals(2, app().getDealers().size());
                assertEquals("DLR100", app().getDealers().get(0).getDealerAlias());
                assertTrue(a.findViewById(R.id.btnLoad).isEnabled());
            });
        }
    }

    @Test
    public void scannedDealerBarcodeFindsItsTrips() throws Exception {
        signIn();
        try (ActivityScenario<LoadMgrDownloadActivity> sc = ActivityScenario.launch(LoadMgrDownloadActivity.class)) {
            sc.onActivity(a -> {
                shadowOf(a).setCurrentFocus(a.findViewById(R.id.txtValue)); // the user is in the value field
                a.showScanError("DDLR1001");
                ListView results = a.findViewById(R.id.lstResults);
                waitFor(() -> results.getAdapter() != null);
                assertEquals("DLR100", ((EditText) a.findViewById(R.id.txtValue)).getText().toString());
                assertEquals(2, results.getAdapter().getCount());
            });
        }
    }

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
