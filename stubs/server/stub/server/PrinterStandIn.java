// Stand-in for a paired Bluetooth label printer (a device), not a real printer: bonded to the device's
// Bluetooth adapter (Robolectric's) under an address, it keeps the label data (ZPL) that the app writes to
// its RFCOMM serial-port socket.
package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class PrinterStandIn {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private final StringBuilder received = new StringBuilder();

    private PrinterStandIn(BluetoothDevice device) { this.device = device; }

    /** Pairs a printer with this address and name, as the only bonded device. */
    public static PrinterStandIn pair(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
        return new PrinterStandIn(d);
    }

    /** Everything sent to the printer so far. */
    public String received() throws IOException {
        InputStream in = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT)).getOutputStreamSink();
        byte[] b = new byte[in.available()];
        received.append(new String(b, 0, in.read(b, 0, b.length), StandardCharsets.UTF_8));
        return received.toString();
    }
}
