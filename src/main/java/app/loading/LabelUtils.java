package app.loading;

import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.DomainObjects.AdHocShipmentConsolidationConfigResponse;
import corp.logistics.matrixmobilescan.DomainObjects.ChildPackage;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.ParentPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Label helpers shared by the loading and packing scan lists: the dealers are the trip dealers
 * held by the application, the preambles come from the load manager config.
 */
class LabelUtils {

    private static AdHocShipmentConsolidationConfigResponse config() {
        return BraroFenApplication.getInstance().getConfigData().LoadManagerConfigDoc.getConfigResponse();
    }

    /**
     * Index in the application's dealers of the dealer with this code, -1 when none. With several
     * trips an alias carries " - route", so the code matches the alias up to that suffix.
     */
    static int findDealerIndex(String dealerCode) {
        List<Dealer> dealers = BraroFenApplication.getInstance().getDealers();
        for (int i = 0; i < dealers.size(); i++) {
            String alias = dealers.get(i).getDealerAlias();
            if (alias.equalsIgnoreCase(dealerCode) || alias.toUpperCase().startsWith(dealerCode.toUpperCase() + " - "))
                return i;
        }
        return -1;
    }

    /**
     * Alias of the trip dealer named by a dealer barcode (preamble, then the dealer number; a
     * seven character number is cut to six), or null.
     */
    static String findDealerAlias(String dealerBarcode) {
        String dealerNbr = dealerBarcode.trim().substring(config().getDEALER_PREAMBLE().length());
        if (dealerNbr.length() == 7)
            dealerNbr = dealerNbr.substring(0, 6);
        int index = findDealerIndex(dealerNbr);
        return index == -1 ? null : BraroFenApplication.getInstance().getDealers().get(index).getDealerAlias();
    }

    /**
     * The label id of a scan: the scan without the preamble of its type ("LPN", "Master", or
     * "Asset" for parts); a preamble of "null" is not set, so the scan is the id.
     */
    static String extractLabel(String barcode, String type) {
        String preamble = type.equals("LPN") ? config().getLPN_PREAMBLE()
                : type.equals("Master") ? config().getMASTER_LABEL_PREAMBLE() : config().getPART_PREAMBLE();
        return preamble.equalsIgnoreCase("null") ? barcode : barcode.substring(preamble.length());
    }

    /** True when any dealer of the trips holds this id as a child package, scanned or loaded. */
    static boolean isScannedAsChild(String id) {
        for (ParentPackage parent : allParents())
            for (ChildPackage child : parent.getChildPackages())
                if (child.getChildPackageId().equals(id))
                    return true;
        return false;
    }

    /** True when any dealer of the trips holds this id as a parent package, scanned or loaded. */
    static boolean isScannedAsParent(String id) {
        for (ParentPackage parent : allParents())
            if (parent.getParentPackageId().equals(id))
                return true;
        return false;
    }

    private static List<ParentPackage> allParents() {
        List<ParentPackage> parents = new ArrayList<>();
        for (Dealer dealer : BraroFenApplication.getInstance().getDealers()) {
            parents.addAll(dealer.getScannedParentLPNs());
            parents.addAll(dealer.getLoadedParentLPNs());
        }
        return parents;
    }
}
