/*
 * Serializable set of scan configuration values: preamble strings and length limits for trip,
 * dealer, container, LPN, master label, part, tote and cage labels, string-valued mode settings,
 * dealer scan offsets, check-digit collections, and boolean switches for packing, REVERSE_DEALERS,
 * conveyance validation and loading. The class only stores values; nothing here validates them or
 * relates one field to another, so rules such as a minimum length not exceeding its maximum fall
 * to the code that fills and reads it. There are no IsNull flags: unset ints read as 0 and unset
 * strings, list and map as null. Most fields have getters only; AllowAutoLoad and AllowLoadOnly
 * are the only ones with setters.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AdHocShipmentConsolidationConfigResponse implements Serializable {

    public String TRIP_PREAMBLE;
    public String DEALER_PREAMBLE;
    public String CONTAINER_PREAMBLE;
    /**
     * Stored separately from CONTAINER_PREAMBLE, so it need not equal CONTAINER_PREAMBLE.length();
     * nothing here checks the two against each other, and the tote and cage lengths below work the
     * same way.
     */
    public int CONTAINER_PREAMBLE_LENGTH;
    /**
     * Two independent booleans that can both be true at once; this class gives no precedence
     * between them.
     */
    public boolean CONTAINER_PREAMBLE_USES_CHECK_DIGIT;
    public boolean CONTAINER_PREAMBLE_IGNORE_CHECK_DIGIT;
    public String LPN_PREAMBLE;
    /**
     * Min and max are independent ints defaulting to 0, so an unset pair reads as the range 0 to
     * 0; the master label pair behaves the same way.
     */
    public int LPN_MIN_LENGTH;
    public int LPN_MAX_LENGTH;
    public String MASTER_LABEL_PREAMBLE;
    public int MASTER_LABEL_MIN_LENGTH;
    public int MASTER_LABEL_MAX_LENGTH;
    public String PART_PREAMBLE;
    public String TOTE_ASSET_PREAMBLE;
    public int TOTE_ASSET_PREAMBLE_LENGTH;
    public String CAGE_ASSET_PREAMBLE;
    public int CAGE_ASSET_PREAMBLE_LENGTH;
    /**
     * This and the following mode settings are free strings, not enums, and nothing here restricts
     * them to a fixed set of values.
     */
    public String SCAN_HIERARCHY;
    public String USING_PARTS;
    public String PART_QUANTITY_ASSIGNMENT;
    public String PIECE_COUNT_METHOD;
    public String DEALER_SCAN_SELECTION_METHOD;
    /**
     * Two start and length pairs stored as plain ints; both default to 0 when unset, and nothing
     * here checks them against the length of any label.
     */
    public int DEALER_SCAN_LPN_START;
    public int DEALER_SCAN_LPN_LENGTH;
    public int DEALER_SCAN_MASTER_LABEL_START;
    public int DEALER_SCAN_MASTER_LABEL_LENGTH;
    /**
     * Held only as a String; this class neither compiles nor checks it as an expression.
     */
    public String DEALER_VALIDATION_EXCLUSION_EXPRESSION;
    public String DEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION;
    public List<String> CHECK_DIGIT;
    /**
     * Both collections default to null, and a lookup for a missing key in this map returns null,
     * which throws NullPointerException if unboxed straight into a boolean.
     */
    public HashMap<String,Boolean> CHECK_DIGIT_IGNORE_CHECK_DIGIT;
    public boolean ALLOW_PACKING;
    public boolean ALLOW_PACKING_UNRELEASE;
    public boolean ALLOW_UNPACKED_PACKAGES;
    public boolean REVERSE_DEALERS;
    public boolean CONVEYANCE_VALIDATION_VALIDATE_CONVEYANCE_ID_NUMBER;
    public boolean CONVEYANCE_VALIDATION_ALLOW_COLLECTION_OF_CONVEYANCE_ID_NUMBERS;
    /**
     * Independent booleans; setting one through its setter does not clear the other, so both can
     * be true at once.
     */
    public boolean AllowAutoLoad;
    public boolean AllowLoadOnly;

    public String getTRIP_PREAMBLE() {
        return TRIP_PREAMBLE;
    }

    public String getDEALER_PREAMBLE() {
        return DEALER_PREAMBLE;
    }

    public String getCONTAINER_PREAMBLE() {
        return CONTAINER_PREAMBLE;
    }

    public int getCONTAINER_PREAMBLE_LENGTH() {
        return CONTAINER_PREAMBLE_LENGTH;
    }

    public boolean isCONTAINER_PREAMBLE_USES_CHECK_DIGIT() {
        return CONTAINER_PREAMBLE_USES_CHECK_DIGIT;
    }

    public boolean isCONTAINER_PREAMBLE_IGNORE_CHECK_DIGIT() {
        return CONTAINER_PREAMBLE_IGNORE_CHECK_DIGIT;
    }

    public String getLPN_PREAMBLE() {
        return LPN_PREAMBLE;
    }

    public int getLPN_MIN_LENGTH() {
        return LPN_MIN_LENGTH;
    }

    public int getLPN_MAX_LENGTH() {
        return LPN_MAX_LENGTH;
    }

    public String getMASTER_LABEL_PREAMBLE() {
        return MASTER_LABEL_PREAMBLE;
    }

    public int getMASTER_LABEL_MIN_LENGTH() {
        return MASTER_LABEL_MIN_LENGTH;
    }

    public int getMASTER_LABEL_MAX_LENGTH() {
        return MASTER_LABEL_MAX_LENGTH;
    }

    public String getPART_PREAMBLE() {
        return PART_PREAMBLE;
    }

    public String getTOTE_ASSET_PREAMBLE() {
        return TOTE_ASSET_PREAMBLE;
    }

    public int getTOTE_ASSET_PREAMBLE_LENGTH() {
        return TOTE_ASSET_PREAMBLE_LENGTH;
    }

    public String getCAGE_ASSET_PREAMBLE() {
        return CAGE_ASSET_PREAMBLE;
    }

    public int getCAGE_ASSET_PREAMBLE_LENGTH() {
        return CAGE_ASSET_PREAMBLE_LENGTH;
    }

    public String getSCAN_HIERARCHY() {
        return SCAN_HIERARCHY;
    }

    public String getUSING_PARTS() {
        return USING_PARTS;
    }

    public String getPART_QUANTITY_ASSIGNMENT() {
        return PART_QUANTITY_ASSIGNMENT;
    }

    public String getPIECE_COUNT_METHOD() {
        return PIECE_COUNT_METHOD;
    }

    public String getDEALER_SCAN_SELECTION_METHOD() {
        return DEALER_SCAN_SELECTION_METHOD;
    }

    public int getDEALER_SCAN_LPN_START() {
        return DEALER_SCAN_LPN_START;
    }

    public int getDEALER_SCAN_LPN_LENGTH() {
        return DEALER_SCAN_LPN_LENGTH;
    }

    public int getDEALER_SCAN_MASTER_LABEL_START() {
        return DEALER_SCAN_MASTER_LABEL_START;
    }

    public int getDEALER_SCAN_MASTER_LABEL_LENGTH() {
        return DEALER_SCAN_MASTER_LABEL_LENGTH;
    }

    public String getDEALER_VALIDATION_EXCLUSION_EXPRESSION() {
        return DEALER_VALIDATION_EXCLUSION_EXPRESSION;
    }

    public String getDEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION() {
        return DEALER_VALIDATION_EXCLUSION_EXPRESSION_DEALER_VALIDATION_ACTION;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that modifies it changes this
     * object's state; the map getter below does the same.
     */
    public List<String> getCHECK_DIGIT() {
        return CHECK_DIGIT;
    }

    public HashMap<String,Boolean> getCHECK_DIGIT_IGNORE_CHECK_DIGIT() {
        return CHECK_DIGIT_IGNORE_CHECK_DIGIT;
    }

    public boolean isALLOW_PACKING() {
        return ALLOW_PACKING;
    }

    public boolean isALLOW_PACKING_UNRELEASE() {
        return ALLOW_PACKING_UNRELEASE;
    }

    public boolean isALLOW_UNPACKED_PACKAGES() {
        return ALLOW_UNPACKED_PACKAGES;
    }

    public boolean isREVERSE_DEALERS() {
        return REVERSE_DEALERS;
    }

    public boolean isCONVEYANCE_VALIDATION_VALIDATE_CONVEYANCE_ID_NUMBER() {
        return CONVEYANCE_VALIDATION_VALIDATE_CONVEYANCE_ID_NUMBER;
    }

    public boolean isCONVEYANCE_VALIDATION_ALLOW_COLLECTION_OF_CONVEYANCE_ID_NUMBERS() {
        return CONVEYANCE_VALIDATION_ALLOW_COLLECTION_OF_CONVEYANCE_ID_NUMBERS;
    }

    public boolean isAllowAutoLoad() {
        return AllowAutoLoad;
    }

    public void setAllowAutoLoad(boolean allowAutoLoad) {
        AllowAutoLoad = allowAutoLoad;
    }

    public boolean isAllowLoadOnly() {
        return AllowLoadOnly;
    }

    public void setAllowLoadOnly(boolean allowLoadOnly) {
        AllowLoadOnly = allowLoadOnly;
    }
}
