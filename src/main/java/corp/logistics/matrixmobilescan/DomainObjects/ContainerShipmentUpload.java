/*
 * Collects one container shipment for upload: a customer ID, origin and destination aliases, and
 * lists of containers and references. Both lists start empty rather than null. Their getters
 * return the same live lists, so callers add entries through getContainers() and getReferences(),
 * since the class has no setter for either list.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.util.ArrayList;
import java.util.List;

public class ContainerShipmentUpload {

    public int CustomerId;
    public String OriginAlias;
    public String DestAlias;
    public List<ContainerUpload> Containers = new ArrayList<>();
    public List<ContainerShipmentReference> References = new ArrayList<>();

    public void setCustomerId(int customerId) {
        CustomerId = customerId;
    }

    public void setOriginAlias(String originAlias) {
        OriginAlias = originAlias;
    }

    public void setDestAlias(String destAlias) {
        DestAlias = destAlias;
    }

    public List<ContainerUpload> getContainers() {
        return Containers;
    }

    public List<ContainerShipmentReference> getReferences() {
        return References;
    }
}
