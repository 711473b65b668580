/*
 * Serializable wrapper around one AdHocShipmentConsolidationConfigResponse, read through
 * getConfigResponse; the field is null until assigned directly, since there is no setter.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class AdHocShipmentConsolidationConfigDataDoc implements Serializable {

    public AdHocShipmentConsolidationConfigResponse ConfigResponse;

    public AdHocShipmentConsolidationConfigResponse getConfigResponse() {
        return ConfigResponse;
    }
}
