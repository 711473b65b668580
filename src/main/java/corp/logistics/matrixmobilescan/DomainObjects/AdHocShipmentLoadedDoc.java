/*
 * Serializable document pairing one AdHocShipment with business unit, trip and stop ids, a
 * LOADED_DATETIME, author and handheld equipment id, all set through setters only and read through
 * the public fields. Each of those values except the load time has an IsNull flag that defaults to
 * false and is set by its own setter, independently of the value setter.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.Date;

public class AdHocShipmentLoadedDoc implements Serializable {

    public int BUSINESS_UNIT_ID;
    public boolean BUSINESS_UNIT_IDIsNull;
    /**
     * Example: a doc built with no trip still holds TRIP_INSTANCE_ID 0 with TRIP_INSTANCE_IDIsNull
     * false, so the trip reads as present until setTRIP_INSTANCE_IDIsNull(true) is called.
     */
    public int TRIP_INSTANCE_ID;
    public boolean TRIP_INSTANCE_IDIsNull;
    public int STOP_DETAIL_INSTANCE_ID;
    public boolean STOP_DETAIL_INSTANCE_IDIsNull;
    /**
     * The only scalar here without an IsNull flag, so its absence shows only as null.
     */
    public Date LOADED_DATETIME;
    public String AUTHOR;
    public boolean AUTHORIsNull;
    public String HANDHELD_EQUIPMENT_ID;
    public boolean HANDHELD_EQUIPMENT_IDIsNull;
    public AdHocShipment SHIPMENT;

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setBUSINESS_UNIT_IDIsNull(boolean bUSINESS_UNIT_IDIsNull) {
        BUSINESS_UNIT_IDIsNull = bUSINESS_UNIT_IDIsNull;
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

    public void setLOADED_DATETIME(Date lOADED_DATETIME) {
        LOADED_DATETIME = lOADED_DATETIME;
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

    public void setSHIPMENT(AdHocShipment sHIPMENT) {
        SHIPMENT = sHIPMENT;
    }
}
