/*
 * Five values set through setters, with no getters, so whatever reads this object sees the public
 * fields. Ints left unset stay 0 and UserName stays null.
 */
package corp.logistics.matrix.domainobjects;

public class GetMatrixMobileUserConfigDataParams {

    public int LCID;
    public String UserName;
    public int BUSINESS_UNIT_ID;
    public int CUSTOMER_ID;
    public int EntityId;

    public void setLCID(int lCID) {
        LCID = lCID;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    public void setEntityId(int entityId) {
        EntityId = entityId;
    }
}
