/*
 * Reply part for an initiate call: the delivery ID and a released flag, with getters only.
 * FreightStagingResponse carries it.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class FreightStagingInitiateResultDoc implements Serializable {

    public int FREIGHT_STAGING_DELIVERY_ID;
    public boolean RELEASED;

    public int getFREIGHT_STAGING_DELIVERY_ID() {
        return FREIGHT_STAGING_DELIVERY_ID;
    }

    public boolean isRELEASED() {
        return RELEASED;
    }
}
