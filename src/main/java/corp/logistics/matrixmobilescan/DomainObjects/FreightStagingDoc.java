/*
 * Describes one freight staging delivery: its ID, the author, the handheld ID, a released flag and
 * its packages. Each of author, handheld ID and released pairs with an IsNull flag that starts
 * true. The value setters never touch those flags, so after setAUTHOR alone, AUTHORIsNull still
 * reads true until setAUTHORIsNull(false) is called.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class FreightStagingDoc implements Serializable {

    public int FREIGHT_STAGING_DELIVERY_ID;
    public String AUTHOR;
    public boolean AUTHORIsNull = true;
    public String HANDHELD_EQUIPMENT_ID;
    public boolean HANDHELD_EQUIPMENT_IDIsNull = true;
    /**
     * Has a getter but no setter, unlike AUTHOR; RELEASEDIsNull starts true.
     */
    public boolean RELEASED;
    public boolean RELEASEDIsNull = true;
    public AdHocPackage[] Packages;

    public void setFREIGHT_STAGING_DELIVERY_ID(int fREIGHT_STAGING_DELIVERY_ID) {
        FREIGHT_STAGING_DELIVERY_ID = fREIGHT_STAGING_DELIVERY_ID;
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

    public boolean isRELEASED() {
        return RELEASED;
    }

    public boolean isRELEASEDIsNull() {
        return RELEASEDIsNull;
    }

    public AdHocPackage[] getPackages() {
        return Packages;
    }

    public void setPackages(AdHocPackage[] packages) {
        Packages = packages;
    }
}
