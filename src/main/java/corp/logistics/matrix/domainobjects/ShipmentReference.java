/*
 * Serializable pair of a numeric reference type id and the reference number string it goes with,
 * read through getters only.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class ShipmentReference implements Serializable {

    public int REFERENCE_TYPE_ID;
    public String REFERENCE_NUMBER;

    public int getREFERENCE_TYPE_ID() {
        return REFERENCE_TYPE_ID;
    }

    public String getREFERENCE_NUMBER() {
        return REFERENCE_NUMBER;
    }
}
