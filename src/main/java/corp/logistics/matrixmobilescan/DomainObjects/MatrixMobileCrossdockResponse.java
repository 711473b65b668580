/*
 * Carries crossdock scanning configuration as public serializable fields, with no logic of its
 * own. Location-area, trip, conveyance, package and master labels each get the same group of
 * settings: an enable flag, a check-digit flag, minimum and maximum lengths, a preamble and its
 * length. Master labels also have a strip-preamble flag. The remaining fields are workflow
 * switches, feature lists, reason-code lists and lookup tables.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class MatrixMobileCrossdockResponse implements Serializable {
    public String MISSING_PKG_WORKFLOW;
    public String FORCE_RECEIVE;
    public boolean LOCATION_AREA_LABEL;
    public boolean INCLUDE_NON_RECEIVED_PACKAGES;
    public boolean LOCATION_AREA_LABEL_USE_CHECK_DIGIT;
    public int LOCATION_AREA_LABEL_MIN_LENGTH;
    public int LOCATION_AREA_LABEL_MAX_LENGTH;
    public String LOCATION_AREA_LABEL_PREAMBLE;
    public int LOCATION_AREA_LABEL_PREAMBLE_LENGTH;
    public List<String> PACKAGE_LIST_DISPLAY;
    public String SCAN_MODE;
    public boolean DYNAMIC_LOADING;
    public boolean TRIP_LABEL;
    public boolean TRIP_LABEL_USE_CHECK_DIGIT;
    public int TRIP_LABEL_MIN_LENGTH;
    public int TRIP_LABEL_MAX_LENGTH;
    public String TRIP_LABEL_PREAMBLE;
    public int TRIP_LABEL_PREAMBLE_LENGTH;
    public boolean CONVEYANCE_LABEL;
    public boolean CONVEYANCE_LABEL_USE_CHECK_DIGIT;
    public int CONVEYANCE_LABEL_MIN_LENGTH;
    public int CONVEYANCE_LABEL_MAX_LENGTH;
    public String CONVEYANCE_LABEL_PREAMBLE;
    public int CONVEYANCE_LABEL_PREAMBLE_LENGTH;
    public List<String> RECEIPT_VERIFIED_VALIDATION;
    public List<Integer> REF_TYPES_TRIP_LOADING;
    /**
     * These maps return null rather than false from get for an integer key they lack, so code that
     * unboxes the result needs containsKey or a default first.
     */
    public HashMap<Integer, Boolean> REF_TYPES_TRIP_LOADING_REQUIRED;
    public HashMap<Integer, Boolean> REF_TYPES_TRIP_LOADING_REMOVE_ON_CANCEL;
    public boolean GC;
    public boolean GC_DTQ;
    public HashMap<String, List<String>> FEATURES_SUB_FEATURES;
    public String[] FEATURES;
    public boolean PACKAGE_LABEL;
    public boolean PACKAGE_LABEL_USE_CHECK_DIGIT;
    public int PACKAGE_LABEL_MIN_LENGTH;
    public int PACKAGE_LABEL_MAX_LENGTH;
    public String PACKAGE_LABEL_PREAMBLE;
    public int PACKAGE_LABEL_PREAMBLE_LENGTH;
    public boolean REASON_CODE_ENTRY;
    public List<Integer> REASON_CODE_ENTRY_REASON_CODE;
    public List<Integer> REASON_CODE_ENTRY_REASON_CODE_CATEGORY;
    public boolean REASON_CODE_QUARANTINE;
    public List<Integer> REASON_CODE_QUARANTINE_REASON_CODE;
    public List<Integer> REASON_CODE_QUARANTINE_REASON_CODE_CATEGORY;
    public boolean ALTERNATE_AREA;
    public boolean MASTER_LABEL;
    public boolean MASTER_LABEL_USE_CHECK_DIGIT;
    public boolean MASTER_LABEL_STRIP_PREAMBLE;
    public int MASTER_LABEL_MIN_LENGTH;
    public int MASTER_LABEL_MAX_LENGTH;
    public String MASTER_LABEL_PREAMBLE;
    public int MASTER_LABEL_PREAMBLE_LENGTH;

    public List<MBLDiscrepancyStatusCode> DiscrepancyStatusCodes;
    public List<MBLXDockLocationArea> LocationAreas;
}
