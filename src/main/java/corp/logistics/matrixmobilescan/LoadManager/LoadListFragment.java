/*
 * Shows load manager data for the host LoadMgrLoadActivity in one of two forms, chosen by the
 * argument stored in newInstance. One form is a flat list of the application's dealers with their
 * loaded shipment counts. The other is an expandable list that splits the activity's staging
 * packages into Needs Loading and Loaded groups. onCreateView builds the matching list view and
 * fills it, and refresh refills whichever kind was built.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;

import corp.logistics.matrixmobilescan.DomainObjects.AdHocPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import app.brarofen.Refreshable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadListFragment extends Fragment implements Refreshable {
    /**
     * Replaced in onCreateView by a ListView or an ExpandableListView; refresh uses its runtime
     * type to decide which list to rebuild.
     */
    View contentView;
    BraroFenApplication app = BraroFenApplication.getInstance();

    /**
     * Builds one row per application dealer, in the order the application returns them, as "alias
     * - Loaded Shipments: count".
     */
    private void populateDealers() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

        for(Dealer d : app.getDealers()) {
            adapter.add(d.getDealerAlias() + " - Loaded Shipments: " + d.getShipmentCount());
        }

        ((ListView)contentView).setAdapter(adapter);
    }

    /**
     * Sorts the host's staging packages into the Needs Loading and Loaded groups by shipment
     * status and by the dealer's scanned parent LPNs.
     */
    private void populatePackages() {
        final LoadMgrLoadActivity activity = ((LoadMgrLoadActivity) getActivity());
        List<Map<String, String>> groupData = new ArrayList< Map<String, String>>();
        List<List<Map<String, String>>> childGroupData = new ArrayList<List<Map<String, String>>>();
        Map<String, String> curChildMap;

        Map<String, String> nlMap = new HashMap<String, String>();
        Map<String, String> lMap = new HashMap<String, String>();
        List<Map<String, String>> nlChild = new ArrayList<Map<String, String>>();
        List<Map<String, String>> lChild = new ArrayList<Map<String, String>>();
        nlMap.put("header", "Needs Loading");
        lMap.put("header", "Loaded");

        // With no staging document or no packages, both groups are still shown, but they are
        // empty.
        if(activity.getStagingDoc() != null && activity.getStagingDoc().getPackages() != null && activity.getStagingDoc().getPackages().length > 0){
            for(AdHocPackage p : activity.getStagingDoc().getPackages()){
                // A package whose shipment was already created counts as loaded without checking
                // the scans.
                if(!p.isFREIGHT_STAGING_SHIPMENT_CREATEDIsNull() && p.isFREIGHT_STAGING_SHIPMENT_CREATED()){
                    curChildMap = new HashMap<String, String>();
                    curChildMap.put("header", p.getPACKAGE_LABEL());
                    lChild.add(curChildMap);
                    continue;
                }
                boolean isLoaded = false;
                if(activity.getDealer() != null && activity.getDealer().getScannedParentLPNs() != null
                        && activity.getDealer().getScannedParentLPNs().size() > 0) {
                    for (ParentPackage pp : activity.getDealer().getScannedParentLPNs()) {
                        // A package also counts as loaded when its label equals the parent package
                        // id of a scanned LPN. Example: packages P1 (shipment created), P2
                        // (scanned) and P3 give Loaded P1, P2 and Needs Loading P3.
                        if (p.getPACKAGE_LABEL().equals(pp.getParentPackageId())) {
                            curChildMap = new HashMap<String, String>();
                            curChildMap.put("header", p.getPACKAGE_LABEL());
                            lChild.add(curChildMap);
                            isLoaded = true;
                            break;
                        }
                    }
                }
                if(!isLoaded) {
                    curChildMap = new HashMap<String, String>();
                    curChildMap.put("header", p.getPACKAGE_LABEL());
                    nlChild.add(curChildMap);
                }
            }
        }
        // Needs Loading is always the first group and Loaded the second; the child lists are added
        // in the same order to keep the indexes paired.
        groupData.add(nlMap);
        groupData.add(lMap);
        childGroupData.add(nlChild);
        childGroupData.add(lChild);

        // Set up our adapter
        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                getActivity(),
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] {"header" },
                new int[] { android.R.id.text1 },
                childGroupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] { "header" },
                new int[] { android.R.id.text1 }
        );


        ExpandableListView lv = ((ExpandableListView)contentView);

        lv.setAdapter(mAdapter);
    }

    public enum LoadViewType {
        Load,
        Pack
    }
    public static  LoadListFragment newInstance(LoadViewType displayType) {

        LoadListFragment fragment = new LoadListFragment();
        Bundle args = new Bundle();
        args.putSerializable("display_type", displayType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void refresh() {
        // Before onCreateView, contentView is null and nothing is rebuilt.
        if (contentView instanceof ExpandableListView)
            populatePackages();
        else if (contentView != null)
            populateDealers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // This inflated layout is replaced on both branches below, so the view returned to the
        // framework is always the list created in code.
        contentView = inflater.inflate(R.layout.fragment_load_mgr_details_summary, container, false);

        // Load shows the dealer list; any other type shows the package groups.
        if((LoadViewType)this.getArguments().getSerializable("display_type") == LoadViewType.Load){
            contentView = new ListView(this.getActivity());
            populateDealers();
        }
        else
        {
            contentView = new ExpandableListView(this.getActivity());
            populatePackages();
        }

        return contentView;
    }
}
