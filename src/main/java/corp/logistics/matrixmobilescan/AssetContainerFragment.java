/*
 * Collects scanned container barcodes into an on-screen list and uploads them as one of three
 * container requests, chosen by the ContainerType passed to newInstance. Scans arrive through
 * onBarcodeScanned, which in Load mode first fills and validates the dealer, then filters barcodes
 * by the configured preamble and hands them to addContainer. addContainer rejects duplicates and
 * keeps the tote and cage counts in step with the list. Dealer validation runs in MasterDataTask
 * and the upload in ContainerUploadTask, both AsyncTasks whose results update the same view,
 * adapter and progress bar fields. onCreateView must run first, since it reads the type and
 * creates the adapter that every other method uses.
 */
package corp.logistics.matrixmobilescan;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import corp.logistics.matrix.domainobjects.MasterDataRequest;
import corp.logistics.matrix.domainobjects.MasterDataResponse;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerBulkAdd;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerRequest;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerResponse;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerReturnedUpload;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerShipmentReference;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerShipmentUpload;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerUpload;
import corp.logistics.matrixmobilescan.Support.R;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.scanner.AppUtils;
import app.scanner.ScanActivity;

import app.brarofen.LocalDataStore;
import app.brarofen.BraroFenService;

/**
 * Container shipment, container receipt and bulk add.
 */

public class AssetContainerFragment extends Fragment {

	/**
	 * Selects the mode. Load needs a dealer and route and sends a shipment upload, Unload sends a
	 * returned upload, and Bulk_Add sends a bulk add; both non-Load modes hide the dealer and
	 * route fields.
	 */
	public enum ContainerType { Load, Unload, Bulk_Add }

	private final BraroFenApplication app = BraroFenApplication.getInstance();
	/**
	 * Holds the scanned serial numbers in scan order and is the only store of the list; save,
	 * duplicate checks and removal all read it.
	 */
	private ArrayAdapter<String> adapter;
	private ListView containerList;
	private View progressBar;
	private ContainerType containerType;
	/**
	 * Adds a container after checking the Load-mode prerequisites and duplicates. Counting goes by
	 * first letter: T or A counts as a tote, C as a cage, and any other letter is listed but
	 * counted in neither. Example: adding "a100" then "C7" gives Totes: 1, Cages: 1.
	 */
	private void addContainer(String container) {

		EditText txtDealer;
		EditText txtRoute;

		txtDealer = requireView().findViewById(R.id.txtDealer);
		txtRoute = requireView().findViewById(R.id.txtRoute);

		// In Load mode a container can only be added once both dealer and route hold non-blank
		// text; when both are blank, the dealer error is shown first.
		if (containerType == ContainerType.Load
		    && (txtDealer.getText().toString().trim().isEmpty()
		        || txtRoute.getText().toString().trim().isEmpty())) {
			if (txtDealer.getText().toString().trim().isEmpty()) {
				txtDealer.setError("You must enter a dealer");
				txtDealer.requestFocus();
			} else {
				txtRoute.setError("You must enter a route");
				txtRoute.requestFocus();
			}
		} else {
			// The comparison ignores case, so "t1" is rejected if "T1" is already listed.
			if (containerExists(container)) {
				Snackbar.make(containerList, "Container Exists", 0).show();
			} else {
				// An empty string is silently ignored, which also guards the substring below.
				if (!container.isEmpty()) {
					String startChar = container.substring(0, 1).toUpperCase();
					if (startChar.equals("T") || startChar.equals(("A"))) {
						totesCount++;
					} else if (startChar.equals("C")) {
						cagesCount++;
					}
					adapter.add(container);
					adapter.notifyDataSetChanged();
					ListView lstContainers = requireView().findViewById(R.id.lstContainers);
					// Scrolls to the new last row so the latest scan stays visible.
					lstContainers.setSelection(adapter.getCount() - 1);
					((TextView) requireView().findViewById(R.id.lblCount)).setText(
					    String.format("Totes: %s\nCages: %s", totesCount, cagesCount));
				}
			}
		}
	}

