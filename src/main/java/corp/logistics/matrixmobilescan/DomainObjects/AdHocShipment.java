/*
 * Serializable shipment record with setters only: business unit and customer ids, ship and
 * delivery times, ship-from and ship-to aliases, author, and arrays of AdHocShipmentReference,
 * AdHocPart and AdHocPackage entries. Every scalar has an IsNull flag, but unlike AdHocPackage
 * these flags default to false, so a new instance reports every scalar present, with ids at 0 and
 * strings and dates null, until each flag is set true. Value setters and flag setters are
 * independent, so the caller decides both for each field, and the three arrays have no flags and
 * default to null.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.Date;

public class AdHocShipment implements Serializable {

    public int BUSINESS_UNIT_ID;
    /**
     * Example: after only setCUSTOMER_ID(42), CUSTOMER_ID is 42 with CUSTOMER_IDIsNull false,
     * while BUSINESS_UNIT_ID stays 0 and is also reported present unless
     * setBUSINESS_UNIT_IDIsNull(true) is called.
     */
    public boolean BUSINESS_UNIT_IDIsNull;
    public int CUSTOMER_ID;
    public boolean CUSTOMER_IDIsNull;
    public Date SHIP_DATETIME;
    public boolean SHIP_DATETIMEIsNull;
    public Date DELIVERY_DATETIME;
    public boolean DELIVERY_DATETIMEIsNull;
    public String SHIPFROM_ALIAS;
    public boolean SHIPFROM_ALIASIsNull;
    public String SHIPTO_ALIAS;
    public boolean SHIPTO_ALIASIsNull;
    public String AUTHOR;
    public boolean AUTHORIsNull;
    public AdHocShipmentReference[] References;
    public AdHocPart[] Parts;
    public AdHocPackage[] PACKAGES;

    public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
        BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
    }

    public void setBUSINESS_UNIT_IDIsNull(boolean bUSINESS_UNIT_IDIsNull) {
        BUSINESS_UNIT_IDIsNull = bUSINESS_UNIT_IDIsNull;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    public void setCUSTOMER_IDIsNull(boolean cUSTOMER_IDIsNull) {
        CUSTOMER_IDIsNull = cUSTOMER_IDIsNull;
    }

    public void setSHIP_DATETIME(Date sHIP_DATETIME) {
        SHIP_DATETIME = sHIP_DATETIME;
    }

    public void setSHIP_DATETIMEIsNull(boolean sHIP_DATETIMEIsNull) {
        SHIP_DATETIMEIsNull = sHIP_DATETIMEIsNull;
    }

    public void setDELIVERY_DATETIME(Date dELIVERY_DATETIME) {
        DELIVERY_DATETIME = dELIVERY_DATETIME;
    }

    public void setDELIVERY_DATETIMEIsNull(boolean dELIVERY_DATETIMEIsNull) {
        DELIVERY_DATETIMEIsNull = dELIVERY_DATETIMEIsNull;
    }

    public void setSHIPFROM_ALIAS(String sHIPFROM_ALIAS) {
        SHIPFROM_ALIAS = sHIPFROM_ALIAS;
    }

    public void setSHIPFROM_ALIASIsNull(boolean sHIPFROM_ALIASIsNull) {
        SHIPFROM_ALIASIsNull = sHIPFROM_ALIASIsNull;
    }

    public void setSHIPTO_ALIAS(String sHIPTO_ALIAS) {
        SHIPTO_ALIAS = sHIPTO_ALIAS;
    }

    public void setSHIPTO_ALIASIsNull(boolean sHIPTO_ALIASIsNull) {
        SHIPTO_ALIASIsNull = sHIPTO_ALIASIsNull;
    }

    public void setAUTHOR(String aUTHOR) {
        AUTHOR = aUTHOR;
    }

    public void setAUTHORIsNull(boolean aUTHORIsNull) {
        AUTHORIsNull = aUTHORIsNull;
    }

    public void setReferences(AdHocShipmentReference[] references) {
        References = references;
    }

    public void setParts(AdHocPart[] parts) {
        Parts = parts;
    }

    public void setPACKAGES(AdHocPackage[] pACKAGES) {
        PACKAGES = pACKAGES;
    }
}
