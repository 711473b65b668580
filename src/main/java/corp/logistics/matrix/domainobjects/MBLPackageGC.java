/*
 * Public fields, with IsNull companions for the quantity and both comment fields; IS_MINE is the
 * only field with accessors.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class MBLPackageGC implements Serializable {

    public int EM_SHIPMENT_PACKAGE_ID;
    public int EM_SHIPMENT_ID;
    public String DISCREPANCY_TYPE_CODE;
    public String DISCREPANCY_STATUS_CODE;
    public int DISCREPANCY_STATUS_CODE_ID;
    public int DISCREPANCY_QUANTITY;
    public boolean DISCREPANCY_QUANTITYIsNull;
    public String COMMENTS;
    public boolean COMMENTSIsNull;
    public String STATUS_COMMENTS;
    public boolean STATUS_COMMENTSIsNull;
    public int GOODS_CONDITION_STATUS_TYPE_ID;
    /**
     * IS_MINE is a boxed Boolean, so it starts null and isIS_MINE returns that null; unboxing it
     * into a boolean would throw.
     */
    public Boolean IS_MINE;

    public Boolean isIS_MINE() {
        return IS_MINE;
    }

    public void setIS_MINE(Boolean iS_MINE) {
        IS_MINE = iS_MINE;
    }
}
