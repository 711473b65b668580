/*
 * Serializable part line used as the element type of AdHocPackage.Details: a part number and a
 * quantity whose IsNull flag starts true, so setQUANTITY alone leaves the quantity marked absent
 * until setQUANTITYIsNull(false) is also called.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class AdHocPackageDetail implements Serializable {

    public String PART_NUMBER;
    public int QUANTITY;
    public boolean QUANTITYIsNull = true;

    public String getPART_NUMBER() {
        return PART_NUMBER;
    }

    public void setPART_NUMBER(String pART_NUMBER) {
        PART_NUMBER = pART_NUMBER;
    }

    public void setQUANTITY(int qUANTITY) {
        QUANTITY = qUANTITY;
    }

    public void setQUANTITYIsNull(boolean qUANTITYIsNull) {
        QUANTITYIsNull = qUANTITYIsNull;
    }
}
