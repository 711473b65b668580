/*
 * Lists package labels for one freight staging delivery, with author, handheld ID and their IsNull
 * flags. As in FreightStagingMovePackageDoc, those flags start false, the opposite of
 * FreightStagingDoc. An author that is never set therefore reads as present and null.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class FreightStagingRemoveMultiPackageDoc implements Serializable {

    public int FREIGHT_STAGING_DELIVERY_ID;
    public String[] PACKAGE_LABELS;
    public String AUTHOR;
    public boolean AUTHORIsNull;
    public String HANDHELD_EQUIPMENT_ID;
    public boolean HANDHELD_EQUIPMENT_IDIsNull;

    public void setFREIGHT_STAGING_DELIVERY_ID(int fREIGHT_STAGING_DELIVERY_ID) {
        FREIGHT_STAGING_DELIVERY_ID = fREIGHT_STAGING_DELIVERY_ID;
    }

    /**
     * Keeps the array reference as given, and accepts null or an empty array without any check.
     */
    public void setPACKAGE_LABELS(String[] pACKAGE_LABELS) {
        PACKAGE_LABELS = pACKAGE_LABELS;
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
