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
