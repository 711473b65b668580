/*
 * Serializable holder pairing a numeric reason code id with its description string; only the id
 * has a getter, so the description is read through the public field.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class ReasonCode implements Serializable {

    public int REASON_CODE_ID;
    public String REASON_CODE_DESCRIPTION;

    public int getREASON_CODE_ID() {
        return REASON_CODE_ID;
    }
}
