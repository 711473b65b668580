/*
 * Wraps one AdHocShipmentLoadedDoc for a freight loading call. The field and its type share the
 * same name.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

public class FreightLoadingRequest {

    public AdHocShipmentLoadedDoc AdHocShipmentLoadedDoc;

    public void setAdHocShipmentLoadedDoc(AdHocShipmentLoadedDoc adHocShipmentLoadedDoc) {
        AdHocShipmentLoadedDoc = adHocShipmentLoadedDoc;
    }
}
