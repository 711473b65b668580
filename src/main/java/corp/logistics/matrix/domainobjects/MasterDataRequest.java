/*
 * Three values with setters only, read through the public fields. Ints left unset stay 0, and
 * LOCATION_ALIAS stays null.
 */
package corp.logistics.matrix.domainobjects;

public class MasterDataRequest {

    public int BUSINESS_UNIT_ID;
    public int CUSTOMER_ID;
    public String LOCATION_ALIAS;

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    public void setLOCATION_ALIAS(String lOCATION_ALIAS) {
        LOCATION_ALIAS = lOCATION_ALIAS;
    }
}
