/*
 * Mutable, non-Serializable document giving actual arrival and departure times for one stop, along
 * with business unit and handheld equipment ids. Each time has an IsNull flag with a setter but no
 * getter, so the flags are read through the public fields, and setting a time leaves its flag
 * unchanged.
 */
package corp.logistics.matrix.domainobjects;

import java.util.Date;

public class StopUpdateDoc {

    public int BUSINESS_UNIT_ID;
    public String HANDHELD_EQUIPMENT_ID;
    public int STOP_DETAIL_INSTANCE_ID;
    public Date ACTUAL_ARRIVAL_DATETIME;
    /**
     * Defaults to false, so a document that sets only the departure time still marks the arrival
     * present with a null Date unless this flag is set true; the departure flag behaves the same
     * way.
     */
    public boolean ACTUAL_ARRIVAL_DATETIMEIsNull;
    public Date ACTUAL_DEPARTURE_DATETIME;
    public boolean ACTUAL_DEPARTURE_DATETIMEIsNull;

    public int getBUSINESS_UNIT_ID() {
        return BUSINESS_UNIT_ID;
    }

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public String getHANDHELD_EQUIPMENT_ID() {
        return HANDHELD_EQUIPMENT_ID;
    }

    public void setHANDHELD_EQUIPMENT_ID(String hANDHELD_EQUIPMENT_ID) {
        HANDHELD_EQUIPMENT_ID = hANDHELD_EQUIPMENT_ID;
    }

    public int getSTOP_DETAIL_INSTANCE_ID() {
        return STOP_DETAIL_INSTANCE_ID;
    }

    public void setSTOP_DETAIL_INSTANCE_ID(int sTOP_DETAIL_INSTANCE_ID) {
        STOP_DETAIL_INSTANCE_ID = sTOP_DETAIL_INSTANCE_ID;
    }

    public Date getACTUAL_ARRIVAL_DATETIME() {
        return ACTUAL_ARRIVAL_DATETIME;
    }

    public void setACTUAL_ARRIVAL_DATETIME(Date aCTUAL_ARRIVAL_DATETIME) {
        ACTUAL_ARRIVAL_DATETIME = aCTUAL_ARRIVAL_DATETIME;
    }

    public void setACTUAL_ARRIVAL_DATETIMEIsNull(boolean aCTUAL_ARRIVAL_DATETIMEIsNull) {
        ACTUAL_ARRIVAL_DATETIMEIsNull = aCTUAL_ARRIVAL_DATETIMEIsNull;
    }

    public Date getACTUAL_DEPARTURE_DATETIME() {
        return ACTUAL_DEPARTURE_DATETIME;
    }

    public void setACTUAL_DEPARTURE_DATETIME(Date aCTUAL_DEPARTURE_DATETIME) {
        ACTUAL_DEPARTURE_DATETIME = aCTUAL_DEPARTURE_DATETIME;
    }

    public void setACTUAL_DEPARTURE_DATETIMEIsNull(boolean aCTUAL_DEPARTURE_DATETIMEIsNull) {
        ACTUAL_DEPARTURE_DATETIMEIsNull = aCTUAL_DEPARTURE_DATETIMEIsNull;
    }
}
