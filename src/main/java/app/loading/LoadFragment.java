/*
 * Runs the load-manager scan screen for the current trip. Each barcode passed to onBarcodeScanned
 * is classified by the configured preambles and scan hierarchy and checked against the selected
 * dealer. It is then recorded either as a parent package (master label or LPN) or as a child
 * (asset, LPN or part) of the open parent. The hosting LoadMgrLoadActivity owns the shared load
 * state: dealer, open conveyance id, its child list, pending/in-progress/saved flags and staging
 * doc. This fragment changes that state and redraws the expandable list in refreshScanList.
 * Choosing a dealer fetches packed packages in the background, which can chain to staging
 * initiation, the auto-load dialog, conveyance validation and finally submitAdHocShipment.
 */
package app.loading;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.brarofen.LocalDataStore;
import app.brarofen.BraroFenService;
import app.brarofen.Refreshable;
import app.scanner.AppUtils;
import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackage;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipment;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentLoadedDoc;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentReference;
import corp.logistics.matrixmobilescan.DomainObjects.ChildPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.FreightLoadingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightLoadingResponse;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingInitiateDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingResponse;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;
import corp.logistics.matrixmobilescan.LoadManager.LoadMgrLoadActivity;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Refreshable so the host can ask for a redraw. The class keeps almost no scan state of
 * its own: progress lives on the activity and on Dealer objects, so every redraw reflects what
 * those currently hold.
 */
public class LoadFragment extends Fragment implements Refreshable {

    /**
     * Application singleton taken in the constructor. It supplies config, the dealer list, the
     * current trip, user and customer. The static getApplication helper below exposes it to
     * listeners and background tasks.
     */
    private BraroFenApplication application;
    /**
     * Root of the inflated layout, assigned in onCreateView. The spinner, list and label lookups
     * all go through it, so those methods need the view to exist first.
     */
    private View rootView;
    /**
     * Set in showConveyanceDialog once a conveyance number has been accepted. submitAdHocShipment
     * attaches the trip's conveyance number as a shipment reference only while this is true.
     * Within this class it is only ever set to true.
     */
    private boolean conveyanceConfirmed = false;

    /**
     * Public no-argument constructor as fragments require. It grabs the application instance
     * eagerly so the field is ready before onCreateView runs.
     */
    public LoadFragment() {
        super();

        application = BraroFenApplication.getInstance();
    }