	/**
	 * Walks the adapter in order and returns true at the first match that ignores case.
	 */
	private boolean containerExists(String container) {
		boolean retVal = false;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equalsIgnoreCase(container)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Leaving the dealer field starts validation with the trimmed text.
	 */
	private void onDealerFocusChanged(View view, boolean hasFocus) {
		if (!hasFocus) {
			checkDealer(((EditText) view).getText().toString().trim());
		}
	}

	/**
	 * The tote and cage tallies mirror the adapter contents; addContainer, removeContainerAt and
	 * clearForm must keep them in step using the same first-letter rule.
	 */
	private int totesCount;
	private int cagesCount;
	/**
	 * Holds the dealer last accepted for validation; checkDealer compares new entries against it
	 * to decide whether a load in progress must be restarted. clearForm does not reset it.
	 */
	private String currentDealer = "";

	/**
	 * Stores the mode in the arguments bundle under "container_type", where onCreateView reads it
	 * back.
	 */
	public static AssetContainerFragment newInstance(ContainerType containerType) {
		AssetContainerFragment fragment = new AssetContainerFragment();

		Bundle args = new Bundle();
		args.putSerializable("container_type", containerType);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Resets the list, the dealer and route fields and both counters, then puts focus on the
	 * dealer field, ready for a new load.
	 */
	private void clearForm() {

		// Clear the list of containers
		adapter.clear();

		// Clear the dealer and route fields
		((EditText) requireView().findViewById(R.id.txtDealer)).setText("");
		((EditText) requireView().findViewById(R.id.txtRoute)).setText("");

		cagesCount = 0;
		totesCount = 0;
		((TextView) requireView().findViewById(R.id.lblCount)).setText(String.format("Totes: %s\nCages: %s", totesCount, cagesCount));

		// Put the focus back on the dealer field
		requireView().findViewById(R.id.txtDealer).requestFocus();
	}

	/**
	 * Validates the entered dealer against the master data service.
	 */
	private void checkDealer(String dealerText) {

		EditText txtDealer;
		txtDealer = requireView().findViewById(R.id.txtDealer);

		// Empty input only shows an error. A different dealer while containers are already listed
		// asks whether to restart; confirming goes through onDealerChangeConfirmed, which clears
		// the list and calls this method again, so the second pass takes the validation branch.
		if (dealerText.isEmpty()) {
			txtDealer.setError("You must enter a dealer!");
		} else {

			// See if the dealer they are entering is the same as the current one
			if (!currentDealer.equalsIgnoreCase(dealerText)
			    && adapter.getCount() > 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Load in Progress");
				alert.setMessage("You have already started a load, do you want to restart?");
				alert.setNegativeButton(android.R.string.no, null);
				alert.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> onDealerChangeConfirmed(dealerText, dialog, whichButton));
				alert.show();
			} else {
				// currentDealer is set here, before the service result arrives.
				currentDealer = dealerText;
				MasterDataRequest masterDataRequest = new MasterDataRequest();
				masterDataRequest.setBUSINESS_UNIT_ID(app.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
				masterDataRequest.setCUSTOMER_ID(app.getCustomerId());
				masterDataRequest.setLOCATION_ALIAS(txtDealer.getText().toString().trim());

				// The host activity must be a ScanActivity; the progress view is shown and the
				// request sent only when its canSendRequest returns true.
				if (((ScanActivity) getActivity()).canSendRequest()) {
					AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerList, progressBar, true);
					new MasterDataTask().execute(masterDataRequest);
				}

			}
		}
	}

	/**
	 * Handles a scanned barcode.
	 */
	protected void onBarcodeScanned(String barcode) {

		boolean isCheckDigit = false;
		boolean ignoreCheckdigit = false;
		EditText txtDealer;

		// isCheckDigit is true when the config map has a "Container" entry, and ignoreCheckdigit
		// is then that entry's value; both are passed to stripCheckDigit below.
		isCheckDigit = app.getConfigData().AssetTrackingResponse.getCHECK_DIGIT_IGNORE_CHECK_DIGIT().containsKey("Container");
		if (isCheckDigit) {
			ignoreCheckdigit = app.getConfigData().AssetTrackingResponse.getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Container");
		}

		txtDealer = requireView().findViewById(R.id.txtDealer);

		// In Load mode, a scan made while the dealer field is empty is taken as the dealer, not as
		// a container.
		if (containerType == ContainerType.Load && txtDealer.getText().toString().isEmpty()) {
			txtDealer.setText(barcode);
			checkDealer(barcode);
		} else {
			// A container barcode must be at least CONTAINER_PREAMBLE_LENGTH long, and its first
			// that-many characters must be contained in CONTAINER_PREAMBLE. Example with length 3:
			// "ABC123" checks "ABC", while "AB" is rejected outright as too short.
			if (barcode.length() >= app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE_LENGTH()
			    && app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE().contains(barcode.substring(0, app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE_LENGTH()))){
				barcode = LocalDataStore.INSTANCE.stripCheckDigit(barcode, isCheckDigit, ignoreCheckdigit);
				addContainer(barcode);
			} else {
				// A rejected barcode shows a message and alerts the user through AppUtils.
				Snackbar.make(requireView(), "Invalid Barcode", 0).show();
				AppUtils.INSTANCE.alertUser(getActivity());
			}
		}
	}

	/**
	 * Also closes the floating action menu that held the reset button.
	 */
	private void onResetConfirmed(View view, DialogInterface dialog, int which) {
		clearForm();
		((FloatingActionMenu) view.findViewById(R.id.fab_menu)).close(true);
	}

	private void showResetDialog(View view, View button) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Restart");
		alert.setMessage("Are you sure you want to start over?");
		alert.setNegativeButton(android.R.string.no, null);
		alert.setPositiveButton(android.R.string.yes, (dialog, which) -> {
			onResetConfirmed(view, dialog, which);
		});
		alert.show();
	}

