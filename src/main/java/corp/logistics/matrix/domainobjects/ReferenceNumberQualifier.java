/*
 * Serializable record of a numeric type id and a description, plus a separate boolean marking the
 * description as absent; nothing in this class derives that flag from the string itself.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class ReferenceNumberQualifier implements Serializable {

    public int TYPE_ID;
    public String DESCRIPTION;
    public boolean DESCRIPTIONIsNull;

    public int getTYPE_ID() {
        return TYPE_ID;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public boolean isDESCRIPTIONIsNull() {
        return DESCRIPTIONIsNull;
    }
}