    /**
     * The string passed in is the whole scan that validateDealerScan was checking. The Ok
     * button forwards that same string to the master-label or LPN handler.
     */
    private void showDealerValidationDialog(final String dealer) {
        final AlertDialog.Builder builder;
        final LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity)getActivity();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_dealer_validation, null);
        TextView lblCurrentDealer = (TextView) dialogView.findViewById(R.id.lblCurrentDealer);
        // The current dealer's alias is shown for reference whatever validation action is
        // configured.
        lblCurrentDealer.setText(loadActivity.getDealer().getDealerAlias());
        final TextView txtDealer = (TextView) dialogView.findViewById(R.id.txtDealer);
        final Spinner spnDealer = (Spinner) dialogView.findViewById(R.id.spnDealer);

        // The action picks the dialog's input. SELECT fills a spinner with a placeholder at
        // position 0, then every trip dealer in application order. INPUT reveals a free-text box.
        // CONFIRM prefills the text with the current alias. Any other value prepares nothing, and
        // the Ok handler then refuses the scan.
        String deValAction = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION();
        switch (deValAction){
            case "SELECT":
                spnDealer.setVisibility(View.VISIBLE);
                ArrayAdapter<String> dealersArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
                dealersArrayAdapter.add("- Not Selected -");
                for (Dealer tripDealer : application.getDealers()) {
                    dealersArrayAdapter.add(tripDealer.getDealerAlias());
                }
                spnDealer.setAdapter(dealersArrayAdapter);

                break;
            case "INPUT":
                txtDealer.setVisibility(View.VISIBLE);
                break;
            case "CONFIRM":
                txtDealer.setText(loadActivity.getDealer().getDealerAlias());
                break;
        }

        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle("Dealer Validation");
        // The Ok handler forwards the original scan only if the chosen validation passes;
        // otherwise it shows the mismatch alert and the scan is dropped.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                TextView inputDealer = (TextView) dialogView.findViewById(R.id.txtDealer);
                Spinner dealerSpinner = (Spinner) dialogView.findViewById(R.id.spnDealer);


                // Starts true and is cleared by any failed check, so this single flag decides
                // between the mismatch alert and forwarding the scan.
                boolean proceed = true;

                // The action is read again at click time rather than reused from setup; both reads
                // come from the same config response.
                String deValAction = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION();
                switch (deValAction){
                    // Because of the placeholder, spinner position p maps to dealers.get(p - 1):
                    // choosing position 3 compares dealer index 2. The comparison is by reference,
                    // so it passes only when the chosen entry is the same Dealer object the
                    // activity holds.
                    case "SELECT":
                        // position 0 is the "- Not Selected -" entry
                        if (dealerSpinner.getSelectedItemPosition() <= 0 || application.getDealers().get(dealerSpinner.getSelectedItemPosition() - 1) != loadActivity.getDealer())
                        {
                            proceed = false;
                        }

                        break;
                    case "INPUT":
                        // INPUT compares ignoring case, so typing "abc" matches an alias of "ABC";
                        // surrounding spaces are not trimmed before comparing.
                        if (!inputDealer.getText().toString().equalsIgnoreCase(loadActivity.getDealer().getDealerAlias()))
                        {
                            proceed = false;
                        }
                        break;
                    // CONFIRM needs no input; pressing Ok is itself the confirmation.
                    case "CONFIRM":
                        break;
                    default:
                        proceed = false;
                        break;
                }

                if (!proceed)
                {
                    // alertUser precedes the rejection dialog here, as it does for most scan
                    // rejections in this class.
                    AppUtils.INSTANCE.alertUser(loadActivity);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage("The dealer you entered doesn't match currently selected!");
                    alert.setTitle("Invalid Dealer");
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
                else {

                    // On success the scan goes straight to its handler, skipping
                    // validateDealerScan, which would only reopen this dialog. contains tests
                    // substrings, so a hierarchy of "MLA" also matches "ML" and "LA". The master
                    // branch needs the scan to start with the master preamble. Otherwise the LPN
                    // branch takes it if the LPN preamble is "null" without parts, or is the
                    // scan's prefix. A scan matching neither is dropped.
                    if ((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")
                            || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA")
                            || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")
                            || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLLA"))
                            && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equals(dealer.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length())))) {
                        scanMasterLabelFrom(LoadFragment.this, dealer);
                    } else if (((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA")) || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")) || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")) || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLLA"))) && ((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null") && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y")) || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equals(dealer.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length()))))) {
                        scanLpnFrom(LoadFragment.this, dealer);
                    }



                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();

    }

    /**
     * Empty input closes the dialog without adding anything, and zero or a negative number shows
     * an alert, as does text that parseInt cannot read. An accepted part becomes a child of the
     * open conveyance.
     */
    private void showPartQuantityDialog(final String part, final String preamble) {
        final AlertDialog.Builder builder;
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_part_quantity, null);
        TextView lblPartnumber = (TextView) dialogView.findViewById(R.id.lblPartNumber);
        lblPartnumber.setText(part);

        builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle("Part Quantity");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The activity is looked up when Ok is pressed, after the user has typed the
                // quantity.
                final LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
                String qty = ((EditText) dialogView.findViewById(R.id.txtQuantity)).getText().toString();
                if (!qty.isEmpty()) {
                    int quantity;
                    try {
                        quantity = Integer.parseInt(qty);
                    } catch (NumberFormatException e) {
                        quantity = 0;
                    }
                    if (quantity <= 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Invalid Quantity");
                        alert.setMessage("You must enter a valid quantity!");
                        alert.setPositiveButton("Ok", null);
                        alert.show();
                    } else {
                        // The part goes under the open parent package through addChildPackage and
                        // also into the activity's child list. That list's size is what later
                        // allows closing the parent and blocks switching to another one. The list
                        // is redrawn here because this runs after onBarcodeScanned has already
                        // returned and refreshed.
                        ChildPackage cp = addChildPackageFor(LoadFragment.this, loadActivity.getConveyanceId(), part, true, quantity, false, preamble);
                        loadActivity.getChildPackages().add(cp);
                        refreshScanList();
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();

    }

    /**
     * Builds one AdHocShipmentLoadedDoc for the selected dealer's stop and hands it to
     * ShipmentLoadTask. The loaded time and the ship time are the same Date instance. It reads the
     * activity's staging doc, which StagingFetchTask stores after a dealer is chosen. The
     * auto-load dialog that leads here opens only after that fetch has succeeded.
     */
    private void submitAdHocShipment() {

        LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
        Date stop_DateTime = new Date();


        // Filled below with the staging doc's packed top-level packages.
        List<AdHocPackage> lstAhpackage = new ArrayList<>();

        AdHocShipmentLoadedDoc shipmentDoc = new AdHocShipmentLoadedDoc();
        // Every value set on the doc is paired with its IsNull flag set to false.
        shipmentDoc.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
        shipmentDoc.setBUSINESS_UNIT_IDIsNull(false);
        shipmentDoc.setTRIP_INSTANCE_ID(application.getCurrentTrip().getTRIP_INSTANCE_ID());
        shipmentDoc.setTRIP_INSTANCE_IDIsNull(false);
        shipmentDoc.setSTOP_DETAIL_INSTANCE_ID(loadActivity.getDealer().getStopDetailInstanceId());
        shipmentDoc.setSTOP_DETAIL_INSTANCE_IDIsNull(false);
        shipmentDoc.setLOADED_DATETIME(stop_DateTime);
        shipmentDoc.setAUTHOR(application.getUserName());
        shipmentDoc.setAUTHORIsNull(false);
        shipmentDoc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
        shipmentDoc.setHANDHELD_EQUIPMENT_IDIsNull(false);
        // The shipment runs from getAliasUpper to the dealer's alias, with the dealer's delivery
        // time and the current time as ship time.
        AdHocShipment adHocShipment = new AdHocShipment();
        adHocShipment.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
        adHocShipment.setBUSINESS_UNIT_IDIsNull(false);
        adHocShipment.setCUSTOMER_ID(application.getCustomerId());
        adHocShipment.setCUSTOMER_IDIsNull(false);
        adHocShipment.setSHIP_DATETIME(stop_DateTime);
        adHocShipment.setSHIP_DATETIMEIsNull(false);
        adHocShipment.setDELIVERY_DATETIME(loadActivity.getDealer().getDeliveryDateTime());
        adHocShipment.setDELIVERY_DATETIMEIsNull(false);
        adHocShipment.setSHIPFROM_ALIAS(application.getAliasUpper());
        adHocShipment.setSHIPFROM_ALIASIsNull(false);
        adHocShipment.setSHIPTO_ALIAS(loadActivity.getDealer().getDealerAlias());
        adHocShipment.setSHIPTO_ALIASIsNull(false);
        adHocShipment.setAUTHOR(application.getUserName());
        adHocShipment.setAUTHORIsNull(false);

        //append the conveyance reference to the shipment
        if (conveyanceConfirmed){
            // The reference number is read from the current trip at submit time. After
            // showConveyanceDialog it is the user's entry if they chose to override, or the trip's
            // own number if they declined. Without confirmation no references are set here.
            AdHocShipmentReference theRef = new AdHocShipmentReference();

            theRef.setREFERENCE_TYPE_ID(100064);
            theRef.setREFERENCE_NUMBER(application.getCurrentTrip().getCONVEYANCE_ID_NUMBER());
            adHocShipment.setReferences(new AdHocShipmentReference[] {theRef});
        }

        //collect packed packages
        for (AdHocPackage ahp : loadActivity.getStagingDoc().getPackages()) {
            // A package qualifies when it has no parent label but has both a preamble and a label.
            // ShipmentLoadTask.onPostExecute repeats this exact test, so the loads recorded
            // afterwards match what was sent.
            if (ahp.isPARENT_PACKAGE_LABELIsNull()
                    && !ahp.isPACKAGE_PREAMBLEIsNull()
                    && !ahp.isPACKAGE_LABELIsNull()) {
                lstAhpackage.add(ahp);
            }
        }

        shipmentDoc.setSHIPMENT(adHocShipment);
        adHocShipment.setPACKAGES(lstAhpackage.toArray(new AdHocPackage[lstAhpackage.size()]));

        // Make a request to the service for insert the shipment
        (new ShipmentLoadTask()).execute(shipmentDoc);

    }

    /**
     * Runs insertShipment in doInBackground and handles the outcome in onPostExecute on the UI
     * thread; onPreExecute does nothing.
     */
    private class ShipmentLoadTask extends AsyncTask<AdHocShipmentLoadedDoc, Void, FreightLoadingResponse> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected FreightLoadingResponse doInBackground(AdHocShipmentLoadedDoc... params) {

            FreightLoadingRequest request = new FreightLoadingRequest();
            request.setAdHocShipmentLoadedDoc(params[0]);

            FreightLoadingResponse response;
            // Any exception becomes a response with error code 1 and the exception text. This
            // gives onPostExecute a single error path for service failures and thrown errors
            // alike.
            try {
                response = BraroFenService.INSTANCE.insertShipment(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new FreightLoadingResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
            }
            return response;
        }

        @Override
        protected void onPostExecute(FreightLoadingResponse results) {
            LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
            // Any positive error code counts as failure, and the error alert is not shown while
            // the fragment is hidden.
            if (results.getErrorCode() > 0) {
                if (isHidden()) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error");
                alert.setMessage("Error for " + "insertShipmentTask" + "\n" + results.getErrorMessage());
                alert.setPositiveButton("Ok", null);
                alert.show();
            } else {
                //record the loaded packages for the dealer
                int shipmentCount = 0;
                // Each submitted package becomes a loaded master ParentPackage on the dealer,
                // which showAutoLoadDialog later checks to refuse reloading. The count replaces
                // the dealer's shipment count rather than adding to it. refreshScanList shows it
                // in the Loaded Shipments label.
                for (AdHocPackage ahp : loadActivity.getStagingDoc().getPackages()) {
                    if (ahp.isPARENT_PACKAGE_LABELIsNull()
                            && !ahp.isPACKAGE_PREAMBLEIsNull()
                            && !ahp.isPACKAGE_LABELIsNull()) {
                        ParentPackage parentPackage = new ParentPackage();
                        parentPackage.setParentPackageId(ahp.getPACKAGE_LABEL());
                        parentPackage.setMaster(true);
                        parentPackage.setPreamble(ahp.getPACKAGE_PREAMBLE());

                        loadActivity.getDealer().getLoadedParentLPNs().add(parentPackage);
                        shipmentCount++;
                    }
                }
                loadActivity.getDealer().setShipmentCount(shipmentCount);
                refreshList(LoadFragment.this);
            }
        }

    }

    /**
     * Attaches a new child to the scanned parent whose id equals the conveyance, searching only
     * the activity's current dealer. It returns the child so callers can also add it to the
     * activity's open child list. The parent must already be on the dealer's scanned list: each
     * place in this class that sets a conveyance adds it through addParentPackage first.
     */
    private ChildPackage addChildPackage(String conveyance, String childPackage, boolean isPart, int partQnty, boolean isAsset, String assetPreamble) {
        ParentPackage parentPackage = findParentPackage(((LoadMgrLoadActivity) getActivity()).getDealer(), conveyance);
        ChildPackage childPackageObject = new ChildPackage();
        childPackageObject.setChildPackageId(childPackage);
        childPackageObject.setPart(isPart);
        childPackageObject.setAsset(isAsset);
        childPackageObject.setPartQuantity(partQnty);
        childPackageObject.setPreamble(assetPreamble);

        parentPackage.getChildPackages().add(childPackageObject);

        return childPackageObject;
    }

    /**
     * Records a new parent on the current dealer's scanned list. That list is what isParentScanned
     * checks, what refreshScanList draws as groups and what addChildPackage searches. The
     * activity's conveyance id is left alone; callers set it right after.
     */
    private void addParentPackage(String theParent, boolean isMaster, String parentPreamble) {
        ParentPackage parentPackage = new ParentPackage();
        parentPackage.setParentPackageId(theParent);
        parentPackage.setMaster(isMaster);
        parentPackage.setPreamble(parentPreamble);

        ((LoadMgrLoadActivity) getActivity()).getDealer().getScannedParentLPNs().add(parentPackage);
    }

    /**
     * Yes handler for the auto-load dialog. With conveyance validation on, the user goes to
     * showConveyanceDialog, which submits once a number is accepted. The two prompts differ only
     * in wording, chosen by whether the trip lacks a number and collection is allowed. With
     * validation off, the shipment is submitted at once, with a conveyance reference only if
     * conveyanceConfirmed is already set.
     */
    private DialogInterface.OnClickListener loadPackagesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if ((getApplication(LoadFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONVEYANCE_VALIDATION_VALIDATE_CONVEYANCE_ID_NUMBER()))
            {
                if (getApplication(LoadFragment.this).getCurrentTrip().isCONVEYANCE_ID_NUMBERIsNull() && getApplication(LoadFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONVEYANCE_VALIDATION_ALLOW_COLLECTION_OF_CONVEYANCE_ID_NUMBERS())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("No Conveyance ID");
                    builder.setMessage("No Conveyance ID Number is on the Trip. Please collect the Conveyance ID.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openConveyanceDialog(LoadFragment.this);
                        }
                    });
                    builder.show();

                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Validate Conveyance ID");
                    builder.setMessage("Please Validate Conveyance ID Number.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openConveyanceDialog(LoadFragment.this);
                        }
                    });
                    builder.show();
                }
            }
            else {
                submitShipment(LoadFragment.this);
            }
        }
    };

    /**
     * Lists the staged package labels for the user to confirm before auto-loading. Labels are
     * gathered only when the staging doc exists, has packages and is released. Otherwise the list
     * stays empty and the No Packages alert appears instead.
     */
    private void showAutoLoadDialog() {
        LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("These Packages will be auto loaded");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

        // As soon as any staged label equals a loaded parent id on the dealer, the loop stops and
        // only the Loaded Packages alert shows, discarding labels already gathered. Example:
        // staged A and B with B already loaded adds A, then hits B and returns without showing the
        // list.
        boolean loaded = false;
        if (loadActivity.getStagingDoc() != null
                && loadActivity.getStagingDoc().getPackages() != null
                && loadActivity.getStagingDoc().getPackages().length > 0
                && loadActivity.getStagingDoc().isRELEASED()) {
            for (AdHocPackage ahp : loadActivity.getStagingDoc().getPackages()) {
                for (ParentPackage pp : loadActivity.getDealer().getLoadedParentLPNs()) {
                    if (pp.getParentPackageId().equals(ahp.getPACKAGE_LABEL())) {
                        loaded = true;
                        break;
                    }
                }

                if (loaded) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Loaded Packages");
                    alert.setMessage("These packages have been loaded for this dealer");
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                    return;
                }

                arrayAdapter.add(ahp.getPACKAGE_LABEL());
            }
        }

        // Reached when the staging doc is missing, has no packages or is not released.
        if (arrayAdapter.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("No Packages");
            alert.setMessage("There are no packages to be loaded for this dealer");
            alert.setPositiveButton("Ok", null);
            alert.show();
            return;
        }

        // The items get no click listener; they only display labels, and the Yes button decides.
        builder.setAdapter(arrayAdapter, null);

        // Yes button listener
        builder.setPositiveButton("Yes", loadPackagesListener);
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Returns true when the caller should go on handling the scan. Returns false when the scan was
     * rejected, handed to the dealer validation dialog, or used only to switch dealers. If no
     * extraction rule below applies, dealerCode stays equal to the whole barcode. The dealer
     * lookup at the end is then skipped and the result is true.
     */
    private boolean validateDealerScan(String barcode, boolean isMasterLabel) {
        final LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
        // The scan must be strictly longer than the configured dealer-field length. With an LPN
        // length of 5, a 5-character LPN is refused and a 6-character one passes. Master labels
        // use their own length the same way.
        if (!isMasterLabel && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_LENGTH() >= barcode.length()) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Invalid Dealer Scan Length");
            builder.setMessage("The Dealer Scan Length is greater than the LPN you scanned!");
            builder.setPositiveButton("Ok", null);
            builder.show();
            return false;
        }
        if (isMasterLabel
                && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_MASTER_LABEL_LENGTH() >= barcode.length()) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Invalid Dealer Scan Length");
            builder.setMessage("The Dealer Scan Length is greater than the Master label you scanned!");
            builder.setPositiveButton("Ok", null);
            builder.show();
            return false;
        }

        // Starts as the whole scan. A branch below replaces it only when the selection method
        // covers this scan type ("LM" covers both) and the scan starts with that type's preamble.
        // For LPNs, a "null" LPN preamble also qualifies.
        String dealerCode = barcode;
        if (isMasterLabel
                && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("M")
                || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("LM"))
                && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE()
                .equals(barcode.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length()))) {
            // The dealer field starts after the preamble plus the configured offset. With master
            // preamble "M", start 2 and length 5, startPos is 3, so "M12ABCDE99" yields
            // substring(3, 8) = "ABCDE".
            int startPos = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length()
                    + application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_MASTER_LABEL_START();
            dealerCode = barcode.substring(startPos, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_MASTER_LABEL_LENGTH() + startPos);
        } else if (!isMasterLabel
                && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("L")
                || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("LM"))
                && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE()
                .equals(barcode.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length()))) {
            // Same arithmetic for LPNs: the preamble length plus DEALER_SCAN_LPN_START gives the
            // first index, and DEALER_SCAN_LPN_LENGTH characters are taken from there.
            int startPos = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length()
                    + application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START();
            dealerCode = barcode.substring(startPos, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_LENGTH() + startPos);

        } else if (!isMasterLabel
                && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("L")
                || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("LM"))
                && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null")
        ) {
            // With no LPN preamble the offset counts from the start of the scan: start 0 and
            // length 4 take the first four characters.
            dealerCode = barcode.substring(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START(),
                    (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_LENGTH() + application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START()
                    ));
        }

        // A configured exclusion regex is searched anywhere in the dealer code, using find rather
        // than a full match. On a hit, action NA accepts the scan without any dealer check. Any
        // other action passes the full scan to showDealerValidationDialog and returns false, so
        // the caller stops and the dialog's Ok carries on.
        if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().equalsIgnoreCase("null")) {
            Pattern pr = Pattern.compile(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION());
            Matcher m = pr.matcher(dealerCode);

            if (m.find()) {
                String deValAction = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION();
                switch (deValAction)
                {
                    case "NA":
                        return true;
                    default:
                        showDealerValidationDialog(barcode);
                        return false;
                }
            }
        }

        // Dealer matching runs only when a dealer code was actually cut out of the scan.
        if (!dealerCode.equals(barcode)) {
            // The index refers to application.getDealers(); -1 is treated as no such dealer on
            // this trip.
            int index = LabelUtils.findDealerIndex(dealerCode);
            if (index == -1) {
                AppUtils.INSTANCE.alertUser(loadActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Invalid Dealer");
                String scanType = (!isMasterLabel) ? "LPN" : "master label";
                builder.setMessage(String.format("The %s you scanned doesn't have a valid dealer for this trip!", scanType));
                builder.setPositiveButton("Ok", null);
                builder.show();
                return false;
            } else {
                Dealer scannedDealer = application.getDealers().get(index);
                // Nothing changes when the scanned dealer is already the activity's dealer,
                // compared as the same object.
                if (loadActivity.getDealer() == null || ((loadActivity.getDealer() != null) && (loadActivity.getDealer() != scannedDealer))) {
                    // The spinner was filled from application.getDealers() in order, so its
                    // selected position indexes the same list. A different dealer is refused only
                    // when the activity already has a dealer with scanned parents. Otherwise the
                    // scan switches the dealer and locks the spinner.
                    Dealer currentDealer = application.getDealers().get(((Spinner) rootView.findViewById(R.id.spnDealer)).getSelectedItemPosition());
                    if (currentDealer != null && currentDealer != scannedDealer && loadActivity.getDealer() != null && loadActivity.getDealer().getScannedParentLPNs().size() > 0) {
                        AppUtils.INSTANCE.alertUser(loadActivity);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Invalid Dealer");
                        String scanType = (!isMasterLabel) ? "LPN" : "master label";
                        builder.setMessage(String.format("The %s you scanned doesn't have the same dealer as the one you're currently using!", scanType));
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                        return false;
                    }
                    loadActivity.setDealer(scannedDealer);
                    ((Spinner) rootView.findViewById(R.id.spnDealer)).setSelection(index);
                    rootView.findViewById(R.id.spnDealer).setEnabled(false);
                    // After a switch, an LPN scan returns false when the hierarchy contains "MA"
                    // or "ML" but not "LA", so it only selects the dealer. With "ML" the LPN is
                    // not recorded; "MLA" contains "LA", so it goes on to be handled.
                    if (!isMasterLabel && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA")
                            || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")
                            || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")
                    ) && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only shows the No Dealer Selected alert when the activity has no dealer; it changes no
     * state.
     */
    private void requireDealerSelected() {
        Dealer currentDealer = ((LoadMgrLoadActivity) getActivity()).getDealer();
        if (currentDealer == null) {
            AppUtils.INSTANCE.alertUser(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Dealer Selected");
            builder.setMessage("You need to select a dealer first!");
            builder.setPositiveButton("Ok", null);
            builder.show();
        }
    }

    /**
     * Looks through the children of every scanned parent of the current dealer; callers pair it
     * with LabelUtils.isScannedAsChild.
     */
    private boolean isChildScanned(String barcode) {
        for (ParentPackage lpn : ((LoadMgrLoadActivity) getActivity()).getDealer().getScannedParentLPNs()) {
            for (ChildPackage child : lpn.getChildPackages()) {
                if (child.getChildPackageId().equals(barcode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first scanned parent of the given dealer whose id equals conveyance, or null
     * when none does.
     */
    private ParentPackage findParentPackage(Dealer dealer, String conveyance) {
        for (ParentPackage lpn : dealer.getScannedParentLPNs()) {
            if (lpn.getParentPackageId().equals(conveyance)) {
                return lpn;
            }
        }

        return null;
    }

    /**
     * Adds a part under the open parent. A pending packed package must be closed first, and an LPN
     * or master label must be open.
     */
    private void handlePartScan(String barcode) {
        LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();

        if (loadActivity.isShipmentPending()) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Close Packed Package");
            builder.setMessage("You must close the packed package!");
            builder.setPositiveButton("Ok", null);
            builder.show();

            return;
        }
        // The preamble is cut from the raw scan. With PART_PREAMBLE "P1", the first two characters
        // of the scan become the part's preamble. A "null" setting means no preamble is taken.
        String partPreamble = (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equalsIgnoreCase("null"))
                ? barcode.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length())
                : "";

        String partNumber = LabelUtils.extractLabel(barcode, "Asset");

        // The ignore flag comes from a map keyed by label type. A missing key falls back to false
        // instead of unboxing a null Boolean. The LPN and Master handlers use the same pattern.
        boolean checkPartIgnore = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Asset") != null)
                ? application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Asset")
                : false;

        partNumber = LocalDataStore.INSTANCE.stripCheckDigit(partNumber, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("Asset"), checkPartIgnore);

        if (loadActivity.getConveyanceId() == null) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No LPN / Master Label");
            builder.setMessage("Parts must be assigned to an LPN or master label!");
            builder.setPositiveButton("Ok", null);
            builder.show();
        } else {
            // If we're in auto mode then the quantity is 1
            if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_QUANTITY_ASSIGNMENT().equals("Automatic")) {
                // Automatic mode adds the part without a refresh, because onBarcodeScanned redraws
                // after this returns. Manual mode defers the add to the quantity dialog, which
                // redraws on its own.
                ChildPackage cp = addChildPackageFor(LoadFragment.this, loadActivity.getConveyanceId(), partNumber, true, 1, false, partPreamble);
                loadActivity.getChildPackages().add(cp);
            }
            // If we're in manual mode then the user is supposed to input the quantity
            else {
                showPartQuantityDialog(partNumber, partPreamble);
            }
        }
    }

    /**
     * Adds an asset as a child of the open parent. It refuses while a packed package is pending,
     * when the asset was already scanned, and when no parent is open.
     */
    private void handleAssetScan(String barcode) {
        LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();

        if (loadActivity.isShipmentPending()) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Close Packed Package");
            builder.setMessage("You must close the packed package!");
            builder.setPositiveButton("Ok", null);
            builder.show();

            return;
        }

        String container;
        // The stripped value, not the raw scan, is used for the duplicate check, the child id and
        // the preamble.
        container = LocalDataStore.INSTANCE.stripCheckDigit(barcode, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONTAINER_PREAMBLE_USES_CHECK_DIGIT(), application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONTAINER_PREAMBLE_IGNORE_CHECK_DIGIT());

        // We need to make sure that the asset hasn't been scanned
        if (isChildScanned(container) || LabelUtils.isScannedAsChild(container)) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Asset Already Scanned");
            builder.setMessage("Asset " + container + " has already been scanned!");
            builder.setPositiveButton("Ok", null);
            builder.show();
            return;
        }

        if (loadActivity.getConveyanceId() == null) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No LPN / Master Label");
            builder.setMessage("Assets must be assigned to an LPN / master label!");
            builder.setPositiveButton("Ok", null);
            builder.show();
        } else {
            // The stripped container must be at least CONTAINER_PREAMBLE_LENGTH long so that the
            // substring for its preamble is in range. With a length of 4, "AB1" is refused.
            if (container.length() < application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()) {
                AppUtils.INSTANCE.alertUser(loadActivity);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Invalid Label");
                alert.setMessage("The label you scanned doesn't appear to be valid!");
                alert.setPositiveButton("Ok", null);
                alert.show();
                return;
            }
            ChildPackage cp = addChildPackageFor(LoadFragment.this, loadActivity.getConveyanceId(), container, false, 0, true, container.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()));
            loadActivity.getChildPackages().add(cp);
        }
    }

    /**
     * Handles an LPN in one of four ways, depending on activity state. While a load is in progress
     * it becomes a child of the open master. Rescanned, it closes the open LPN. While a different
     * LPN is open with children it is refused. Otherwise it opens as a new parent conveyance.
     * Hierarchies containing "ML", including "MLA", need an open conveyance first.
     */
    private void handleLpnScan(String barcode) {
        String lpnPreamble;
        LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();

        // A "null" LPN preamble means no preamble is stored; otherwise it is the scan's first
        // preamble-length characters.
        lpnPreamble = (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null"))
                ? barcode.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length())
                : "";

        String lpn = LabelUtils.extractLabel(barcode, "LPN");
        boolean checkLPNIgnore = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("LPN") != null)
                ? application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("LPN")
                : false;

        lpn = LocalDataStore.INSTANCE.stripCheckDigit(lpn, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("LPN"), checkLPNIgnore);
        // Length limits apply after extraction and check-digit stripping. With min 8 and max 12, a
        // 7- or 13-character result is refused.
        if ((lpn.length() > application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_MAX_LENGTH()) || (lpn.length() < application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_MIN_LENGTH())) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Invalid LPN Label");
            alert.setMessage("The LPN label you scanned doesn't appear to be a valid LPN label!");
            alert.setPositiveButton("Ok", null);
            alert.show();
            return;
        }

        if ((loadActivity.getConveyanceId() == null)
                && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")
                || application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML"))) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Master Label");
            builder.setMessage("LPN's must be assigned to a master label!");
            builder.setPositiveButton("Ok", null);
            builder.show();
        } else {
            // Master-label scans set loadInProgress, so in this branch the LPN is content of the
            // open master rather than a parent.
            if (loadActivity.isLoadInProgress()) {
                // We're in asset mode, so add the lpn as the child package of this conveyance but only if the lpn hasn't
                // been scanned
                if (!loadActivity.isShipmentPending()) {
                    if (isChildScanned(lpn) || LabelUtils.isScannedAsChild(lpn)) {
                        AppUtils.INSTANCE.alertUser(loadActivity);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("LPN Already Scanned");
                        builder.setMessage("LPN " + lpn + " has already been scanned!");
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                        return;
                    } else {
                        ChildPackage cp = addChildPackageFor(LoadFragment.this, loadActivity.getConveyanceId(), lpn, false, 0, false, lpnPreamble);
                        loadActivity.getChildPackages().add(cp);
                    }
                } else {
                    AppUtils.INSTANCE.alertUser(loadActivity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Close Packed Package");
                    builder.setMessage("You must close the packed package");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                    return;
                }
            } // Scanning the current LPN again closes it
            else if ((loadActivity.getConveyanceId() != null) && ((loadActivity.getChildPackages().size() > 0) || loadActivity.isShipmentPending()) && loadActivity.getConveyanceId().equals(lpn)) {
                // Closing clears the open conveyance, its child list and the pending flag; the
                // parent and its children stay on the dealer's scanned list.
                loadActivity.setConveyanceId(null);
                loadActivity.getChildPackages().clear();
                loadActivity.setShipmentPending(false);
                return;
            }
            // Don't allow changing the LPN without scanning assets
            else if ((loadActivity.getConveyanceId() != null) && (loadActivity.getChildPackages().size() > 0) && (!loadActivity.getConveyanceId().equals(lpn))) {
                AppUtils.INSTANCE.alertUser(loadActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("LPN Not Closed");
                builder.setMessage("You must close the previous LPN (" + loadActivity.getConveyanceId() + ") with Assets by scanning the LPN again!");
                builder.setPositiveButton("Ok", null);
                builder.show();
                return;
            } else {
                // Then this is set as the current conveyance
                if (isParentScanned(lpn) || LabelUtils.isScannedAsParent(lpn)) {
                    AppUtils.INSTANCE.alertUser(loadActivity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("LPN Already Scanned");
                    builder.setMessage("LPN " + lpn + " has already been scanned!");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                    return;
                } else {
                    // When packed packages exist for the stop, the LPN must be one of them or be
                    // accepted as unpacked. A match records the label and marks the shipment
                    // pending. Pending blocks asset, part and child-LPN scans until the LPN is
                    // rescanned to close it. With no staged packages the LPN is accepted without
                    // this check.
                    if (loadActivity.getStagingDoc() != null && loadActivity.getStagingDoc().getPackages() != null && loadActivity.getStagingDoc().getPackages().length > 0) {
                        boolean found = false;
                        for (AdHocPackage ahp : loadActivity.getStagingDoc().getPackages()) {
                            if (ahp.getPACKAGE_LABEL().equals(lpn)) {
                                found = true;
                                loadActivity.getScannedLabels().add(ahp.getPACKAGE_LABEL());
                                loadActivity.setShipmentPending(true);
                                break;
                            }
                        }
                        if (!found) {
                            AppUtils.INSTANCE.alertUser(loadActivity);
                            if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_UNPACKED_PACKAGES()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Unpacked LPN");
                                builder.setMessage("The LPN you scanned wasn't packed. Do you want to continue manually loading?");
                                // Copied to a final local for the listener. Yes acts after
                                // onBarcodeScanned has already refreshed, so it marks the work
                                // unsaved and redraws the list itself.
                                final String unpackedLpn = lpn;
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addParentPackage(unpackedLpn, false, lpnPreamble);
                                        loadActivity.setConveyanceId(unpackedLpn);
                                        loadActivity.setShipmentSaved(false);
                                        refreshScanList();
                                    }
                                });
                                builder.setNegativeButton("No", null);
                                builder.show();
                                return;
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Unpacked Package");
                                builder.setMessage("You cannot load unpacked packages!");
                                builder.setPositiveButton("Ok", null);
                                builder.show();
                                return;
                            }
                        }
                    }
                    addParentPackage(lpn, false, lpnPreamble);
                    loadActivity.setConveyanceId(lpn);
                }
            }
            // Any accepted child or new parent marks the work unsaved, which keeps the dealer
            // spinner disabled on the next refresh.
            loadActivity.setShipmentSaved(false);
        }
    }

    /**
     * Follows handleLpnScan's new-parent and close paths for master labels, and also drives
     * loadInProgress. Opening a master sets it, so later LPN scans become its children; closing
     * clears it. The dealer spinner is locked when a master opens.
     */
    private void handleMasterLabelScan(String barcode) {
        String masterPreamble;
        final LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();

        masterPreamble = (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equalsIgnoreCase("null"))
                ? barcode.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length())
                : "";

        String master = LabelUtils.extractLabel(barcode, "Master");
        boolean checkMasterIgnore = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Master") != null)
                ? application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Master")
                : false;

        master = LocalDataStore.INSTANCE.stripCheckDigit(master, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("Master"), checkMasterIgnore);
        // Length limits apply after extraction and check-digit stripping. With min 10 and max 20,
        // a 9-character result is refused.
        if ((master.length() > application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_MAX_LENGTH()) || (master.length() < application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_MIN_LENGTH())) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Invalid Master Label");
            alert.setMessage("The master label you scanned doesn't appear to be a valid master label!");
            alert.setPositiveButton("Ok", null);
            alert.show();
            return;
        }

        // Scanning the current master label again closes it
        if ((loadActivity.getConveyanceId() != null) && ((loadActivity.getChildPackages().size() > 0) || loadActivity.isShipmentPending()) && loadActivity.getConveyanceId().equals(master)) {
            loadActivity.setConveyanceId(null);
            loadActivity.setLoadInProgress(false);
            loadActivity.getChildPackages().clear();
            loadActivity.setShipmentPending(false);
            return;
        }

        // Don't allow changing the conveyance without scanning assets
        if ((loadActivity.getConveyanceId() != null) && (loadActivity.getChildPackages().size() > 0) && !loadActivity.getConveyanceId().equals(master)) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Master Label Not Closed");
            alert.setMessage("You must close the previous master label (" + loadActivity.getConveyanceId() + ") with Assets / LPNs by scanning the master label again!");
            alert.setPositiveButton("Ok", null);
            alert.show();
            return;
        }

        // Validate that the master hasn't been scanned
        if (isParentScanned(master) || LabelUtils.isScannedAsParent(master)) {
            AppUtils.INSTANCE.alertUser(loadActivity);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Master Label Already Scanned");
            alert.setMessage("Master label " + master + " has already been scanned!");
            alert.setPositiveButton("Ok", null);
            alert.show();
            return;
        }

        else {
            // When packed packages exist for the stop, the master must be among them or be
            // accepted as unpacked. A match marks the shipment pending, so it must be rescanned to
            // close.
            if (loadActivity.getStagingDoc() != null && loadActivity.getStagingDoc().getPackages() != null && loadActivity.getStagingDoc().getPackages().length > 0) {
                boolean found = false;
                for (AdHocPackage ahp : loadActivity.getStagingDoc().getPackages()) {
                    if (ahp.getPACKAGE_LABEL().equals(master)) {
                        found = true;
                        loadActivity.getScannedLabels().add(ahp.getPACKAGE_LABEL());
                        loadActivity.setShipmentPending(true);
                        break;
                    }
                }

                if (!found) {
                    AppUtils.INSTANCE.alertUser(loadActivity);
                    if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_UNPACKED_PACKAGES()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Unpacked Master Label");
                        builder.setMessage("The master label you scanned wasn't packed. Do you want to continue manually loading?");
                        final String unpackedMaster = master;
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes runs after onBarcodeScanned has refreshed, so it opens the
                                // master, starts the load, locks the spinner and redraws on its
                                // own.
                                addParentPackage(unpackedMaster, true, masterPreamble);
                                loadActivity.setConveyanceId(unpackedMaster);
                                loadActivity.setLoadInProgress(true);
                                rootView.findViewById(R.id.spnDealer).setEnabled(false);
                                refreshScanList();
                            }
                        });
                        builder.setNegativeButton("No", null);
                        builder.show();
                        return;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Unpacked Package");
                        builder.setMessage("You cannot load unpacked packages!");
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                        return;
                    }
                }
            }

            addParentPackage(master, true, masterPreamble);

            loadActivity.setConveyanceId(master);
            loadActivity.setLoadInProgress(true);
            rootView.findViewById(R.id.spnDealer).setEnabled(false);
        }
    }

    /**
     * Spinner positions equal application.getDealers() indexes one-to-one. validateDealerScan and
     * onBarcodeScanned rely on that when they select a dealer by index.
     */
    private void setupDealerSpinner() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        for (Dealer dealer : application.getDealers()) {
            arrayAdapter.add(dealer.getDealerAlias());
        }

        Spinner sp = (Spinner) rootView.findViewById(R.id.spnDealer);
        sp.setAdapter(arrayAdapter);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
                // The activity's dealer is replaced only when a different object is chosen, so
                // reselecting the same dealer keeps its state; the staging fetch below still runs
                // again.
                if (loadActivity.getDealer() != application.getDealers().get(position)) {
                    loadActivity.setDealer(application.getDealers().get(position));
                }

                // Packed packages are fetched when packing is allowed, or when auto load is
                // allowed without load-only. Only the auto-load condition lets the fetch go on to
                // staging initiation and the auto-load dialog.
                if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_PACKING()
                        || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad()
                        && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly())) {
                    //get packed packages for this dealer
                    (new StagingFetchTask()).execute(loadActivity.getDealer().getStopDetailInstanceId());
                }

                refreshList(LoadFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts the spinner at the first dealer in the list.
        sp.setSelection(0);
    }

    /**
     * Rebuilds the expandable list from the current dealer's scanned parents: one group per parent
     * and one row per child. It returns without drawing while no dealer is set. A long press on a
     * row finds what to delete by matching the row's text.
     */
    private void refreshScanList() {
        final LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();

        if (loadActivity.getDealer() == null) {
            return;
        }

        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();
        TextView tvShipmentCount = (TextView) rootView.findViewById(R.id.lblLoadedShipment);
        // The Loaded Shipments label shows the count set by ShipmentLoadTask after a successful
        // submit.
        tvShipmentCount.setText("Loaded Shipments: " + String.valueOf(loadActivity.getDealer().getShipmentCount()));
        for (ParentPackage parent : loadActivity.getDealer().getScannedParentLPNs()) {
            Map<String, String> parentMap = new HashMap<>();
            parentMap.put("detail", parent.getParentPackageId());
            groupData.add(parentMap);

            List<Map<String, String>> children = new ArrayList<>();
            for (ChildPackage child : parent.getChildPackages()) {
                Map<String, String> childMap = new HashMap<>();

                if (child.isPart()) {
                    // Part rows read like "P100 (qty 3)". The long-press handler rebuilds this
                    // exact text to recognise them, so both formats must change together.
                    childMap.put("detail", child.getChildPackageId() + " (qty " + child.getPartQuantity() + ")");
                } else {
                    childMap.put("detail", child.getChildPackageId());
                }

                children.add(childMap);
            }
            childData.add(children);
        }

        // name of attribute in the map
        String[] parentFrom = new String[]{"detail"};
        int[] parentTo = new int[]{android.R.id.text1};

        String[] from = new String[]{"detail"};
        int[] to = new int[]{android.R.id.text1};

        // Both levels use the same single-text layout and map their "detail" value into text1.
        SimpleExpandableListAdapter simpleExpandableListAdapter = new SimpleExpandableListAdapter(getActivity(), groupData, android.R.layout.simple_expandable_list_item_1, parentFrom, parentTo, childData, android.R.layout.simple_expandable_list_item_1, from, to);
        final ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.expList);
        expandableListView.setAdapter(simpleExpandableListAdapter);
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView textView = view.findViewById(android.R.id.text1);
                ParentPackage parentToDelete = null;
                ChildPackage childToDelete = null;

                // The row position is not used. Every child of every parent is compared with the
                // pressed text, and the last match wins. A parent is chosen by its id only if no
                // child has matched in this or an earlier parent.
                for (ParentPackage parent : loadActivity.getDealer().getScannedParentLPNs()) {
                    for (ChildPackage child : parent.getChildPackages()) {
                        if (child.isPart()) {
                            if (textView.getText().toString().equals(child.getChildPackageId() + " (qty " + child.getPartQuantity() + ")")) {
                                childToDelete = child;
                                parentToDelete = parent;
                            }
                        } else {
                            if (textView.getText().toString().equals(child.getChildPackageId())) {
                                childToDelete = child;
                                parentToDelete = parent;
                            }
                        }
                    }
                    if (childToDelete == null && textView.getText().toString().equals(parent.getParentPackageId())) {
                        parentToDelete = parent;
                    }
                }

                // We have a child to delete
                if (childToDelete != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Are you sure you want to remove this child package?");
                    builder.setTitle("Remove Child");
                    final ParentPackage finalParentToDelete = parentToDelete;
                    final ChildPackage finalChildToDelete = childToDelete;
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On Yes the child is removed from its parent and the list is redrawn.
                            finalParentToDelete.getChildPackages().remove(finalChildToDelete);
                            refreshList(LoadFragment.this);
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
                // We have a parent to delete
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Are you sure you want to remove this package?");
                    builder.setTitle("Remove Package");
                    final ParentPackage finalParentToDelete = parentToDelete;
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On Yes the parent is removed from the dealer's scanned list together
                            // with its children.
                            loadActivity.getDealer().getScannedParentLPNs().remove(finalParentToDelete);
                            refreshList(LoadFragment.this);
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Every group is expanded so children stay visible after each rebuild.
        for (int i = 0; i < simpleExpandableListAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Compares parent ids on the current dealer only, by exact string equality.
     */
    private boolean isParentScanned(String barcode) {
        for (ParentPackage lpn : ((LoadMgrLoadActivity) getActivity()).getDealer().getScannedParentLPNs()) {
            if (lpn.getParentPackageId().equals(barcode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks for the conveyance number and ends in submitAdHocShipment unless the entry is blank
     * after trimming or the user cancels. A blank entry shows an alert and submits nothing.
     */
    private void showConveyanceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Conveyance Number");
        final EditText txtConveyance = new EditText(getActivity());
        builder.setView(txtConveyance);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (txtConveyance.getText().toString().trim().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("No Conveyance ID");
                    builder.setMessage("Please enter a Conveyance ID Number.");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
                else
                {
                    // Compared after trimming. On a mismatch, Yes stores the entry on the trip and
                    // No keeps the trip's number, and both confirm and submit. Example: trip
                    // "C100", entry " C200 ": Yes sends reference "C200", No sends "C100".
                    if (!getApplication(LoadFragment.this).getCurrentTrip().getCONVEYANCE_ID_NUMBER().equals(txtConveyance.getText().toString().trim()))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Confirmation");
                        builder.setMessage(String.format("The Conveyance you entered %s doesn't match with what is on the Trip %s. Do you want to override?", txtConveyance.getText(), getApplication(LoadFragment.this).getCurrentTrip().getCONVEYANCE_ID_NUMBER()));
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The trimmed text is stored, matching the comparison above.
                                getApplication(LoadFragment.this).getCurrentTrip().setCONVEYANCE_ID_NUMBER(txtConveyance.getText().toString().trim());
                                setConveyanceConfirmed(LoadFragment.this, true);
                                submitShipment(LoadFragment.this);

                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setConveyanceConfirmed(LoadFragment.this, true);
                                submitShipment(LoadFragment.this);
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        // An exact match confirms and submits without a prompt.
                        setConveyanceConfirmed(LoadFragment.this, true);
                        submitShipment(LoadFragment.this);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * The dealer can be changed only while the activity reports the shipment as saved;
     * handleLpnScan clears that flag when it records a parent or child.
     */
    public void updateDealerSpinnerEnabled(){
        rootView.findViewById(R.id.spnDealer).setEnabled(((LoadMgrLoadActivity) getActivity()).isShipmentSaved());
    }

    /**
     * Called through Refreshable: it reapplies the spinner lock, then redraws the scan list.
     */
    @Override
    public void refresh() {
        updateDealerSpinnerEnabled();
        refreshScanList();
    }

    /**
     * rootView must be assigned before setupDealerSpinner, which looks up the spinner through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_load_mgr_scan_list, container, false);
        setupDealerSpinner();
        return rootView;
    }

    /**
     * Barcode types are tested in a fixed order: dealer code, then asset, master label, LPN and
     * part. The first branch that matches wins, so this order decides the type when preambles
     * overlap. Each branch cuts the first preamble-length characters from the scan, and a scan
     * shorter than that preamble skips the branch.
     */
    public void onBarcodeScanned(String barcode) {
        LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
        String conveyance;

        // Surrounding whitespace is removed once here, so every later check and handler sees the
        // trimmed scan.
        conveyance = barcode.trim();

        // Dealer codes are tested first, by plain prefix. Switching dealers is refused once the
        // current dealer has any scanned parents, and also while a conveyance is open with
        // children.
        if (conveyance.startsWith(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_PREAMBLE())) {
            if (loadActivity.getDealer().getScannedParentLPNs().size() > 0) {
                AppUtils.INSTANCE.alertUser(loadActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Complete Load");
                builder.setMessage("You must complete the load for a dealer before changing dealers!");
                builder.setPositiveButton("Ok", null);
                builder.show();
                return;
            }
            // The current conveyance hasn't been closed with assets
            if ((loadActivity.getConveyanceId() != null) && (loadActivity.getChildPackages().size() > 0)) {
                AppUtils.INSTANCE.alertUser(loadActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Close LPN / Master Label");
                builder.setMessage("You must close the previous LPN / master label with assets by scanning the LPN / master label again!");
                builder.setPositiveButton("Ok", null);
                builder.show();
            } else {
                String dealer = LabelUtils.findDealerAlias(conveyance);
                if (dealer == null) {
                    AppUtils.INSTANCE.alertUser(loadActivity);
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Dealer Not Found");
                    alert.setMessage("Invalid Dealer for this Trip!");
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                } else {
                    // The alias is looked up in application.getDealers(), whose index is also the
                    // spinner position. Selecting it hands the switch to the spinner's listener,
                    // and the spinner is then locked. An alias not in the list changes nothing.
                    for (int i = 0; i < application.getDealers().size(); i++) {
                        if (application.getDealers().get(i).getDealerAlias().equals(dealer)) {
                            ((Spinner) rootView.findViewById(R.id.spnDealer)).setSelection(i);
                            rootView.findViewById(R.id.spnDealer).setEnabled(false);
                            return;
                        }
                    }
                }
            }
            // Dealer scans return before the list refresh at the end.
            return;
        }
        // If conveyance isn't a dealer code then treat it as a conveyance or LPN
        else {
            requireDealerSelected();

            // Asset test: the configured container preamble must contain the scan's first
            // CONTAINER_PREAMBLE_LENGTH characters, so the setting can hold several prefixes. With
            // preamble "AAAABBBB" and length 4, "BBBB123" is an asset.
            if (((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA"))
                            || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA"))
                            || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")))
                            && conveyance.length() >= application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()
                            && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE().contains(conveyance.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()))) {
                handleAssetScan(conveyance);
            } else if (((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA"))
                    || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML"))
                    || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")))
                    && conveyance.length() >= application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length()
                    && (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().contains(conveyance.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length())))) {
                // For master labels the prefix taken has exactly the preamble's length, so
                // contains amounts to an exact prefix match. validateDealerScan may switch
                // dealers, open a dialog or stop the scan before the handler runs.
                if (!validateDealerScan(conveyance, true)) {
                    return;
                }
                handleMasterLabelScan(conveyance);
            } else if (((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA"))
                    || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA"))
                    || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")))
                    && (((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null"))
                    && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y"))
                    || (conveyance.length() >= application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length() && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().contains(conveyance.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length()))))) {
                // The LPN branch also takes any remaining scan when the LPN preamble is "null" and
                // USING_PARTS is not "Y". The same dealer validation runs first.
                if (!validateDealerScan(conveyance, false)) {
                    return;
                }
                handleLpnScan(conveyance);
            } else if (((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA"))
                    || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA"))
                    || (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")))
                    && ((application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equalsIgnoreCase("null") &&
                    application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y")) ||
                    (conveyance.length() >= application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length() && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().contains(conveyance.substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length()))))
            ) {
                // Part Scan
                handlePartScan(conveyance);
            } else {
                // Reached when no type matches, including when the hierarchy lacks the matching
                // type. With PART_PREAMBLE "null" and USING_PARTS "Y", the branch above takes
                // every remaining scan as a part instead.
                AppUtils.INSTANCE.alertUser(loadActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Invalid Label");
                builder.setMessage("The label you scanned doesn't appear to be valid!");
                builder.setPositiveButton("Ok", null);
                builder.show();
                return;
            }
        }
        // Redraws after every master, LPN, asset or part scan that reached its handler, including
        // ones the handler refused; dialogs that act later redraw on their own.
        refreshScanList();
    }

    /**
     * Fetches only parent-level staged packages, for the stop passed as the single parameter and
     * for the application's customer. Exceptions become error code 1, as in ShipmentLoadTask.
     */
    private class StagingFetchTask extends AsyncTask<Integer, Void, FreightStagingResponse> {

        @Override
        protected FreightStagingResponse doInBackground(Integer... params) {

            FreightStagingRequest request = new FreightStagingRequest();
            request.setSTOP_DETAIL_INSTANCE_ID(params[0]);
            request.setCUSTOMER_ID(getApplication(LoadFragment.this).getCustomerId());
            request.setPARENT_ONLY(true);

            FreightStagingResponse response;
            try {
                response = BraroFenService.INSTANCE.getActiveFreightStagingPackagesForStop(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new FreightStagingResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
            }
            return response;
        }

        @Override
        protected void onPostExecute(FreightStagingResponse results) {
            final LoadMgrLoadActivity loadActivity = (LoadMgrLoadActivity) getActivity();
            if (results.getErrorCode() > 0) {
                if (isHidden()) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error");
                alert.setMessage("Error for " + "getActiveFreightStagingPackagesForStop" + "\n" + results.getErrorMessage());
                alert.setPositiveButton("Ok", null);
                alert.show();
            } else {
                // The fetched doc replaces any earlier one on the activity. It becomes the list
                // that LPN and master scans, the auto-load dialog and submitAdHocShipment read.
                // Initiation follows only for auto load without load-only, so packing-only setups
                // stop here.
                loadActivity.setStagingDoc(results.getFreightStagingDoc());
                if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad()
                        && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly()
                ) {
                    (new StagingInitiateTask()).execute(loadActivity.getDealer().getStopDetailInstanceId());
                }
            }

        }

    }

    /**
     * Starts staging for the stop. On success it stores the returned delivery id on the current
     * dealer and then opens the auto-load dialog, so that dialog appears only after both
     * background calls succeed.
     */
    private class StagingInitiateTask extends AsyncTask<Integer, Void, FreightStagingResponse> {

        @Override
        protected FreightStagingResponse doInBackground(Integer... params) {
            FreightStagingInitiateDoc stagingInitiateDoc = new FreightStagingInitiateDoc();
            stagingInitiateDoc.setAUTHOR(getApplication(LoadFragment.this).getUserName());
            stagingInitiateDoc.setAUTHORIsNull(false);
            stagingInitiateDoc.setBUSINESS_UNIT_ID(getApplication(LoadFragment.this).getUser().getSelectedBU().getBUSINESS_UNIT_ID());
            stagingInitiateDoc.setCUSTOMER_ID(getApplication(LoadFragment.this).getCustomerId());
            stagingInitiateDoc.setCUSTOMER_IDIsNull(false);
            stagingInitiateDoc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
            stagingInitiateDoc.setHANDHELD_EQUIPMENT_IDIsNull(false);
            stagingInitiateDoc.setSHIPFROM_ALIAS(getApplication(LoadFragment.this).getAliasUpper());
            stagingInitiateDoc.setSHIPFROM_ALIASIsNull(false);
            stagingInitiateDoc.setSTOP_DETAIL_INSTANCE_ID(params[0]);
            stagingInitiateDoc.setSTOP_DETAIL_INSTANCE_IDIsNull(false);
            stagingInitiateDoc.setTRIP_INSTANCE_ID(getApplication(LoadFragment.this).getCurrentTrip().getTRIP_INSTANCE_ID());
            stagingInitiateDoc.setTRIP_INSTANCE_IDIsNull(false);

            FreightStagingRequest request = new FreightStagingRequest();
            request.setFreightStagingInitateDoc(stagingInitiateDoc);

            FreightStagingResponse response;
            try {
                response = BraroFenService.INSTANCE.initiateFreightStaging(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new FreightStagingResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
            }
            return response;
        }

        @Override
        protected void onPostExecute(FreightStagingResponse results) {

            if (results.getErrorCode() > 0) {
                if (isHidden()) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error");
                alert.setMessage("Error for " + "initiateFreightStaging" + "\n" + results.getErrorMessage());
                alert.setPositiveButton("Ok", null);
                alert.show();
            } else {
                ((LoadMgrLoadActivity) getActivity()).getDealer().setFreightStagingDeliveryId(results.getFreightStagingInitateResultDoc().getFREIGHT_STAGING_DELIVERY_ID());
                // The auto-load dialog opens only after the delivery id has been stored on the
                // dealer.
                openAutoLoadDialog(LoadFragment.this);
            }

        }

    }

    /**
     * These package-level static helpers forward to the given instance's private field or method.
     * The anonymous listeners and inner tasks reach them through LoadFragment.this.
     */
    static BraroFenApplication getApplication(LoadFragment instance){
        return instance.application;
    }
    static void setConveyanceConfirmed(LoadFragment instance, boolean value){
        instance.conveyanceConfirmed = value;
    }

    /**
     * Returns the new child so callers can also add it to the activity's open child list.
     */
    static ChildPackage addChildPackageFor(LoadFragment instance, String conveyanceId,String value, boolean isPart, int qty, boolean isAsset, String preamble){
        return instance.addChildPackage(conveyanceId, value, isPart, qty, isAsset, preamble);
    }
    static void openAutoLoadDialog(LoadFragment instance){
        instance.showAutoLoadDialog();
    }
    /**
     * Runs the full LPN handling without dealer validation; the dealer validation dialog uses it
     * after its own check.
     */
    static void scanLpnFrom(LoadFragment instance, String value){
        instance.handleLpnScan(value);
    }
    /**
     * Runs the full master-label handling without dealer validation; the dealer validation dialog
     * uses it after its own check.
     */
    static void scanMasterLabelFrom(LoadFragment instance, String value){
        instance.handleMasterLabelScan(value);
    }

    static void refreshList(LoadFragment instance){
        instance.refreshScanList();
    }

    static void openConveyanceDialog(LoadFragment instance){
        instance.showConveyanceDialog();
    }

    /**
     * Builds and posts the shipment for the current dealer; the conveyance flag must already be
     * set as wanted.
     */
    static void submitShipment(LoadFragment instance){
        instance.submitAdHocShipment();
    }

}
