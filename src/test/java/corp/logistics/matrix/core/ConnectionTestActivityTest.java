/*
 * Opens ConnectionTestActivity with a testUrl extra pointing at the IsAlive path of the scan API
 * and checks the status text that its chain of steps writes. open() calls StandIn.server() before
 * the activity is built and set up. The first test enters the chain partway by setting the private
 * currentStep through reflection and replaying a store result, then polls until the Matrix line
 * appears. The second test removes the active network and expects every step to report No
 * Connection at once.
 */
package corp.logistics.matrix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import app.brarofen.EndpointUrls;
import corp.logistics.matrixmobilescan.Support.R;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTestActivityTest {

    private ConnectionTestActivity open() throws Exception {
        StandIn.server();
        // The extra is the full probe URL: the API base with /IsAlive appended.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ConnectionTestActivity.class)
                .putExtra("testUrl", EndpointUrls.scanCommonApiUrl + "/IsAlive");
        return Robolectric.buildActivity(ConnectionTestActivity.class, intent).setup().get();
    }

    @Test
    public void matrixStepShowsTheServerDate() throws Exception {
        ConnectionTestActivity activity = open();
        // The Google and store steps call outside hosts: take up the chain at the store step's
        // answer, so that only the Matrix step runs, against the stand-in.
        Field step = ConnectionTestActivity.class.getDeclaredField("currentStep");
        step.setAccessible(true);
        step.set(activity, "Store:");
        // Handing a result to the activity while currentStep reads Store: makes it record the
        // store step as done and go on to the Matrix step.
        activity.onNetworkResult("");
        TextView status = activity.findViewById(R.id.lblStatus);
        // The Matrix step completes asynchronously, so the loop sleeps 50 ms and drains the main
        // looper up to 200 times, about ten seconds, until a Matrix line shows.
        for (int i = 0; i < 200 && !status.getText().toString().contains("Matrix:"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server date is expected to hold today's month and day in US MMM dd form after a
        // word; the (?s) flag lets .* run across line breaks.
        String today = new SimpleDateFormat("MMM dd", Locale.US).format(new Date());
        assertTrue(status.getText().toString(), status.getText().toString()
                .matches("(?s)Store: OK\nMatrix: Acme Server Date/UTC Time: \\w+ " + today + " .*\n"));
    }

    @Test
    public void withoutNetworkEveryStepSaysNoConnectionAndBackLeaves() throws Exception {
        ConnectionTestActivity activity = open();
        Context context = ApplicationProvider.getApplicationContext();
        // With no active network, the status is complete right after performClick, so this test
        // needs no waiting loop.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnGoogle).performClick();
        assertEquals("Google: No Connection\nStore: No Connection\nMatrix: No Connection\n",
                ((TextView) activity.findViewById(R.id.lblStatus)).getText().toString());
        activity.onBackPressed(); // the failed run is over, so Back leaves
        assertTrue(activity.isFinishing());
    }
}
