/*
 * Pairs a code id with its description; the public fields and the getters read the same values.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class BusinessUnitCodeTable implements Serializable {

    public String CODE_ID;
    public String CODE_DESCRIPTION;

    public String getCODE_ID() {
        return CODE_ID;
    }

    public String getCODE_DESCRIPTION() {
        return CODE_DESCRIPTION;
    }
}
