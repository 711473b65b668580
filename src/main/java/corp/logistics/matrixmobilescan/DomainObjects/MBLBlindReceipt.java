/*
 * One blind receipt: a long ID and a conveyance ID number. CrossdockResponse lists these in
 * BLIND_RECEIPT.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class MBLBlindReceipt implements Serializable {

    public long BLIND_RECEIPT_ID;
    public String CONVEYANCE_ID_NBR;

    public long getBLIND_RECEIPT_ID() {
        return BLIND_RECEIPT_ID;
    }
}
