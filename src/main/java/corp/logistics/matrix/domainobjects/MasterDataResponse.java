/*
 * The accessor IS_VALID_LOCATION() has the same name as its field, which Java allows; ENTITY_ID
 * has no accessor.
 */
package corp.logistics.matrix.domainobjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;

public class MasterDataResponse extends BaseResponse {

    public boolean IS_VALID_LOCATION;
    public int ENTITY_ID;

    public boolean IS_VALID_LOCATION() {
        return IS_VALID_LOCATION;
    }
}
