/*
 * Launches the sign-in screen under Robolectric with each kind of scanner input, then waits until
 * the scanned text appears in the user-name field. Each test writes Build.MANUFACTURER through
 * reflection and launches through AppStart. It then feeds input as a broadcast intent, a read
 * through BarcodeManager, or bytes pushed into the shadow Bluetooth socket, and polls with
 * Ui.waitFor before asserting. The Bluetooth tests reach into BluetoothConnector's private
 * connectThread and socket fields by name, so renaming those fields breaks them.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import com.datalogic.decode.BarcodeManager;
import corp.logistics.matrixmobilescan.Support.R;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import testsupport.AppStart;
import testsupport.Ui;

/** Each scanner's read reaches the screen's scan handler (ScanActivity.onScan): the sign-in screen puts it in the user name. */
@RunWith(RobolectricTestRunner.class)
public class ScannerInputTest {

    /**
     * Reads the field the scan handler writes into. The cast fails if R.id.user_name is not an
     * EditText.
     */
    private static String userName(Activity activity) {
        return ((EditText) activity.findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void dataWedgeBroadcastReachesTheScreen() throws Exception {
        // Written before launch, so the value is already in place while the app starts up.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Zebra Technologies");
        Activity login = AppStart.launch();
        // The action and the data_string extra key must be ones the app listens for. This payload
        // has no line end, unlike the Bluetooth and BarcodeManager inputs.
        login.sendBroadcast(new Intent("corp.logistics.scan").putExtra("com.symbol.datawedge.data_string", "jdoe"));
        Ui.waitFor(() -> userName(login).equals("jdoe"));
        assertEquals("jdoe", userName(login));
    }

    @Test
    public void datalogicReadReachesTheScreen() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Datalogic");
        Activity login = AppStart.launch();
        // The trailing newline is part of the read, but the field is expected to show the text
        // without it.
        BarcodeManager.read("asmith\n");
        Ui.waitFor(() -> userName(login).equals("asmith"));
        assertEquals("asmith", userName(login));
    }

    @Test
    public void bluetoothScannerLineReachesTheScreen() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        // Registered before launch so that a device is already known when the screen comes up.
        MatrixApplication.getInstance().setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        Activity login = AppStart.launch();
        // the paired scanner sends one line on the socket that the connector opened on resume
        Object connectThread = ReflectionHelpers.getField(MatrixApplication.getInstance().getBluetooth(login), "connectThread");
        BluetoothSocket socket = ReflectionHelpers.getField(connectThread, "socket");
        // A lone carriage return ends the line, and only the text before it may reach the field.
        shadowOf(socket).getInputStreamFeeder().write("norole\r".getBytes(StandardCharsets.US_ASCII));
        Ui.waitFor(() -> userName(login).equals("norole"));
        assertEquals("norole", userName(login));
    }

    @Test
    public void bluetoothScannerCrLfLineAndClosedStream() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        MatrixApplication.getInstance().setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        Activity login = AppStart.launch();
        BluetoothConnector bluetooth = MatrixApplication.getInstance().getBluetooth(login);
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(bluetooth, "connectThread"), "socket");
        // With CR LF, the field must still show the bare text, so neither character may leak into
        // it.
        shadowOf(socket).getInputStreamFeeder().write("norole\r\n".getBytes(StandardCharsets.US_ASCII));
        Ui.waitFor(() -> userName(login).equals("norole"));
        // Confirms the link is up before closing, so the later wait shows that the close itself
        // dropped it.
        Ui.waitFor(bluetooth::isConnected);
        // the scanner is switched off: its end of the stream closes
        shadowOf(socket).getInputStreamFeeder().close();
        // The end of the stream must mark the connector disconnected; the wait polls for that
        // state.
        Ui.waitFor(() -> !bluetooth.isConnected());
    }

    @Test
    public void bluetoothRetryOpensANewSocketAfterAFailedConnect() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        MatrixApplication.getInstance().setBluetoothDevice(scanner);
        // the first socket that the connector gets has failed: each connect on it throws
        scanner.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        Activity login = AppStart.launch();
        // Clearing the shadow's cached socket makes the next socket request return a fresh one.
        // The connector can therefore succeed only if its retry asks for a new socket instead of
        // reusing the failed one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothConnector bluetooth = MatrixApplication.getInstance().getBluetooth(login);
        // Passes only once the retry has connected on the fresh socket.
        Ui.waitFor(bluetooth::isConnected);
    }
}
