/*
 * Lets the user replace a container's old barcode with a new one, either typed or scanned.
 * handleScannedBarcode checks a scan against the container preamble and puts it into whichever
 * barcode field is free. The OK listener validates both fields, builds a ContainerRequest and runs
 * ReplaceBarcodeTask. That task calls the service off the UI thread and then shows an error or a
 * completion dialog. rootView, containerView and progressBar are set in onCreateView, so the
 * listeners and scan handling only work after the view exists.
 */
package corp.logistics.matrixmobilescan;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import corp.logistics.matrixmobilescan.DomainObjects.ContainerRequest;
import corp.logistics.matrixmobilescan.DomainObjects.ContainerResponse;
import corp.logistics.matrixmobilescan.Support.R;

import app.scanner.AppUtils;

import app.brarofen.BraroFenService;
import app.brarofen.LocalDataStore;

public class AssetReplaceBarcodeFragment extends Fragment {
    /**
     * Application singleton taken at construction; its config data supplies the container
     * preamble, the preamble length and the check-digit flags that both validation paths use.
     */
    private BraroFenApplication app = BraroFenApplication.getInstance();

    private View rootView = null;

    private View containerView;
    private View progressBar;

    /**
     * The fragment framework needs this empty public constructor to recreate the fragment after a
     * configuration change.
     */
    public AssetReplaceBarcodeFragment() {
    }

    public static AssetReplaceBarcodeFragment newInstance() {
        AssetReplaceBarcodeFragment fragment = new AssetReplaceBarcodeFragment();
        return fragment;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, marking the field that failed:
     * old barcode blank, new barcode blank, both equal, then a preamble mismatch. Only when every
     * check passes are the trimmed values sent.
     */
    private final View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText txtNewBarcode = rootView.findViewById(R.id.txtNewBarcode);
            EditText txtOldBarcode = rootView.findViewById(R.id.txtOldBarcode);
            EditText txtComments = rootView.findViewById(R.id.txtComments);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, null);

            if (txtOldBarcode.getText().toString().trim().isEmpty()) {
                txtOldBarcode.setError("You must enter the old barcode!");
                return;
            }

            if (txtNewBarcode.getText().toString().trim().isEmpty()) {
                txtNewBarcode.setError("You must enter the new barcode!");
                return;
            }

            // The comparison ignores case and surrounding spaces, so " abc1 " against "ABC1" is
            // rejected as the same barcode.
            if(txtNewBarcode.getText().toString().trim().equalsIgnoreCase(txtOldBarcode.getText().toString().trim())) {
                txtNewBarcode.setError("You cannot use the same barcode for both old and new!");
                return;
            }

            // Both barcodes must share the same container preamble
            if(!txtOldBarcode.getText().toString().regionMatches(true, 0, txtNewBarcode.getText().toString(), 0, app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE_LENGTH())) {
                // regionMatches also returns false when either text is shorter than the preamble
                // length, so a too-short barcode is reported here as a different type.
                txtNewBarcode.setError("You cannot replace a barcode with a different type than the original!");
                return;
            }

            ContainerRequest request = new ContainerRequest();
            request.setOLD_SERIAL_NBR(txtOldBarcode.getText().toString().trim());
            request.setNEW_SERIAL_NBR(txtNewBarcode.getText().toString().trim());
            request.setCUSTOMER_ID(app.getCustomerId());

            // Comments stay unset on the request when the field is blank or holds only spaces.
            if(!txtComments.getText().toString().trim().isEmpty()) {
                request.setCOMMENTS(txtComments.getText().toString().trim());
            }

