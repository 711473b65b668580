/*
 * Bundles the inputs for a freight staging call: delivery ID, stop, customer, a parent-only flag,
 * and four sub-documents for staging, initiating, moving and multi-package removal. Each
 * sub-document starts null and is set on its own, so a request can carry any combination; nothing
 * here requires exactly one. Each sub-document field has the same name as its type.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

public class FreightStagingRequest {

    public int FREIGHT_STAGING_DELIVERY_ID;
    public int STOP_DETAIL_INSTANCE_ID;
    public int CUSTOMER_ID;
    public boolean PARENT_ONLY;
    public FreightStagingDoc FreightStagingDoc;
    public FreightStagingInitiateDoc FreightStagingInitateDoc;
    public FreightStagingMovePackageDoc FreightStagingMovePackageDoc;
    public FreightStagingRemoveMultiPackageDoc FreightStagingRemoveMultiPackageDoc;

    public void setFREIGHT_STAGING_DELIVERY_ID(int fREIGHT_STAGING_DELIVERY_ID) {
        FREIGHT_STAGING_DELIVERY_ID = fREIGHT_STAGING_DELIVERY_ID;
    }

    public void setSTOP_DETAIL_INSTANCE_ID(int sTOP_DETAIL_INSTANCE_ID) {
        STOP_DETAIL_INSTANCE_ID = sTOP_DETAIL_INSTANCE_ID;
    }

    public void setCUSTOMER_ID(int cUSTOMER_ID) {
        CUSTOMER_ID = cUSTOMER_ID;
    }

    public void setPARENT_ONLY(boolean pARENT_ONLY) {
        PARENT_ONLY = pARENT_ONLY;
    }

    public void setFreightStagingDoc(FreightStagingDoc freightStagingDoc) {
        FreightStagingDoc = freightStagingDoc;
    }

    /**
     * Takes a FreightStagingInitiateDoc but stores it in the field spelled
     * FreightStagingInitateDoc, which is the name code reading the field must use.
     */
    public void setFreightStagingInitateDoc(FreightStagingInitiateDoc freightStagingInitateDoc) {
        FreightStagingInitateDoc = freightStagingInitateDoc;
    }

    public void setFreightStagingMovePackageDoc(FreightStagingMovePackageDoc freightStagingMovePackageDoc) {
        FreightStagingMovePackageDoc = freightStagingMovePackageDoc;
    }

    public void setFreightStagingRemoveMultiPackageDoc(FreightStagingRemoveMultiPackageDoc freightStagingRemoveMultiPackageDoc) {
        FreightStagingRemoveMultiPackageDoc = freightStagingRemoveMultiPackageDoc;
    }
}
