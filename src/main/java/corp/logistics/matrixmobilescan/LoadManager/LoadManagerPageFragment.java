/*
 * Builds a per-destination summary of scanned and loaded packages in one of two modes, chosen by
 * an argument fixed at creation. newInstance stores the DisplayType in the fragment arguments, and
 * onCreateView inflates the layout and keeps it in rootView. onResume calls refresh, which reads
 * the mode back and rebuilds either the asset view (totes and cages) or the package view (regular
 * and manually validated packages). Both builders walk every dealer held by the shared application
 * object, merge its scanned and loaded parent packages, group entries into PackageSection objects
 * for a RecyclerView adapter, and fill two labelled totals.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import corp.logistics.matrixmobilescan.DomainObjects.ChildPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.brarofen.Refreshable;

import adapters.ViewModel;
import adapters.PackageSection;

public class LoadManagerPageFragment extends Fragment implements Refreshable {
    /**
     * Shared application singleton; configuration and dealers are read from it fresh on every
     * rebuild, so changes there appear at the next refresh.
     */
    private BraroFenApplication application = BraroFenApplication.getInstance();
    /**
     * Set only in onCreateView; both populate methods find their views through it, so they cannot
     * run before the layout is inflated.
     */
    private View rootView;

    /**
     * Asset selects populateAssets in refresh; any other value selects populatePackages.
     */
    public enum DisplayType { Asset, Package }

    /**
     * Lists only child packages, not parents, sorting each child into totes or cages by comparing
     * a fixed-length prefix of its id with the configured preambles.
     */
    private void populateAssets()
    {
        // A config value of the literal text "null" (any case) counts as no preamble, and an empty
        // preamble switches that category off because the tests below require it to be non-empty.
        String totePreamble = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTOTE_ASSET_PREAMBLE().equalsIgnoreCase("null") ? "" : application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTOTE_ASSET_PREAMBLE());
        String cagePreamble = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCAGE_ASSET_PREAMBLE().equalsIgnoreCase("null")  ? "" :application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCAGE_ASSET_PREAMBLE());
        List<PackageSection> packageSections = new ArrayList<PackageSection>();
        List<List<Map<String, String>>> packageList;
        List<Map<String, String>> groupChildList;
        Map<String, String> groupMap;
        Map<String, String> childMap;
        int totalTotes = 0;
        int totalCages = 0;

        for (Dealer dealer : application.getDealers()) {

            packageList = new ArrayList<List<Map<String, String>>>();
            groupChildList = new ArrayList<Map<String, String>>();
            List<ChildPackage> children;
            List<ParentPackage> parents = new ArrayList<ParentPackage>();
            // Scanned parents come first, then loaded ones, so children appear in that order
            // within each list.
            parents.addAll(dealer.getScannedParentLPNs());
            parents.addAll(dealer.getLoadedParentLPNs());
            List<Map<String, String>> toteList = new ArrayList<Map<String, String>>();
            List<Map<String, String>> cageList = new ArrayList<Map<String, String>>();

            for (ParentPackage parent : parents) {
                children = parent.getChildPackages();

                for(ChildPackage child : children)
                {
                    childMap = new HashMap<String, String>();
                    if(child.isPart())
                        childMap.put("header", child.getChildPackageId() + " (qty " + child.getPartQuantity() + ")");
                    else
                        childMap.put("header", child.getChildPackageId());

                    // The prefix lengths come from config; an id shorter than a length makes
                    // substring throw StringIndexOutOfBoundsException, and a length of 0 gives an
                    // empty prefix that never matches. Example: preamble "TC", length 1, id "T123"
                    // gives prefix "T", which "TC" contains, so the child is a tote.
                    String totePrefix = child.getChildPackageId().substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTOTE_ASSET_PREAMBLE_LENGTH());
                    String cagePrefix = child.getChildPackageId().substring(0, application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCAGE_ASSET_PREAMBLE_LENGTH());
                    // Totes are tested first, so a child matching both preambles counts only as a
                    // tote; a child matching neither is left out of the lists and the totals.
                    if (!totePreamble.isEmpty() && !totePrefix.isEmpty() && totePreamble.contains(totePrefix)) {
                        toteList.add(childMap);
                        ++totalTotes;
                    }
                    else if (!cagePreamble.isEmpty() && !cagePrefix.isEmpty() && cagePreamble.contains(cagePrefix)) {
                        cageList.add(childMap);
                        ++totalCages;
                    }

                }

            }

            // A dealer with no totes or cages gets no section, but once one exists both groups are
            // added, even an empty one. Totes come before cages so that each group header index
            // lines up with its list in packageList.
            if (toteList.size() > 0 || cageList.size() > 0) {
                groupMap = new HashMap<String, String>();
                groupMap.put("header", "Totes (" + toteList.size() + ")");
                groupChildList.add(groupMap);
                packageList.add(toteList);

                groupMap = new HashMap<String, String>();
                groupMap.put("header", "Cages (" + cageList.size() + ")");
                groupChildList.add(groupMap);
                packageList.add(cageList);

                PackageSection packageSection = new PackageSection("Dest: " + dealer.getDealerAlias(), groupChildList, packageList);
                packageSections.add(packageSection);

            }

        }
        // These totals add up across all dealers, not per section.
        TextView txtLabel = rootView.findViewById(R.id.lblTotalLeft);
        txtLabel.setText("Total Totes: ");

        txtLabel = rootView.findViewById(R.id.lblTotalRight);
        txtLabel.setText("Total Cages: ");

        txtLabel = rootView.findViewById(R.id.lblTotalLeftValue);
        txtLabel.setText(String.valueOf(totalTotes));

        txtLabel = rootView.findViewById(R.id.lblTotalRightValue);
        txtLabel.setText(String.valueOf(totalCages));

        // A new adapter is built on each refresh and replaces the previous one, so the list always
        // reflects the current dealer data.
        ViewModel packageSectionViewModel = new ViewModel(packageSections);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(packageSectionViewModel);
    }





    /**
     * Collects regular packages and, when an exclusion expression is configured, the packages it
     * matches, keyed by id and marked by whether their parent is loaded.
     */
    private void populatePackages() {

        String lpnPreamble = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE().equalsIgnoreCase("null")  ? "" : application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getLPN_PREAMBLE());
        String totePreamble = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTOTE_ASSET_PREAMBLE().equalsIgnoreCase("null")  ? "" : application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTOTE_ASSET_PREAMBLE());
        String cagePreamble = (application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCAGE_ASSET_PREAMBLE().equalsIgnoreCase("null")  ? "" :application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getCAGE_ASSET_PREAMBLE());


        List<PackageSection> packageSections = new ArrayList<PackageSection>();
        List<List<Map<String, String>>> packageList;
        List<Map<String, String>> groupChildList;
        Map<String, String> groupMap;
        Map<String, String> childMap;
        int totalPacks = 0;
        int manualValidate = 0;

        for (Dealer dealer : application.getDealers()) {

            packageList = new ArrayList<List<Map<String, String>>>();
            groupChildList = new ArrayList<Map<String, String>>();
            groupMap = new HashMap<String, String>();
            Map<String, String> packageGroupMap = new HashMap<String, String>();
            Map<String, String> manualValidatedGroupMap = new HashMap<String, String>();
            // Keyed by package id, so an id seen twice appears once, with the later value winning;
            // the counters, though, count every occurrence. For example, two parents sharing an id
            // give totalPacks 2 but a list size of 1.
            Map<String,Boolean> packageMap = new HashMap<String,Boolean>();
            Map<String,Boolean> manualValidatedPackageMap = new HashMap<String,Boolean>();

            List<ParentPackage> parents = new ArrayList<ParentPackage>();
            parents.addAll(dealer.getScannedParentLPNs());
            parents.addAll(dealer.getLoadedParentLPNs());

            for (ParentPackage parent : parents) {
                // With no LPN preamble configured, "|" is the value tested against the tote and
                // cage preambles, so a parent is skipped only if one of them contains "|".
                String preambleToValidate = (!lpnPreamble.isEmpty() ? parent.getPreamble() : "|");

                // A parent passes when no LPN preamble is configured or its own preamble equals it
                // exactly.
                if (lpnPreamble.isEmpty() || lpnPreamble.equals(preambleToValidate)){
                    if(!totePreamble.contains(preambleToValidate) && !cagePreamble.contains(preambleToValidate)) {
                        // The expression is searched anywhere in the id (find, not a full match).
                        // A hit moves the package to the manual-validated group; with an empty
                        // expression every package goes to the regular group.
                        if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().isEmpty() &&
                                Pattern.compile(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION()).matcher(parent.getParentPackageId()).find())
                        {
                            ++manualValidate;
                            manualValidatedPackageMap.put(parent.getParentPackageId(),parent.isLoaded());

                        }
                        else {
                            ++totalPacks;
                            packageMap.put(parent.getParentPackageId(),parent.isLoaded());
                        }

                    }
                }

                // Children are checked even when their parent was filtered out. The LPN test uses
                // the child's own preamble, but the tote and cage test uses the first character of
                // its id, so an empty child id would make substring throw.
                for(ChildPackage child : parent.getChildPackages())
                {
                    preambleToValidate = child.getChildPackageId().substring(0, 1);
                    if (lpnPreamble.isEmpty() || lpnPreamble.equals(child.getPreamble())){
                        if(!totePreamble.contains(preambleToValidate) && !cagePreamble.contains(preambleToValidate)) {
                            if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().isEmpty() &&
                            Pattern.compile(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION()).matcher(child.getChildPackageId()).find())
                            {
                                ++manualValidate;
                                // Children carry the parent's loaded flag rather than one of their
                                // own.
                                manualValidatedPackageMap.put(child.getChildPackageId(),parent.isLoaded());

                            }
                            else {
                                ++totalPacks;
                                packageMap.put(child.getChildPackageId(),parent.isLoaded());
                            }
                        }

                    }
                }

            }

            List<Map<String, String>> packageExcludedList = new ArrayList<Map<String, String>>();
            List<Map<String, String>> packageList1 = new ArrayList<Map<String, String>>();
            List<Map<String, String>> manualValidatelist = new ArrayList<Map<String, String>>();

            // A dealer gets a section only if at least one package survived the filters.
            if (packageMap.size() > 0 || manualValidatedPackageMap.size() > 0) {
                // When the expression is empty, the guard at the classification step sends nothing
                // to manualValidatedPackageMap, so only the Packages group is built here.
                if(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().isEmpty()) {
                    for(Map.Entry<String,Boolean> pack : packageMap.entrySet() ){
                        childMap = new HashMap<String, String>();
                        childMap.put("header",pack.getKey());
                        // Entries that are not loaded get a "color" key of red; loaded entries
                        // carry no color key. The list order follows HashMap iteration, not scan
                        // order.
                        if(!pack.getValue())
                            childMap.put("color","red");
                        packageList1.add(childMap);
                    }
                    packageGroupMap.put("header", "Packages (" + packageList1.size() + ")");
                }
                else
                {
                    for(Map.Entry<String,Boolean> pack : packageMap.entrySet()) {
                        childMap = new HashMap<String, String>();
                        childMap.put("header", pack.getKey());
                        if (!pack.getValue())
                            childMap.put("color", "red");
                        packageList1.add(childMap);
                    }

                    for(Map.Entry<String,Boolean> pack : manualValidatedPackageMap.entrySet() ){
                        childMap = new HashMap<String, String>();
                        childMap.put("header",pack.getKey());
                        if(!pack.getValue())
                            childMap.put("color","red");
                        manualValidatelist.add(childMap);
                    }

                    packageGroupMap.put("header", "Packages (" + packageList1.size() + ")");
                    manualValidatedGroupMap.put("header", "Manual Validated (" + manualValidatelist.size() + ")");
                }
                groupMap.put("header", dealer.getDealerAlias() + " (" + packageExcludedList.size() + ")");

                groupChildList.add(packageGroupMap);
                packageList.add(packageList1);
                // The Manual Validated group and its list are added as a pair, so group headers
                // and package lists stay index-aligned.
                if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().isEmpty()) {
                    groupChildList.add(manualValidatedGroupMap);
                    packageList.add(manualValidatelist);
                }

                PackageSection packageSection = new PackageSection("Dest: " + dealer.getDealerAlias(), groupChildList, packageList);
                packageSections.add(packageSection);

            }

        }


        // The left total counts regular packages; the right counts those matched by the exclusion
        // expression.
        TextView txtLabel = rootView.findViewById(R.id.lblTotalLeft);
        txtLabel.setText("Total Packs:");

        txtLabel = rootView.findViewById(R.id.lblTotalLeftValue);
        txtLabel.setText(String.valueOf(totalPacks));

        txtLabel = rootView.findViewById(R.id.lblTotalRight);
        txtLabel.setText("Manual Valid:");

        txtLabel = rootView.findViewById(R.id.lblTotalRightValue);
        txtLabel.setText(String.valueOf(manualValidate));

        ViewModel packageSectionViewModel = new ViewModel(packageSections);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(packageSectionViewModel);

        // With no expression the manual count is always 0, so its label is hidden; INVISIBLE keeps
        // its layout space.
        if (!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_VALIDATION_EXCLUSION_EXPRESSION().isEmpty()) {
            rootView.findViewById(R.id.lblTotalRight).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lblTotalRightValue).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.lblTotalRight).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.lblTotalRightValue).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The display type goes into the fragment arguments, which is where refresh reads it. A
     * fragment created without this method has no arguments for refresh to read.
     */
    public static LoadManagerPageFragment newInstance(DisplayType displayType)
    {
        LoadManagerPageFragment loadManagerPageFragment = new LoadManagerPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("display_type", displayType);
        loadManagerPageFragment.setArguments(args);

        return loadManagerPageFragment;
    }

    /**
     * Rebuilds the whole page from current application state. It is also the Refreshable entry
     * point, so other callers may trigger it, but only after the view exists.
     */
    @Override
    public void refresh() {

        DisplayType displayType = (DisplayType) getArguments().getSerializable("display_type");

        if(displayType == DisplayType.Asset)
            populateAssets();
        else
            populatePackages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself; the
        // same view is kept for later lookups.
        return this.rootView = inflater.inflate(R.layout.fragment_load_mgr_asset_package, container, false);
    }

    /**
     * The page is rebuilt on each resume, so returning to it shows the latest scans.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
