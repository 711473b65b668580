/*
 * Holds the service's answer to a crossdock action on top of BaseResponse: the action, stop, trip
 * and packages, plus lookup lists (milestones, location areas, blind receipts and their audit,
 * freight bonds, next legs, goods conditions, shipment routings, messages) and master label ZPL
 * text. CrossdockHelper.assignShipmentRouting matches SHIPMENT_ROUTING entries to PACKAGES by
 * shipment ID, as CrossdockHelperTest shows.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;
import corp.logistics.matrix.domainobjects.MBLMilestoneInstance;
import corp.logistics.matrix.domainobjects.MBLMilestoneListItem;
import corp.logistics.matrix.domainobjects.MBLPackageGC;
import corp.logistics.matrix.domainobjects.Trip;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CrossdockResponse extends BaseResponse implements Serializable {

    public String ACTION;
    public int STOP_DETAIL_INSTANCE_ID;
    public Trip TRIP;
    /**
     * The only list that starts non-empty. Every other list stays null until filled, so getters
     * such as getMILESTONES() can return null.
     */
    public ArrayList<MBLXDockPkg> PACKAGES = new ArrayList<>();
    public ArrayList<MBLMilestoneInstance> MILESTONES;
    public List<MBLMilestoneListItem> MILESTONE_LISTITEMS;
    public List<MBLXDockLocationArea> LOCATION_AREA;
    public List<MBLBlindReceipt> BLIND_RECEIPT;
    public List<MBLBlindReceiptAudit> BLIND_RECEIPT_AUDIT;
    public ArrayList<MBLFreightBond> FREIGHT_BONDS;
    public ArrayList<ShipmentLegAssn> NEXT_LEGS;
    public ArrayList<MBLPackageGC> GOODS_CONDITIONS;
    public List<ShipmentRouting> SHIPMENT_ROUTING;
    public List<CrossdockMessage> MESSAGES;
    public String MASTER_LABEL_ZPL;

    public ArrayList<MBLXDockPkg> getPACKAGES() {
        return PACKAGES;
    }

    public ArrayList<MBLMilestoneInstance> getMILESTONES() {
        return MILESTONES;
    }

    public ArrayList<ShipmentLegAssn> getNEXT_LEGS() {
        return NEXT_LEGS;
    }

    public ArrayList<MBLPackageGC> getGOODS_CONDITIONS() {
        return GOODS_CONDITIONS;
    }

    public List<CrossdockMessage> getMESSAGES() {
        return MESSAGES;
    }
}
