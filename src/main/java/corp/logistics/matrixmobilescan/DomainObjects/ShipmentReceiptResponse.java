/*
 * Reply that adds an array of Trip objects to BaseResponse; the array is null until filled.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;
import corp.logistics.matrix.domainobjects.Trip;

public class ShipmentReceiptResponse extends BaseResponse {

    public Trip[] Trips;
}
