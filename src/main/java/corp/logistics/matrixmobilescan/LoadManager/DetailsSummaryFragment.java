/*
 * Shows one freight staging delivery of the host pack activity's dealer in one of two modes,
 * chosen by the argument that newInstance stores: a details tree of packages or a summary of piece
 * counts. onCreateView inflates the layout and calls the matching setup method. That method
 * relabels the single shared button and starts a background fetch of the delivery by its id. The
 * fetch task's onPostExecute then fills the dealer label and the expandable list and sets whether
 * the button is enabled. In summary mode, the button's tag written by LoadSummaryTask tells the
 * click handler whether to release or unrelease, and ReleaseTask sends that request and clears the
 * activity's packing state when it succeeds.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackage;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackageDetail;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingDoc;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRequest;
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingResponse;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.brarofen.BraroFenService;
import app.brarofen.Refreshable;

/**
 * Must be hosted by LoadMgrPackActivity, because both setup methods and all three tasks cast
 * getActivity() to it and read its dealer.
 */
public class DetailsSummaryFragment extends Fragment implements Refreshable {
    /**
     * Application singleton, used for the user name on release requests and for the load manager
     * configuration that the summary reads through getApp.
     */
    private BraroFenApplication app = BraroFenApplication.getInstance();
    /**
     * Assigned in onCreateView before either setup method starts a task, so the tasks'
     * onPostExecute can find the label, button and list in it through getContentView.
     */
    private View contentView;

    /**
     * Stored as a Serializable under "display_type"; onCreateView runs setupDetails for Details
     * and setupSummary for any other value.
     */
    public enum DetailsViewType {
        Details,
        Summary
    }

