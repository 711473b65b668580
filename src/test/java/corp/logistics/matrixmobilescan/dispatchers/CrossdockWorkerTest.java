/*
 * Exercises CrossdockWorker in two ways: through CrossdockHelper.uploadDocument with WorkManager
 * running, and by calling doWork directly with hand-built WorkerParameters. setUp gives the app an
 * empty config and a user name and password, but does not sign in. notFoundDoc serializes a
 * one-package not-found request that both tests send. The first test polls until package NF-1 is
 * stored and no .dat file remains in the files dir. The second writes the document file itself and
 * expects retry with the file kept when the URL cannot be reached or names an endpoint the server
 * lacks.
 */
package corp.logistics.matrixmobilescan.dispatchers;

import static org.junit.Assert.*;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import app.brarofen.EndpointUrls;
import app.scanner.AppUtils;
import app.ui.CrossdockHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest;
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenResponse;
import java.io.File;
import java.util.Collections;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stub.server.StandInServer;
import testsupport.StandIn;
import testsupport.Work;

@RunWith(RobolectricTestRunner.class)
public class CrossdockWorkerTest {
    private StandInServer server;
    private final Context context = ApplicationProvider.getApplicationContext();
    private final BraroFenApplication app = BraroFenApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so received() sees only this test's uploads.
        server = StandIn.server();
        MatrixBraroFenConfigDataDoc config = new MatrixBraroFenConfigDataDoc();
        // An empty BraroFenResponse, so the config's field is not null.
        config.BraroFenResponse = new MatrixBraroFenResponse();
        app.setConfigData(config);
        // The user name is what comes back as LAST_UPDATE_SOURCE on the stored package.
        app.setUserName("jdoe");
        app.setPassword("secret1");
    }

    /** A package that no trip holds, scanned at stop 6011 and put in quarantine area 303. */
    private String notFoundDoc() {
        CrossdockRequest request = new CrossdockRequest();
        request.TRIP_INSTANCE_ID = 5001;
        request.STOP_DETAIL_INSTANCE_ID = 6011;
        MBLXDockPkg pkg = new MBLXDockPkg();
        pkg.setPACKAGE_LABEL("NF-1");
        pkg.setLOCATION_AREA_ID(303);
        pkg.setQUARANTINE_REASON_CODE_ID(139);
        // PACKAGES is already a list, so the package is added without creating one.
        request.PACKAGES.add(pkg);
        return AppUtils.INSTANCE.createGson().toJson(request);
    }

    private ListenableWorker.Result send(String url) {
        // fileName must match the file written in the retry test, since the worker reads the
        // document under that name.
        Data input = new Data.Builder().putString("url", url)
                .putString("fileName", "doc1.dat").build();
        // Runnable::run as the executor runs anything handed to it inline; the trailing
        // collaborators are left null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // doWork runs synchronously on the test thread and returns the worker's result.
        return new CrossdockWorker(context, params).doWork();
    }

    @Test
    public void uploadIsSentInTheBackgroundAndItsFileDropped() throws Exception {
        Work.start(context);
        CrossdockHelper.INSTANCE.uploadDocument(context, EndpointUrls.crossdockApiUrl + "/ScanNotFoundOnStop", notFoundDoc());
        // Polls for up to 10 s, idling between checks, until the upload is stored.
        for (long end = System.currentTimeMillis() + 10000; received() == null && System.currentTimeMillis() < end; )
            idle();
        JsonObject scan = received();
        assertNotNull(scan);
        // Sent as STOP_DETAIL_INSTANCE_ID, it is stored under IB_STOP_DETAIL_INSTANCE_ID.
        assertEquals(6011, scan.get("IB_STOP_DETAIL_INSTANCE_ID").getAsInt());
        assertEquals(303, scan.get("LOCATION_AREA_ID").getAsInt());
        assertEquals(139, scan.get("QUARANTINE_REASON_CODE_ID").getAsInt());
        assertEquals("jdoe", scan.get("LAST_UPDATE_SOURCE").getAsString());
        // A second poll, because the file is removed only after the upload completes.
        for (long end = System.currentTimeMillis() + 10000; datFiles().length > 0 && System.currentTimeMillis() < end; )
            idle();
        assertEquals(0, datFiles().length);
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // The short sleep lets worker threads progress between idles.
        Thread.sleep(50);
    }

    /** The crossdock package NF-1 at the stand-in, or null. */
    private JsonObject received() {
        // Locks the state while iterating, since uploads land from another thread during the poll.
        synchronized (server.state()) {
            for (JsonElement e : server.state().array("xdockPackages"))
                if ("NF-1".equals(e.getAsJsonObject().get("PACKAGE_LABEL").getAsString())) return e.getAsJsonObject();
            return null;
        }
    }

    private File[] datFiles() {
        // Counts only names ending in .dat.
        return context.getFilesDir().listFiles((dir, name) -> name.endsWith(".dat"));
    }

    @Test
    public void aSendTheServiceDoesNotTakeIsRetriedAndKeepsTheFile() {
        // The document is written by hand because no upload call created it here.
        AppUtils.INSTANCE.writeFile(context, "doc1.dat", notFoundDoc());
        // No server answers at that address, so the send fails and the worker asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), send("http://127.0.0.1:1/CrossdockAPI/ScanNotFoundOnStop"));
        assertEquals(ListenableWorker.Result.retry(), send(EndpointUrls.crossdockApiUrl + "/NoSuchEndpoint"));
        // On retry the document file is kept for the next attempt.
        assertTrue(new File(context.getFilesDir(), "doc1.dat").exists());
        assertNull(received());
    }
}
