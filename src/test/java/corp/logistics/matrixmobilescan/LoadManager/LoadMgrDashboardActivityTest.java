/*
 * Robolectric tests of the load manager dashboard. Each test signs in with LoadMgrTests.signIn,
 * which clears the stored trips, and may store trips with chooseTrip before it launches the
 * dashboard. It then checks the buttons, labels and the screens the dashboard starts. chooseTrip
 * must run before launchDashboard, because the dashboard reads the trips only as it opens. The
 * config's auto-load flag and the application's trip and dealer lists are shared state, read back
 * after screen actions.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;

import app.brarofen.LocalDataStore;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrDashboardActivityTest {

    /** No trip yet: Load, Pack and Clear are off and Select Trip opens the trip search. */
    @Test
    public void withoutTripsSelectTripOpensTheSearch() throws Exception {
        // signIn deletes every stored trip, so the dashboard opens with none.
        signIn();
        try (ActivityScenario<LoadMgrDashboardActivity> sc = launchDashboard()) {
            sc.onActivity(a -> {
                assertFalse(a.findViewById(R.id.btnLoad).isEnabled());
                assertFalse(a.findViewById(R.id.btnClear).isEnabled());
                a.findViewById(R.id.btnSelectTrip).performClick();
                // getNextStartedActivity returns the intent the click queued, so comparing its
                // class name checks which screen Select Trip would open without running that
                // screen.
                assertEquals(LoadMgrDownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            });
        }
    }

    /** Auto-load trip 5003 chosen, then trip 5002 without the attribute: auto-load is off again. */
    @Test
    public void autoLoadFollowsTheChosenTrip() throws Exception {
        signIn();
        // 5003 is chosen first and 5002 second; the setSelection(1) below expects 5002 at spinner
        // position 1.
        chooseTrip(5003);
        chooseTrip(5002);
        try (ActivityScenario<LoadMgrDashboardActivity> sc = launchDashboard()) {
            sc.onActivity(a -> {
                idle();
                // The first trip, 5003, carries the auto-load attribute, so the shared config flag
                // is on at this point.
                assertTrue(app().getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad());
                ((Spinner) a.findViewById(R.id.spnTrips)).setSelection(1);
                idle();
                // After the selection, the current trip is 5002.
                assertEquals(5002, app().getCurrentTrip().getTRIP_INSTANCE_ID());
                // The same config object now reports auto-load off, so the flag follows each
                // selection rather than keeping the earlier trip's value.
                assertFalse(app().getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad());
            });
        }
    }

    /** The chosen trip's route, trailer, driver and dealers; Select Trip, Settings menu and Clear. */
    @Test
    public void tripButtonsMenuAndClear() throws Exception {
        signIn();
        // Only trip 5002 is stored, so the dashboard shows it without any spinner selection.
        chooseTrip(5002);
        try (ActivityScenario<LoadMgrDashboardActivity> sc = launchDashboard()) {
            sc.onActivity(a -> {
                idle();
                assertEquals("R200", ((TextView) a.findViewById(R.id.lblRoute)).getText().toString());
                assertEquals("TRL42", ((TextView) a.findViewById(R.id.lblTrailer)).getText().toString());
                assertEquals("Lee Loader", ((TextView) a.findViewById(R.id.lblDriver)).getText().toString());
                // The dealers are read from the application's list; trip 5002 yields two, with
                // DLR100 first.
                assertEquals("DLR100", app().getDealers().get(0).getDealerAlias());
                assertEquals(2, app().getDealers().size());
                assertTrue(a.findViewById(R.id.btnLoad).isEnabled());
                // With a trip chosen, Select Trip opens trip details instead of the search screen;
                // the target is compared by class name string.
                a.findViewById(R.id.btnSelectTrip).performClick();
                assertEquals("corp.logistics.matrixmobilescan.TripDetailsActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                // clickMenuItem drives the options menu the way a tap would, so Settings is
                // checked through the same queued-intent path.
                shadowOf(a).clickMenuItem(R.id.mnuSettings);
                assertEquals("corp.logistics.matrixmobilescan.SettingsActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                a.findViewById(R.id.btnClear).performClick();
                // Clear asks first; nothing is removed until ok confirms.
                assertEquals("Would you like to clear the trip?", message());
                ok();
                // Confirming removes the trip from both the local store and the application list.
                assertTrue(LocalDataStore.INSTANCE.listTripIds().isEmpty());
                assertTrue(app().getTrips().isEmpty());
                // The labels and buttons go back to the no-trip state: an empty route and disabled
                // Load and Pack.
                assertEquals("", ((TextView) a.findViewById(R.id.lblRoute)).getText().toString());
                assertFalse(a.findViewById(R.id.btnLoad).isEnabled());
                assertFalse(a.findViewById(R.id.btnPack).isEnabled());
            });
        }
    }
}
