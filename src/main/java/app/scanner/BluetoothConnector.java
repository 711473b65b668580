/*
 * Keeps a Bluetooth serial link to a scanner and turns its output into in-app broadcasts.
 * ConnectThread opens the socket, retrying for up to a minute when connectWithRetry has set a
 * deadline, then hands the socket to ConnectedThread, which reads lines until the stream fails.
 * Both threads report through the two broadcast methods, which need the Context given to attach.
 * They share connected and retryUntil with callers on the UI thread.
 */
package app.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class BluetoothConnector {
	private class ConnectThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;

		private final UUID serialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		@SuppressLint("NewApi")
		ConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(serialUuid);
			} catch (IOException e) {
				e.printStackTrace();
			}

			socket = tmp;
		}

		/**
		 * Clearing retryUntil means a retry loop in progress reports and stops at its next failed
		 * attempt instead of trying again.
		 */
		public void cancel() {
			try {
				connected = false;
				retryUntil = null;
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			adapter.cancelDiscovery();

			boolean keepTrying = true;

			while (keepTrying) {
				try {
					socket.connect();
					retryUntil = null;
					keepTrying = false;
				} catch (IOException connectException) {
					connected = false;
					connectException.printStackTrace();

					// A null deadline means a plain connect or an expired window, so the failure
					// is reported once and the thread ends. With a live deadline the loop pauses a
					// second and retries, so a one-minute window allows at most about sixty
					// attempts.
					if (retryUntil == null) {
						broadcastScanResult("Bluetooth failed: " + connectException.getMessage());
						broadcastStatusChange();

						try {
							connected = false;
							socket.close();
						} catch (IOException closeException) {
							closeException.printStackTrace();
						}

						return;
					} else if (retryUntil.before(new Date()))
						retryUntil = null;
					else {
						// A socket whose connect failed can't connect again, so the next try waits a
						// second and opens a new one.
						SystemClock.sleep(1000);
						try {
							socket.close();
							socket = device.createRfcommSocketToServiceRecord(serialUuid);
						} catch (IOException socketException) {
							socketException.printStackTrace();
						}
					}
				} catch (Exception ex) {
					// Any other error closes the socket, reports the failure and ends the thread.
					cancel();
					broadcastScanResult("Bluetooth failed: " + ex.getMessage());
					broadcastStatusChange();
					return;
				}
			}

			// connected is set before the reader starts, and the status change is broadcast after.
			connected = true;

			new ConnectedThread(socket).start();
			broadcastStatusChange();
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream input;
		private final OutputStream output;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.input = tmpIn;
			this.output = tmpOut;
		}

		public void run() {
			// Reads up to 1024 bytes per call; pending carries the unfinished tail after the last
			// terminator into the next line, so it never holds a terminator itself.
			byte[] buffer = new byte[1024];
			int bytes;
			String response;
			String pending = "";

			while (true) {
				try {
					// Collects chunks until a CR or LF appears, then sends each line as one scan
					// result.
					response = pending;
					do {
						bytes = input.read(buffer);
						// End of stream is turned into an IOException so it takes the same
						// close-and-report path as a read error.
						if (bytes < 0)
							throw new IOException("Stream closed");
						String read = new String(buffer, 0, bytes);
						response += read;
					} while (!response.contains("\n") && !response.contains("\r"));

					// keep any text after the last line terminator for the next line
					int end = Math.max(response.lastIndexOf('\n'), response.lastIndexOf('\r'));
					// Example: chunks "AB" then "C\nD" give response "ABC\nD", end 3, pending "D"
					// and one line "ABC"; with "12\r\n34\r\n" end is 7, pending is empty and the
					// split yields "12" and "34".
					pending = response.substring(end + 1);

					// drop the line terminators and send each line
					for (String line : response.substring(0, end).split("[\r\n]+"))
						if (!line.isEmpty())
							broadcastScanResult(line);
				} catch (IOException bluetoothException) {
					connected = false;
					bluetoothException.printStackTrace();

					try {
						socket.close();
					} catch (IOException closeException) {
						closeException.printStackTrace();
					}

					broadcastScanResult("Bluetooth failed: " + bluetoothException.getMessage());
					broadcastStatusChange();
					break;
				}
			}
		}
	}

	private static BluetoothConnector instance;
	private ConnectThread connectThread;
	/**
	 * volatile because both worker threads write it while the UI thread reads it through
	 * isConnected.
	 */
	private volatile boolean connected;
	private Context context;
	private BluetoothAdapter adapter;
	/**
	 * Deadline for retrying failed connects; null means no retries, and connectWithRetry starts
	 * nothing while it is set.
	 */
	private Date retryUntil;

	BluetoothConnector() {
		adapter = BluetoothAdapter.getDefaultAdapter();

		instance = this;
	}

	private void broadcastStatusChange() {
		Intent broadcast = new Intent("matrix.bluetooth.status");
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra("matrix.bluetooth.status.change", true);

		context.sendBroadcast(broadcast);
	}

	private void broadcastScanResult(String data) {
		Intent broadcast = new Intent("matrix.bluetooth.scan");
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra("matrix.bluetooth.scan.data", data);

		context.sendBroadcast(broadcast);
	}

	/**
	 * Makes a single attempt that leaves retryUntil as it is, so unless a retry window is already
	 * open a failure is reported at once; a null device is ignored.
	 */
	void connect(BluetoothDevice device) {
		if (device != null) {
			connectThread = new ConnectThread(device);
			connectThread.start();
		}
	}

	/**
	 * Sets the deadline one minute ahead and starts a connect that retries until then; a null
	 * device or a still-open window makes this do nothing.
	 */
	void connectWithRetry(BluetoothDevice device) {
		if (device != null && retryUntil == null) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.add(Calendar.MINUTE, 1);

			retryUntil = cal.getTime();

			connectThread = new ConnectThread(device);
			connectThread.start();
		}
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Must run before connecting so the broadcasts have a Context; the Context is stored on this
	 * object, but the static instance is what gets returned.
	 */
	public BluetoothConnector attach(Context context) {
		this.context = context;
		return instance;
	}

	boolean isConnected() {
		return connected;
	}
}
