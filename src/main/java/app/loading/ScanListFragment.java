/*
 * Turns each scanned label string into an entry in the selected dealer's list of parent packages
 * (master labels and LPNs) and their child packages (LPNs, assets and parts), and shows that list
 * as a fully expanded two-level view. handleScan is the entry point. It picks a handler from the
 * label's preamble and the SCAN_HIERARCHY codes in the application's load manager config, runs
 * validateDealer first for master labels and LPNs, and then redraws the list. The scan state lives
 * on LoadMgrPackActivity: the current dealer, the id of the open parent (deliveryId), the list of
 * children added to that parent, and an upload-in-progress flag. Scanning the open parent again
 * after it has children closes it. Choosing a dealer in the spinner sets that state and may start
 * InitiateStagingTask, whose result enables or disables the activity's save and reset buttons.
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
import corp.logistics.matrixmobilescan.DomainObjects.ChildPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingInitiateDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingInitiateResultDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingResponse;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;
import corp.logistics.matrixmobilescan.LoadManager.LoadMgrPackActivity;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This {@link Fragment} displays the list of scanned labels.
 */
public class ScanListFragment extends Fragment implements Refreshable {

    /**
     * Hook for Refreshable, called first by refresh(). It has no work to do here, so a refresh
     * only rebuilds the list.
     */
    public void prepareRefresh() {
        // nothing to prepare before a refresh
    }

    /**
     * Application singleton read throughout the class: the load manager config document, the
     * trip's dealer list, and the user, customer and trip data sent with the staging request.
     */
    private BraroFenApplication app = BraroFenApplication.getInstance();

    /**
     * Layout inflated in onCreateView. The dealer spinner and the expandable list are both looked
     * up through it, so every scan and list method needs the view to exist first.
     */
    private View rootView;

    /**
     * Appends a new child to the parent in the activity's current dealer whose id equals
     * deliveryId, and returns it so the caller can also put it on the activity's open-child list.
     * Parts carry their quantity, while LPNs and assets pass 0. The preamble is stored exactly as
     * the caller cut it.
     */
    private ChildPackage addChildPackage(String deliveryId, String childPackageId, boolean isPart, int partQuantity, boolean isAsset, String labelPreamble) {
        ParentPackage parentPackage = findParentPackage(((LoadMgrPackActivity)getActivity()).getDealer(), deliveryId);
        ChildPackage childPackage = new ChildPackage();
        childPackage.setChildPackageId(childPackageId);
        childPackage.setPart(isPart);
        childPackage.setAsset(isAsset);
        childPackage.setPartQuantity(partQuantity);
        childPackage.setPreamble(labelPreamble);
        parentPackage.getChildPackages().add(childPackage);

        return childPackage;
    }

    /**
     * Creates a parent package record and appends it to the current dealer's scanned list. It does
     * no duplicate check itself; scanLpn and scanMasterLabel run isParentPackageScanned and
     * LabelUtils.isScannedAsParent before calling it.
     */
    private void addParentPackage(String scannedLpn, boolean isMaster, String labelPreamble) {
        ParentPackage parentPackage = new ParentPackage();
        parentPackage.setParentPackageId(scannedLpn);
        parentPackage.setMaster(isMaster);
        parentPackage.setPreamble(labelPreamble);

        ((LoadMgrPackActivity)getActivity()).getDealer().getScannedParentLPNs().add(parentPackage);
    }

