/*
 * Mutable, non-Serializable container grouping an arrival StopUpdateDoc, a departure StopUpdateDoc
 * and a ShipmentDeliveryDoc, each null until set. Arrive and depart share one type, and each
 * StopUpdateDoc holds both time fields, so nothing in the types keeps a document meant for one
 * slot out of the other.
 */
package corp.logistics.matrix.domainobjects;

public class StopArriveDepartDoc {

    public StopUpdateDoc ArriveDoc;
    public StopUpdateDoc DepartDoc;
    public ShipmentDeliveryDoc DeliveryDoc;

    public StopUpdateDoc getArriveDoc() {
        return ArriveDoc;
    }

    public void setArriveDoc(StopUpdateDoc arriveDoc) {
        ArriveDoc = arriveDoc;
    }

    public StopUpdateDoc getDepartDoc() {
        return DepartDoc;
    }

    public void setDepartDoc(StopUpdateDoc departDoc) {
        DepartDoc = departDoc;
    }

    public ShipmentDeliveryDoc getDeliveryDoc() {
        return DeliveryDoc;
    }

    public void setDeliveryDoc(ShipmentDeliveryDoc deliveryDoc) {
        DeliveryDoc = deliveryDoc;
    }
}
