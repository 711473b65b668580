/*
 * Handles the confirming button of the clear-trip dialog. It unsets the application's current
 * trip, deletes each stored trip from LocalDataStore by its instance id, and empties the in-memory
 * trip list. It then resets the dashboard's trip spinner, labels and Select Trip button text, and
 * disables Clear, Pack and Load, so nothing on screen still refers to a removed trip.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrixmobilescan.Support.R;

import java.io.IOException;

import app.brarofen.LocalDataStore;

class ClearTripListener implements DialogInterface.OnClickListener {
    final LoadMgrDashboardActivity activity;

    ClearTripListener(LoadMgrDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LoadMgrDashboardActivity.getApplication(activity).setCurrentTrip(null);
        // If one delete throws, the trace is printed and the loop moves on to the next trip. The
        // in-memory list is still cleared afterwards, even when a stored copy was left behind.
        for(Trip trip : LoadMgrDashboardActivity.getApplication(activity).getTrips()) {
            try {
                LocalDataStore.INSTANCE.deleteTrip(trip.getTRIP_INSTANCE_ID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is emptied only after the loop finishes, so the collection being iterated is
        // never modified mid-loop.
        LoadMgrDashboardActivity.getApplication(activity).getTrips().clear();

        ((ArrayAdapter)((Spinner)activity.findViewById(R.id.spnTrips)).getAdapter()).clear();
        ((TextView)(activity.findViewById(R.id.lblRoute))).setText("");
        ((TextView)(activity.findViewById(R.id.lblTrailer))).setText("");
        ((TextView)(activity.findViewById(R.id.lblDriver))).setText("");
        ((Button)activity.findViewById(R.id.btnSelectTrip)).setText("Select Trip");
        activity.findViewById(R.id.btnClear).setEnabled(false);
        activity.findViewById(R.id.btnPack).setEnabled(false);
        activity.findViewById(R.id.btnLoad).setEnabled(false);
    }
}
