/*
 * Trip lookup values held in public fields. Every field has a setter, but only some have getters.
 * Ints left unset are 0 and strings and dates are null, so a reader cannot tell an unset id from
 * an id of 0.
 */
package corp.logistics.matrix.domainobjects;

import java.util.Date;

public class GetTripRequest {

    /**
     * BUSINESS_UNIT_ID, CUSTOMER_ID and LCID have setters but no getters.
     */
    public int BUSINESS_UNIT_ID;
    public int CUSTOMER_ID;
    public int LCID;
    public String LOCATION_ALIAS;
    public String ROUTE_ID_NUMBER;
    public String CONVEYANCE_ID_NUMBER;
    public int TRIP_INSTANCE_ID;
    public String MASTER_ROUTE_ID_NBR;
    /**
     * Both dates have setters only. The Date reference passed in is stored as is, and
     * java.util.Date is mutable, so later changes to that object show here.
     */
    public Date ROUTE_START_DATE_1;
    public Date ROUTE_START_DATE_2;

    /**
     * The setters store values as given, with no checks.
     */
    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    public void setLCID(int lCID) {
        LCID = lCID;
    }

    public String getLOCATION_ALIAS() {
        return LOCATION_ALIAS;
    }

    public void setLOCATION_ALIAS(String lOCATION_ALIAS) {
        LOCATION_ALIAS = lOCATION_ALIAS;
    }

    public String getROUTE_ID_NUMBER() {
        return ROUTE_ID_NUMBER;
    }

    public void setROUTE_ID_NUMBER(String rOUTE_ID_NUMBER) {
        ROUTE_ID_NUMBER = rOUTE_ID_NUMBER;
    }

    public String getCONVEYANCE_ID_NUMBER() {
        return CONVEYANCE_ID_NUMBER;
    }

    public void setCONVEYANCE_ID_NUMBER(String cONVEYANCE_ID_NUMBER) {
        CONVEYANCE_ID_NUMBER = cONVEYANCE_ID_NUMBER;
    }

    public int getTRIP_INSTANCE_ID() {
        return TRIP_INSTANCE_ID;
    }

    public void setTRIP_INSTANCE_ID(int tRIP_INSTANCE_ID) {
        TRIP_INSTANCE_ID = tRIP_INSTANCE_ID;
    }

    public String getMASTER_ROUTE_ID_NBR() {
        return MASTER_ROUTE_ID_NBR;
    }

    public void setMASTER_ROUTE_ID_NBR(String mASTER_ROUTE_ID_NBR) {
        MASTER_ROUTE_ID_NBR = mASTER_ROUTE_ID_NBR;
    }

    public void setROUTE_START_DATE_1(Date rOUTE_START_DATE_1) {
        ROUTE_START_DATE_1 = rOUTE_START_DATE_1;
    }

    public void setROUTE_START_DATE_2(Date rOUTE_START_DATE_2) {
        ROUTE_START_DATE_2 = rOUTE_START_DATE_2;
    }
}
