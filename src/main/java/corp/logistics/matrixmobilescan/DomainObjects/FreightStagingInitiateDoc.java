/*
 * Holds the inputs for initiating a freight staging delivery: a business unit plus customer, trip,
 * stop, ship-from alias, author and handheld ID. Every field except BUSINESS_UNIT_ID has a
 * companion IsNull flag that starts true. The value setters leave those flags alone, so a caller
 * that sets CUSTOMER_ID to 42 must also call setCUSTOMER_IDIsNull(false), or the pair still reads
 * as null. For the int IDs, the flag is the only way to tell an unset ID from a real 0.
 * FreightStagingRequest carries this doc.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class FreightStagingInitiateDoc implements Serializable {

    /**
     * The one field with no IsNull flag, so its default of 0 cannot be marked absent.
     */
    public int BUSINESS_UNIT_ID;
    public int CUSTOMER_ID;
    public boolean CUSTOMER_IDIsNull = true;
    public int TRIP_INSTANCE_ID;
    public boolean TRIP_INSTANCE_IDIsNull = true;
    public int STOP_DETAIL_INSTANCE_ID;
    public boolean STOP_DETAIL_INSTANCE_IDIsNull = true;
    public String SHIPFROM_ALIAS;
    public boolean SHIPFROM_ALIASIsNull = true;
    public String AUTHOR;
    public boolean AUTHORIsNull = true;
    public String HANDHELD_EQUIPMENT_ID;
    public boolean HANDHELD_EQUIPMENT_IDIsNull = true;

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    /**
     * Passing false marks CUSTOMER_ID as present. The value and the flag are separate fields, so
     * the two setters may be called in either order.
     */
    public void setCUSTOMER_IDIsNull(boolean cUSTOMER_IDIsNull) {
        CUSTOMER_IDIsNull = cUSTOMER_IDIsNull;
    }

    public void setTRIP_INSTANCE_ID(int tRIP_INSTANCE_ID) {
        TRIP_INSTANCE_ID = tRIP_INSTANCE_ID;
    }

    public void setTRIP_INSTANCE_IDIsNull(boolean tRIP_INSTANCE_IDIsNull) {
        TRIP_INSTANCE_IDIsNull = tRIP_INSTANCE_IDIsNull;
    }

    public void setSTOP_DETAIL_INSTANCE_ID(int sTOP_DETAIL_INSTANCE_ID) {
        STOP_DETAIL_INSTANCE_ID = sTOP_DETAIL_INSTANCE_ID;
    }

    public void setSTOP_DETAIL_INSTANCE_IDIsNull(boolean sTOP_DETAIL_INSTANCE_IDIsNull) {
        STOP_DETAIL_INSTANCE_IDIsNull = sTOP_DETAIL_INSTANCE_IDIsNull;
    }

    public void setSHIPFROM_ALIAS(String sHIPFROM_ALIAS) {
        SHIPFROM_ALIAS = sHIPFROM_ALIAS;
    }

    public void setSHIPFROM_ALIASIsNull(boolean sHIPFROM_ALIASIsNull) {
        SHIPFROM_ALIASIsNull = sHIPFROM_ALIASIsNull;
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
