/*
 * Runs the load screen for one dealer stop and sends the dealer's scanned parent labels to the
 * service as one shipment. Public getters and setters share the dealer, conveyance, staging
 * document, scan lists and status flags with other classes. The save button leads through
 * confirmation dialogs and, when configured, conveyance ID checks; each path that gets past them
 * ends in submitLoad. submitLoad totals the parts, builds the package tree with
 * createAdHocPackages and runs FreightLoadingTask off the UI thread. On success the task moves the
 * scanned parents to the dealer's loaded list, clears working state, refreshes the visible tab and
 * saves dealers locally; reset clears the same state without sending anything.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;

import corp.logistics.matrix.domainobjects.ContainmentTypeCode;
import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackage;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackageDetail;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPart;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipment;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentLoadedDoc;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentReference;
import corp.logistics.matrixmobilescan.DomainObjects.ChildPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.FreightLoadingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightLoadingResponse;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingDoc;
import corp.logistics.matrixmobilescan.DomainObjects.PackageTypeCode;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.loading.LoadFragment;
import app.brarofen.LocalDataStore;
import app.brarofen.BraroFenService;
import app.brarofen.Refreshable;
import app.scanner.AppUtils;
import app.scanner.ScanActivity;

public class LoadMgrLoadActivity extends ScanActivity {
    /**
     * Application singleton that supplies the config document, current trip, user, trips and
     * dealers read throughout the activity.
     */
    private final BraroFenApplication application = BraroFenApplication.getInstance();
    private Dealer dealer;
    private String conveyanceId;
    /**
     * Set true once the user has entered, matched or overridden a conveyance number; while true,
     * submitLoad attaches the trip's conveyance number to the shipment as a reference.
     */
    private boolean conveyanceConfirmed = false;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    /**
     * Set true only after a successful insert or through its setter.
     */
    private boolean shipmentSaved;
    /**
     * Cleared on reset and after a successful load; otherwise changed only through its setter.
     */
    private boolean loadInProgress;
    private boolean shipmentPending;

    /**
     * Returns the activity's own list rather than a copy, so callers' changes are seen here and
     * are wiped by reset and by a successful load.
     */
    public List<ChildPackage> getChildPackages() {
        return childPackages;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public String getConveyanceId() {
        return conveyanceId;
    }

    /**
     * Live list of labels that were actually scanned; createAdHocPackages flags parents missing
     * from it as manual entries, and the save check compares the staging document against it.
     */
    public List<String> getScannedLabels() {
        return scannedLabels;
    }

    /**
     * Staging document whose package labels are compared with scannedLabels when saving; null or
     * empty skips that warning.
     */
    private FreightStagingDoc stagingDoc;
    public FreightStagingDoc getStagingDoc() {
        return stagingDoc;
    }
    public boolean isShipmentSaved() {
        return shipmentSaved;
    }
    public boolean isLoadInProgress() {
        return loadInProgress;
    }
    public boolean isShipmentPending() {
        return shipmentPending;
    }

    private final List<ChildPackage> childPackages = new ArrayList<>();
    private final List<String> scannedLabels = new ArrayList<>();
    public void setDealer(Dealer dealer) { this.dealer = dealer; }
    public void setConveyanceId(String conveyanceId) { this.conveyanceId = conveyanceId; }
    public void setShipmentSaved(boolean shipmentSaved) { this.shipmentSaved = shipmentSaved; }
    public void setLoadInProgress(boolean loadInProgress) { this.loadInProgress = loadInProgress; }
    public void setShipmentPending(boolean shipmentPending) { this.shipmentPending = shipmentPending; }
    public void setStagingDoc(FreightStagingDoc doc) { this.stagingDoc = doc; }

    /**
     * Reset action for the floating menu, clearing the current dealer's unsent scans after a
     * confirmation dialog.
     */
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {

        // Runs only on "Yes"; clears the dealer's scanned parents, the conveyance ID, the child
        // packages and the in-progress and pending flags.
        private void confirmReset(DialogInterface dialog, int which) {

            dealer.getScannedParentLPNs().clear();
            conveyanceId = null;
            childPackages.clear();
            loadInProgress = false;
            shipmentPending = false;

            // Only the first fragment whose user-visible hint is set is refreshed, and that
            // fragment must implement Refreshable or the cast throws.
            for (Fragment fragment : tabFragments) {
                if (fragment.getUserVisibleHint()) {
                    ((Refreshable) fragment).refresh();
                    break;
                }
            }

            // The dealer spinner is enabled again once the dealer has no scans left.
            findViewById(R.id.spnDealer).setEnabled(true);

            ((FloatingActionMenu)findViewById(R.id.fab_menu)).close(true);
        }

        @Override
        public void onClick(View arg0) {

            // With no scanned parents there is nothing to reset, so no dialog appears and the menu
            // stays open.
            if (dealer.getScannedParentLPNs().size() == 0) {
                return;
            }

            Builder builder = new Builder(LoadMgrLoadActivity.this);
            builder.setTitle("Reset Scans");
            builder.setMessage("Are you sure you want to reset all scans for this dealer?");
            builder.setNegativeButton("No", null);
            builder.setPositiveButton("Yes", (dialog, which) -> confirmReset(dialog, which));
            builder.show();
        }
    };


    /**
     * Flattens the parent packages into a list where each parent is followed by its non-part
     * children, while part children become detail rows on the parent. Example with preamble length
     * 3: parent P1 holding part A (quantity 2), asset ABC123 and package C gives [P1, ABC123 with
     * container type "ABC", C], and P1 carries one detail of A × 2.
     */
    private List<AdHocPackage> createAdHocPackages(List<ParentPackage> parents, int containerPreambleLen) {

        List<AdHocPackage> result = new ArrayList<>();

        for (ParentPackage parent : parents) {

            AdHocPackage adHocParent = new AdHocPackage();

            List<AdHocPackageDetail> details = new ArrayList<>();
            adHocParent.setPACKAGE_LABEL(parent.getParentPackageId());
            adHocParent.setPACKAGE_LABELIsNull(false);

            adHocParent.setPACKAGE_PREAMBLE(parent.getPreamble());
            adHocParent.setPACKAGE_PREAMBLEIsNull(false);

            // A parent whose label was never scanned is marked as a manual entry; scanned parents
            // leave the manual flag unset.
            if (!scannedLabels.contains(parent.getParentPackageId())) {
                adHocParent.setMANUAL_ENTRY("Y");
                adHocParent.setMANUAL_ENTRYIsNull(false);
            }

            // The master flag selects both the containment type and the package type as a pair.
            if (parent.isMaster()) {
                adHocParent.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.MASTER_LABEL.getNumericType());
                adHocParent.setPACKAGE_TYPE_ID(PackageTypeCode.Master.getNumericType());
            } else {
                adHocParent.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.PACKAGE.getNumericType());
                adHocParent.setPACKAGE_TYPE_ID(PackageTypeCode.Package.getNumericType());
            }

            result.add(adHocParent);

            // Child packages are always flagged as manual entries and linked back by the parent's
            // label.
            for (ChildPackage child : parent.getChildPackages()) {

                if (child.isPart()) {
                    AdHocPackageDetail adHocDetail = new AdHocPackageDetail();
                    adHocDetail.setPART_NUMBER(child.getChildPackageId());
                    adHocDetail.setQUANTITY(child.getPartQuantity());
                    adHocDetail.setQUANTITYIsNull(false);

                    details.add(adHocDetail);
                } else {

                    AdHocPackage adHocChild = new AdHocPackage();
                    adHocChild.setPARENT_PACKAGE_LABEL(parent.getParentPackageId());
                    adHocChild.setPARENT_PACKAGE_LABELIsNull(false);

                    adHocChild.setPACKAGE_LABEL(child.getChildPackageId());
                    adHocChild.setPACKAGE_LABELIsNull(false);

                    adHocChild.setPACKAGE_PREAMBLE(child.getPreamble());
                    adHocChild.setPACKAGE_PREAMBLEIsNull(false);

                    adHocChild.setMANUAL_ENTRY("Y");
                    adHocChild.setMANUAL_ENTRYIsNull(false);

                    if (child.isAsset()) {
                        adHocChild.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.ASSET.getNumericType());
                        adHocChild.setCONTAINMENT_TYPE_IDIsNull(false);
                        // The container type is the first containerPreambleLen characters of the
                        // asset ID, so an asset ID shorter than that makes substring throw
                        // StringIndexOutOfBoundsException.
                        adHocChild.setCONTAINER_TYPE(child.getChildPackageId().substring(0, containerPreambleLen));
                        adHocChild.setCONTAINER_TYPEIsNull(false);
                        adHocChild.setPACKAGE_TYPE_ID(PackageTypeCode.Asset.getNumericType());
                        adHocChild.setPACKAGE_TYPE_IDIsNull(false);
                    } else {
                        adHocChild.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.PACKAGE.getNumericType());
                        adHocChild.setCONTAINMENT_TYPE_IDIsNull(false);
                        adHocChild.setPACKAGE_TYPE_ID(PackageTypeCode.Package.getNumericType());
                        adHocChild.setPACKAGE_TYPE_IDIsNull(false);
                    }

                    result.add(adHocChild);
                }
            }

            // The details are attached only after every child has been visited, so the array holds
            // all of the parent's parts; a parent without parts gets an empty array.
            adHocParent.setDetails(details.toArray(new AdHocPackageDetail[details.size()]));
        }

        return result;
    }


    /**
     * Save action: it requires at least one scanned parent, warns if staged packages are
     * unscanned, then both confirmations go on to validateConveyance.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {

        private void confirmCompleteAfterWarning(DialogInterface dialog, int which) {
            validateConveyance();
        }

        private void confirmComplete(DialogInterface dialog, int which) {
            validateConveyance();
        }

        @Override
        public void onClick(View arg0) {

            // An empty scan list stops here with an alert, and no shipment is built.
            if (dealer.getScannedParentLPNs().size() == 0) {

                Builder alert = new Builder(LoadMgrLoadActivity.this);
                alert.setTitle("LPN / Master Label Required");
                alert.setMessage("At least one LPN or master label is required!");
                alert.setPositiveButton("Ok",null);
                alert.show();

                return;
            }

            // The first staged label not in scannedLabels triggers the warning and ends the loop;
            // remaining labels are not checked.
            if (stagingDoc != null && stagingDoc.getPackages() != null && stagingDoc.getPackages().length > 0) {
                for (AdHocPackage ahp : stagingDoc.getPackages()) {
                    if (scannedLabels.contains(ahp.getPACKAGE_LABEL())) {
                        continue;
                    }
                    Builder alert = new Builder(LoadMgrLoadActivity.this);
                    alert.setTitle("Complete Load");
                    alert.setMessage("Some packages that were packed are not loaded. Are you sure you want to complete the load for this dealer?");
                    alert.setPositiveButton("Yes", (dialog, which) -> confirmCompleteAfterWarning(dialog, which));
                    alert.setNegativeButton("No", null);
                    alert.show();
                    return;
                }
            }

            // Reached only when every staged package label has been scanned or there is no staging
            // document; only this path closes the floating menu.
            Builder alert = new Builder(LoadMgrLoadActivity.this);
            alert.setTitle("Complete Load");
            alert.setMessage("Are you sure you want to complete the load for this dealer?");
            alert.setPositiveButton("Yes",(dialog, which) -> confirmComplete(dialog, which));
            alert.setNegativeButton("No",null);
            alert.show();

            ((FloatingActionMenu)findViewById(R.id.fab_menu)).close(true);
        }
    };

    /**
     * When the config asks for conveyance validation, the user must pass through
     * showConveyanceDialog before anything is sent; otherwise the load goes straight to
     * submitLoad.
     */
    private void validateConveyance() {
        if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONVEYANCE_VALIDATION_VALIDATE_CONVEYANCE_ID_NUMBER()) {
            // The trip has no conveyance number but collection is allowed, so the user is told to
            // collect one; both alerts lead to the same entry dialog.
            if (application.getCurrentTrip().isCONVEYANCE_ID_NUMBERIsNull() && application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isCONVEYANCE_VALIDATION_ALLOW_COLLECTION_OF_CONVEYANCE_ID_NUMBERS()) {
                Builder alert = new Builder(LoadMgrLoadActivity.this);
                alert.setTitle("No Conveyance ID");
                alert.setMessage("No Conveyance ID Number is on the Trip. Please collect the Conveyance ID.");
                alert.setPositiveButton("Ok", (dialog, which) -> onNoConveyanceIdConfirmed(dialog, which));
                alert.show();
                return;
            }

            Builder alert = new Builder(LoadMgrLoadActivity.this);
            alert.setTitle("Validate Conveyance ID");
            alert.setMessage("Please Validate Conveyance ID Number.");
            alert.setPositiveButton("Ok",(dialog, which) -> onValidateConveyanceConfirmed(dialog, which));
            alert.show();
        } else
            submitLoad();
    }

    /**
     * Both alert callbacks open the same entry dialog; they differ only in the message shown
     * before it.
     */
    private void onNoConveyanceIdConfirmed(DialogInterface dialog, int which) {
        showConveyanceDialog();
    }

    private void onValidateConveyanceConfirmed(DialogInterface dialog, int which) {
        showConveyanceDialog();
    }

    /**
     * Overrides the trip's conveyance number with the trimmed entry, so the reference added by
     * submitLoad carries the new value.
     */
    private void onConveyanceOverrideConfirmed(EditText edtInput, DialogInterface dialog, int which) {
        application.getCurrentTrip().setCONVEYANCE_ID_NUMBER(edtInput.getText().toString().trim());
        conveyanceConfirmed = true;
        submitLoad();
    }

    /**
     * Declining keeps the trip's existing number but still marks the conveyance confirmed and
     * submits.
     */
    private void onConveyanceOverrideDeclined(DialogInterface dialog, int which) {
        conveyanceConfirmed = true;
        submitLoad();
    }

    /**
     * Handles the entry dialog's Ok button. An empty or blank entry only shows an alert; the entry
     * dialog has already closed, so the user has to start again from save.
     */
    private void checkConveyanceEntry(EditText edtInput, DialogInterface dialog, int which) {
        if (edtInput.getText().toString().trim().isEmpty()) {
            Builder alert = new Builder(LoadMgrLoadActivity.this);
            alert.setTitle("No Conveyance ID");
            alert.setMessage("Please enter a Conveyance ID Number.");
            alert.setPositiveButton("Ok", null);
            alert.show();
            return;
        }

        // The comparison uses the trimmed entry, so "TRK1 " matches a trip value of "TRK1"; a
        // match submits without any further dialog.
        if (application.getCurrentTrip().getCONVEYANCE_ID_NUMBER().equals(edtInput.getText().toString().trim())) {
            conveyanceConfirmed = true;
            submitLoad();
            return; // they match
        }

        Builder alert = new Builder(LoadMgrLoadActivity.this);
        alert.setTitle("Confirmation");
        alert.setMessage(String.format("The Conveyance you entered %s doesn't match with what is on the Trip %s. Do you want to override?", edtInput.getText(), application.getCurrentTrip().getCONVEYANCE_ID_NUMBER()));
        alert.setPositiveButton("Yes", (dialog1, which1) -> onConveyanceOverrideConfirmed(edtInput, dialog1, which1));
        alert.setNegativeButton("No", (dialog1, which1) -> onConveyanceOverrideDeclined(dialog1, which1));
        alert.show();
    }

    /**
     * Builds the tab list from config. Examples: packing allowed, not load-only, no auto-load
     * gives Load, Assets, Packages, Load Status, Pack Status; load-only gives the same without
     * Pack Status; auto-load without load-only gives only Load.
     */
    private void setupTabs() {

        boolean allowPacking = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_PACKING();
        boolean showPackStatus = false;
        boolean showLoadTabs = false;

        if (allowPacking && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly())
            showPackStatus = true;

        // Auto-load without load-only turns off Pack Status and leaves the three load tabs off, so
        // Pack Status only ever appears together with them and index 1, when present, is always
        // Assets.
        if (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad() && !application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly())
            showPackStatus = false;
        else
            showLoadTabs = true;


        // "Load" is always added first, so index 0 is always the LoadFragment; onScan and
        // the success handler depend on that.
        tabTitles.add("Load");
        tabFragments.add(new LoadFragment());

        if (showLoadTabs) {
            tabTitles.add("Assets");
            tabFragments.add(LoadManagerPageFragment.newInstance(LoadManagerPageFragment.DisplayType.Asset));
        }

        if (showLoadTabs) {
            tabTitles.add("Packages");
            tabFragments.add(LoadManagerPageFragment.newInstance(LoadManagerPageFragment.DisplayType.Package));
        }

        if (showLoadTabs) {
            tabTitles.add("Load Status");
            tabFragments.add(LoadListFragment.newInstance(LoadListFragment.LoadViewType.Load));
        }

        if (showPackStatus) {
            tabTitles.add("Pack Status");
            tabFragments.add(LoadListFragment.newInstance(LoadListFragment.LoadViewType.Pack));
        }
    }

    /**
     * Asks for the conveyance number in a dialog; Ok hands the field to checkConveyanceEntry, and
     * Cancel ends the save without submitting.
     */
    private void showConveyanceDialog() {
        Builder alert = new Builder(LoadMgrLoadActivity.this);
        alert.setTitle("Conveyance Number");

        // Set an EditText view to get user input
        EditText edtInput = new EditText(LoadMgrLoadActivity.this);
        alert.setView(edtInput);

        alert.setPositiveButton("Ok", (dialog, which) -> checkConveyanceEntry(edtInput, dialog, which));
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }

    /**
     * Builds the shipment-loaded document from the dealer's scanned parents and starts the insert
     * in the background; state is cleared only by the task's success handler.
     */
    private void submitLoad() {

        // One timestamp serves as both the loaded time and the ship time, so the two always match.
        Date now = new Date();

        AdHocShipmentLoadedDoc loadDoc = new AdHocShipmentLoadedDoc();
        loadDoc.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
        loadDoc.setTRIP_INSTANCE_ID(application.getCurrentTrip().getTRIP_INSTANCE_ID());
        loadDoc.setSTOP_DETAIL_INSTANCE_ID(dealer.getStopDetailInstanceId());
        loadDoc.setSTOP_DETAIL_INSTANCE_IDIsNull(false);
        loadDoc.setLOADED_DATETIME(now);
        loadDoc.setAUTHOR(application.getUserName());
        loadDoc.setAUTHORIsNull(false);
        loadDoc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
        loadDoc.setHANDHELD_EQUIPMENT_IDIsNull(false);

        AdHocShipment shipment = new AdHocShipment();
        shipment.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
        shipment.setBUSINESS_UNIT_IDIsNull(false);
        shipment.setCUSTOMER_ID(application.getCustomerId());
        shipment.setCUSTOMER_IDIsNull(false);
        shipment.setSHIP_DATETIME(now);
        shipment.setSHIP_DATETIMEIsNull(false);
        shipment.setDELIVERY_DATETIME(dealer.getDeliveryDateTime());
        shipment.setDELIVERY_DATETIMEIsNull(false);
        shipment.setSHIPFROM_ALIAS(application.getAliasUpper());
        shipment.setSHIPFROM_ALIASIsNull(false);
        // The ship-to alias is the dealer alias up to its first hyphen, e.g. "D100-EAST" becomes
        // "D100"; an alias with no hyphen is used whole.
        shipment.setSHIPTO_ALIAS(dealer.getDealerAlias().split("-")[0]);
        shipment.setSHIPTO_ALIASIsNull(false);
        shipment.setAUTHOR(application.getUserName());
        shipment.setAUTHORIsNull(false);

        // The reference is added only after conveyance confirmation, and it always carries the
        // trip's current number, including an override.
        if (conveyanceConfirmed) {
            AdHocShipmentReference adRefOverride = new AdHocShipmentReference();
            adRefOverride.setREFERENCE_TYPE_ID(100064);
            adRefOverride.setREFERENCE_NUMBER(application.getCurrentTrip().getCONVEYANCE_ID_NUMBER());
            shipment.setReferences(new AdHocShipmentReference[] {adRefOverride});
        }

        // Sums part quantities by part number across every scanned parent, e.g. part X with
        // quantity 2 under P1 and 3 under P2 gives one entry X = 5. Hashtable rejects null keys
        // and values, so a null part ID throws.
        Hashtable<String, Integer> partHash = new Hashtable<>();

        for (ParentPackage parent : dealer.getScannedParentLPNs()) {

            for (ChildPackage child : parent.getChildPackages()) {

                if (child.isPart()) {
                    if (partHash.containsKey(child.getChildPackageId())) {
                        partHash.put(child.getChildPackageId(), partHash.get(child.getChildPackageId()) + child.getPartQuantity());
                    } else {
                        partHash.put(child.getChildPackageId(), child.getPartQuantity());
                    }
                }
            }
        }

        List<AdHocPart> adHocParts = new ArrayList<>();

        // Hashtable iteration order is not defined, so the order of the parts array is not fixed.
        for (Map.Entry<String, Integer> entry : partHash.entrySet()) {
            AdHocPart adHocPart = new AdHocPart();
            adHocPart.setPART_NUMBER(entry.getKey());
            adHocPart.setQUANTITY(entry.getValue());
            adHocParts.add(adHocPart);
        }

        shipment.setParts(adHocParts.toArray(new AdHocPart[adHocParts.size()]));

        // The packages repeat the parts per parent as details, while the shipment's parts array
        // holds the totals.
        List<AdHocPackage> adHocPackages = createAdHocPackages(dealer.getScannedParentLPNs(), application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH());
        loadDoc.setSHIPMENT(shipment);
        shipment.setPACKAGES(adHocPackages.toArray(new AdHocPackage[adHocPackages.size()]));

        // The progress bar replaces the pager until onPostExecute switches it back.
        AppUtils.INSTANCE.crossfadeProgress(this, viewPager, progressBar, true);

        // execute returns at once; the outcome is handled in FreightLoadingTask.onPostExecute on
        // the UI thread.
        new FreightLoadingTask().execute(loadDoc);
    }


    /**
     * Static, so every instance of this activity shares them; onCreate replaces both with new
     * lists before setupTabs fills them, and the adapter reads them on each call instead of
     * keeping its own copy.
     */
    private static List<CharSequence> tabTitles;
    private static List<Fragment> tabFragments;

    /**
     * Maps pager positions directly to indices in the shared tab lists.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            return tabFragments.get(i);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

    }

    /**
     * Sends the load document to the service on a background thread and applies the result on the
     * UI thread.
     */
    private class FreightLoadingTask extends AsyncTask<AdHocShipmentLoadedDoc, Void, FreightLoadingResponse> {

        @Override
        protected FreightLoadingResponse doInBackground(AdHocShipmentLoadedDoc... loadDoc) {

            FreightLoadingRequest request = new FreightLoadingRequest();
            request.setAdHocShipmentLoadedDoc(loadDoc[0]);

            try {
                // Any exception is turned into a response with error code 1 and the exception
                // text, so onPostExecute always receives a non-null response in that case.
                return BraroFenService.INSTANCE.insertShipment(request);
            } catch (Exception e) {
                e.printStackTrace();
                FreightLoadingResponse response = new FreightLoadingResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(FreightLoadingResponse response) {
            AppUtils.INSTANCE.crossfadeProgress(LoadMgrLoadActivity.this, viewPager, progressBar, false);

            // Any positive error code is treated as a failure; the scans stay in place so the user
            // can try again, and no alert is shown if the activity is finishing.
            if (response.getErrorCode() > 0) {
                if (isFinishing())
                    return;
                Builder alert = new Builder(LoadMgrLoadActivity.this);
                alert.setTitle("Error");
                alert.setMessage("Error for insertShipmentTask\n" + response.getErrorMessage());
                alert.setPositiveButton("Ok", null);
                alert.show();
                return;
            }

            // The dealer's shipment count goes up by one for each successful insert.
            dealer.setShipmentCount(dealer.getShipmentCount() + 1);

            for (ParentPackage parent : dealer.getScannedParentLPNs()) {
                parent.setLoaded(true);
            }

            // The scanned parents must be copied to the loaded list before clearing, because
            // clearing first would leave nothing to copy.
            dealer.getLoadedParentLPNs().addAll(dealer.getScannedParentLPNs());
            dealer.getScannedParentLPNs().clear();
            conveyanceId = null;
            loadInProgress = false;
            childPackages.clear();
            shipmentPending = false;

            for (Fragment fragment : tabFragments) {
                if (fragment.getUserVisibleHint()) {
                    ((Refreshable) fragment).refresh();
                    break;
                }
            }

            shipmentSaved = true;

            // The Load tab at index 0 updates its dealer spinner only when it is visible.
            if (tabFragments.get(0).isVisible())
                ((LoadFragment)tabFragments.get(0)).updateDealerSpinnerEnabled();

            Builder alert = new Builder(LoadMgrLoadActivity.this);
            alert.setTitle("Load Successful");
            alert.setMessage("The shipment & containers were loaded successfully!");
            alert.setPositiveButton("Ok", null);
            alert.show();

            // Dealers are saved locally after the success alert is shown; a save failure is only
            // printed and does not undo the load.
            try {
                BraroFenApplication app = LoadMgrLoadActivity.this.application;
                LocalDataStore.INSTANCE.saveDealers(app.getCurrentTrip().getTRIP_INSTANCE_ID(), app.getDealers());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the toolbar, tabs, pager and buttons, then reloads the current trip from local
     * storage when the application has none.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_mgr_load_pack);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter can be created before the lists exist because it reads them only when asked;
        // setupTabs must run before setAdapter so the count is correct.
        TabPagerAdapter pagePagerAdapter = new TabPagerAdapter(getFragmentManager());
        tabTitles = new ArrayList<>();
        tabFragments = new ArrayList<>();

        setupTabs();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagePagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.fab_reset).setOnClickListener(resetClickListener);
        findViewById(R.id.fab_save).setOnClickListener(saveClickListener);

        progressBar = findViewById(R.id.pgbWorking);

        // With no current trip, the stored trip IDs are compared with the application's trips;
        // when the counts differ the trips are cleared, a single stored trip becomes current, and
        // any other count closes the activity.
        if (application.getCurrentTrip() == null) {
            LocalDataStore store = LocalDataStore.INSTANCE;

            // No current trip: reload it from the locally stored trips
            List<String> tripIds = store.listTripIds();
            if (application.getTrips().size() != tripIds.size()) {
                application.getTrips().clear();
                if (tripIds.size() == 1) {
                    // Trip IDs are stored as strings; a non-numeric ID makes parseInt throw
                    // NumberFormatException.
                    int id = Integer.parseInt(tripIds.get(0));
                    application.setCurrentTrip(store.loadTrip(id));
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * The local store reads its session data from the bundle before the base class restores its
     * own state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LocalDataStore.INSTANCE.restoreSession(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The local store writes its session data into the bundle before the base class saves its
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LocalDataStore.INSTANCE.saveSession(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Scans go to the Load tab when it is the visible tab, and the tab at index 1 (Assets) is
     * refreshed afterwards; in every other case the base class handles the scan.
     */
    @Override
    protected void onScan(String message) {
        Fragment fragment = tabFragments.get(0);
        if (fragment.getUserVisibleHint()) {
            ((LoadFragment) fragment).onBarcodeScanned(message);
            // The size check covers the Load-only layout, where there is no second tab to refresh.
            if (tabFragments.size() > 1)
                ((Refreshable) tabFragments.get(1)).refresh();
        }
        else
            super.onScan(message);

    }
}
