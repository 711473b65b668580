package corp.logistics.matrix.domainobjects;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static display helpers for the domain objects.
 */
public class MatrixMobileUtils {

    /**
     * Same pattern as AppUtils.formatDate; a null date gives "".
     */
    public static String stringFromDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * The origin or destination address of the shipment, or "" when there is none.
     */
    public static String getShipmentAddress(ShipmentEx ex, boolean origin) {
        if (ex == null)
            return "";
        if (origin)
            return ex.isORIGIN_ADDRESSIsNull() || ex.getORIGIN_ADDRESS() == null ? "" : ex.getORIGIN_ADDRESS();
        return ex.isDEST_ADDRESSIsNull() || ex.getDEST_ADDRESS() == null ? "" : ex.getDEST_ADDRESS();
    }

    /**
     * First route manager, then second, then "Matrix Mobile" (as DownloadActivity picks it).
     */
    public static String getTripDriverName(Trip trip) {
        if (!trip.isROUTE_MGR1_NAMEIsNull() && trip.getROUTE_MGR1_NAME().length() > 0)
            return trip.getROUTE_MGR1_NAME();
        else if (!trip.isROUTE_MGR2_NAMEIsNull() && trip.getROUTE_MGR2_NAME().length() > 0)
            return trip.getROUTE_MGR2_NAME();
        else
            return "Matrix Mobile";
    }

    /**
     * Handheld equipment id: the device model.
     */
    public static String getDeviceId() {
        return Build.MODEL;
    }
}
