/*
 * Serializable shipment record holding an internal id, an id number, ship-from and ship-to
 * aliases, planned and actual pieces and weights, cube, and arrays of ShipmentPackage and
 * ShipmentReference entries. Each numeric measure is a primitive paired with an IsNull boolean,
 * because an unset primitive reads as 0 and cannot show absence by itself. The class has getters
 * only, so whatever fills it writes the public fields directly.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class Shipment implements Serializable {

    public int EM_SHIPMENT_ID;
    public String SHIPMENT_ID_NUMBER;
    public String SHIPFROM_ALIAS;
    public String SHIPTO_ALIAS;
    public int PIECES;
    /**
     * Defaults to false, so a freshly built Shipment reports PIECES as present with value 0 until
     * this flag is set true.
     */
    public boolean PIECESIsNull;
    public int ACTUAL_PIECES;
    public boolean ACTUAL_PIECESIsNull;
    public double WEIGHT;
    public boolean WEIGHTIsNull;
    public double ACTUAL_WEIGHT;
    public boolean ACTUAL_WEIGHTIsNull;
    public double CUBE;
    public boolean CUBEIsNull;
    /**
     * Both arrays default to null rather than empty when never assigned, and have no IsNull flag
     * of their own.
     */
    public ShipmentPackage[] Packages;
    public ShipmentReference[] References;

    public int getEM_SHIPMENT_ID() {
        return EM_SHIPMENT_ID;
    }

    public String getSHIPMENT_ID_NUMBER() {
        return SHIPMENT_ID_NUMBER;
    }

    public String getSHIPFROM_ALIAS() {
        return SHIPFROM_ALIAS;
    }

    public String getSHIPTO_ALIAS() {
        return SHIPTO_ALIAS;
    }

    public int getPIECES() {
        return PIECES;
    }

    public boolean isPIECESIsNull() {
        return PIECESIsNull;
    }

    public int getACTUAL_PIECES() {
        return ACTUAL_PIECES;
    }

    public boolean isACTUAL_PIECESIsNull() {
        return ACTUAL_PIECESIsNull;
    }

    public double getWEIGHT() {
        return WEIGHT;
    }

    public boolean isWEIGHTIsNull() {
        return WEIGHTIsNull;
    }

    public double getACTUAL_WEIGHT() {
        return ACTUAL_WEIGHT;
    }

    public boolean isACTUAL_WEIGHTIsNull() {
        return ACTUAL_WEIGHTIsNull;
    }

    public double getCUBE() {
        return CUBE;
    }

    public boolean isCUBEIsNull() {
        return CUBEIsNull;
    }

    public ShipmentPackage[] getPackages() {
        return Packages;
    }

    public ShipmentReference[] getReferences() {
        return References;
    }
}
