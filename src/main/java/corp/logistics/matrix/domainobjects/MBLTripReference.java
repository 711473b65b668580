/*
 * Holds a reference type id and its number, both in public fields.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class MBLTripReference implements Serializable {

    public int REFERENCE_TYPE_ID;
    public String REFERENCE_NUMBER;
}