            // Hides the form behind the progress bar before the request starts; onPostExecute
            // calls the same helper with false to reverse it.
            AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerView, progressBar, true);

            new ReplaceBarcodeTask().execute(request);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_asset_replace_barcode, container, false);

        View btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragmentManager().popBackStack();
            }
        });

        View btnOk = rootView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(onOkClickListener);

        containerView = rootView.findViewById(R.id.container);
        progressBar = rootView.findViewById(R.id.pbWorking);

        // Only the two barcode fields go through enableTextInput, and only when the app is not
        // using an on-screen keyboard.
        if (!app.isOnScreenKeyboard()) {
            LocalDataStore.INSTANCE.enableTextInput((EditText) rootView.findViewById(R.id.txtNewBarcode));
            LocalDataStore.INSTANCE.enableTextInput((EditText) rootView.findViewById(R.id.txtOldBarcode));
        }

        return rootView;
    }

    /**
     * Reads the fields through rootView, so it must only run after onCreateView. Example: with a
     * preamble length of 3, the barcode "AB" fails the length guard before substring could throw,
     * and "Invalid barcode" is shown.
     */
    protected void handleScannedBarcode(String barcode) {
        EditText txtNewBarcode = rootView.findViewById(R.id.txtNewBarcode);
        EditText txtOldBarcode = rootView.findViewById(R.id.txtOldBarcode);

        boolean ignoreCheckDigit = false;
        // Looks the setting up under the "Container" key; when the key is absent, both flags stay
        // false.
        boolean hasCheckDigitSetting = app.getConfigData().AssetTrackingResponse.getCHECK_DIGIT_IGNORE_CHECK_DIGIT().containsKey("Container");

        if (hasCheckDigitSetting) {
            ignoreCheckDigit = app.getConfigData().AssetTrackingResponse.getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Container");
        }

        boolean valid = false;

        if (barcode.length() >= app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE_LENGTH()
                && app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE().contains(barcode.substring(0, app.getConfigData().AssetTrackingResponse.getCONTAINER_PREAMBLE_LENGTH()))) {
            valid = true;
        }

        if (valid) {
            String scan = LocalDataStore.INSTANCE.stripCheckDigit(barcode, hasCheckDigitSetting, ignoreCheckDigit);

            // Placement order is a focused empty new field, then a focused empty old field, then
            // the old field if empty, then the new one. With no focus and both fields empty, the
            // first scan fills old and the second fills new; a third scan only shows a snackbar.
            if (txtNewBarcode.hasFocus() && txtNewBarcode.getText().toString().isEmpty()) {
                txtNewBarcode.setText(scan);
            } else {
                if(txtOldBarcode.hasFocus() && txtOldBarcode.getText().toString().isEmpty()) {
                    txtOldBarcode.setText(scan);
                } else if(txtOldBarcode.getText().toString().isEmpty()) {
                    txtOldBarcode.setText(scan);
                } else if(txtNewBarcode.getText().toString().isEmpty()) {
                    txtNewBarcode.setText(scan);
                } else {
                    Snackbar.make(txtNewBarcode, "Barcode already filled in for Old and New", Snackbar.LENGTH_LONG).show();
                }
            }
        } else {
            Snackbar.make(txtNewBarcode, "Invalid barcode", Snackbar.LENGTH_LONG).show();
        }
    }

    private class ReplaceBarcodeTask extends AsyncTask<ContainerRequest, Void, ContainerResponse> {
        @Override
        protected ContainerResponse doInBackground(ContainerRequest... params) {
            return BraroFenService.INSTANCE.updateSerialNumber(params[0]);
        }

        @Override
        protected void onPostExecute(ContainerResponse result) {
            // The fragment may have lost its activity while the request ran; returning early
            // avoids building dialogs without a context.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            AppUtils.INSTANCE.crossfadeProgress(getActivity(), containerView, progressBar, false);

            // A positive error code means failure: the message is shown and the exception is
            // recorded to Crashlytics. Zero or less counts as success.
            if(result.getErrorCode() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error");
                builder.setMessage("Error:\n" + result.getErrorMessage());
                builder.setPositiveButton("Ok", null);
                builder.show();

                FirebaseCrashlytics.getInstance().recordException(result.getFullException());
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Complete");
                builder.setMessage("Barcode replacement complete!");
                // Dismissing the success dialog makes the same popBackStack call as the Cancel button.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getParentFragmentManager().popBackStack();
                    }
                });
                builder.show();
            }
        }
    }
}