	private void removeContainerAt(int position, View view, DialogInterface dialog, int which) {
		// Uses the same first-letter rule as addContainer so the counters drop back correctly; the
		// label is refreshed through the passed root view.
		String s = adapter.getItem(position).substring(0, 1); // Get the first character of the container
		if (s.equalsIgnoreCase("T") || s.equalsIgnoreCase("A")) {
			totesCount--;
		} else if (s.equalsIgnoreCase("C")) {
			cagesCount--;
		}
		adapter.remove(adapter.getItem(position));
		((TextView) view.findViewById(R.id.lblCount)).setText(String.format("Totes: %s\nCages: %s", totesCount, cagesCount));
	}

	/**
	 * Tapping a row asks for confirmation before removeContainerAt deletes it.
	 */
	private void showRemoveDialog(View view, AdapterView<?> parent, View v, int position, long id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Delete");
		alert.setMessage("Are you sure you want to remove this container?");
		alert.setNegativeButton(android.R.string.no, null);
		alert.setPositiveButton(android.R.string.yes, (dialog, which) -> removeContainerAt(position, view, dialog, which));
		alert.show();
	}

	private void onSaveClicked(View v) {

		EditText txtDealer;
		EditText txtRoute;
		ContainerRequest containerRequest;

		txtDealer = requireView().findViewById(R.id.txtDealer);
		txtRoute = requireView().findViewById(R.id.txtRoute);

		// Dealer and route are required only in Load mode, and each failed check returns before
		// any request is built.
		if (containerType == ContainerType.Load) {
			if (txtDealer.getText().toString().trim().isEmpty()) {
				txtDealer.setError("Dealer Required!");
				txtDealer.requestFocus();
				return;
			} else if (txtRoute.getText().toString().trim().isEmpty()) {
				txtRoute.setError("Route Required!");
				txtRoute.requestFocus();
				return;
			}
		}

		// An empty list shows a dialog instead of uploading.
		if (adapter.getCount() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setPositiveButton(android.R.string.ok, null);
			alert.setTitle("No Containers");
			alert.setMessage("You have not scanned any containers!");
			alert.show();
		} else {

			AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerList, progressBar, true);

			// Close the FAB (floating action button)
			((FloatingActionMenu) requireView().findViewById(R.id.fab_menu)).close(true);

			// Build Container Request object. Only one upload (shipment, returns or bulk add)
			// is set on the request, depending on the container type.
			containerRequest = new ContainerRequest();
			// All three uploads are built, but only the one matching containerType receives
			// containers and is attached to the request.
			containerRequest.setCUSTOMER_ID(app.getCustomerId());

			// See DomainObjects for ContainerShipmentUpload, ContainerUpload, and ContainerShipmentReference
			final ContainerShipmentUpload cs = new ContainerShipmentUpload();
			cs.setOriginAlias(app.getAliasUpper());
			cs.setCustomerId(app.getCustomerId());
			cs.setDestAlias(txtDealer.getText().toString());

			// See DomainObjects for ContainerReturnedUpload
			final ContainerReturnedUpload cr = new ContainerReturnedUpload();
			cr.setCustomerId(app.getCustomerId());
			cr.setLocationAlias(app.getAliasUpper());

			// See DomainObjects for ContainerBulkAdd and ContainerUpload
			final ContainerBulkAdd ba = new ContainerBulkAdd();
			ba.setCustomerId(app.getCustomerId());
			ba.setCurrentLocationAlias(app.getAliasUpper());

			for (int i = 0; i < adapter.getCount(); i++) {
				final ContainerUpload c = new ContainerUpload();
				// The container type is the first CONTAINER_PREAMBLE_LENGTH characters of the
				// upper-cased serial. Example with length 3: "abc123" becomes type "ABC" and
				// serial "ABC123".
				c.setContainerType(adapter.getItem(i).toUpperCase().substring(0,app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE_LENGTH()));
				c.setSerialNumber(adapter.getItem(i).toUpperCase());
				if (containerType == ContainerType.Load) {
					cs.getContainers().add(c);
				} else if (containerType == ContainerType.Unload) {
					cr.getContainers().add(c);
				} else if (containerType == ContainerType.Bulk_Add) {
					ba.getContainers().add(c);
				}
			}
			// The route number is added to the shipment upload as a reference with type id 100031,
			// so it reaches the request only in Load mode.
			ContainerShipmentReference csr = new ContainerShipmentReference();
			csr.setREFERENCE_TYPE_ID(100031);
			csr.setREFERENCE_NUMBER(txtRoute.getText().toString());
			cs.getReferences().add(csr);
			if (containerType == ContainerType.Load) {
				containerRequest.setContainerShipmentUpload(cs);
			} else if (containerType == ContainerType.Unload) {
				containerRequest.setContainerReturnedUpload(cr);
			} else if (containerType == ContainerType.Bulk_Add) {
				containerRequest.setContainerBulkAdd(ba);
			}

			// The progress view shown above stays up until ContainerUploadTask's onPostExecute
			// hides it.
			new ContainerUploadTask().execute(containerRequest);

		}
	}

	/**
	 * Runs after the user confirms a new dealer. It clears the current load, puts the new dealer
	 * back into the emptied field, resets its colour from an earlier green and validates again;
	 * the list is now empty, so checkDealer goes straight to the service.
	 */
	private void onDealerChangeConfirmed(String s, DialogInterface dialog, int which) {
		EditText txtDealer = requireView().findViewById(R.id.txtDealer);
		clearForm();
		txtDealer.setText(s);
		txtDealer.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
		checkDealer(s);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_asset_container, container, false);

		// The mode must come from newInstance; the adapter created here backs the list and every
		// method that reads containers.
		containerType = (ContainerType) getArguments().getSerializable("container_type");
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		containerList = view.findViewById(R.id.lstContainers);
		containerList.setAdapter(adapter);
		progressBar = view.findViewById(R.id.pbWorking);

		// Non-Load modes hide dealer and route and show the container label instead, so only
		// container scans are handled.
		if (containerType != ContainerType.Load) {
			view.findViewById(R.id.txtDealer).setVisibility(View.GONE);
			view.findViewById(R.id.txtRoute).setVisibility(View.GONE);
			view.findViewById(R.id.lblContainer).setVisibility(View.VISIBLE);
		} else {
			// Calls enableTextInput on both fields only when the app reports no on-screen
			// keyboard.
			if (!app.isOnScreenKeyboard()) {
				LocalDataStore.INSTANCE.enableTextInput((EditText) view.findViewById(R.id.txtDealer));
				LocalDataStore.INSTANCE.enableTextInput((EditText) view.findViewById(R.id.txtRoute));
			}

			view.findViewById(R.id.txtDealer).setOnFocusChangeListener((v, hasFocus) -> onDealerFocusChanged(v, hasFocus));
		}

		// Show confirmation dialog if starting a brand new container list.
		view.findViewById(R.id.fab_reset).setOnClickListener(v -> showResetDialog(view, v));
		view.findViewById(R.id.fab_save).setOnClickListener(v -> onSaveClicked(v));
		containerList.setOnItemClickListener((parent, v, position, id) -> showRemoveDialog(view, parent, v, position, id));
		return view;

	}

	/**
	 * Checks the dealer alias against the selected business unit on a background thread.
	 */
	private class MasterDataTask extends AsyncTask<MasterDataRequest, Void, MasterDataResponse> {

		@Override
		protected MasterDataResponse doInBackground(MasterDataRequest... params) {
			MasterDataResponse masterDataResponse = new MasterDataResponse();
			try {
				masterDataResponse = BraroFenService.INSTANCE.isLocationValidForBusinessUnit(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
				masterDataResponse.setErrorCode(1);
				String errorMessage;
				if (ex.getMessage() != null) {
					errorMessage = ex.getMessage();
				} else {
					StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					errorMessage = sw.toString();
				}
				masterDataResponse.setFullException(ex);
				masterDataResponse.setErrorMessage("Error: " + errorMessage);
			}
			return masterDataResponse;
		}

		@Override
		protected void onPostExecute(MasterDataResponse result) {
			// A result arriving after the fragment has left its activity is dropped, since the
			// views used below would not be available.
			if (!isAdded() || isDetached()) {
				return;
			}
			AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerList, progressBar, false);
			// Error code 0 means the service answered. A valid location turns the dealer green and
			// moves focus to the route, while an invalid one shows an error on the dealer field.
			if (result.getErrorCode() == 0) {
				EditText txtDealer = requireView().findViewById(R.id.txtDealer);
				if (result.IS_VALID_LOCATION()) {
					txtDealer.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_dark));
					requireView().findViewById(R.id.txtRoute).requestFocus();
				} else {
					txtDealer.setError("Dealer not found!");
					txtDealer.requestFocus();
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Error");
				alert.setMessage(result.getErrorMessage());
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
				FirebaseCrashlytics.getInstance().recordException(result.getFullException());
			}
		}

		@Override
		protected void onCancelled() {
			AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerList, progressBar, false);
		}
	}

	/**
	 * Sends the built request to the service call matching containerType, with the else branch
	 * serving Bulk_Add.
	 */
	private class ContainerUploadTask extends AsyncTask<ContainerRequest, Void, ContainerResponse> {

		@Override
		protected ContainerResponse doInBackground(ContainerRequest... requests) {
			ContainerResponse containerResponse;
			if (containerType == ContainerType.Load) {
				containerResponse = BraroFenService.INSTANCE.uploadContainerShipmentVerify(requests[0]);
			} else if (containerType == ContainerType.Unload) {
				containerResponse = BraroFenService.INSTANCE.uploadContainerReturnsVerify(requests[0]);
			} else {
				containerResponse = BraroFenService.INSTANCE.bulkContainerAddVerify(requests[0]);
			}
			return containerResponse;
		}

		@Override
		protected void onPostExecute(ContainerResponse result) {
			if (!isAdded() || isDetached()) {
				return;
			}
			AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerList, progressBar, false);
			// A positive error code shows the message, and the exception is reported only when one
			// is attached.
			if (result.getErrorCode() > 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Error");
				alert.setMessage(result.getErrorMessage());
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
				if(result.getFullException() != null) {
					FirebaseCrashlytics.getInstance().recordException(result.getFullException());
				}
			} else {
				// With no error, a non-empty CONTAINER_ID_NBRS lists the rejected serials one per
				// line; the form is kept so the user can remove them and save again.
				if (result.CONTAINER_ID_NBRS != null && result.CONTAINER_ID_NBRS.length > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("Container(s) not valid:");
					for (String s : result.CONTAINER_ID_NBRS) {
						sb.append("\n").append(s);
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Verify Error");
					alert.setMessage(sb);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.show();
				} else {
					// Only an upload with no rejected containers shows a confirmation for its mode
					// and clears the form for the next batch.
					if (containerType == ContainerType.Load) {
						Snackbar.make(containerList, "Load Shipment Complete!", 0).show();
					} else if (containerType == ContainerType.Unload) {
						Snackbar.make(containerList, "Unload Shipment Complete!", 0).show();
					} else if (containerType == ContainerType.Bulk_Add) {
						Snackbar.make(containerList, "Bulk Add Complete!", 0).show();
					}
					// Clear the form for the next batch
					clearForm();
				}
			}
		}
	}
}
