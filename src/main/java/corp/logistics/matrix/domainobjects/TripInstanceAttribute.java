/*
 * Serializable pair of a numeric trip attribute type id and its string code value, exposed through
 * getters only.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class TripInstanceAttribute implements Serializable {

    public int TRIP_ATTRIBUTE_TYPE_ID;
    public String CODE_VALUE;

    public int getTRIP_ATTRIBUTE_TYPE_ID() {
        return TRIP_ATTRIBUTE_TYPE_ID;
    }

    public String getCODE_VALUE() {
        return CODE_VALUE;
    }
}
