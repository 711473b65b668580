/*
 * Serializable package record with a label, parent label, preamble, container type, manual entry
 * text, containment and package type ids, a freight staging flag and an array of
 * AdHocPackageDetail lines. Unlike the classes in the other package, every IsNull flag here starts
 * true, so a new instance reports every field absent until a caller sets the value and,
 * separately, clears its flag; the value setters never touch the flags. For example,
 * setPACKAGE_LABEL(label) alone leaves PACKAGE_LABELIsNull true, so the label still reads as
 * absent. MANUAL_ENTRY, CONTAINMENT_TYPE_ID and PACKAGE_TYPE_ID, with their flags, have setters
 * only, while FREIGHT_STAGING_SHIPMENT_CREATED and its flag have getters only.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class AdHocPackage implements Serializable {

    public String PACKAGE_LABEL;
    public boolean PACKAGE_LABELIsNull = true;
    public String PARENT_PACKAGE_LABEL;
    public boolean PARENT_PACKAGE_LABELIsNull = true;
    public String PACKAGE_PREAMBLE;
    public boolean PACKAGE_PREAMBLEIsNull = true;
    public String CONTAINER_TYPE;
    public boolean CONTAINER_TYPEIsNull = true;
    public String MANUAL_ENTRY;
    public boolean MANUAL_ENTRYIsNull = true;
    /**
     * The int ids default to 0 while flagged absent, so a 0 here means something only once the
     * matching IsNull flag has been set false.
     */
    public int CONTAINMENT_TYPE_ID;
    public boolean CONTAINMENT_TYPE_IDIsNull = true;
    public int PACKAGE_TYPE_ID;
    public boolean PACKAGE_TYPE_IDIsNull = true;
    /**
     * Defaults to false with its flag true, so isFREIGHT_STAGING_SHIPMENT_CREATED() alone returns
     * false even when nothing was set; check isFREIGHT_STAGING_SHIPMENT_CREATEDIsNull() first.
     */
    public boolean FREIGHT_STAGING_SHIPMENT_CREATED;
    public boolean FREIGHT_STAGING_SHIPMENT_CREATEDIsNull = true;
    /**
     * Details has no IsNull flag and defaults to null, so an unset detail list differs from an
     * empty one only if the caller assigns an empty array.
     */
    public AdHocPackageDetail[] Details;

    public String getPACKAGE_LABEL() {
        return PACKAGE_LABEL;
    }

    public void setPACKAGE_LABEL(String pACKAGE_LABEL) {
        PACKAGE_LABEL = pACKAGE_LABEL;
    }

    public boolean isPACKAGE_LABELIsNull() {
        return PACKAGE_LABELIsNull;
    }

    /**
     * Passing false is what makes PACKAGE_LABEL count as present; this and setPACKAGE_LABEL can be
     * called in either order, since neither reads the other's field.
     */
    public void setPACKAGE_LABELIsNull(boolean pACKAGE_LABELIsNull) {
        PACKAGE_LABELIsNull = pACKAGE_LABELIsNull;
    }

    public String getPARENT_PACKAGE_LABEL() {
        return PARENT_PACKAGE_LABEL;
    }

    public void setPARENT_PACKAGE_LABEL(String pARENT_PACKAGE_LABEL) {
        PARENT_PACKAGE_LABEL = pARENT_PACKAGE_LABEL;
    }

    public boolean isPARENT_PACKAGE_LABELIsNull() {
        return PARENT_PACKAGE_LABELIsNull;
    }

    public void setPARENT_PACKAGE_LABELIsNull(boolean pARENT_PACKAGE_LABELIsNull) {
        PARENT_PACKAGE_LABELIsNull = pARENT_PACKAGE_LABELIsNull;
    }

    public String getPACKAGE_PREAMBLE() {
        return PACKAGE_PREAMBLE;
    }

    public void setPACKAGE_PREAMBLE(String pACKAGE_PREAMBLE) {
        PACKAGE_PREAMBLE = pACKAGE_PREAMBLE;
    }

    public boolean isPACKAGE_PREAMBLEIsNull() {
        return PACKAGE_PREAMBLEIsNull;
    }

    public void setPACKAGE_PREAMBLEIsNull(boolean pACKAGE_PREAMBLEIsNull) {
        PACKAGE_PREAMBLEIsNull = pACKAGE_PREAMBLEIsNull;
    }

    public void setCONTAINER_TYPE(String cONTAINER_TYPE) {
        CONTAINER_TYPE = cONTAINER_TYPE;
    }

    public boolean isCONTAINER_TYPEIsNull() {
        return CONTAINER_TYPEIsNull;
    }

    public void setCONTAINER_TYPEIsNull(boolean cONTAINER_TYPEIsNull) {
        CONTAINER_TYPEIsNull = cONTAINER_TYPEIsNull;
    }

    public void setMANUAL_ENTRY(String mANUAL_ENTRY) {
        MANUAL_ENTRY = mANUAL_ENTRY;
    }

    public void setMANUAL_ENTRYIsNull(boolean mANUAL_ENTRYIsNull) {
        MANUAL_ENTRYIsNull = mANUAL_ENTRYIsNull;
    }

    public void setCONTAINMENT_TYPE_ID(int cONTAINMENT_TYPE_ID) {
        CONTAINMENT_TYPE_ID = cONTAINMENT_TYPE_ID;
    }

    public void setCONTAINMENT_TYPE_IDIsNull(boolean cONTAINMENT_TYPE_IDIsNull) {
        CONTAINMENT_TYPE_IDIsNull = cONTAINMENT_TYPE_IDIsNull;
    }

    public void setPACKAGE_TYPE_ID(int pACKAGE_TYPE_ID) {
        PACKAGE_TYPE_ID = pACKAGE_TYPE_ID;
    }

    public void setPACKAGE_TYPE_IDIsNull(boolean pACKAGE_TYPE_IDIsNull) {
        PACKAGE_TYPE_IDIsNull = pACKAGE_TYPE_IDIsNull;
    }

    public boolean isFREIGHT_STAGING_SHIPMENT_CREATED() {
        return FREIGHT_STAGING_SHIPMENT_CREATED;
    }

    public boolean isFREIGHT_STAGING_SHIPMENT_CREATEDIsNull() {
        return FREIGHT_STAGING_SHIPMENT_CREATEDIsNull;
    }

    public AdHocPackageDetail[] getDetails() {
        return Details;
    }

    public void setDetails(AdHocPackageDetail[] details) {
        Details = details;
    }
}