    /**
     * Decides whether a master label or LPN may be used with the current dealer, and returns false
     * when the caller must stop handling the scan. A dealer segment is cut from the label when the
     * selection method ('M', 'L' or 'LM') and the preamble allow it. A match on the exclusion
     * expression can skip the check or hand the label to a dialog. Otherwise the segment is looked
     * up among the trip's dealers, and the dealer may be switched here as a side effect.
     */
    private boolean validateDealer(String scannedLabelId, boolean isMasterLabel) {
        // check the dealer encoded in the label against the selected dealer
        LoadMgrPackActivity activity = ((LoadMgrPackActivity)getActivity());

        // Starts as the whole label and changes only if one of the branches below cuts a segment.
        // The final equality test relies on this to tell whether a segment was taken.
        String labelToUse = scannedLabelId;

        if (isMasterLabel &&
                (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("M") ||
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("LM")) &&
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equals(scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length())))
        {
            // The segment starts after the master preamble plus the configured start offset. For
            // example, a preamble 'MS' (length 2) with start 3 and length 4 gives substring(5, 9),
            // so 'MS123DLR1XYZ' yields 'DLR1'.
            labelToUse = scannedLabelId.substring(app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_MASTER_LABEL_START() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length(), app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_MASTER_LABEL_START() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_MASTER_LABEL_LENGTH() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length());
        }
        else if (!isMasterLabel &&
                (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("L") ||
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("LM")) &&
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equals(scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length())))
        {
            // Same cut for an LPN that begins with the LPN preamble: the start offset and the
            // length are measured from the end of that preamble.
            labelToUse = scannedLabelId.substring(app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length(), app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_LENGTH() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length());
        }
        else if (!isMasterLabel &&
                (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("L") ||
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_SELECTION_METHOD().equals("LM")) &&
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null"))
        {
            // When LPN_PREAMBLE holds the literal text 'null', offsets count from the start of the
            // label. With start 2 and length 3, 'AB123XY' yields '123'.
            labelToUse = scannedLabelId.substring(app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START(), app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_START() + app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_SCAN_LPN_LENGTH());
        }

        // The text 'null' turns the exclusion check off. The pattern is tested with find(), so a
        // match anywhere counts. It runs against the cut segment, or against the whole label when
        // nothing was cut.
        if (!app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().equalsIgnoreCase("null")) {
            Pattern p = Pattern.compile(app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION());
            Matcher matcher = p.matcher(labelToUse);
            if (matcher.find()) {
                // anything that matches the exclusion expression
                if (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION().equals("NA")) {
                    // Action 'NA' accepts an excluded label at once, with no dealer lookup.
                    return true;
                }
                else {
                    // show dialog to change the dealer or enter a dealer
                    showDealerValidationDialog(scannedLabelId);

                    // Any other action hands the whole label to the validation dialog. That dialog
                    // routes the label again on OK, so false here only ends the current pass.
                    return false;
                }
            }
        }

        // The dealer lookup happens only when a segment was cut. A label with no dealer segment
        // falls through to the final true.
        if (!labelToUse.equals(scannedLabelId)) {
            int index = LabelUtils.findDealerIndex(labelToUse);

            // A result of -1 from LabelUtils.findDealerIndex is treated as no trip dealer matching
            // the segment. The label is refused with an alert.
            if (index == -1) {
                AppUtils.INSTANCE.alertUser(activity);
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("Invalid Dealer");
                dlgAlert.setMessage(String.format("The %s you scanned doesn't have a valid dealer for this trip!", (isMasterLabel) ? "master label" : "LPN"));
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();

                return false;
            }
            else {
                // The index goes straight into app.getDealers(). This is the same list, in the
                // same order, that setupDealerSpinner used to fill the spinner, so the index is
                // also a valid spinner position.
                Dealer dealer = app.getDealers().get(index);

                // Dealers are compared by reference, so "different" means a different object from
                // the dealer list.
                if (activity.getDealer() == null || activity.getDealer() != null && activity.getDealer() != dealer) {
                    // Reads the dealer that the spinner currently shows, by the same
                    // position-to-index mapping.
                    Dealer otherDealer = app.getDealers().get(((Spinner) rootView.findViewById(R.id.spnDealer)).getSelectedItemPosition());

                    // The label's dealer is adopted when nothing conflicts: the spinner already
                    // shows it, there is no current dealer, or the current dealer has no scanned
                    // parents yet. setSelection moves the spinner to match, which can also trigger
                    // its selection listener.
                    if (otherDealer == null || otherDealer == dealer || activity.getDealer() == null || activity.getDealer().getScannedParentLPNs().size() <= 0) {
                        // select the label's dealer
                        activity.setDealer(dealer);
                        ((Spinner) rootView.findViewById(R.id.spnDealer)).setSelection(index);

                        // An LPN that caused a dealer switch is refused when the hierarchy has MA
                        // or ML but no LA. Because 'MLA' contains 'LA', a hierarchy of 'MLA'
                        // returns true here, while 'ML' returns false and the LPN is not recorded
                        // in this pass.
                        if (!isMasterLabel && (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")) && !app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA"))
                        {
                            // means we need to return false for this LPN
                            return false;
                        }
                        else {
                            return true;
                        }
                    }
                    else {
                        // alert the user we have a dealer conflict
                        AppUtils.INSTANCE.alertUser(activity);
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                        dlgAlert.setTitle("Invalid Dealer");
                        dlgAlert.setMessage(String.format("The %s you scanned doesn't have the same dealer as the one you're currently using!", (isMasterLabel) ? "master label" : "LPN"));
                        dlgAlert.setPositiveButton("Ok", null);
                        dlgAlert.show();

                        // A dealer conflict leaves both the current dealer and the spinner
                        // unchanged.
                        return false;
                    }
                }

                // if they're the same, return true
                return true;
            }
        }

        // no dealer part was taken from the label, nothing to check
        return true;
    }

    /**
     * Shows a warning dialog when the activity has no dealer yet. It only informs the user and
     * returns nothing.
     */
    private void checkDealerSelected()
    {
        // check for a dealer having been selected
        if (((LoadMgrPackActivity)getActivity()).getDealer() == null) {
            AppUtils.INSTANCE.alertUser(getActivity());
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("No Dealer Selected");
            dlgAlert.setMessage("You need to select a dealer first!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
        }
    }

    /**
     * Linear search over every child of every parent of the current dealer, comparing ids with
     * equals. Used to refuse a second child scan of the same asset or LPN.
     */
    private boolean containsChildPackage(String scannedLayerId) {
        for (ParentPackage deliveryId : ((LoadMgrPackActivity)getActivity()).getDealer().getScannedParentLPNs()) {
            for (ChildPackage layerId : deliveryId.getChildPackages()) {
                if (layerId.getChildPackageId().equals(scannedLayerId)) return true;
            }
        }

        return false;
    }

    /**
     * Returns the first parent of the given dealer whose id equals deliveryId, or null when none
     * matches.
     */
    private ParentPackage findParentPackage(Dealer dealer, String deliveryId) {
        for (ParentPackage layerId : dealer.getScannedParentLPNs()) {
            if (layerId.getParentPackageId().equals(deliveryId))
                return layerId;
        }

        return null;
    }

    /**
     * Scans part - part is treated as a child item.
     * @param scannedLabelId    the scanned label id
     */
    private void scanPart(String scannedLabelId) {
        LoadMgrPackActivity activity = (LoadMgrPackActivity) getActivity();

        // The preamble stays empty when PART_PREAMBLE is the text 'null'. Otherwise it is the
        // label's first PART_PREAMBLE-length characters, and it is stored with the part.
        String preamble = "";
        if (!app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equalsIgnoreCase("null")) {
            preamble = scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length());
        }

        // The part id is extracted with the 'Asset' key, and the check-digit settings on the next
        // lines are also looked up under 'Asset'.
        String partId = LabelUtils.extractLabel(scannedLabelId, "Asset");
        // A missing 'Asset' entry in the ignore map counts as false. The cast unboxes the stored
        // value.
        boolean checkDigitIgnore = (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Asset") != null) ? (boolean)app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Asset") : false;
        partId = LocalDataStore.INSTANCE.stripCheckDigit(partId, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("Asset"), checkDigitIgnore);

        // A part needs an open parent. Without one, only the alert is shown and nothing is
        // recorded.
        if (activity.getDeliveryId() == null) {
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("No LPN / Master Label");
            dlgAlert.setMessage("Parts must be assigned to an LPN or master label!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
        }
        else if (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_QUANTITY_ASSIGNMENT().equals("Automatic")) {
            ChildPackage part = addChildPackage(activity.getDeliveryId(), partId, true, 1, false, preamble);
            activity.getChildPackages().add(part);
        }
        else {
            // prompt for the quantity
            showPartQuantityDialog(partId, preamble);
        }
    }

    /**
     * Records an asset as a child of the open parent. The whole label is used, with no extraction
     * step; only the container check-digit settings are applied to it.
     */
    private void scanAsset(String scannedLabelId) {
        // The container settings decide whether a check digit is present and whether it is
        // ignored. They are read as booleans, unlike the per-type map used for parts, LPNs and
        // master labels.
        String assetId = LocalDataStore.INSTANCE.stripCheckDigit(scannedLabelId, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONTAINER_PREAMBLE_USES_CHECK_DIGIT(), app.getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONTAINER_PREAMBLE_IGNORE_CHECK_DIGIT());

        // need to check that the asset hasn't already been scanned
        if (containsChildPackage(assetId) || LabelUtils.isScannedAsChild(assetId))
        {
            // that asset is already scanned so need to let the user know
            AppUtils.INSTANCE.alertUser(getActivity());
            // Both duplicate checks run before the open-parent check, covering the current
            // dealer's children and LabelUtils.isScannedAsChild.
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("Asset Already Scanned");
            dlgAlert.setMessage("Asset " + assetId + " has already been scanned!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();

            return;
        }

        // An asset can only join an open parent package.
        if (((LoadMgrPackActivity) getActivity()).getDeliveryId() == null) {
            // no LPN scanned
            AppUtils.INSTANCE.alertUser(getActivity());
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("No LPN / Master Label");
            dlgAlert.setMessage("Assets must be assigned to an LPN / master label!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
            return;
        }
        else {
            // The preamble is the asset id's first CONTAINER_PREAMBLE_LENGTH characters. The child
            // is added both under the parent record and to the activity's open-child list, and the
            // size of that list is what later lets a rescan of the parent close it.
            ChildPackage asset = addChildPackage(((LoadMgrPackActivity) getActivity()).getDeliveryId(), assetId, false, 0, true, assetId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()));
            ((LoadMgrPackActivity) getActivity()).getChildPackages().add(asset);
        }
    }

    /**
     * Handles an LPN in one of two modes. While a master label is open (upload in progress), the
     * LPN becomes one of its children. Otherwise the LPN is opened as a new parent, or closed if
     * it is the open parent and already has children.
     */
    private void scanLpn(String scannedLabelId) {
        LoadMgrPackActivity activity = (LoadMgrPackActivity) getActivity();

        // The preamble is empty when LPN_PREAMBLE is the text 'null'; otherwise it is the label's
        // first LPN_PREAMBLE-length characters.
        String preamble = "";
        if (!app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null")) {
            preamble = scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length());
        }

        String lpnId = LabelUtils.extractLabel(scannedLabelId, "LPN");
        // A missing 'LPN' entry in the ignore map counts as false.
        boolean checkDigitIgnore = (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("LPN") != null) ? (boolean)app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("LPN") : false;
        lpnId = LocalDataStore.INSTANCE.stripCheckDigit(lpnId, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("LPN"), checkDigitIgnore);

        // The length bounds apply to the id after extraction and check-digit stripping. With min 8
        // and max 12, ids of 8 to 12 characters pass.
        if (lpnId.length() > app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_MAX_LENGTH() ||
                lpnId.length() < app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_MIN_LENGTH()) {
            // not a valid LPN label
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("Invalid LPN Label");
            dlgAlert.setMessage("The LPN label you scanned doesn't appear to be a valid LPN label!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
            return;
        }

        // Under an ML or MLA hierarchy an LPN cannot stand alone, so a master label must be open
        // first.
        if (activity.getDeliveryId() == null && (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML"))) {
            // no master label scanned
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("No Master Label");
            dlgAlert.setMessage("LPN's must be assigned to a master label!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
            return;
        }

        // In this class the upload flag is set only when a master label opens, so this branch adds
        // the LPN as a child of the open master.
        if (activity.isUploadInProgress()) {
            // need to check that the LPN hasn't already been scanned as a child
            if (containsChildPackage(lpnId) || LabelUtils.isScannedAsChild(lpnId))
            {
                // that LPN is already scanned so need to let the user know
                AppUtils.INSTANCE.alertUser(activity);
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("LPN Already Scanned");
                dlgAlert.setMessage("LPN " + lpnId + " has already been scanned!");
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();

                return;
            }

            // in upload, so add as a child
            ChildPackage lpn = addChildPackage(activity.getDeliveryId(), lpnId, false, 0, false, preamble);
            // The LPN is recorded both under the master's parent record (through addChildPackage)
            // and in the activity's open-child list.
            activity.getChildPackages().add(lpn);
        }
        else {
            // if we have a lpn that's set and an ID matching what we just scanned we need to reset the LPN
            if (activity.getDeliveryId() != null && activity.getChildPackages().size() > 0 && activity.getDeliveryId().equals(lpnId)) {
                // clear the LPN and child list and leave
                activity.setDeliveryId(null);
                // Rescanning the open LPN once it has children closes it. The open id is cleared
                // and the open-child list emptied, while the parent record and its children stay
                // with the dealer.
                activity.getChildPackages().clear();
                return;
            }

            if (activity.getDeliveryId() != null && activity.getChildPackages().size() > 0 && activity.getDeliveryId().equals(lpnId) == false) {
                // can't scan a new LPN until the previous one closed with assets
                AppUtils.INSTANCE.alertUser(activity);
                // A different LPN is refused while the open one has children. An open LPN with no
                // children is simply replaced when the next LPN is scanned.
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("LPN Not Closed");
                dlgAlert.setMessage("You must close the previous LPN (" + activity.getDeliveryId() + ") with Assets by scanning the LPN again!");
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();

                return;
            }

            // The duplicate check covers this dealer's parents and LabelUtils.isScannedAsParent.
            if (isParentPackageScanned(lpnId) || LabelUtils.isScannedAsParent(lpnId)) {
                // need to let the user know that the LPN label has already been scanned
                AppUtils.INSTANCE.alertUser(activity);
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("LPN Already Scanned");
                dlgAlert.setMessage("LPN " + lpnId + " has already been scanned!");
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();
                return;
            }

            // else set new LPN
            addParentPackage(lpnId, false, preamble);
            // The new LPN becomes the open parent that later assets and parts attach to.
            activity.setDeliveryId(lpnId);
        }

        // Reached after any accepted LPN, whether added as a child or opened as a parent. It turns
        // off user changes to the dealer spinner.
        rootView.findViewById(R.id.spnDealer).setEnabled(false);
    }

    /**
     * Opens or closes a master label as a parent. Opening one also switches on upload mode, so
     * that LPNs scanned afterwards become its children.
     */
    private void scanMasterLabel(String scannedLabelId) {
        LoadMgrPackActivity activity = (LoadMgrPackActivity) getActivity();

        // The preamble is empty when MASTER_LABEL_PREAMBLE is the text 'null'.
        String preamble = "";
        if (!app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equalsIgnoreCase("null")) {
            preamble = scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length());
        }

        String masterId = LabelUtils.extractLabel(scannedLabelId, "Master");
        // A missing 'Master' entry in the ignore map counts as false.
        boolean checkDigitIgnore = (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Master") != null) ? (boolean)app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT_IGNORE_CHECK_DIGIT().get("Master") : false;
        masterId = LocalDataStore.INSTANCE.stripCheckDigit(masterId, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCHECK_DIGIT().contains("Master"), checkDigitIgnore);

        // The length bounds apply to the stripped id, with the same inclusive test as for LPNs.
        if (masterId.length() > app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_MAX_LENGTH() ||
                masterId.length() < app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_MIN_LENGTH()) {
            // not a valid master label
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("Invalid Master Label");
            dlgAlert.setMessage("The master label you scanned doesn't appear to be a valid master label!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
            return;
        }

        // Rescanning the open master once it has children closes it and ends upload mode, so later
        // LPNs open as parents again.
        if (activity.getDeliveryId() != null && activity.getChildPackages().size() > 0 && activity.getDeliveryId().equals(masterId)) {
            // clear the master label and child list and leave
            activity.setDeliveryId(null);
            activity.setUploadInProgress(false);
            activity.getChildPackages().clear();
            return;
        }

        // A different master label is refused while the open parent has children. An open parent
        // with no children is replaced.
        if (activity.getDeliveryId() != null && activity.getChildPackages().size() > 0 && activity.getDeliveryId().equals(masterId) == false) {
            // can't scan a new master label until the other is closed
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("Master Label Not Closed");
            dlgAlert.setMessage("You must close the previous master label (" + activity.getDeliveryId() + ") with Assets / LPNs by scanning the master label again!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();

            return;
        }

        // The duplicate check covers this dealer's parents and LabelUtils.isScannedAsParent.
        if (isParentPackageScanned(masterId) || LabelUtils.isScannedAsParent(masterId)) {
            // show message to user, already scanned
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("Master Label Already Scanned");
            dlgAlert.setMessage("Master label " + masterId + " has already been scanned!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();
            return;
        }

        // else set new master label
        addParentPackage(masterId, true, preamble);
        // The new master becomes the open parent, and the upload flag set next makes scanLpn
        // attach LPNs to it.
        activity.setDeliveryId(masterId);
        activity.setUploadInProgress(true);

        // Turns off user changes to the dealer spinner once a master label is open.
        rootView.findViewById(R.id.spnDealer).setEnabled(false);
    }

    /**
     * Entry point for Refreshable. It runs prepareRefresh and then rebuilds the list from the
     * current dealer's data.
     */
    @Override
    public void refresh() {
        prepareRefresh();

        populateExpandableList();
    }

    /**
     * Inflates the layout and fills the dealer spinner. The activity's dealer is then set by the
     * spinner listener, based on the initial selection made in setupDealerSpinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_load_mgr_scan_list, container, false);

        setupDealerSpinner();

        return rootView;
    }

    /**
     * Each spinner position equals an index into app.getDealers(). validateDealer and handleScan
     * rely on this when they call setSelection with a dealer index.
     */
    private void setupDealerSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        for (Dealer dealer: app.getDealers()) {
            adapter.add(dealer.getDealerAlias());
        }
        ((Spinner) rootView.findViewById(R.id.spnDealer)).setAdapter(adapter);
        ((Spinner) rootView.findViewById(R.id.spnDealer)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // set the selected dealer
                ((LoadMgrPackActivity)getActivity()).setDealer(app.getDealers().get(position));
                // Staging starts when packing is allowed, or when auto-load is allowed and
                // load-only is not.
                if (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_PACKING() || (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad() && !app.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly())) {
                    // start the staging initiation
                    new InitiateStagingTask().execute(((LoadMgrPackActivity) getActivity()).getDealer().getStopDetailInstanceId());
                }
                // Redraws the list for the chosen dealer's packages.
                populateExpandableList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ((Spinner) rootView.findViewById(R.id.spnDealer)).setSelection(0);
    }

    /**
     * Builds a new adapter on each call from the current dealer's parents. Parents become groups
     * and their children become rows, each under the key 'detail' and bound to text1. A part row
     * shows its quantity, for example 'P100 (qty 3)'. Every group is expanded afterwards.
     */
    private void populateExpandableList() {
        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();

        for (ParentPackage parent : ((LoadMgrPackActivity)getActivity()).getDealer().getScannedParentLPNs()) {
            Map<String, String> curGroupMap = new HashMap<String, String>();
            curGroupMap.put("detail", parent.getParentPackageId());

            List<Map<String, String>> childDataItem = new ArrayList<>();
            for (ChildPackage child : parent.getChildPackages()) {
                Map<String, String> curChildMap = new HashMap<String, String>();
                if (child.isPart()) {
                    curChildMap.put("detail", child.getChildPackageId() + " (qty " + child.getPartQuantity() + ")");
                }
                else {
                    curChildMap.put("detail", child.getChildPackageId());
                }
                childDataItem.add(curChildMap);
            }
            groupData.add(curGroupMap);
            childData.add(childDataItem);
        }

        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                getActivity(),
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] {"detail" },
                new int[] {android.R.id.text1 },
                childData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] {"detail"},
                new int[] {android.R.id.text1});

        ExpandableListView expList = (ExpandableListView) rootView.findViewById(R.id.expList);
        expList.setAdapter(adapter);
        // Groups start collapsed in a new adapter, so each one is expanded explicitly.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expList.expandGroup(i);
        }
    }

    /**
     * Returns true when any parent of the current dealer has an id equal to the given id.
     */
    private boolean isParentPackageScanned(String scannedLayerId) {
        for (ParentPackage deliveryId : ((LoadMgrPackActivity)getActivity()).getDealer().getScannedParentLPNs()) {
            if (deliveryId.getParentPackageId().equals(scannedLayerId))
                return true;
        }

        return false;
    }

    /**
     * labelToUse is the whole scanned label, and the OK handler routes it again.
     * CONFIRM pre-fills the current dealer, SELECT shows a dealer spinner and INPUT shows an empty
     * text field.
     */
    private void showDealerValidationDialog(String labelToUse) {
        // The configured action decides both the layout set up here and the check made in the OK
        // handler, which reads the same config value again.
        Dealer currentDealer = ((LoadMgrPackActivity)getActivity()).getDealer();
        View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_dealer_validation, null);

        ((TextView)v.findViewById(R.id.lblCurrentDealer)).setText(currentDealer.getDealerAlias());
        TextView txtDealer = ((TextView)v.findViewById(R.id.txtDealer));
        Spinner spnDealer = (Spinner)v.findViewById(R.id.spnDealer);

        // Any action other than the three cases leaves the layout's defaults, and the OK handler's
        // default branch then refuses.
        switch (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION()) {
            case "CONFIRM":
                txtDealer.setText(currentDealer.getDealerAlias());
                break;

            case "SELECT":
                spnDealer.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
                // Position 0 is the placeholder, so dealer indices are shifted by one; the OK
                // handler subtracts 1 to get back to app.getDealers().
                adapter.add("- Not Selected -");
                for (Dealer dealer: app.getDealers()) {
                    adapter.add(dealer.getDealerAlias());
                }
                spnDealer.setAdapter(adapter);
                break;

            case "INPUT":
                txtDealer.setVisibility(View.VISIBLE);
                break;
        }

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setView(v);
        dlgAlert.setTitle("Dealer Validation");
        dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Views are looked up again from v inside the listener, through the captured
                // layout.
                TextView txtDealer = ((TextView)v.findViewById(R.id.txtDealer));
                Spinner spnDealer = (Spinner)v.findViewById(R.id.spnDealer);
                boolean canContinue = true;

                switch (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION()) {
                    // The typed alias is compared without regard to case, so 'dlr1' matches the
                    // current dealer 'DLR1'.
                    case "INPUT":
                        // make sure that the entered dealer is the one currently selected
                        if (!txtDealer.getText().toString().equalsIgnoreCase(currentDealer.getDealerAlias())) {
                            canContinue = false;
                        }
                        break;

                    // Position 2 maps to app.getDealers().get(1). The selected dealer must be the
                    // same object as the activity's dealer, and position 0 always fails.
                    case "SELECT":
                        // make sure that spnDealer is set and if set that the selected dealer is the same as the one we're using
                        // (position 0 is the "- Not Selected -" entry)
                        if (spnDealer.getSelectedItemPosition() <= 0 || app.getDealers().get(spnDealer.getSelectedItemPosition() - 1) != ((LoadMgrPackActivity)getActivity()).getDealer()) {
                            canContinue = false;
                        }
                        break;

                    case "CONFIRM":
                        break;

                    default:
                        canContinue = false;
                        break;
                }

                // On a mismatch the label is not routed. Only the alert is shown, and the scan
                // ends there.
                if (!canContinue) {
                    AppUtils.INSTANCE.alertUser(getActivity());
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    dlg.setMessage("The dealer you entered doesn't match currently selected!");
                    dlg.setTitle("Invalid Dealer");
                    dlg.setPositiveButton("Ok", null);
                    dlg.show();
                    return;
                }

                // After the check passes, the whole label is routed again. Calling scanMasterLabel
                // or scanLpn directly, rather than handleScan, keeps validateDealer, and so this
                // dialog, from running again for the same label.
                if (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") ||
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") ||
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML") ||
                        app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLLA")) {

                    if (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equals(labelToUse.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length())))
                    {
                        // A matching master preamble takes priority, and the return stops any LPN
                        // routing for the same label.
                        scanMasterLabel(labelToUse);
                        return;
                    }
                }

                // The LPN routing repeats handleScan's LPN test, with 'MLLA' added to the
                // hierarchy codes.
                if (app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLLA")) {

                    // either set to null or equals the LPN indicators
                    if ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null") && !app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y")) || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equals(labelToUse.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length())))
                    {
                        scanLpn(labelToUse);
                    }
                }
            }
        });

        // Cancel dismisses the dialog, so the label is neither routed nor recorded.
        dlgAlert.setNegativeButton("Cancel", null);
        dlgAlert.show();
    }

    /**
     * Asks for a part quantity and records the part under the open parent only after a valid
     * entry.
     */
    private void showPartQuantityDialog(String partNumber, String preamble) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_part_quantity, null);
        ((TextView)v.findViewById(R.id.lblPartNumber)).setText(partNumber);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setView(v);
        dlgAlert.setTitle("Part Quantity");
        dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadMgrPackActivity activity = (LoadMgrPackActivity) getActivity();
                String quantityText = ((EditText) v.findViewById(R.id.txtQuantity)).getText().toString();

                // Empty text closes the dialog with nothing recorded and no alert.
                if (!quantityText.isEmpty()) {
                    // Non-numeric text, or a number outside the int range, counts as an invalid
                    // quantity.
                    int enteredQuantity;
                    try {
                        // '12' gives 12. '0', '-3', 'abc' and '99999999999' (too large for int)
                        // all end up at 0 or below and are refused.
                        enteredQuantity = Integer.parseInt(quantityText);
                    } catch (NumberFormatException e) {
                        enteredQuantity = 0;
                    }
                    if (enteredQuantity <= 0) {
                        // not a valid quantity
                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        dlg.setTitle("Invalid Quantity");
                        dlg.setMessage("You must enter a valid quantity!");
                        dlg.setPositiveButton("Ok", null);
                        dlg.show();
                        return;
                    }

                    // The open parent id is read when OK is pressed, not when the dialog opened.
                    ChildPackage part = addChildPackage(activity.getDeliveryId(), partNumber, true, enteredQuantity, false, preamble);
                    activity.getChildPackages().add(part);
                    // The list is redrawn here because handleScan already redrew it before the
                    // quantity was entered.
                    populateExpandableList();
                }
            }
        });

        dlgAlert.setNegativeButton("Cancel", null);
        dlgAlert.show();
    }

    /**
     * Handles scanned labels.
     * @param scannedLabelId    the scanned label id
     */
    public void handleScan(String scannedLabelId) {
        // Routing order: dealer labels first, then container (asset), master label, LPN and part.
        // The first test that matches wins.
        LoadMgrPackActivity activity = (LoadMgrPackActivity) getActivity();

        // check for a dealer label
        if (scannedLabelId.startsWith(app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_PREAMBLE())) {

            // Any label starting with DEALER_PREAMBLE is handled as a dealer label and never
            // reaches package routing. A dealer change is blocked while the current dealer has
            // scanned parents.
            if (activity.getDealer().getScannedParentLPNs().size() > 0) {
                // can't change dealers until the load is complete
                AppUtils.INSTANCE.alertUser(activity);
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("Complete Load");
                dlgAlert.setMessage("You must complete the load for a dealer before changing dealers!");
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();

                return;
            }

            // Also blocked while an open parent has children.
            if (activity.getDeliveryId() != null && activity.getChildPackages().size() > 0) {
                // can't change dealers while an LPN / master label is open
                AppUtils.INSTANCE.alertUser(activity);
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("Close LPN / Master Label");
                dlgAlert.setMessage("You must close the previous LPN / master label with assets by scanning the LPN / master label again!");
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();

                return;
            }

            // A null alias from LabelUtils.findDealerAlias is treated as a dealer not on this
            // trip.
            String dealerAlias = LabelUtils.findDealerAlias(scannedLabelId);
            if (dealerAlias == null) {
                // invalid dealer
                AppUtils.INSTANCE.alertUser(activity);
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("Dealer Not Found");
                dlgAlert.setMessage("Invalid Dealer for this Trip!");
                dlgAlert.setPositiveButton("Ok", null);
                dlgAlert.show();

                return;
            }

            // Moving the spinner, rather than setting the dealer directly, lets its listener set
            // the dealer, start staging and redraw the list.
            for (int i = 0; i < app.getDealers().size(); i++) {
                Dealer aDealer = app.getDealers().get(i);
                if (aDealer.getDealerAlias().equals(dealerAlias) ) {
                    ((Spinner) rootView.findViewById(R.id.spnDealer)).setSelection(i);
                    return;
                }
            }

            // An alias that LabelUtils finds but that matches no entry in app.getDealers() ends
            // here without an alert.
            return;
        }

        // dealer must be selected before scanning a package label
        checkDealerSelected();

        // lpn and asset
        if ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")) && scannedLabelId.length() >= app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH() && app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE().equals(scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH()))) {
            // The container test comes first and checks that the label is at least
            // CONTAINER_PREAMBLE_LENGTH long before comparing the prefix. Assets are not
            // dealer-checked.
            scanAsset(scannedLabelId);
        }
        else if ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")) && scannedLabelId.length() >= app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length() && app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equals(scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().length())))
        {
            // Master labels are dealer-checked before they are handled. False leaves the label
            // unrecorded.
            if (!validateDealer(scannedLabelId, true)) {
                return;
            }

            scanMasterLabel(scannedLabelId);
        }
        else if ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("ML")) && ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null") && !app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y")) || scannedLabelId.length() >= app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length() && app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equals(scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().length()))))
        {
            // need to validate the dealer here only for LPN labels
            if (!validateDealer(scannedLabelId, false)) {
                // False stops here, before any LPN state changes.
                return;
            }

            // When the hierarchy matches, LPN_PREAMBLE is 'null' and USING_PARTS is not 'Y', every
            // label reaching the LPN test is taken as an LPN, so the part branch below is not
            // reached.
            scanLpn(scannedLabelId);
        }
        else if ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("LA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MA") || app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getSCAN_HIERARCHY().contains("MLA")) && ((app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equalsIgnoreCase("null") && app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getUSING_PARTS().equals("Y")) || scannedLabelId.length() >= app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length() && app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().equals(scannedLabelId.substring(0, app.getConfigData().LoadManagerConfigDoc.getConfigResponse().getPART_PREAMBLE().length()))))
        {
            // assume part number
            scanPart(scannedLabelId);
        }
        else {
            // unrecognised code
            AppUtils.INSTANCE.alertUser(activity);
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle("Invalid Label");
            dlgAlert.setMessage("The label you scanned doesn't appear to be valid!");
            dlgAlert.setPositiveButton("Ok", null);
            dlgAlert.show();

            // An unrecognised label returns before the redraw below.
            return;
        }

        // Runs after any routed scan, including scans the handlers refused with an alert. Only the
        // early returns in this method skip it.
        populateExpandableList();
    }

    /**
     * Runs the staging service call for one stop in the background. The result is then applied to
     * the activity's current dealer and buttons on the UI thread.
     */
    private class InitiateStagingTask extends AsyncTask<Integer, Void, FreightStagingResponse> {
        @Override
        protected FreightStagingResponse doInBackground(Integer... params) {
            // Each value is paired with its IsNull flag set to false. User, business unit,
            // customer, ship-from alias and trip come from app, and the device id comes from
            // MatrixMobileUtils.
            FreightStagingInitiateDoc freightStagingInitiateDoc = new FreightStagingInitiateDoc();
            freightStagingInitiateDoc.setAUTHOR(app.getUserName());
            freightStagingInitiateDoc.setAUTHORIsNull(false);
            freightStagingInitiateDoc.setBUSINESS_UNIT_ID(app.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
            freightStagingInitiateDoc.setCUSTOMER_IDIsNull(false);
            freightStagingInitiateDoc.setCUSTOMER_ID(app.getCustomerId());
            freightStagingInitiateDoc.setHANDHELD_EQUIPMENT_IDIsNull(false);
            freightStagingInitiateDoc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
            freightStagingInitiateDoc.setSHIPFROM_ALIASIsNull(false);
            freightStagingInitiateDoc.setSHIPFROM_ALIAS(app.getAliasUpper());
            freightStagingInitiateDoc.setSTOP_DETAIL_INSTANCE_IDIsNull(false);
            freightStagingInitiateDoc.setSTOP_DETAIL_INSTANCE_ID(params[0]);
            freightStagingInitiateDoc.setTRIP_INSTANCE_ID(app.getCurrentTrip().getTRIP_INSTANCE_ID());
            freightStagingInitiateDoc.setTRIP_INSTANCE_IDIsNull(false);

            FreightStagingRequest request = new FreightStagingRequest();
            request.setFreightStagingInitateDoc(freightStagingInitiateDoc);

            // Any exception becomes a response with error code 1 and the exception text, so a
            // failure reaches onPostExecute as an ordinary error response.
            try {
                return BraroFenService.INSTANCE.initiateFreightStaging(request);
            } catch (Exception e) {
                e.printStackTrace();

                FreightStagingResponse response = new FreightStagingResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(FreightStagingResponse freightStagingResponse) {
            // The error dialog needs both an error code above 0 and a fragment that is not hidden.
            // In every other case the result document is read.
            if (!isHidden() && freightStagingResponse.getErrorCode() > 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setTitle("Error");
                dlg.setMessage("Error for initiateFreightStaging\n" + freightStagingResponse.getErrorMessage());
                dlg.setPositiveButton("Ok", null);
                dlg.show();
            }
            else {
                FreightStagingInitiateResultDoc freightStagingInitiateResultDoc = freightStagingResponse.getFreightStagingInitateResultDoc();

                // The staging delivery id is stored on whichever dealer is current when the task
                // completes.
                if (freightStagingInitiateResultDoc != null) {
                    ((LoadMgrPackActivity) getActivity()).getDealer().setFreightStagingDeliveryId(freightStagingInitiateResultDoc.getFREIGHT_STAGING_DELIVERY_ID());

                    // A released staging turns off save and reset, one not released turns them on,
                    // and a missing result document turns both off.
                    if (freightStagingInitiateResultDoc.isRELEASED()) {
                        getActivity().findViewById(R.id.fab_reset).setEnabled(false);
                        getActivity().findViewById(R.id.fab_save).setEnabled(false);
                    }
                    else {
                        getActivity().findViewById(R.id.fab_reset).setEnabled(true);
                        getActivity().findViewById(R.id.fab_save).setEnabled(true);
                    }
                }
                else {
                    getActivity().findViewById(R.id.fab_reset).setEnabled(false);
                    getActivity().findViewById(R.id.fab_save).setEnabled(false);
                }
            }
        }
    }
}
