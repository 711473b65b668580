/*
 * Collects a dealer's scanned parent packages, shows them on three tabs (Pack, Details, Summary),
 * and uploads them as a freight staging document. Scans reach the Pack tab's fragment through
 * onScan while it is visible. The save button flattens the dealer's scanned packages through
 * buildAdHocPackages, wraps them in a FreightStagingDoc and posts it on a background UploadTask.
 * The tab fragments read the shared state through the public getters and setters. A successful
 * upload clears that state the same way the reset confirmation does, then refreshes the visible
 * tab.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.loading.ScanListFragment;
import app.brarofen.BraroFenService;
import app.brarofen.Refreshable;
import app.scanner.AppUtils;
import app.scanner.ScanActivity;
import corp.logistics.matrix.domainobjects.ContainmentTypeCode;
import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackage;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackageDetail;
import corp.logistics.matrixmobilescan.DomainObjects.ChildPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingResponse;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.List;

import androidx.legacy.app.FragmentPagerAdapter;

public class LoadMgrPackActivity extends ScanActivity {

    private String deliveryId;
    private Dealer dealer;
    /**
     * Reset and a successful upload empty this list in place rather than replacing it, so any
     * holder of the reference from getChildPackages sees it empty afterwards.
     */
    private List<ChildPackage> childPackages = new ArrayList<>();
    /**
     * This activity only ever sets this to false; any true value comes from callers of the setter.
     */
    private boolean uploadInProgress;

    private LoadMgrPackActivity.PackPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    /**
     * Starts as the instance made in onCreate; instantiateItem for position 0 swaps in the
     * fragment actually attached to the pager.
     */
    private ScanListFragment scanListFragment;

    public List<ChildPackage> getChildPackages() {
        return childPackages;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public boolean isUploadInProgress() {
        return uploadInProgress;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setUploadInProgress(boolean uploadInProgress) {
        this.uploadInProgress = uploadInProgress;
    }

    private View.OnClickListener resetListener = new ResetClickListener();
    /**
     * Asks for confirmation before clearing scans; getDealer is called without a null check, so a
     * dealer must be set before this button is pressed.
     */
    private class ResetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // With no scanned parents there is nothing to reset, so no dialog is shown.
            if (getDealer().getScannedParentLPNs().size() == 0)
                return;

            final AlertDialog.Builder builder = new AlertDialog.Builder(LoadMgrPackActivity.this);
            builder.setTitle("Reset Scans");
            builder.setMessage("Are you sure you want to reset all scans for this dealer?");
            // A null listener just dismisses the dialog, leaving all state as it was.
            builder.setNegativeButton("No", null);
            builder.setPositiveButton("Yes", (dialog, which) -> confirmReset(dialog, which));
            builder.show();
        }

        /**
         * Clears the same four pieces of state that a successful upload clears, so both paths
         * leave the screen in the same empty state.
         */
        private void confirmReset(DialogInterface dialog, int which) {

            getDealer().getScannedParentLPNs().clear();
            setDeliveryId(null);
            getChildPackages().clear();
            setUploadInProgress(false);

            //refresh the visible tab's fragment...
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Only the tab on screen is refreshed. instantiateItem returns the fragment
                // already held for that position, and the cast needs every tab fragment to
                // implement Refreshable.
                if (i == viewPager.getCurrentItem()) {
                    ((Refreshable) pagerAdapter.instantiateItem(viewPager, i)).refresh();
                    break;
                }
            }
        }
    }

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            BraroFenApplication application = BraroFenApplication.getInstance();

            // These scanned parents, with their children, become the whole upload.
            List<ParentPackage> dealerParentPackages = getDealer().getScannedParentLPNs();

            // Used in buildAdHocPackages to cut the container type prefix off asset ids.
            int preambleLength = application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE_LENGTH();

            List<AdHocPackage> packages = buildAdHocPackages(dealerParentPackages, preambleLength);

            FreightStagingDoc doc = new FreightStagingDoc();
            doc.setAUTHOR(application.getUserName());
            doc.setAUTHORIsNull(false);

            doc.setFREIGHT_STAGING_DELIVERY_ID(getDealer().getFreightStagingDeliveryId());
            doc.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
            doc.setHANDHELD_EQUIPMENT_IDIsNull(false);
            doc.setPackages(packages.toArray(new AdHocPackage[packages.size()]));

            // Swaps the pager for the progress bar; onPostExecute swaps them back.
            AppUtils.INSTANCE.crossfadeProgress(LoadMgrPackActivity.this, viewPager, progressBar, true);
            // Disabling the button menu stops a second save or reset from starting while this
            // upload is running.
            findViewById(R.id.fab_menu).setEnabled(false);
            new UploadTask().execute(doc);
        }
    };

    /**
     * Runs the service call off the UI thread and reports back on it in onPostExecute.
     */
    private class UploadTask extends AsyncTask<FreightStagingDoc, Void, FreightStagingResponse> {
        @Override
        protected FreightStagingResponse doInBackground(FreightStagingDoc... params) {

            FreightStagingRequest request = new FreightStagingRequest();
            request.setFreightStagingDoc(params[0]);

            try {
                BraroFenService service = BraroFenService.INSTANCE;
                return service.insertFreightStaging(request);
            } catch (Exception e) {
                e.printStackTrace();
                FreightStagingResponse response = new FreightStagingResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(FreightStagingResponse response) {

            AppUtils.INSTANCE.crossfadeProgress(LoadMgrPackActivity.this, viewPager, progressBar, false);
            findViewById(R.id.fab_menu).setEnabled(true);

            // Any error code above zero counts as failure; the scans are kept so the user can
            // retry.
            if (response.getErrorCode() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoadMgrPackActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Error for insertFreightStaging\n" + response.getErrorMessage());
                builder.setPositiveButton("Ok", null);
                builder.show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoadMgrPackActivity.this);
                builder.setTitle("Upload Success");
                builder.setMessage("Packages successfully uploaded.");
                builder.setPositiveButton("Ok", null);
                builder.show();

                // On success the scans are cleared so the same packages are not uploaded again.
                getDealer().getScannedParentLPNs().clear();
                setDeliveryId(null);
                getChildPackages().clear();
                setUploadInProgress(false);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    if (i == viewPager.getCurrentItem()) {
                        ((Refreshable) pagerAdapter.instantiateItem(viewPager, i)).refresh();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Flattens the parent and child tree into one list. Each parent is followed by its non-part
     * children, and part children become details on their parent instead. For example, parent P1
     * holding part X (quantity 3), asset ABC123 and package C2 gives [P1 with details [X x3],
     * ABC123, C2].
     */
    private List<AdHocPackage> buildAdHocPackages(List<ParentPackage> dealerParentPackages, int preambleLength) {

        List<AdHocPackage> packages = new ArrayList<>();

        for (ParentPackage lpn : dealerParentPackages) {

            AdHocPackage pkg = new AdHocPackage();
            List<AdHocPackageDetail> detailList = new ArrayList<>();

            pkg.setPACKAGE_LABEL(lpn.getParentPackageId());
            pkg.setPACKAGE_LABELIsNull(false);
            pkg.setPACKAGE_PREAMBLE(lpn.getPreamble());
            pkg.setPACKAGE_PREAMBLEIsNull(false);

            // Master parents and ordinary parents differ only in containment type.
            if (lpn.isMaster()) {
                pkg.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.MASTER_LABEL.getNumericType());
                pkg.setCONTAINMENT_TYPE_IDIsNull(false);
            }
            else {
                pkg.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.PACKAGE.getNumericType());
                pkg.setCONTAINMENT_TYPE_IDIsNull(false);
            }

            // pkg is added before its details exist; the list holds the same object, so the
            // setDetails call at the end of the loop still reaches the upload.
            packages.add(pkg);

            for (ChildPackage cpkg : lpn.getChildPackages()) {

                // Parts are not packages of their own; they only add a part number and quantity
                // line to the parent.
                if (cpkg.isPart()) {

                    AdHocPackageDetail detail = new AdHocPackageDetail();
                    detail.setPART_NUMBER(cpkg.getChildPackageId());
                    detail.setQUANTITY(cpkg.getPartQuantity());
                    detail.setQUANTITYIsNull(false);

                    detailList.add(detail);
                }
                else {
                    AdHocPackage childPackage = new AdHocPackage();

                    // Links the child back to its parent by label, since the uploaded list itself
                    // is flat.
                    childPackage.setPARENT_PACKAGE_LABEL(lpn.getParentPackageId());
                    childPackage.setPARENT_PACKAGE_LABELIsNull(false);

                    childPackage.setPACKAGE_LABEL(cpkg.getChildPackageId());
                    childPackage.setPACKAGE_LABELIsNull(false);
                    childPackage.setPACKAGE_PREAMBLE(cpkg.getPreamble());
                    childPackage.setPACKAGE_PREAMBLEIsNull(false);

                    if (cpkg.isAsset()) {
                        childPackage.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.ASSET.getNumericType());
                        childPackage.setCONTAINMENT_TYPE_IDIsNull(false);
                        // Takes the first preambleLength characters of the id, so a preamble
                        // length of 3 and id ABC123 give container type ABC. An id shorter than
                        // preambleLength throws StringIndexOutOfBoundsException.
                        childPackage.setCONTAINER_TYPE(cpkg.getChildPackageId().substring(0, preambleLength));
                        childPackage.setCONTAINER_TYPEIsNull(false);
                    }
                    else {
                        childPackage.setCONTAINMENT_TYPE_ID(ContainmentTypeCode.PACKAGE.getNumericType());
                    }

                    packages.add(childPackage);
                }
            }

            // A parent with no part children gets an empty details array.
            pkg.setDetails(detailList.toArray(new AdHocPackageDetail[detailList.size()]));
        }

        return packages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_mgr_load_pack);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Uses the framework fragment manager, matching the android.app.Fragment type that this
        // legacy pager adapter works with.
        pagerAdapter = new LoadMgrPackActivity.PackPagerAdapter(getFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Both listeners are field initialisers, so they exist before onCreate attaches them.
        findViewById(R.id.fab_reset).setOnClickListener(resetListener);
        findViewById(R.id.fab_save).setOnClickListener(saveListener);

        // Position 0 returns this instance when it is first created, and instantiateItem replaces it
        // with a restored fragment, so onScan checks the same fragment the Pack tab displays.
        scanListFragment = new ScanListFragment();
        // The progress bar shares the pager's place and is toggled by crossfadeProgress during
        // uploads.
        progressBar = (ProgressBar) findViewById(R.id.pgbWorking);
    }

    /**
     * getUserVisibleHint is set by the pager adapter to true for the tab on screen; other tabs
     * fall back to the base activity's handling.
     */
    @Override
    protected void onScan(String errMsg) {
        //route this message to the pack fragment while it is visible
        if (scanListFragment.getUserVisibleHint())
            scanListFragment.handleScan(errMsg);
        else
            super.onScan(errMsg);
    }

    /**
     * The adapter keeps each fragment in the fragment manager and reuses it, so getItem is called
     * only when a position has no fragment yet.
     */
    public class PackPagerAdapter extends FragmentPagerAdapter {

        public PackPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The returned item may be a fragment restored by the manager instead of one from
            // getItem.
            Object item = super.instantiateItem(container, position);
            if (position == 0)
                scanListFragment = (ScanListFragment) item;
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Hands the pager the instance created in onCreate the first time position 0
                    // is needed.
                    return scanListFragment;
                case 1:
                    // Details and Summary are the same fragment class, differing only in the view
                    // type passed in.
                    return DetailsSummaryFragment.newInstance(DetailsSummaryFragment.DetailsViewType.Details);
                case 2:
                    return DetailsSummaryFragment.newInstance(DetailsSummaryFragment.DetailsViewType.Summary);
            }

            return null;
        }

        @Override
        public int getCount() {
            // The count must match the cases in getItem and getPageTitle; any position outside 0–2 returns null
            // there.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TabLayout reads these titles through setupWithViewPager in onCreate.
            switch (position) {
                case 0:
                    return "Pack";
                case 1:
                    return "Details";
                case 2:
                    return "Summary";
            }

            return null;
        }
    }



}
