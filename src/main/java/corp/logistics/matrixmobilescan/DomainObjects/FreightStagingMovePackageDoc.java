/*
 * Names a parent package label and an array of child package labels within one freight staging
 * delivery, along with author and handheld ID. Unlike FreightStagingDoc and
 * FreightStagingInitiateDoc, the IsNull flags here start false. A field left unset is therefore
 * flagged present with a null value unless its flag is set to true.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class FreightStagingMovePackageDoc implements Serializable {

    public int FREIGHT_STAGING_DELIVERY_ID;
    public String PARENT_PACKAGE_LABEL;
    public String[] CHILD_PACKAGE_LABEL;
    public String AUTHOR;
    public boolean AUTHORIsNull;
    public String HANDHELD_EQUIPMENT_ID;
    public boolean HANDHELD_EQUIPMENT_IDIsNull;

    public void setFREIGHT_STAGING_DELIVERY_ID(int fREIGHT_STAGING_DELIVERY_ID) {
        FREIGHT_STAGING_DELIVERY_ID = fREIGHT_STAGING_DELIVERY_ID;
    }

    public void setPARENT_PACKAGE_LABEL(String pARENT_PACKAGE_LABEL) {
        PARENT_PACKAGE_LABEL = pARENT_PACKAGE_LABEL;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show up here.
     */
    public void setCHILD_PACKAGE_LABEL(String[] cHILD_PACKAGE_LABEL) {
        CHILD_PACKAGE_LABEL = cHILD_PACKAGE_LABEL;
    }

    public void setAUTHOR(String aUTHOR) {
        AUTHOR = aUTHOR;
    }

    public void setAUTHORIsNull(boolean aUTHORIsNull) {
        AUTHORIsNull = aUTHORIsNull;
    }

    public void setHANDHELD_EQUIPMENT_ID(String hANDHELD_EQUIPMENT_ID) {
        HANDHELD_EQUIPMENT_ID = hANDHELD_EQUIPMENT_ID;
    }

    public void setHANDHELD_EQUIPMENT_IDIsNull(boolean hANDHELD_EQUIPMENT_IDIsNull) {
        HANDHELD_EQUIPMENT_IDIsNull = hANDHELD_EQUIPMENT_IDIsNull;
    }
}
