package app.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Connection to a paired Bluetooth label printer, by its address, over an RFCOMM (Serial Port
 * Profile) socket. The label data (ZPL) is written as is.
 */
public class PrinterConnection {
	private static final UUID serialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final String address;
	private BluetoothSocket socket;

	public PrinterConnection(String address) {
		this.address = address;
	}

	@SuppressLint("MissingPermission")
	public void connect() throws IOException {
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(serialUuid);
		socket.connect();
	}

	public void write(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	public void close() throws IOException {
		socket.close();
	}
}
