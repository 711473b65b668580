/*
 * Freight loading reply that declares nothing beyond BaseResponse, so only inherited fields carry
 * its result.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;

public class FreightLoadingResponse extends BaseResponse {

}
