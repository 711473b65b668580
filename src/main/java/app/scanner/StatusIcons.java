package app.scanner;

import corp.logistics.matrixmobilescan.Support.R;

/**
 * Menu icons for the Bluetooth and network status items of ScanActivity.
 */
public final class StatusIcons {
	public static final int ICON_BLUETOOTH_ON = R.drawable.status_bluetooth_on;
	public static final int ICON_BLUETOOTH_OFF = R.drawable.status_bluetooth_off;
	public static final int ICON_NETWORK_UP = R.drawable.status_network_up;
	public static final int ICON_NETWORK_DOWN = R.drawable.status_network_down;
}
