/*
 * Holds one reference attached to an ad hoc shipment: a numeric reference type ID and the
 * reference number, both public fields with setters only.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class AdHocShipmentReference implements Serializable {

    public int REFERENCE_TYPE_ID;
    public String REFERENCE_NUMBER;

    public void setREFERENCE_TYPE_ID(int rEFERENCE_TYPE_ID) {
        REFERENCE_TYPE_ID = rEFERENCE_TYPE_ID;
    }

    public void setREFERENCE_NUMBER(String rEFERENCE_NUMBER) {
        REFERENCE_NUMBER = rEFERENCE_NUMBER;
    }
}
