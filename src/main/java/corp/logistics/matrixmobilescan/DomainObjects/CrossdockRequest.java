/*
 * Carries one crossdock action to the service: who acted (author, handheld ID), where (business
 * unit, customer, location alias, location area), which trip and stop, and the packages with their
 * goods conditions. CrossdockHelper.buildCrossdockRequest fills the session part.
 * CrossdockHelperTest shows the business unit taken from the user's selected security context, the
 * alias upper-cased, and trip and stop left at 0 when no trip is current. PACKAGES starts as an
 * empty list, while GOODS_CONDITIONS and SHIPMENT_ROUTING start null.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.domainobjects.MBLPackageGC;
import corp.logistics.matrix.domainobjects.Trip;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CrossdockRequest implements Serializable {

    public int BUSINESS_UNIT_ID;
    public int CUSTOMER_ID;
    public int LCID;
    /**
     * No setter exists for this field, so it is written directly. The test expects the
     * application's entity ID here.
     */
    public int ENTITY_ID;
    public String LOCATION_ALIAS;
    public String AUTHOR;
    public String HANDHELD_EQUIPMENT_ID;
    public Date EVENT_DATETIME;
    public int TRIP_INSTANCE_ID;
    /**
     * Taken from the first stop of the current trip. With stops 6011 and 6012, the test expects
     * 6011, and it expects 0 when no trip is set.
     */
    public int STOP_DETAIL_INSTANCE_ID;
    public Trip TRIP;
    public String CONVEYANCE_ID_NUMBER;
    public String ACTION;
    public long BLIND_RECEIPT_ID;
    public int LOCATION_AREA_ID;
    public int LOCATION_AREA_FUNCTION_TYPE_ID;
    public String COMMENTS;
    public String PRINTED_LABEL_TYPE;
    public String PRINT_LABEL;
    public ShipmentRouting SHIPMENT_ROUTING;
    public ArrayList<MBLXDockPkg> PACKAGES = new ArrayList<>();
    public ArrayList<MBLPackageGC> GOODS_CONDITIONS;

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    public void setLCID(int lCID) {
        LCID = lCID;
    }

    public void setLOCATION_ALIAS(String lOCATION_ALIAS) {
        LOCATION_ALIAS = lOCATION_ALIAS;
    }

    public void setAUTHOR(String aUTHOR) {
        AUTHOR = aUTHOR;
    }

    public void setTRIP_INSTANCE_ID(int tRIP_INSTANCE_ID) {
        TRIP_INSTANCE_ID = tRIP_INSTANCE_ID;
    }

    public void setSTOP_DETAIL_INSTANCE_ID(int sTOP_DETAIL_INSTANCE_ID) {
        STOP_DETAIL_INSTANCE_ID = sTOP_DETAIL_INSTANCE_ID;
    }

    public void setTRIP(Trip tRIP) {
        TRIP = tRIP;
    }

    public void setACTION(String aCTION) {
        ACTION = aCTION;
    }

    public void setBLIND_RECEIPT_ID(long bLIND_RECEIPT_ID) {
        BLIND_RECEIPT_ID = bLIND_RECEIPT_ID;
    }

    public void setLOCATION_AREA_ID(int lOCATION_AREA_ID) {
        LOCATION_AREA_ID = lOCATION_AREA_ID;
    }

    public void setLOCATION_AREA_FUNCTION_TYPE_ID(int lOCATION_AREA_FUNCTION_TYPE_ID) {
        LOCATION_AREA_FUNCTION_TYPE_ID = lOCATION_AREA_FUNCTION_TYPE_ID;
    }

    public void setCOMMENTS(String cOMMENTS) {
        COMMENTS = cOMMENTS;
    }

    public void setSHIPMENT_ROUTING(ShipmentRouting sHIPMENT_ROUTING) {
        SHIPMENT_ROUTING = sHIPMENT_ROUTING;
    }

    public ArrayList<MBLXDockPkg> getPACKAGES() {
        return PACKAGES;
    }

    /**
     * Replaces the list outright, so a list fetched earlier through getPACKAGES() is no longer the
     * one this request holds.
     */
    public void setPACKAGES(ArrayList<MBLXDockPkg> pACKAGES) {
        PACKAGES = pACKAGES;
    }

    public void setGOODS_CONDITIONS(ArrayList<MBLPackageGC> gOODS_CONDITIONS) {
        GOODS_CONDITIONS = gOODS_CONDITIONS;
    }
}
