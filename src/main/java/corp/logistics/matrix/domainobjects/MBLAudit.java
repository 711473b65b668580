/*
 * Each audited value comes with a boolean field whose name ends in IsNull. The two are set
 * independently, and no setter changes one from the other, so a caller sets both.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class MBLAudit implements Serializable {

    public int TMS_ENTITY_ID;
    /**
     * Each IsNull flag defaults to false and changes only through its own setter or a direct field
     * write.
     */
    public boolean TMS_ENTITY_IDIsNull;
    public int TMS_ENTITY_TYPE_ID;
    public boolean TMS_ENTITY_TYPE_IDIsNull;
    public int ACTION_ID;
    public boolean ACTION_IDIsNull;
    /**
     * COMMENTS has a setter but no getter; TMS_ENTITY_ID is the only field with both.
     */
    public String COMMENTS;
    public boolean COMMENTSIsNull;

    public int getTMS_ENTITY_ID() {
        return TMS_ENTITY_ID;
    }

    public void setTMS_ENTITY_ID(int tMS_ENTITY_ID) {
        TMS_ENTITY_ID = tMS_ENTITY_ID;
    }

    public void setTMS_ENTITY_IDIsNull(boolean tMS_ENTITY_IDIsNull) {
        TMS_ENTITY_IDIsNull = tMS_ENTITY_IDIsNull;
    }

    public void setTMS_ENTITY_TYPE_ID(int tMS_ENTITY_TYPE_ID) {
        TMS_ENTITY_TYPE_ID = tMS_ENTITY_TYPE_ID;
    }

    public void setTMS_ENTITY_TYPE_IDIsNull(boolean tMS_ENTITY_TYPE_IDIsNull) {
        TMS_ENTITY_TYPE_IDIsNull = tMS_ENTITY_TYPE_IDIsNull;
    }

    public void setACTION_ID(int aCTION_ID) {
        ACTION_ID = aCTION_ID;
    }

    public void setACTION_IDIsNull(boolean aCTION_IDIsNull) {
        ACTION_IDIsNull = aCTION_IDIsNull;
    }

    public void setCOMMENTS(String cOMMENTS) {
        COMMENTS = cOMMENTS;
    }

    public void setCOMMENTSIsNull(boolean cOMMENTSIsNull) {
        COMMENTSIsNull = cOMMENTSIsNull;
    }
}
