/*
 * Mutable document bundling one delivery: business unit, handheld equipment id, trip and stop ids,
 * delivery time, author, the delivered Shipment records and an MBLAudit array. Unlike most classes
 * here it does not implement Serializable, although its Shipment elements do, so the document
 * itself cannot go through java.io object serialization. Every field has a getter and a setter,
 * and each setter stores the reference it is given, so a Date or array passed in stays shared with
 * the caller.
 */
package corp.logistics.matrix.domainobjects;

import java.util.Date;

public class ShipmentDeliveryDoc {

    public int BUSINESS_UNIT_ID;
    public String HANDHELD_EQUIPMENT_ID;
    /**
     * These ids are plain ints with no IsNull flag, so an unset id reads as 0 and cannot be told
     * apart from a real 0.
     */
    public int TRIP_INSTANCE_ID;
    public int STOP_DETAIL_INSTANCE_ID;
    public Date DELIVERY_DATETIME;
    public String AUTHOR;
    public Shipment[] Shipments;
    public MBLAudit[] Audits;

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

    public int getTRIP_INSTANCE_ID() {
        return TRIP_INSTANCE_ID;
    }

    public void setTRIP_INSTANCE_ID(int tRIP_INSTANCE_ID) {
        TRIP_INSTANCE_ID = tRIP_INSTANCE_ID;
    }

    public int getSTOP_DETAIL_INSTANCE_ID() {
        return STOP_DETAIL_INSTANCE_ID;
    }

    public void setSTOP_DETAIL_INSTANCE_ID(int sTOP_DETAIL_INSTANCE_ID) {
        STOP_DETAIL_INSTANCE_ID = sTOP_DETAIL_INSTANCE_ID;
    }

    public Date getDELIVERY_DATETIME() {
        return DELIVERY_DATETIME;
    }

    public void setDELIVERY_DATETIME(Date dELIVERY_DATETIME) {
        DELIVERY_DATETIME = dELIVERY_DATETIME;
    }

    public String getAUTHOR() {
        return AUTHOR;
    }

    public void setAUTHOR(String aUTHOR) {
        AUTHOR = aUTHOR;
    }

    public Shipment[] getShipments() {
        return Shipments;
    }

    public void setShipments(Shipment[] shipments) {
        Shipments = shipments;
    }

    public MBLAudit[] getAudits() {
        return Audits;
    }

    public void setAudits(MBLAudit[] audits) {
        Audits = audits;
    }
}
