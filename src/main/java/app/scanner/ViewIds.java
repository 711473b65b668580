package app.scanner;

import corp.logistics.matrixmobilescan.Support.R;

/**
 * View ids of the connection test screen and the manual entry dialog.
 */
public final class ViewIds {
	public static final int MANUAL_ENTRY_INPUT = R.id.txtManualEntry;
	public static final int STATUS_TEXT = R.id.lblStatus;
	public static final int PROGRESS = R.id.pgbStatus;
	public static final int WEB_VIEW = R.id.webStatus;
	public static final int GOOGLE_BUTTON = R.id.btnGoogle;
}
