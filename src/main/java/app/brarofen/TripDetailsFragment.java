/*
 * Fills the trip summary screen from the application's current trip: its id, driver name and
 * actual start, plus the id, location and scheduled arrival of the first stop.
 */
package app.brarofen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

public class TripDetailsFragment extends Fragment {
    private View rootView;

    /**
     * Requires rootView to be inflated first, so it is only called from onCreateView after the
     * inflate step.
     */
    private void populateTripDetails() {
        BraroFenApplication appInstance = BraroFenApplication.getInstance();

        TextView lblTripId = rootView.findViewById(R.id.lblTripId);
        lblTripId.setText(String.valueOf(appInstance.getCurrentTrip().getTRIP_INSTANCE_ID()));

        TextView lblDriver = rootView.findViewById(R.id.lblDriver);
        lblDriver.setText(MatrixMobileUtils.getTripDriverName(appInstance.getCurrentTrip()));

        TextView lblActualStart = rootView.findViewById(R.id.lblActualStart);
        lblActualStart.setText(MatrixMobileUtils.stringFromDate(appInstance.getCurrentTrip().getACTUAL_START_DATETIME()));

        TextView lblStopId = rootView.findViewById(R.id.lblStopId);
        // The stop-level fields read only index 0, matching the single stop used by the receiving
        // screen.
        lblStopId.setText(String.valueOf(appInstance.getCurrentTrip().getSTOPS()[0].getSTOP_DETAIL_INSTANCE_ID()));

        TextView lblLocation = rootView.findViewById(R.id.lblLocation);
        lblLocation.setText(appInstance.getCurrentTrip().getSTOPS()[0].getLOCATION_ALIAS());

        TextView lblSchedArrival = rootView.findViewById(R.id.lblSchedArrival);
        lblSchedArrival.setText(MatrixMobileUtils.stringFromDate(appInstance.getCurrentTrip().getSTOPS()[0].getSCHED_ARRV_DATETIME()));

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, leaving the fragment framework to add the
        // returned view to its container.
        rootView = inflater.inflate(R.layout.fragment_trip_details, container, false);
        populateTripDetails();
        return rootView;
    }
}
