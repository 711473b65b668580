/*
 * Serializable extension record carrying an EM_SHIPMENT_ID, four dates, origin and destination
 * addresses, a service level description, a hazardous material flag and an array of
 * ServiceInstance entries. Every value except the id and the Services array has its own IsNull
 * boolean, even the dates and strings that could hold null themselves, and each flag defaults to
 * false. The class has getters only, so values and flags are set through the public fields and
 * nothing here keeps a value and its flag consistent.
 */
package corp.logistics.matrix.domainobjects;

import java.io.Serializable;
import java.util.Date;

public class ShipmentEx implements Serializable {

    public int EM_SHIPMENT_ID;
    public Date FDD;
    public boolean FDDIsNull;
    public Date TDD;
    public boolean TDDIsNull;
    public Date FPD;
    public boolean FPDIsNull;
    public Date TPD;
    public boolean TPDIsNull;
    public String ORIGIN_ADDRESS;
    public boolean ORIGIN_ADDRESSIsNull;
    public String DEST_ADDRESS;
    public boolean DEST_ADDRESSIsNull;
    public String MODE_TYPE_SERVICE_LEVEL_DESC;
    public boolean MODE_TYPE_SERVICE_LEVEL_DESCIsNull;
    /**
     * This is a primitive, so a false value alone does not show whether the material was reported;
     * only HAZARDOUS_MATERIALIsNull carries absence.
     */
    public boolean HAZARDOUS_MATERIAL;
    public boolean HAZARDOUS_MATERIALIsNull;
    public ServiceInstance[] Services;

    public int getEM_SHIPMENT_ID() {
        return EM_SHIPMENT_ID;
    }

    public Date getFDD() {
        return FDD;
    }

    public boolean isFDDIsNull() {
        return FDDIsNull;
    }

    public Date getTDD() {
        return TDD;
    }

    public boolean isTDDIsNull() {
        return TDDIsNull;
    }

    public Date getFPD() {
        return FPD;
    }

    public boolean isFPDIsNull() {
        return FPDIsNull;
    }

    public Date getTPD() {
        return TPD;
    }

    public boolean isTPDIsNull() {
        return TPDIsNull;
    }

    public String getORIGIN_ADDRESS() {
        return ORIGIN_ADDRESS;
    }

    public boolean isORIGIN_ADDRESSIsNull() {
        return ORIGIN_ADDRESSIsNull;
    }

    public String getDEST_ADDRESS() {
        return DEST_ADDRESS;
    }

    public boolean isDEST_ADDRESSIsNull() {
        return DEST_ADDRESSIsNull;
    }

    public String getMODE_TYPE_SERVICE_LEVEL_DESC() {
        return MODE_TYPE_SERVICE_LEVEL_DESC;
    }

    public boolean isMODE_TYPE_SERVICE_LEVEL_DESCIsNull() {
        return MODE_TYPE_SERVICE_LEVEL_DESCIsNull;
    }

    public boolean isHAZARDOUS_MATERIAL() {
        return HAZARDOUS_MATERIAL;
    }

    public boolean isHAZARDOUS_MATERIALIsNull() {
        return HAZARDOUS_MATERIALIsNull;
    }

    public ServiceInstance[] getServices() {
        return Services;
    }
}
