/*
 * Layout ids; ScanActivity inflates the manual-entry layout for its dialog.
 */
package app.scanner;

public final class LayoutIds {
	public static final int LAYOUT_MANUAL_ENTRY, LAYOUT_SCAN;

	static {
		LAYOUT_SCAN = 2131492894;
		LAYOUT_MANUAL_ENTRY = 2131493056;
	}
}
