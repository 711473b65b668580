/*
 * Serializable record of a description and a unit count held as a double, with a boolean marking
 * the units as absent, since a primitive double cannot hold null and an unset one reads as 0.0.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;

public class ServiceInstance implements Serializable {

    public String DESCRIPTION;
    public double UNITS;
    public boolean UNITSIsNull;

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public double getUNITS() {
        return UNITS;
    }

    public boolean isUNITSIsNull() {
        return UNITSIsNull;
    }
}
