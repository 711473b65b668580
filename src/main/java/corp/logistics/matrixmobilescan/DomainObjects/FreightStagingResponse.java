/*
 * Adds a FreightStagingDoc and a FreightStagingInitiateResultDoc to BaseResponse. Either may be
 * null, and both are read through getters.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;

public class FreightStagingResponse extends BaseResponse {

    public FreightStagingDoc FreightStagingDoc;
    public FreightStagingInitiateResultDoc FreightStagingInitateResultDoc;

    public FreightStagingDoc getFreightStagingDoc() {
        return FreightStagingDoc;
    }

    public FreightStagingInitiateResultDoc getFreightStagingInitateResultDoc() {
        return FreightStagingInitateResultDoc;
    }
}
