/*
 * Carries asset tracking settings from the service: a list of container preambles, a preamble
 * length, and a map from string keys to a flag about ignoring the check digit. The getters return
 * the live list and map, so changes made through them alter this object.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AssetTrackingResponse implements Serializable {

    public List<String> CONTAINER_PREAMBLE;
    public int CONTAINER_PREAMBLE_LENGTH;
    public HashMap<String,Boolean> CHECK_DIGIT_IGNORE_CHECK_DIGIT;

    public List<String> getCONTAINER_PREAMBLE() {
        return CONTAINER_PREAMBLE;
    }

    public int getCONTAINER_PREAMBLE_LENGTH() {
        return CONTAINER_PREAMBLE_LENGTH;
    }

    public HashMap<String,Boolean> getCHECK_DIGIT_IGNORE_CHECK_DIGIT() {
        return CHECK_DIGIT_IGNORE_CHECK_DIGIT;
    }
}
