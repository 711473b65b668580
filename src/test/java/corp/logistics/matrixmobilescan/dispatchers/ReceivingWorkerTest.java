package corp.logistics.matrixmobilescan.dispatchers;

import static org.junit.Assert.*;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;

import app.brarofen.EndpointUrls;
import corp.logistics.matrixmobilescan.RecvTests;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceivingWorkerTest {

    static ListenableWorker.Result send(String doc) {
        // The document is the only input data; the executor runs tasks inline on the calling
        // thread, and the unused collaborators stay null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putString("doc", doc).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // doWork runs synchronously, so WorkManager's scheduling and constraints are not involved.
        return new ReceivingWorker(ApplicationProvider.getApplicationContext(), params).doWork();
    }

    /** A stop the service refuses fails the work; an unreachable service has it retried. */
    @Test
    public void refusedStopFailsAndUnreachableServiceRetries() throws Exception {
        RecvTests.signIn();
        String doc = "{\"DeliveryDoc\": {\"STOP_DETAIL_INSTANCE_ID\": 999}}";
        assertEquals(ListenableWorker.Result.failure(), send(doc));
        String url = EndpointUrls.crossdockApiUrl;
        EndpointUrls.crossdockApiUrl = "http://127.0.0.1:1/CrossdockAPI";
        try {
            assertEquals(ListenableWorker.Result.retry(), send(doc));
        } finally {
            EndpointUrls.crossdockApiUrl = url;
        }
    }
}
