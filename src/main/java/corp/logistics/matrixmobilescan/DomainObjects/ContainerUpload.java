/*
 * One container inside a ContainerShipmentUpload: a container type string and a serial number,
 * each with a plain setter and no getter.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

public class ContainerUpload {

    public String ContainerType;
    public String SerialNumber;

    public void setContainerType(String containerType) {
        ContainerType = containerType;
    }

    public void setSerialNumber(String serialNumber) {
        SerialNumber = serialNumber;
    }
}
