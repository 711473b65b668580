/*
 * Base screen for scan-driven activities. Input comes from a built-in scanner or the chosen
 * Bluetooth device through ScannerLiveData, and from a manual-entry dialog opened by a double tap
 * after the period key. Each value goes to onScan, which here shows an error dialog and which
 * subclasses can override. While resumed, the screen listens for Bluetooth-status and
 * network-alive broadcasts and redraws the options menu whose icons show both states. onResume
 * registers the receivers and starts a retrying connect, and onPause unregisters them, so the two
 * must stay paired.
 */
package app.scanner;

import corp.logistics.matrixmobilescan.Support.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

public class ScanActivity extends AppCompatActivity {
	// application data
	protected MatrixApplication app = MatrixApplication.getInstance();

	// persistent data
	private BroadcastReceiver statusReceiver, aliveReceiver;
	/**
	 * True from onCreate or onResume until onPause or onStop; onScan ignores input while it is
	 * false.
	 */
	private boolean resumed;

	// screen data
	private boolean scanKeyDown = false;
	private GestureDetectorCompat gestureDetector;

	class AliveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("matrix.isAlive.data"))
				onAliveChanged(intent.getBooleanExtra("matrix.isAlive.data", true));
		}
	}

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		private void onManualEntry(DialogInterface dialog, int which) {
			Dialog entryDialog = (Dialog) dialog;
			EditText entry = entryDialog.findViewById(R.id.txtManualEntry);

			// Blank entries are dropped; any other text goes to onScan like a scanned value.
			if (!entry.getText().toString().isEmpty())
				onScan(entry.getText().toString());
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// The dialog opens only when the last key released was the period key; the tap is
			// consumed either way.
			if (scanKeyDown) {
				AlertDialog.Builder entryBuilder = new AlertDialog.Builder(ScanActivity.this);
				entryBuilder.setTitle("Scan Value");

				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(LayoutIds.LAYOUT_MANUAL_ENTRY, null);

				entryBuilder.setView(dialogLayout);

				entryBuilder.setPositiveButton(android.R.string.ok,
						(dialog, which) -> onManualEntry(dialog, which));

				entryBuilder.setNegativeButton(android.R.string.cancel, null);
				entryBuilder.show();
			}

			return true;
		}
	}

	class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("matrix.bluetooth.status.change"))
				onBluetoothStatusChanged();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Every touch reaches the gesture detector first, so a double tap anywhere is seen even
		// when a child view handles the touch.
		this.gestureDetector.onTouchEvent(e);
		return super.dispatchTouchEvent(e);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String manufacturer = android.os.Build.MANUFACTURER;
		Log.d("Scanning Activity","Build Manufacture: " + manufacturer);
		// A manufacturer name containing any of a fixed list of names marks a built-in scanner.
		// Such devices, or any with a Bluetooth device chosen, get scans through ScannerLiveData,
		// which is observed only while this activity's lifecycle is active.
		boolean isNativeDevice = manufacturer.contains("Zebra Technologies");
		isNativeDevice |= manufacturer.contains("Motorola Solutions");
		isNativeDevice |= manufacturer.contains("GIGABYTE");
		isNativeDevice |= manufacturer.contains("alps");
		isNativeDevice |= manufacturer.contains("Datalogic");
		if (isNativeDevice || app.getBluetoothDevice() != null)
			(new ScannerLiveData(getApplicationContext(), null)).observe(this, e -> onScan(e));

		resumed = true;
		gestureDetector = new GestureDetectorCompat(this, new DoubleTapListener());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		/* the period key enables manual entry on double tap */
		scanKeyDown = keyCode == KeyEvent.KEYCODE_PERIOD;
		// Releasing any other key clears the flag, so the period must be the last key released
		// before the double tap.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 100 is the Bluetooth item added in onPrepareOptionsMenu; tapping it makes a single
		// connect attempt with no retry window when not connected.
		if (item.getItemId() == 100) {
			if (!app.getBluetooth(this).isConnected())
				app.getBluetooth(this).connect(app.getBluetoothDevice());

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;

		// Unregistering a receiver that isn't registered throws, so this relies on onResume having
		// registered both first.
		unregisterReceiver(statusReceiver);
		unregisterReceiver(aliveReceiver);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem bluetoothItem;

		if (app.getBluetoothDevice() != null) {
			// Items are added once and found by id afterward; each invalidateOptionsMenu call then
			// refreshes only their icons from the current Bluetooth and alive states.
			bluetoothItem = menu.findItem(100);
			if (bluetoothItem == null)
				bluetoothItem = menu.add(0, 100, 0, "Bluetooth");
			bluetoothItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (app.getBluetooth(this).isConnected())
				bluetoothItem.setIcon(StatusIcons.ICON_BLUETOOTH_ON);
			else
				bluetoothItem.setIcon(StatusIcons.ICON_BLUETOOTH_OFF);
		}

		MenuItem aliveItem = menu.findItem(101);
		if (aliveItem == null) {
			aliveItem = menu.add(0, 101, 0, "Network Status");
			aliveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (app.isAlive())
			aliveItem.setIcon(StatusIcons.ICON_NETWORK_UP);
		else
			aliveItem.setIcon(StatusIcons.ICON_NETWORK_DOWN);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;

		statusReceiver = new StatusReceiver();
		IntentFilter statusFilter = new IntentFilter("matrix.bluetooth.status");
		registerReceiver(statusReceiver, statusFilter);

		aliveReceiver = new AliveReceiver();
		IntentFilter aliveFilter = new IntentFilter("matrix.isAlive");
		registerReceiver(aliveReceiver, aliveFilter);

		// Reconnects automatically with the one-minute retry window when a device is chosen but
		// not connected.
		if (app.getBluetoothDevice() != null && !(app.getBluetooth(this).isConnected()))
			app.getBluetooth(this).connectWithRetry(app.getBluetoothDevice());
	}

	@Override
	public void onStop() {
		super.onStop();
		resumed = false;
	}

	protected void onBluetoothStatusChanged() {
		invalidateOptionsMenu();
	}

	public boolean isScreenResumed() {
		return resumed;
	}

	protected void onAliveChanged(boolean alive) {
		invalidateOptionsMenu();
	}

	protected void onScan(String e) {
		// Input arriving while paused, stopped or finishing is dropped silently. Text containing
		// "Bluetooth failed:" is shown as is; anything else gets the fixed message.
		if (this.resumed && !this.isFinishing()) {
			AlertDialog.Builder error = new AlertDialog.Builder(this);
			error.setTitle("Scan Error");

			if (e.contains("Bluetooth failed:"))
				error.setMessage(e);
			else
				error.setMessage("You can not perform scans from this screen");

			error.setPositiveButton("Ok", null);
			error.show();
			AppUtils.INSTANCE.alertUser(this);
		}
	}

	/**
	 * True when the device has a connected network, so a service request can be sent.
	 */
	public boolean canSendRequest() {
		// getActiveNetworkInfo returns null when no network is active, which counts as unable to
		// send.
		android.net.NetworkInfo info = ((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
