/*
 * Lets a user scan labels into one parent label and a list of package labels for a single
 * delivery, then sends either a move request (children under the parent) or a remove request.
 * onScan sorts each scanned value using configured scan-hierarchy codes and preambles, testing
 * container, master label, LPN and part rules in that order; the first rule that matches decides
 * where the value goes. packageAdapter is the state shared between onScan and the two click
 * listeners, which copy its items into a request document. Each request is sent by an AsyncTask
 * that shows a progress dialog, calls BraroFenService off the UI thread, and either finishes the
 * activity or shows an error dialog.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.brarofen.LocalDataStore;
import app.brarofen.BraroFenService;
import app.scanner.AppUtils;
import app.scanner.ScanActivity;

import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingMovePackageDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRemoveMultiPackageDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingResponse;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

/**
 * Screen for moving scanned packages under one parent label or removing them from the delivery.
 * Scans arrive through onScan and fill the parent label or the package list.
 */
public class LoadMgrPackMoveActivity extends ScanActivity {
	/**
	 * Application singleton that supplies the user name for requests and the Load Manager
	 * configuration read on every scan.
	 */
	private BraroFenApplication application = BraroFenApplication.getInstance();
	/**
	 * Read from the "DeliveryId" intent extra; it is 0 when the extra is absent.
	 */
	private int deliveryId;
	/**
	 * Filled only by onScan and read by both click listeners; it is created in onCreate but
	 * attached to the list only after the first accepted scan.
	 */
	private ArrayAdapter<String> packageAdapter;

	private View.OnClickListener moveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView parentView = (TextView) findViewById(R.id.lblParent);
			ListView packageList = (ListView) findViewById(R.id.lstPackages);

			// A move needs both a scanned parent label and at least one package; otherwise nothing
			// is sent and a dialog explains why.
			if (parentView.getText().toString().isEmpty() || packageAdapter.isEmpty()) {
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoadMgrPackMoveActivity.this);
				errorBuilder.setTitle("Form Invalid");
				errorBuilder.setMessage("You must enter a parent label and at least one package!");
				errorBuilder.setPositiveButton("Ok", null);