    private void setupDetails() {
        final LoadMgrPackActivity activity = ((LoadMgrPackActivity) getActivity());

        // The same button id serves as Move/Remove in details mode and as Release/Unrelease in
        // summary mode; only its text and listener differ.
        Button btnMoveRemove = (Button) contentView.findViewById(R.id.btnMoveRemove);
        btnMoveRemove.setText("Move/Remove");
        // The fetch starts only when there is a dealer with a positive delivery id; otherwise the
        // button is disabled and the list stays empty. LoadDetailsTask later enables or disables
        // the button again based on the released flag.
        if (activity.getDealer() != null && activity.getDealer().getFreightStagingDeliveryId() > 0)
            new LoadDetailsTask().execute(activity.getDealer().getFreightStagingDeliveryId());
        else
            btnMoveRemove.setEnabled(false);

        // The delivery id is read from the dealer when the button is clicked, not when setup ran.
        btnMoveRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moveActivity = new Intent(getActivity(), LoadMgrPackMoveActivity.class);
                // LoadMgrPackMoveActivity receives the delivery id under the "DeliveryId" extra.
                moveActivity.putExtra("DeliveryId", activity.getDealer().getFreightStagingDeliveryId());
                DetailsSummaryFragment.this.startActivity(moveActivity);
            }
        });
    }

    private void setupSummary() {
        // Starts as "Release"; LoadSummaryTask switches the text to "Unrelease" and sets the tag
        // once it knows the delivery is released.
        final Button btnRelease = (Button) contentView.findViewById(R.id.btnMoveRemove);
        btnRelease.setText("Release");

        final LoadMgrPackActivity activity = ((LoadMgrPackActivity) getActivity());
        // A positive delivery id starts the summary fetch; otherwise the release button is
        // disabled and nothing is loaded.
        if (activity.getDealer().getFreightStagingDeliveryId() > 0)
            new LoadSummaryTask().execute(activity.getDealer().getFreightStagingDeliveryId());
        else
            btnRelease.setEnabled(false);

        btnRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is a Boolean set by LoadSummaryTask, where true means the delivery is
                // already released. Before that task finishes the tag is null, which falls into
                // the else branch and asks to release.
                final Button clicked = (Button) v;
                if(Boolean.TRUE.equals(clicked.getTag())) {
                    androidx.appcompat.app.AlertDialog.Builder _alertdialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

                    _alertdialog.setTitle("Unrelease Packing");
                    _alertdialog.setMessage("Are you sure you want to unrelease this packing?");
                    _alertdialog.setNegativeButton("No", null);

                    _alertdialog.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            // In this branch the tag is TRUE, so ReleaseTask receives true and
                            // calls unreleaseDelivery.
                            new ReleaseTask().execute((Boolean) clicked.getTag());
                        }
                    });
                    _alertdialog.show();
                }
                else
                {
                    androidx.appcompat.app.AlertDialog.Builder _alertdialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

                    _alertdialog.setTitle("Release Packing");
                    _alertdialog.setMessage("Are you sure you want to Release this packing?");
                    _alertdialog.setNegativeButton("No", null);

                    _alertdialog.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            // In this branch the expression is always false, so ReleaseTask
                            // receives false and calls releaseDelivery.
                            new ReleaseTask().execute(Boolean.TRUE.equals(clicked.getTag()));
                        }
                    });
                    _alertdialog.show();
                }
            }
        });
    }

    /**
     * The display type goes into the arguments bundle, which the framework keeps when it recreates
     * the fragment, so onCreateView can read it again.
     */
    public static DetailsSummaryFragment newInstance(DetailsViewType displayType) {

        DetailsSummaryFragment fragment = new DetailsSummaryFragment();
        Bundle args = new Bundle();
        args.putSerializable("display_type", displayType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the framework attaches the view that onCreateView returns.
        contentView = inflater.inflate(R.layout.fragment_load_mgr_details_summary, container, false);

        if((DetailsSummaryFragment.DetailsViewType)getArguments().getSerializable("display_type") == DetailsSummaryFragment.DetailsViewType.Details) {
            setupDetails();
        } else {
            setupSummary();
        }
        return contentView;
    }

    /**
     * Its single Boolean parameter picks the call: true unreleases the delivery and false releases
     * it.
     */
    private class ReleaseTask extends AsyncTask<Boolean, Void, FreightStagingResponse> {
        private final LoadMgrPackActivity hostActivity = (LoadMgrPackActivity) getActivity();

        @Override
        protected FreightStagingResponse doInBackground(Boolean... booleans) {
            // The request document carries the author, the delivery id and the device id; each
            // IsNull flag is set to false so that its value is treated as present.
            FreightStagingDoc release = new FreightStagingDoc();
            release.setAUTHOR(app.getUserName());
            release.setAUTHORIsNull(false);
            // The activity is captured when the task is created, so the fragment need not stay
            // attached while the task runs.
            release.setFREIGHT_STAGING_DELIVERY_ID(hostActivity.getDealer().getFreightStagingDeliveryId());
            release.setHANDHELD_EQUIPMENT_ID(MatrixMobileUtils.getDeviceId());
            release.setHANDHELD_EQUIPMENT_IDIsNull(false);

            FreightStagingRequest request = new FreightStagingRequest();
            request.setFreightStagingDoc(release);
            // Any exception is turned into a response with error code 1 and the exception text, so
            // onPostExecute handles transport failures the same way as server errors.
            try{
                if(booleans[0] == true)
                    return BraroFenService.INSTANCE.unreleaseDelivery(request);
                else
                    return  BraroFenService.INSTANCE.releaseDelivery(request);
            }
            catch(Exception ex){
                ex.printStackTrace();
                FreightStagingResponse response = new FreightStagingResponse();
                response.setErrorMessage(ex.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(FreightStagingResponse freightStagingResponse) {
            // Unlike hostActivity, this reads the current activity; if the fragment was detached
            // while the request ran, the result is dropped.
            final LoadMgrPackActivity activity = ((LoadMgrPackActivity) getActivity());
            if (activity == null) return;

            // An error dialog is shown only while the fragment is visible.
            if (!isHidden() && freightStagingResponse.getErrorCode() > 0) {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Error for releaseUnReleaseDelivery\n" + freightStagingResponse.getErrorMessage());
                alertDialog.setPositiveButton("Ok", null);
                alertDialog.show();
                return;
            }
            // A hidden fragment with an error returns here without clearing any state, so the
            // activity's packing data is kept.
            if (freightStagingResponse.getErrorCode() > 0) return;
            // After a successful release or unrelease, the host's scanned parent LPNs, delivery
            // id, child packages and upload flag are all reset.
            activity.getDealer().getScannedParentLPNs().clear();
            activity.setDeliveryId(null);
            activity.getChildPackages().clear();
            activity.setUploadInProgress(false);
        }
    }

    /**
     * Does nothing; the content is loaded only when onCreateView runs.
     */
    @Override
    public void refresh() { }

    /**
     * Fetches the delivery and shows each top-level package as a group, with its child packages
     * and part numbers underneath.
     */
    private class LoadDetailsTask extends AsyncTask<Integer, Void, FreightStagingResponse> {
        @Override
        protected FreightStagingResponse doInBackground(Integer... deliveryId) {
            FreightStagingRequest request = new FreightStagingRequest();
            // Only the first vararg is used; setupDetails passes exactly one delivery id.
            request.setFREIGHT_STAGING_DELIVERY_ID(deliveryId[0]);

            try {
                return BraroFenService.INSTANCE.getFreightStaging(request);
            } catch (Exception ex) {
                ex.printStackTrace();
                FreightStagingResponse response = new FreightStagingResponse();
                response.setErrorMessage(ex.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(FreightStagingResponse freightStagingDoc) {
            final LoadMgrPackActivity activity = ((LoadMgrPackActivity) getActivity());
            if (activity == null) return;

            // Error handling matches ReleaseTask, except that this dialog uses the framework
            // AlertDialog.
            if (!isHidden() && freightStagingDoc.getErrorCode() > 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Error for getFreightStaging\n" + freightStagingDoc.getErrorMessage());
                alertDialog.setPositiveButton("Ok", null);
                alertDialog.show();
                return;
            }

            // A response without a document disables Move/Remove further down and leaves the list
            // as it was.
            if(freightStagingDoc.getFreightStagingDoc() != null){
                List<Map<String, String>> parentGroupData = new ArrayList< Map<String, String>>();
                List<List<Map<String, String>>> childGroupData = new ArrayList<List<Map<String, String>>>();
                Map<String, String> curGroupMap;


                TextView textView = (TextView) getContentView(DetailsSummaryFragment.this).findViewById(R.id.lblDealer);
                // The delivery counts as released only when the flag is present and true; a
                // released delivery disables Move/Remove and adds " (RELEASED)" to the dealer
                // alias.
                if(!freightStagingDoc.getFreightStagingDoc().isRELEASEDIsNull() && freightStagingDoc.getFreightStagingDoc().isRELEASED()) {
                    textView.setText(activity.getDealer().getDealerAlias() + " (RELEASED)");
                    getContentView(DetailsSummaryFragment.this).findViewById(R.id.btnMoveRemove).setEnabled(false);
                }
                else
                {
                    textView.setText(activity.getDealer().getDealerAlias());
                    getContentView(DetailsSummaryFragment.this).findViewById(R.id.btnMoveRemove).setEnabled(true);
                }

                // Example: package A with no parent, B and C with parent label A, and A having a
                // detail with part P1 gives group "A" with children "B", "C" and "P1".
                for(AdHocPackage p : freightStagingDoc.getFreightStagingDoc().getPackages()) {
                    // Only packages without a parent label become groups. A package whose parent
                    // label matches no top-level package label is never shown.
                    if (!p.isPARENT_PACKAGE_LABELIsNull()){
                        continue;
                    }
                    List<Map<String, String>> grandChildGroupData = new ArrayList<Map<String, String>>();
                    curGroupMap = new HashMap<String, String>();
                    parentGroupData.add(curGroupMap);
                    curGroupMap.put("header", p.getPACKAGE_LABEL());
                    // Rescans the whole package array for each group, so the work grows with the
                    // square of the package count.
                    for(AdHocPackage subP : freightStagingDoc.getFreightStagingDoc().getPackages()) {
                        if(!subP.isPARENT_PACKAGE_LABELIsNull() && subP.getPARENT_PACKAGE_LABEL().equals(p.getPACKAGE_LABEL())){
                            Map<String, String> curGrandChildMap = new HashMap<String, String>();
                            curGrandChildMap.put("header", subP.getPACKAGE_LABEL());
                            grandChildGroupData.add(curGrandChildMap);
                        }
                    }
                    // Part numbers from the group package's own details follow its child packages
                    // in the same child list.
                    if(p.getDetails() != null && p.getDetails().length > 0){
                        for(AdHocPackageDetail detail : p.getDetails()){
                            Map<String, String> curGrandChildMap = new HashMap<String, String>();
                            curGrandChildMap.put("header", detail.getPART_NUMBER());
                            grandChildGroupData.add(curGrandChildMap);
                        }
                    }
                    // Child lists are added in the same order as groups, because the adapter pairs
                    // childGroupData with parentGroupData by index.
                    childGroupData.add(grandChildGroupData);
                }

                // Set up our adapter
                SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                        getActivity(),
                        parentGroupData,
                        android.R.layout.simple_expandable_list_item_1,
                        new String[] {"header" },
                        new int[] { android.R.id.text1 },
                        childGroupData,
                        android.R.layout.simple_expandable_list_item_1,
                        new String[] {"header" },
                        new int[] { android.R.id.text1 }
                );
                ((ExpandableListView) getContentView(DetailsSummaryFragment.this).findViewById(R.id.expList)).setAdapter(mAdapter);
            }
            else
            {
                getContentView(DetailsSummaryFragment.this).findViewById(R.id.btnMoveRemove).setEnabled(false);
            }
        }
    }

    /**
     * Fetches the delivery and shows piece counts in the way the configured PIECE_COUNT_METHOD
     * selects, and sets the release button to match the released state.
     */
    private class LoadSummaryTask extends AsyncTask<Integer, Void, FreightStagingResponse> {
        @Override
        protected FreightStagingResponse doInBackground(Integer... deliveryId) {
            FreightStagingRequest request = new FreightStagingRequest();
            request.setFREIGHT_STAGING_DELIVERY_ID(deliveryId[0]);

            try {
                return BraroFenService.INSTANCE.getFreightStaging(request);
            } catch (Exception ex) {
                ex.printStackTrace();
                FreightStagingResponse response = new FreightStagingResponse();
                response.setErrorMessage(ex.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(FreightStagingResponse freightStagingDoc) {
            final LoadMgrPackActivity activity = ((LoadMgrPackActivity) getActivity());
            if (activity == null) return;

            if (!isHidden() && freightStagingDoc.getErrorCode() > 0) {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Error for getFreightStaging\n" + freightStagingDoc.getErrorMessage());
                alertDialog.setPositiveButton("Ok", null);
                alertDialog.show();
                return;
            }

            // The button is looked up before the null check because both branches below change it.
            Button btnRelease = (Button) getContentView(DetailsSummaryFragment.this).findViewById(R.id.btnMoveRemove);
            if(freightStagingDoc.getFreightStagingDoc() != null){
                FreightStagingDoc doc = freightStagingDoc.getFreightStagingDoc();
                List<Map<String, String>> parentGroupData = new ArrayList< Map<String, String>>();
                List<List<Map<String, String>>> childGroupData = new ArrayList<List<Map<String, String>>>();

                TextView textView = (TextView) getContentView(DetailsSummaryFragment.this).findViewById(R.id.lblDealer);
                // The tag written here is what the release button's click handler reads to choose
                // between release and unrelease.
                if(doc.isRELEASED()) {
                    btnRelease.setText("Unrelease");
                    // Unrelease is enabled only when the load manager configuration allows packing
                    // unrelease.
                    btnRelease.setEnabled(getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_PACKING_UNRELEASE());
                    btnRelease.setTag(true);
                    textView.setText(activity.getDealer().getDealerAlias() + " (RELEASED)");
                }
                else
                {
                    btnRelease.setText("Release");
                    btnRelease.setEnabled(true);
                    btnRelease.setTag(false);
                    textView.setText(activity.getDealer().getDealerAlias());
                }

                // "CT" counts by parent label and container type, and "CTP" counts by package
                // preamble. Any other method leaves both lists empty, so the list shows nothing.
                if (getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getPIECE_COUNT_METHOD().equals("CT")) {

                    // With no packages, no groups are added at all in this mode.
                    if(doc.getPackages() != null && doc.getPackages().length > 0) {

                        int count = 0;
                        int containerCount = 0;
                        int customerLabelCount = 0;
                        // Example: M1 with no parent, L1 with parent M1 and no container type, and
                        // A1 with parent M1 and a container type give Master Labels = 1, LPNs = 1
                        // and Assets = 1.
                        for(AdHocPackage p : doc.getPackages()){
                            if(p.isPARENT_PACKAGE_LABELIsNull())
                                count++;
                            if(!p.isPARENT_PACKAGE_LABELIsNull() && p.isCONTAINER_TYPEIsNull())
                                customerLabelCount++;
                            if(!p.isPARENT_PACKAGE_LABELIsNull() && !p.isCONTAINER_TYPEIsNull())
                                containerCount++;
                        }

                        Map<String, String> curGroupMap = new HashMap<String, String>();
                        parentGroupData.add(curGroupMap);
                        curGroupMap.put("header", "Master Labels = " + String.valueOf(count));

                        Map<String, String> curGroupMap1 = new HashMap<String, String>();
                        parentGroupData.add(curGroupMap1);
                        curGroupMap1.put("header", "LPNs = " + String.valueOf(customerLabelCount));

                        Map<String, String> curGroupMap2 = new HashMap<String, String>();
                        parentGroupData.add(curGroupMap2);
                        curGroupMap2.put("header", "Assets = " + String.valueOf(containerCount));
                        // The three groups have no children, but each still needs an empty list so
                        // that the two adapter lists keep the same length.
                        for (int i = 0; i < 3; i++) childGroupData.add(new ArrayList<Map<String, String>>());

                    }
                } else if (getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getPIECE_COUNT_METHOD().equals("CTP")) {

                    // The counters start at zero, so all three groups are shown even when there
                    // are no packages.
                    int masterLabelCount = 0;
                    int customerLabelCount = 0;
                    int containerCount = 0;

                    if(doc.getPackages() != null && doc.getPackages().length > 0) {
                        for(AdHocPackage p : doc.getPackages()){
                            // Packages missing a label or a preamble are not counted. Otherwise
                            // the configured preambles are compared in the order container, LPN,
                            // master label, and the first match wins.
                            if(!p.isPACKAGE_LABELIsNull() && !p.isPACKAGE_PREAMBLEIsNull()){
                                if (getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getCONTAINER_PREAMBLE().equals(p.getPACKAGE_PREAMBLE())){
                                    containerCount++;
                                }else if(getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equals(p.getPACKAGE_PREAMBLE())){
                                    customerLabelCount++;
                                }else if(getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE().equals(p.getPACKAGE_PREAMBLE())){
                                    masterLabelCount++;
                                }
                            }
                        }
                    }

                    Map<String, String> curGroupMap1 = new HashMap<String, String>();
                    Map<String, String> curChildMap1;
                    List<Map<String, String>> children1 = new ArrayList<Map<String, String>>();
                    parentGroupData.add(curGroupMap1);
                    curGroupMap1.put("header", "Master Labels = " + String.valueOf(masterLabelCount));
                    // A single child row showing the configured preamble and the count is added
                    // only when the count is positive, so a group with zero count has an empty
                    // child list.
                    if(masterLabelCount > 0){
                        curChildMap1 = new HashMap<String, String>();
                        children1.add(curChildMap1);
                        curChildMap1.put("header", String.format("%s = %s", getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getMASTER_LABEL_PREAMBLE(), masterLabelCount));
                    }
                    childGroupData.add(children1);

                    Map<String, String> curGroupMap2 = new HashMap<String, String>();
                    Map<String, String> curChildMap2;
                    List<Map<String, String>> children2 = new ArrayList<Map<String, String>>();
                    parentGroupData.add(curGroupMap2);
                    curGroupMap2.put("header", "LPNs = " + String.valueOf(customerLabelCount));
                    if(customerLabelCount > 0) {
                        curChildMap2 = new HashMap<String, String>();
                        children2.add(curChildMap2);
                        curChildMap2.put("header", String.format("%s = %s", getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE(), customerLabelCount));
                    }
                    childGroupData.add(children2);

                    Map<String, String> curGroupMap3 = new HashMap<String, String>();
                    Map<String, String> curChildMap3;
                    List<Map<String, String>> children3 = new ArrayList<Map<String, String>>();
                    parentGroupData.add(curGroupMap3);
                    curGroupMap3.put("header", "Assets = " + String.valueOf(containerCount));
                    if(containerCount > 0){
                        curChildMap3 = new HashMap<String, String>();
                        children3.add(curChildMap3);
                        // The Assets child row shows the cage asset preamble from the
                        // configuration next to the container count.
                        curChildMap3.put("header", String.format("%s = %s", getApp(DetailsSummaryFragment.this).getConfigData().LoadManagerConfigDoc.getConfigResponse().getCAGE_ASSET_PREAMBLE(), containerCount));
                    }
                    childGroupData.add(children3);

                }

                // Set up our adapter
                SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                        getActivity(),
                        parentGroupData,
                        android.R.layout.simple_expandable_list_item_1,
                        new String[] {"header" },
                        new int[] { android.R.id.text1 },
                        childGroupData,
                        android.R.layout.simple_expandable_list_item_1,
                        new String[] {"header" },
                        new int[] { android.R.id.text1 }
                );
                ((ExpandableListView) getContentView(DetailsSummaryFragment.this).findViewById(R.id.expList)).setAdapter(mAdapter);
            }
            else
            {
                // With no document, the button goes back to "Release" and is disabled, so no
                // release can be sent.
                btnRelease.setText("Release");
                btnRelease.setEnabled(false);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Call To Access Private Members">
    static View getContentView(DetailsSummaryFragment fragment) {
        // Returns null until onCreateView has run for this fragment.
        return fragment.contentView;
    }
    /**
     * Static accessors that the inner task classes use to reach this fragment's private view and
     * application fields.
     */
    static BraroFenApplication getApp(DetailsSummaryFragment fragment) {
        return fragment.app;
    }
    // </editor-fold>
    
}
