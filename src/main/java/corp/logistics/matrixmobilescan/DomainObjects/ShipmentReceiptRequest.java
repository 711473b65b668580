/*
 * Request fields for shipment receipts: business unit, location alias, trip, package label, and a
 * range from DATE_BEGIN to DATE_END. All are public with no accessors.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.util.Date;

public class ShipmentReceiptRequest {

    public int BUSINESS_UNIT_ID;
    public String LOCATION_ALIAS;
    public int TRIP_INSTANCE_ID;
    public String PACKAGE_LABEL;
    public Date DATE_BEGIN;
    public Date DATE_END;
}
