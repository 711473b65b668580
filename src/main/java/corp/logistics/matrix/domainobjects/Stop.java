/*
 * Serializable stop record with the stop and trip ids, an entity type id, location alias, a
 * NOT_TRACKED string, arrive and depart status codes, scheduled and actual arrive and depart
 * times, and an array of Shipment records. Only the actual times and their IsNull flags have
 * setters, and setting a time does not change its flag, so recording an arrival takes two calls,
 * where ShipmentPackage clears its flag in the same setter. Scheduled times have no flags, so
 * their absence shows only as null.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;
import java.util.Date;

public class Stop implements Serializable {

    public int STOP_DETAIL_INSTANCE_ID;
    public int TRIP_INSTANCE_ID;
    public int ENTITY_TYPE_ID;
    public String LOCATION_ALIAS;
    public String NOT_TRACKED;
    /**
     * Status codes are plain ints with no IsNull flag, so 0 is both the default and a possible
     * real value.
     */
    public int IMC_ARRIVE_STATUS;
    public int IMC_DEPART_STATUS;
    public Date SCHED_ARRV_DATETIME;
    public Date SCHED_DEPART_DATETIME;
    public Date ACTUAL_ARRV_DATETIME;
    public boolean ACTUAL_ARRV_DATETIMEIsNull;
    public Date ACTUAL_DEPART_DATETIME;
    public boolean ACTUAL_DEPART_DATETIMEIsNull;
    public Shipment[] DELIVERY_SHIPMENTS;

    public int getSTOP_DETAIL_INSTANCE_ID() {
        return STOP_DETAIL_INSTANCE_ID;
    }

    public int getTRIP_INSTANCE_ID() {
        return TRIP_INSTANCE_ID;
    }

    public int getENTITY_TYPE_ID() {
        return ENTITY_TYPE_ID;
    }

    public String getLOCATION_ALIAS() {
        return LOCATION_ALIAS;
    }

    public String getNOT_TRACKED() {
        return NOT_TRACKED;
    }

    public int getIMC_ARRIVE_STATUS() {
        return IMC_ARRIVE_STATUS;
    }

    public int getIMC_DEPART_STATUS() {
        return IMC_DEPART_STATUS;
    }

    public Date getSCHED_ARRV_DATETIME() {
        return SCHED_ARRV_DATETIME;
    }

    public Date getSCHED_DEPART_DATETIME() {
        return SCHED_DEPART_DATETIME;
    }

    public Date getACTUAL_ARRV_DATETIME() {
        return ACTUAL_ARRV_DATETIME;
    }

    public void setACTUAL_ARRV_DATETIME(Date aCTUAL_ARRV_DATETIME) {
        ACTUAL_ARRV_DATETIME = aCTUAL_ARRV_DATETIME;
    }

    public boolean isACTUAL_ARRV_DATETIMEIsNull() {
        return ACTUAL_ARRV_DATETIMEIsNull;
    }

    /**
     * The flag defaults to false, so a new Stop reports an actual arrival as present with a null
     * Date until this is called with true.
     */
    public void setACTUAL_ARRV_DATETIMEIsNull(boolean aCTUAL_ARRV_DATETIMEIsNull) {
        ACTUAL_ARRV_DATETIMEIsNull = aCTUAL_ARRV_DATETIMEIsNull;
    }

    public Date getACTUAL_DEPART_DATETIME() {
        return ACTUAL_DEPART_DATETIME;
    }

    public void setACTUAL_DEPART_DATETIME(Date aCTUAL_DEPART_DATETIME) {
        ACTUAL_DEPART_DATETIME = aCTUAL_DEPART_DATETIME;
    }

    public boolean isACTUAL_DEPART_DATETIMEIsNull() {
        return ACTUAL_DEPART_DATETIMEIsNull;
    }

    public void setACTUAL_DEPART_DATETIMEIsNull(boolean aCTUAL_DEPART_DATETIMEIsNull) {
        ACTUAL_DEPART_DATETIMEIsNull = aCTUAL_DEPART_DATETIMEIsNull;
    }

    public Shipment[] getDELIVERY_SHIPMENTS() {
        return DELIVERY_SHIPMENTS;
    }
}
