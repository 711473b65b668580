/*
 * getTrips returns the stored array itself, or null if none was set.
 */
package corp.logistics.matrix.domainobjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;

public class GetTripResponse extends BaseResponse {

    public Trip[] Trips;

    public Trip[] getTrips() {
        return Trips;
    }
}
