/*
 * Holds one dealer's delivery data: alias, shipment count, delivery time, staging and stop
 * identifiers, and two lists of parent packages, one scanned and one loaded. Each scalar has a
 * getter and setter pair; the two lists have only getters.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Dealer implements Serializable {

    private String DealerAlias;
    private int ShipmentCount;
    private int freightStagingDeliveryId;
    private Date DeliveryDateTime;
    private int StopDetailInstanceId;

    /**
     * Both lists start empty and have no setters. Their getters return the live list, so callers
     * add or remove packages through it and every holder of this Dealer sees the change.
     */
    private List<ParentPackage> ScannedParentLPNs = new ArrayList<>();
    private List<ParentPackage> LoadedParentLPNs = new ArrayList<>();

    public String getDealerAlias() {
        return DealerAlias;
    }

    public Date getDeliveryDateTime() {
        return DeliveryDateTime;
    }

    public int getFreightStagingDeliveryId() {
        return freightStagingDeliveryId;
    }

    public List<ParentPackage> getLoadedParentLPNs() {
        return LoadedParentLPNs;
    }

    public List<ParentPackage> getScannedParentLPNs() {
        return ScannedParentLPNs;
    }

    public int getShipmentCount() {
        return ShipmentCount;
    }

    public int getStopDetailInstanceId() {
        return StopDetailInstanceId;
    }

    public void setDealerAlias(String dealerAlias) {
        DealerAlias = dealerAlias;
    }

    public void setDeliveryDateTime(Date deliveryDateTime) {
        DeliveryDateTime = deliveryDateTime;
    }

    public void setFreightStagingDeliveryId(int freightStagingDeliveryId) {
        this.freightStagingDeliveryId = freightStagingDeliveryId;
    }

    public void setShipmentCount(int shipmentCount) {
        ShipmentCount = shipmentCount;
    }

    public void setStopDetailInstanceId(int stopDetailInstanceId) {
        StopDetailInstanceId = stopDetailInstanceId;
    }
}
