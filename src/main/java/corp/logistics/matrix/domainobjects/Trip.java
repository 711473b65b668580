/*
 * Serializable trip record with the trip id, route and conveyance numbers, two route manager name
 * strings, scheduled start and end and actual start times, and arrays of Stop,
 * TripInstanceAttribute, ReferenceNumberQualifier, ShipmentEx and MBLTripReference entries. The
 * conveyance number and manager names carry IsNull flags; the route number and the dates do not.
 * Only the trip id, conveyance number and TRIP_REFERENCES have setters, and TRIP_REFERENCES has no
 * getter, so it is read through the field.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;
import java.util.Date;

public class Trip implements Serializable {

    public int TRIP_INSTANCE_ID;
    public String ROUTE_ID_NUMBER;
    public String CONVEYANCE_ID_NUMBER;
    public boolean CONVEYANCE_ID_NUMBERIsNull;
    public String ROUTE_MGR1_NAME;
    public boolean ROUTE_MGR1_NAMEIsNull;
    public String ROUTE_MGR2_NAME;
    public boolean ROUTE_MGR2_NAMEIsNull;
    public Date SCHED_START_DATETIME;
    public Date SCHED_END_DATETIME;
    /**
     * Unlike the actual times on Stop, this has no IsNull flag, so absence can only show as a null
     * Date.
     */
    public Date ACTUAL_START_DATETIME;
    public Stop[] STOPS;
    public TripInstanceAttribute[] ATTRIBUTES;
    public ReferenceNumberQualifier[] REFERENCE_QUALIFIERS;
    public ShipmentEx[] SHIPMENT_EX;
    public MBLTripReference[] TRIP_REFERENCES;

    public int getTRIP_INSTANCE_ID() {
        return TRIP_INSTANCE_ID;
    }

    public void setTRIP_INSTANCE_ID(int tRIP_INSTANCE_ID) {
        TRIP_INSTANCE_ID = tRIP_INSTANCE_ID;
    }

    public String getROUTE_ID_NUMBER() {
        return ROUTE_ID_NUMBER;
    }

    public String getCONVEYANCE_ID_NUMBER() {
        return CONVEYANCE_ID_NUMBER;
    }

    /**
     * Leaves CONVEYANCE_ID_NUMBERIsNull unchanged, so if a trip arrived with that flag true, the
     * new number still reads as absent until the public flag field is set false.
     */
    public void setCONVEYANCE_ID_NUMBER(String cONVEYANCE_ID_NUMBER) {
        CONVEYANCE_ID_NUMBER = cONVEYANCE_ID_NUMBER;
    }

    public boolean isCONVEYANCE_ID_NUMBERIsNull() {
        return CONVEYANCE_ID_NUMBERIsNull;
    }

    public String getROUTE_MGR1_NAME() {
        return ROUTE_MGR1_NAME;
    }

    public boolean isROUTE_MGR1_NAMEIsNull() {
        return ROUTE_MGR1_NAMEIsNull;
    }

    public String getROUTE_MGR2_NAME() {
        return ROUTE_MGR2_NAME;
    }

    public boolean isROUTE_MGR2_NAMEIsNull() {
        return ROUTE_MGR2_NAMEIsNull;
    }

    public Date getSCHED_START_DATETIME() {
        return SCHED_START_DATETIME;
    }

    public Date getSCHED_END_DATETIME() {
        return SCHED_END_DATETIME;
    }

    public Date getACTUAL_START_DATETIME() {
        return ACTUAL_START_DATETIME;
    }

    public Stop[] getSTOPS() {
        return STOPS;
    }

    public TripInstanceAttribute[] getATTRIBUTES() {
        return ATTRIBUTES;
    }

    public ReferenceNumberQualifier[] getREFERENCE_QUALIFIERS() {
        return REFERENCE_QUALIFIERS;
    }

    public ShipmentEx[] getSHIPMENT_EX() {
        return SHIPMENT_EX;
    }

    public void setTRIP_REFERENCES(MBLTripReference[] tRIP_REFERENCES) {
        TRIP_REFERENCES = tRIP_REFERENCES;
    }
}
