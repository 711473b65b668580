/*
 * Describes where a shipment is routed: its shipment ID, an active-loading flag, trip and
 * conveyance, door, loading and staging areas, destination and schedule times.
 * CrossdockHelper.assignShipmentRouting picks one routing per package by EM_SHIPMENT_ID.
 * getRoutingLabel builds the displayed text from these names, as CrossdockHelperTest shows.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.Date;

public class ShipmentRouting implements Serializable {

    public int EM_SHIPMENT_ID;
    public boolean ACTIVE_LOADING;
    public int TRIP_INSTANCE_ID;
    /**
     * True when the routing has no trip. When loading is not active, assignShipmentRouting prefers
     * a routing where this flag is false.
     */
    public boolean TRIP_INSTANCE_IDIsNull;
    public String CONVEYANCE_ID_NUMBER;
    public int DOOR_LOCATION_AREA_ID;
    public String DOOR_LOCATION_AREA_NAME;
    public int LOADING_LOCATION_AREA_ID;
    public String LOADING_LOCATION_AREA_CODE;
    public String LOADING_LOCATION_AREA_NAME;
    public String STAGING_LOCATION_AREA_NAME;
    public String DEST_ALIAS;
    public boolean DEST_ALIASIsNull;
    public Date SCHED_DEPART_DATETIME;
    public boolean SCHED_DEPART_DATETIMEIsNull;
    public Date ESTIMATED_ARRIVAL_DATETIME;
    public boolean ESTIMATED_ARRIVAL_DATETIMEIsNull;

    public void setTRIP_INSTANCE_ID(int tRIP_INSTANCE_ID) {
        TRIP_INSTANCE_ID = tRIP_INSTANCE_ID;
    }

    public void setTRIP_INSTANCE_IDIsNull(boolean tRIP_INSTANCE_IDIsNull) {
        TRIP_INSTANCE_IDIsNull = tRIP_INSTANCE_IDIsNull;
    }
}
