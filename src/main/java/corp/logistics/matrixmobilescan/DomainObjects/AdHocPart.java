/*
 * Serializable part number and quantity pair with setters only and no IsNull flag, so an unset
 * quantity reads as 0.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class AdHocPart implements Serializable {

    public String PART_NUMBER;
    public int QUANTITY;

    public void setPART_NUMBER(String pART_NUMBER) {
        PART_NUMBER = pART_NUMBER;
    }

    public void setQUANTITY(int qUANTITY) {
        QUANTITY = qUANTITY;
    }
}
