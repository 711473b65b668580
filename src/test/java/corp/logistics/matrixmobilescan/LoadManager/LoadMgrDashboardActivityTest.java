package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;

import app.brarofen.LocalDataStore;
import corp.logistics.matrixmobilescan.SettingsActivity;
import corp.logistics.matrixmobilescan.Support.R;
import corp.logistics.matrixmobilescan.TripDetailsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrDashboardActivityTest {

    @Test
    public void tripButtonsMenuAndClear() throws Exception {
        signIn();
        chooseTrip(5002);
        try (ActivityScenario<LoadMgrDashboardActivity> sc = ActivityScenario.launch(LoadMgrDashboardActivity.class)) {
            sc.onActivity(a -> {
                idle();
                assertEquals("R200", ((TextView) a.findViewById(R.id.lblRoute)).getText().toString());
                a.findViewById(R.id.btnSelectTrip).performClick();
                assertEquals(TripDetailsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                shadowOf(a).clickMenuItem(R.id.mnuSettings);
                assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                a.findViewById(R.id.btnClear).performClick();
                assertEquals("Would you like to clear the trip?", message());
                yes();
                assertTrue(LocalDataStore.INSTANCE.listTripIds().isEmpty());
                assertTrue(app().getTrips().isEmpty());
                assertEquals("", ((TextView) a.findViewById(R.id.lblRoute)).getText().toString());
                assertFalse(a.findViewById(R.id.btnLoad).isEnabled());
                assertFalse(a.findViewById(R.id.btnPack).isEnabled());
            });
        }
    }
}