				errorBuilder.show();
			}
			else {
				// A non-empty packageAdapter means onScan has already reached its setAdapter call,
				// so this is the same packageAdapter object.
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) packageList.getAdapter();
				// Copies the labels in display order, so three scans produce an array of length 3.
				String[] packageArray = new String[adapter.getCount()];
				for (int i = 0; i < adapter.getCount(); i++) {
					packageArray[i] = adapter.getItem(i);
				}

				FreightStagingMovePackageDoc movePackageDoc = new FreightStagingMovePackageDoc();
				movePackageDoc.setAUTHOR(application.getUserName());
				// Each nullable field in the document is paired with an IsNull flag, which is set
				// to false here next to its value.
				movePackageDoc.setAUTHORIsNull(false);
				movePackageDoc.setCHILD_PACKAGE_LABEL(packageArray);
				movePackageDoc.setFREIGHT_STAGING_DELIVERY_ID(deliveryId);
				movePackageDoc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
				movePackageDoc.setHANDHELD_EQUIPMENT_IDIsNull(false);
				movePackageDoc.setPARENT_PACKAGE_LABEL(parentView.getText().toString());

				// The request runs on a background thread, and the screen closes only if the
				// response has no error code.
				new MovePackagesTask().execute(movePackageDoc);
			}
		}
	};
	
	private View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListView packageList = (ListView) findViewById(R.id.lstPackages);

			// Removal checks only the package list; a parent label, if one was scanned, is
			// ignored.
			if (packageAdapter.isEmpty()) {
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoadMgrPackMoveActivity.this);
				errorBuilder.setTitle("Form Invalid");
				errorBuilder.setMessage("You must enter at least one package!");
				errorBuilder.setPositiveButton("Ok", null);

				errorBuilder.show();
			}
			else {
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) packageList.getAdapter();
				String[] packageArray = new String[adapter.getCount()];
				for (int i = 0; i < adapter.getCount(); i++) {
					packageArray[i] = adapter.getItem(i);
				}

				FreightStagingRemoveMultiPackageDoc removePackageDoc = new FreightStagingRemoveMultiPackageDoc();
				removePackageDoc.setAUTHOR(application.getUserName());
				removePackageDoc.setAUTHORIsNull(false);
				removePackageDoc.setFREIGHT_STAGING_DELIVERY_ID(deliveryId);
				removePackageDoc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
				removePackageDoc.setHANDHELD_EQUIPMENT_IDIsNull(false);
				removePackageDoc.setPACKAGE_LABELS(packageArray);

				new RemovePackagesTask().execute(removePackageDoc);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_mgr_pack_move);

		// The delivery id is captured once here and used by every request built on this screen.
		deliveryId = getIntent().getIntExtra("DeliveryId", 0);
		this.findViewById(R.id.btnMove).setOnClickListener(moveClickListener);
		this.findViewById(R.id.btnRemove).setOnClickListener(removeClickListener);

		// A plain one-line-per-item adapter; the list view does not show it until onScan attaches
		// it.
		packageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
	}

	@Override
	protected void onScan(String value) {

		// Container rule: the hierarchy contains LA, MA or MLA and the value starts with
		// CONTAINER_PREAMBLE. The length check runs first so that substring cannot throw on a
		// short scan; with a preamble length of 2, a one-character scan is rejected here and moves
		// on to the next rule.
		if((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA"))
				&& value.length() >= application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()
				&& application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE().equals(value.substring(
				0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()))) {

			// Stays false when the map has no "Asset" entry; the null check also avoids unboxing a
			// missing Boolean.
			boolean checkDigitBool = false;

			if(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Asset") != null)
				checkDigitBool = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Asset");

			// Only a possible check digit is stripped; the container preamble stays in the value
			// that is added to the package list.
			String temp =
					LocalDataStore.INSTANCE.stripCheckDigit(value, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("Asset"), checkDigitBool);
			packageAdapter.add(temp);
		}

		else if((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")) &&
				value.startsWith(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE())) {

			// Master label rule: the preamble is cut off, so preamble "XY" and scan "XY42" give
			// parent "42".
			String temp = value.substring(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length());
			final TextView parentLabel = (TextView) findViewById(R.id.lblParent);
			// Final copy so the dialog's Yes handler can still use this value after onScan
			// returns.
			final String newParent = temp;

			// If Parent Label has already been scanned
			if (!parentLabel.getText().toString().isEmpty()) {
				// Yes replaces the parent label; No keeps the old one and drops this scan. The
				// adapter is still reattached below in either case.
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
				errorBuilder.setTitle("Parent Label Re-Scan");
				errorBuilder.setMessage("You already have a parent label scanned. Do you want to replace it?");
				errorBuilder.setNegativeButton("No", null);
				errorBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						parentLabel.setText(newParent);
					}
				});

				errorBuilder.show();
			}
			else {
				parentLabel.setText(newParent);
			}
		}
		else if((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")) &&
				(value.startsWith(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE())
						|| application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null") &&
						!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y"))) {

			// An LPN_PREAMBLE whose text is "null" (any case) means there is no preamble, and the
			// whole value is then kept; that case is accepted only when USING_PARTS is not "Y".
			String temp = value;
			if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null")) {
				temp = value.substring(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length());
			}

			// Hierarchy without "LA": the label is added as a package
			if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA")) {
				packageAdapter.add(temp);
			}

			// Hierarchy with "LA": the label becomes the parent label
			else {
				// With LA in the hierarchy, an LPN scan becomes the parent label and gets the same
				// replace prompt as a master label.
				final TextView parentLabel = (TextView) findViewById(R.id.lblParent);
				final String newChild = temp;

				if (!parentLabel.getText().toString().isEmpty()) {
					AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
					errorBuilder.setTitle("Parent Label Re-Scan");
					errorBuilder.setMessage("You already have a parent label scanned. Do you want to replace it?");
					errorBuilder.setNegativeButton("No", null);
					errorBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							parentLabel.setText(newChild);
						}
					});

					errorBuilder.show();
				}
				else {
					parentLabel.setText(newChild);
				}
			}
		}

		else if((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") ||
				application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")) &&
				(value.startsWith(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE())
						|| application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equalsIgnoreCase("null") &&
						application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y"))) {

			// Part rule, the mirror of the LPN rule: a "null" PART_PREAMBLE accepts the whole
			// value only when USING_PARTS is "Y". When both preambles are "null", USING_PARTS
			// therefore decides which rule takes an unprefixed scan.
			String temp = value;
			if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equalsIgnoreCase("null")) {
				temp = value.substring(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length());
			}

			// A part scan always goes to the package list, whatever the hierarchy.
			packageAdapter.add(temp);
		}

		else {
			// Display error message to user that they scanned an incorrect barcode
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoadMgrPackMoveActivity.this);
			errorBuilder.setTitle("Invalid Label");
			errorBuilder.setMessage("The label you scanned doesn't appear to be valid!");
			errorBuilder.setPositiveButton("Ok", null);

			errorBuilder.show();
			// Besides the dialog, the user also gets AppUtils' alert.
			AppUtils.INSTANCE.alertUser(LoadMgrPackMoveActivity.this);
			// Returning here skips reattaching the adapter, because nothing was added.
			return;
		}

		// This runs after every accepted scan, including parent-label scans; attaching here is
		// what first makes the list visible.
		ListView lstPackages = (ListView) findViewById(R.id.lstPackages);
		lstPackages.setAdapter(packageAdapter);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, while doInBackground runs the service
	 * call on a worker thread. The progress dialog field connects the two UI-side steps.
	 */
	private class MovePackagesTask extends AsyncTask<FreightStagingMovePackageDoc, Void, FreightStagingResponse> {
		ProgressDialog progressDialog;

		@Override
		protected FreightStagingResponse doInBackground(FreightStagingMovePackageDoc... params) {

			FreightStagingResponse response = null;
			FreightStagingRequest request = new FreightStagingRequest();

			request.setFreightStagingMovePackageDoc(params[0]);
			
			// Any exception becomes a response with error code 1 and the exception text, so it is
			// reported the same way as a server error.
			try {
				response = BraroFenService.INSTANCE.movePackages(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = new FreightStagingResponse();
				response.setErrorMessage(e.toString());
				response.setErrorCode(1);
			}

			return response;
		}

		@Override
		protected void onPostExecute(FreightStagingResponse result) {
			// The dialog is dismissed only while the activity is not finishing.
			if (!LoadMgrPackMoveActivity.this.isFinishing()) {
				progressDialog.dismiss();
			}
			// On error the screen stays open with the parent label and packages intact, so the
			// user can retry. Otherwise, including when the activity is already finishing,
			// finish() is called.
			if (result.getErrorCode() > 0 && !LoadMgrPackMoveActivity.this.isFinishing()) {
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoadMgrPackMoveActivity.this);
				errorBuilder.setTitle("Error");
				String errorMessage = "Error for movePackages\n";
				errorMessage += result.getErrorMessage();
				errorBuilder.setMessage(errorMessage);
				errorBuilder.setPositiveButton("Ok", null);
				errorBuilder.show();
			}
			else {
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoadMgrPackMoveActivity.this);
			progressDialog.setMessage("Uploading info...");
			// The user can cancel with back; cancel(true) interrupts the worker, and AsyncTask
			// then skips onPostExecute, so the screen stays open.
			progressDialog.setCancelable(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					MovePackagesTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}
	}
	/**
	 * Same lifecycle as MovePackagesTask, but it sends the remove document through removePackages.
	 */
	private class RemovePackagesTask extends AsyncTask<FreightStagingRemoveMultiPackageDoc, Void, FreightStagingResponse> {
		ProgressDialog progressDialog;

		@Override
		protected FreightStagingResponse doInBackground(FreightStagingRemoveMultiPackageDoc... params) {

			FreightStagingResponse response = null;
			FreightStagingRequest request = new FreightStagingRequest();

			request.setFreightStagingRemoveMultiPackageDoc(params[0]);

			try {
				// Exceptions are turned into an error-code-1 response here in the same way as in
				// the move task.
				response = BraroFenService.INSTANCE.removePackages(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = new FreightStagingResponse();
				response.setErrorMessage(e.toString());
				response.setErrorCode(1);
			}

			return response;
		}

		@Override
		protected void onPostExecute(FreightStagingResponse result) {
			// The dismiss and the error-or-finish choice follow the same rules as in the move
			// task.
			if (!LoadMgrPackMoveActivity.this.isFinishing()) {
				progressDialog.dismiss();
			}
			if (result.getErrorCode() > 0 && !LoadMgrPackMoveActivity.this.isFinishing()) {
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(LoadMgrPackMoveActivity.this);
				errorBuilder.setTitle("Error");
				String errorMessage = "Error for movePackages\n";
				errorMessage += result.getErrorMessage();
				errorBuilder.setMessage(errorMessage);
				errorBuilder.setPositiveButton("Ok", null);
				errorBuilder.show();
			}
			else {
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoadMgrPackMoveActivity.this);
			progressDialog.setMessage("Uploading info...");
			progressDialog.setCancelable(true);

			// Cancelling from the progress dialog interrupts the worker and leaves the screen
			// open, as in the move task.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					RemovePackagesTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}
	}
}
