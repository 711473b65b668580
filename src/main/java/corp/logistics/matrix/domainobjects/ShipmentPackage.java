/*
 * Serializable package record with its own id, the EM_SHIPMENT_ID it carries, a label, a scan time
 * and an array of ShipmentPackageReference entries; the scan time is the only value with setters.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;
import java.util.Date;

public class ShipmentPackage implements Serializable {

    public int EM_SHIPMENT_PACKAGE_ID;
    public int EM_SHIPMENT_ID;
    public String PACKAGE_LABEL;
    public Date PACKAGE_SCANNED_DATETIME;
    public boolean PACKAGE_SCANNED_DATETIMEIsNull;
    public ShipmentPackageReference[] References;

    public int getEM_SHIPMENT_PACKAGE_ID() {
        return EM_SHIPMENT_PACKAGE_ID;
    }

    public int getEM_SHIPMENT_ID() {
        return EM_SHIPMENT_ID;
    }

    public String getPACKAGE_LABEL() {
        return PACKAGE_LABEL;
    }

    /**
     * Sets the time and clears the IsNull flag in one call, so afterwards the time counts as
     * present even if null was passed; to mark it absent, call
     * setPACKAGE_SCANNED_DATETIMEIsNull(true) after this, not before, or this call overwrites the
     * flag back to false.
     */
    public void setPACKAGE_SCANNED_DATETIME(Date pACKAGE_SCANNED_DATETIME) {
        PACKAGE_SCANNED_DATETIME = pACKAGE_SCANNED_DATETIME;
        PACKAGE_SCANNED_DATETIMEIsNull = false;
    }

    public boolean isPACKAGE_SCANNED_DATETIMEIsNull() {
        return PACKAGE_SCANNED_DATETIMEIsNull;
    }

    public void setPACKAGE_SCANNED_DATETIMEIsNull(boolean pACKAGE_SCANNED_DATETIMEIsNull) {
        PACKAGE_SCANNED_DATETIMEIsNull = pACKAGE_SCANNED_DATETIMEIsNull;
    }

    public ShipmentPackageReference[] getReferences() {
        return References;
    }
}
