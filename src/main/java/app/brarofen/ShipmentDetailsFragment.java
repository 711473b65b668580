/*
 * Renders one shipment for the host ShipmentDetailsActivity, using its Shipment and its optional
 * ShipmentEx. The origin and destination labels prefer the ShipmentEx addresses and fall back to
 * the shipment aliases. buildDetailsText assembles a multi-line summary: a date range, pieces,
 * weight, cube, mode and hazmat. ShipmentEx may be null, and each use of it checks for that first.
 */
package app.brarofen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrix.domainobjects.Shipment;
import corp.logistics.matrix.domainobjects.ShipmentEx;
import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.ShipmentDetailsActivity;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.Locale;

import app.scanner.AppUtils;
import app.scanner.MatrixApplication;

public class ShipmentDetailsFragment extends Fragment {
    /**
     * The date range is chosen in this order: FDD/TDD for delivery trips, or FPD/TPD for pickups,
     * but only when both ends are set. Otherwise it falls back to the first stop's scheduled
     * arrival and departure.
     */
    private String buildDetailsText(Trip trip, Shipment shipment, ShipmentEx ex, boolean isPickupTrip) {
        String content;
        MatrixApplication appInstance = BraroFenApplication.getInstance();

        content = "";
        boolean rngExists = false;

        if (!isPickupTrip && ex != null) {
            if (!ex.isFDDIsNull() && !ex.isTDDIsNull()) {
                content += "Begin: " + MatrixMobileUtils.stringFromDate(ex.getFDD()) + "\nEnd: " + MatrixMobileUtils.stringFromDate(ex.getTDD());
                rngExists = true;
            }
        }

        if (isPickupTrip && ex != null) {
            if (!ex.isFPDIsNull() && !ex.isTPDIsNull()) {
                // content is still empty here because the delivery branch cannot run when
                // isPickupTrip is true, so plain assignment acts like an append.
                content = "Begin: " + MatrixMobileUtils.stringFromDate(ex.getFPD()) + "\nEnd: " + MatrixMobileUtils.stringFromDate(ex.getTPD());
                rngExists = true;
            }
        }

        if (!rngExists)
            content += "Begin: " + MatrixMobileUtils.stringFromDate(trip.getSTOPS()[0].getSCHED_ARRV_DATETIME()) + "\nEnd: " + MatrixMobileUtils.stringFromDate(trip.getSTOPS()[0].getSCHED_DEPART_DATETIME());

        String strActualPieces, strScheduledPieces;
        // A missing actual count becomes empty and is left out, while a missing scheduled count
        // becomes "NA". The scheduled string is therefore never empty, and the "Pieces - " header
        // is always written. With PIECES 10 and ACTUAL_PIECES 8 the line reads "Pieces - Sched:
        // 10, Actual: 8".
        if (shipment.isACTUAL_PIECESIsNull()) {
            strActualPieces = "";
        } else {
            strActualPieces = String.valueOf(shipment.getACTUAL_PIECES());
        }
        if (shipment.isPIECESIsNull()) {
            strScheduledPieces = "NA";
        } else {
            strScheduledPieces = String.valueOf(shipment.getPIECES());
        }
        boolean addedDetail = false;
        if (!strActualPieces.isEmpty() || !strScheduledPieces.isEmpty()) {
            content += "\n\nPieces - ";
            addedDetail = true;
        }

        if(!strScheduledPieces.isEmpty()) {
            content += "Sched: " + strScheduledPieces;
            if(!strActualPieces.isEmpty())
                content += ", ";
        }

        if(!strActualPieces.isEmpty()) {
            content += "Actual: " + strActualPieces;
        }

        if(addedDetail)
            content += "\n";


        String strActualWeight, strScheduledWeight;
        double formattedWeight;
        StringBuilder weightUnit = new StringBuilder();
        if (!shipment.isACTUAL_WEIGHTIsNull()) {
            // formatWeight takes the user's locale and returns the number to show; the unit text
            // is read back from the builder passed in.
            formattedWeight = AppUtils.INSTANCE.formatWeight(appInstance.getUser().getLocale(), weightUnit, shipment.getACTUAL_WEIGHT());
            // Formats to two decimals using the device locale, so 12.5 prints as "12.50", and the
            // decimal separator may be a comma.
            strActualWeight = String.format(Locale.getDefault(), "%.2f", formattedWeight);
            strActualWeight += " "+weightUnit.toString();
        } else {
            strActualWeight = "";
        }

        StringBuilder scheduledWeightUnit = new StringBuilder();
        if (shipment.isWEIGHTIsNull()) {
            strScheduledWeight = "NA";
        } else {
            formattedWeight = AppUtils.INSTANCE.formatWeight(appInstance.getUser().getLocale(), scheduledWeightUnit, shipment.getWEIGHT());
            strScheduledWeight = String.format(Locale.getDefault(), "%.2f", formattedWeight);
        }
        // The unit is appended even to "NA", whose builder stays empty, giving "NA ". The
        // scheduled string is never empty, so the "Weight - " header below is always written.
        strScheduledWeight += " "+scheduledWeightUnit.toString();

        addedDetail = false;

        if (!strActualWeight.isEmpty() || !strScheduledWeight.isEmpty()) {
            // No leading newline is needed, because the pieces line already ended with one.
            content += "Weight - ";
            addedDetail = true;
        }
        if(!strScheduledWeight.isEmpty()) {
            content += "Sched: " + strScheduledWeight;
            if(!strActualWeight.isEmpty())
                content += ", ";
        }
        if(!strActualWeight.isEmpty())
            content += "Actual: " + strActualWeight;
        if(addedDetail)
            content += "\n";


        String strCube;
        double formattedVolume;
        StringBuilder volumeUnit = new StringBuilder();
        if (!shipment.isCUBEIsNull()) {
            formattedVolume = AppUtils.INSTANCE.formatVolume(appInstance.getUser().getLocale(), shipment.getCUBE(), volumeUnit);
            strCube = String.format(Locale.getDefault(), "%.2f", formattedVolume);
        } else {
            strCube = "NA";
        }
        // The space and unit are appended in both cases, so strCube is never empty and the "Cube -
        // " line is always written.
        strCube += " " + volumeUnit.toString();
        if (!strCube.isEmpty()) {
            content += "Cube - " + strCube;
        }

        content += "\n";

        // The mode line appears only when ShipmentEx exists and has a description.
        if(ex != null && !ex.isMODE_TYPE_SERVICE_LEVEL_DESCIsNull())
            content += "\nMode: " + ex.getMODE_TYPE_SERVICE_LEVEL_DESC();

        // Prints "Yes" only when ShipmentEx exists and its flag is set and true; a null ShipmentEx
        // prints "No".
        if(ex != null && !ex.isHAZARDOUS_MATERIALIsNull() && ex.isHAZARDOUS_MATERIAL())
            content += "\nHAZMAT: Yes";
        else
            content += "\nHAZMAT: No";

        return content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // The cast requires the host activity to be a ShipmentDetailsActivity, which supplies the
        // shipment and its optional ShipmentEx.
        Shipment shipment = ((ShipmentDetailsActivity) getActivity()).getShipment();

        rootView = inflater.inflate(R.layout.fragment_shipment_details, container, false);

        ShipmentEx ex = ((ShipmentDetailsActivity) getActivity()).getShipmentEx();

        TextView txtTrackingId = rootView.findViewById(R.id.lblShipmentTracking);
        txtTrackingId.setText(String.valueOf(shipment.getEM_SHIPMENT_ID()));

        TextView lblShipmentIDLabel = rootView.findViewById(R.id.lblSIDLabel);
        lblShipmentIDLabel.setText(R.string.shipment_id_number);

        TextView txtShipmentId = rootView.findViewById(R.id.lblShipmentId);
        txtShipmentId.setText(shipment.getSHIPMENT_ID_NUMBER());

        TextView lblOrigin = rootView.findViewById(R.id.lblOrigin);
        if (ex != null && !ex.isORIGIN_ADDRESSIsNull())
            lblOrigin.setText(ex.getORIGIN_ADDRESS());
        else
            lblOrigin.setText(shipment.getSHIPFROM_ALIAS());

        TextView lblOAddress = rootView.findViewById(R.id.lblOAddress);
        // ShipmentEx is passed even when it is null; true is used beside the origin label and
        // false beside the destination label.
        lblOAddress.setText(MatrixMobileUtils.getShipmentAddress(ex, true));

        TextView lblDestination = rootView.findViewById(R.id.lblDestination);
        if (ex != null && !ex.isDEST_ADDRESSIsNull())
            lblDestination.setText(ex.getDEST_ADDRESS());
        else
            lblDestination.setText(shipment.getSHIPTO_ALIAS());

        TextView lblDAddress = rootView.findViewById(R.id.lblDAddress);
        lblDAddress.setText(MatrixMobileUtils.getShipmentAddress(ex, false));

        TextView lblDetails = rootView.findViewById(R.id.lblDetails);
        BraroFenApplication appInstance = BraroFenApplication.getInstance();
        // false is passed for isPickupTrip, so the range comes from FDD/TDD or from the first
        // stop's schedule.
        lblDetails.setText(buildDetailsText(appInstance.getCurrentTrip(), shipment, ex, false));
        return rootView;
    }
}
