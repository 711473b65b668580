/*
 * One message in a crossdock reply: a severity number, the message text, the package label it
 * concerns and that package's shipment package ID. The fields are public and have getters only;
 * CrossdockResponse lists these messages in MESSAGES.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class CrossdockMessage implements Serializable {

    public int SEVERITY;
    public String MESSAGE;
    public String PACKAGE_LABEL;
    public int EM_SHIPMENT_PACKAGE_ID;

    public int getSEVERITY() {
        return SEVERITY;
    }

    public String getMESSAGE() {
        return MESSAGE;
    }

    public String getPACKAGE_LABEL() {
        return PACKAGE_LABEL;
    }

    public int getEM_SHIPMENT_PACKAGE_ID() {
        return EM_SHIPMENT_PACKAGE_ID;
    }
}
