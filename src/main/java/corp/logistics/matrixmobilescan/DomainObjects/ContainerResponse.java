/*
 * Service reply that adds an array of container ID numbers and a location-valid flag to
 * BaseResponse.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;

public class ContainerResponse extends BaseResponse {

    public String[] CONTAINER_ID_NBRS;
    public boolean IS_VALID_LOCATION;
}
