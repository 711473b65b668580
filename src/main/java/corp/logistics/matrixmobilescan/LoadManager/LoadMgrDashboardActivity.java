/*
 * Load Manager dashboard. onCreate rebuilds the application's trip list from LocalDataStore when
 * the counts differ, and onResume fills the trip spinner from that list. Picking a trip makes it
 * the current trip, and loadTripDetails then shows its labels, derives the load-only and auto-load
 * flags from its attributes, rebuilds and stores the dealer list from the stops of every trip, and
 * sets which buttons are enabled. Load and Pack only proceed once a current trip exists. Clear
 * asks for confirmation and hands the work to ClearTripListener.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import corp.logistics.matrix.domainobjects.Stop;
import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrix.domainobjects.TripInstanceAttribute;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.SettingsActivity;
import corp.logistics.matrixmobilescan.Support.R;
import corp.logistics.matrixmobilescan.TripDetailsActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.brarofen.LocalDataStore;

public class LoadMgrDashboardActivity extends AppCompatActivity {


    /**
     * Holds the trips, current trip, dealers and config used throughout this screen.
     * ClearTripListener reaches the same object through getApplication.
     */
    private BraroFenApplication application = BraroFenApplication.getInstance();
     View.OnClickListener selectTripListener = v -> this.openTripScreen(v);

    /**
     * Both checks are needed: with a single stored trip, onCreate loads it but leaves the current
     * trip null, so a non-empty list alone does not mean a trip is selected. On failure the user
     * sees a dialog, and callers simply do nothing.
     */
    private boolean hasTripLoaded() {
        if(application.getTrips().size() == 0 || application.getCurrentTrip() == null) {

            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Trip Error");
            dlg.setMessage("There is no trip loaded. Please select a trip first.");
            dlg.setPositiveButton("Ok", null);
            dlg.show();

            return false;
        }

        return true;
    }

    /**
     * With a trip already selected this shows its details. Otherwise it opens the download screen
     * so the user can obtain trips.
     */
    private void openTripScreen(View view) {
        if(application.getCurrentTrip() != null) {
            Intent intent = new Intent(this, TripDetailsActivity.class);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoadMgrDownloadActivity.class));
        }
    }

    private void openLoadScreen(View view) {
        if(hasTripLoaded()) {
            Intent intent = new Intent(this, LoadMgrLoadActivity.class);
            intent.putExtra("type", "load");
            startActivity(intent);
        }
    }

    private void openPackScreen(View view) {
        if(hasTripLoaded()) {
            startActivity(new Intent(this, LoadMgrPackActivity.class));
        }
    }

    private void confirmClearTrips(View view) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("Clear Trip");
        // The wording switches to "all the trips" only when more than one trip is held. Clearing
        // always removes every trip either way.
        dlg.setMessage(application.getTrips().size() > 1 ?
                "Would you like to clear all the trips?" : "Would you like to clear the trip?");
        dlg.setPositiveButton("Yes", new ClearTripListener(this));
        dlg.setNegativeButton("No", null);
        dlg.show();
    }

    /**
     * The labels come from the given trip, but the dealer list is built from the stops of every
     * trip in the application.
     */
    private void loadTripDetails(Trip trip) {
        {
            TextView lblRouteNumber = (TextView) findViewById(R.id.lblRoute);
            lblRouteNumber.setText(trip.getROUTE_ID_NUMBER());
        }

        {
            TextView lblTrailerNumber = (TextView) findViewById(R.id.lblTrailer);
            lblTrailerNumber.setText(trip.getCONVEYANCE_ID_NUMBER());
        }

        {
            TextView lblDriver = (TextView) findViewById(R.id.lblDriver);
            lblDriver.setText(trip.getROUTE_MGR1_NAME());
        }

        // When packing is allowed, both flags are reset to false and then set by the trip's
        // attributes. For example, an attribute of type 100015 with code "Y" turns on load-only.
        // When packing is not allowed, the flags keep whatever values they already had.
        if(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isALLOW_PACKING()){
            application.getConfigData().LoadManagerConfigDoc.getConfigResponse().setAllowLoadOnly(false);
            application.getConfigData().LoadManagerConfigDoc.getConfigResponse().setAllowAutoLoad(false);
            for(TripInstanceAttribute att: trip.getATTRIBUTES()){
                if(att.getTRIP_ATTRIBUTE_TYPE_ID()==100015 && att.getCODE_VALUE().equals("Y")){
                    application.getConfigData().LoadManagerConfigDoc.getConfigResponse().setAllowLoadOnly(true);
                }
                if(att.getTRIP_ATTRIBUTE_TYPE_ID()==100016 && att.getCODE_VALUE().equals("Y")){
                    application.getConfigData().LoadManagerConfigDoc.getConfigResponse().setAllowAutoLoad(true);
                }

            }
        }

        //if both AutoLoad and Load Only are set, incorrect setup!
        if(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowAutoLoad() &&
                application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly()){
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Invalid Setup");
            dlg.setMessage("This route has an invalid setup. (AutoLoad and Load only have been set). Please verify this is correct!");
            dlg.setPositiveButton("Ok", null);
            dlg.show();
        }

        //in LoadOnly mode packing is not available, so btnPack is disabled
        if(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly()){
            findViewById(R.id.btnPack).setEnabled(false);
        }

        // The dealer list is rebuilt from scratch on every trip selection, so dealers from an
        // earlier selection never accumulate.
        application.getDealers().clear();

        boolean hasMultipleTrips = (application.getTrips().size() > 1);

        for(Trip eachTrip: application.getTrips())
        {
            for(Stop stop : eachTrip.getSTOPS())
            {
                // Only stops whose entity type id is 100016 become dealers. All other stops are
                // skipped.
                if(stop.getENTITY_TYPE_ID() == 100016)
                {
                    Dealer dealer = new Dealer();

                    // With several trips, the route number is appended to the alias, giving for
                    // example "ALIAS - 12", so dealers from different routes stay distinguishable.
                    if(hasMultipleTrips)
                    {
                        dealer.setDealerAlias(stop.getLOCATION_ALIAS() + " - " + eachTrip.getROUTE_ID_NUMBER());
                    }
                    else
                    {
                        dealer.setDealerAlias(stop.getLOCATION_ALIAS());
                    }

                    dealer.setStopDetailInstanceId(stop.getSTOP_DETAIL_INSTANCE_ID());
                    dealer.setDeliveryDateTime(stop.getSCHED_ARRV_DATETIME());

                    application.getDealers().add(dealer);
                }
            }
        }

        // With no dealers only Clear stays usable. The early return also skips saving dealers and
        // the date check below.
        if(application.getDealers().size() == 0)
        {
            findViewById(R.id.btnClear).setEnabled(true);
            findViewById(R.id.btnPack).setEnabled(false);
            findViewById(R.id.btnLoad).setEnabled(false);

            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("No Dealers Found");
            dlg.setMessage("No valid dealers found on this trip!  You will not be able to load or complete!");
            dlg.setPositiveButton("Ok", null);
            dlg.show();
            return;
        }
        else
        {
            findViewById(R.id.btnClear).setEnabled(true);
            // In load-only mode Pack stays disabled here, matching the check above.
            findViewById(R.id.btnPack).setEnabled(!application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isAllowLoadOnly());
            findViewById(R.id.btnLoad).setEnabled(true);

            try {
                // Stored dealers are replaced and filed under the current trip's id. Callers set
                // the current trip before calling, so this is the selected trip even though the
                // dealers span all trips.
                LocalDataStore.INSTANCE.clearDealers();
                LocalDataStore.INSTANCE.saveDealers(application.getCurrentTrip().getTRIP_INSTANCE_ID(), application.getDealers());
            } catch(Exception e) {
                e.printStackTrace();
            }

            // The reversal happens after saving, so only the in-memory order is reversed and the
            // stored copy keeps stop order.
            if(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().isREVERSE_DEALERS())
            {
                Collections.reverse(application.getDealers());
            }
        }

        Calendar currentDate = new GregorianCalendar();
        Calendar currentDatePast = new GregorianCalendar();
        currentDate.setTime(new Date());
        currentDatePast.setTime(new Date());

        // This builds a window from three months before now to three months after now.
        currentDate.add(Calendar.MONTH, 3);
        currentDatePast.add(Calendar.MONTH, -3);

        // A start time outside that window triggers the warning. before and after are strict, so a
        // start exactly on either edge is accepted.
        if(trip.getSCHED_START_DATETIME().after(currentDate.getTime()) ||
                trip.getSCHED_START_DATETIME().before(currentDatePast.getTime()))
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Date/Time Error");
            dlg.setMessage("The date/time difference between your device and this trip is greater than 3 months.  Verify the date/time on your device.");
            dlg.setPositiveButton("Ok", null);
            dlg.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnuSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // LocalDataStore restores its session from the bundle before the base class restores the
        // activity's saved state.
        LocalDataStore.INSTANCE.restoreSession(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_mgr_dashboard);
        getSupportActionBar().setTitle("Load Manager");

        setupClickListeners();

        LocalDataStore localDataStore = LocalDataStore.INSTANCE;
        // Stored trip ids are kept as strings and parsed to ints below.
        List<String> tripIds = localDataStore.listTripIds();
        // The list is reloaded only when its size differs from the number of stored ids, for
        // example zero in memory against two stored. Equal counts keep the in-memory trips as they
        // are.
        if(application.getTrips().size() != tripIds.size()) {
            application.getTrips().clear();
            try {
                // In the single-trip case the stored dealers are also loaded, and the current trip
                // is left null, so the user still has to pick it in the spinner. With several
                // trips, no dealers are loaded here.
                if (tripIds.size() == 1) {
                    int tripId = Integer.parseInt(tripIds.get(0));
                    application.getDealers().addAll(localDataStore.loadDealers(tripId));
                    application.getTrips().add(localDataStore.loadTrip(tripId));
                    application.setCurrentTrip(null);
                } else {
                    for (String tripInstanceId : tripIds) {
                        application.getTrips().add(localDataStore.loadTrip(Integer.parseInt(tripInstanceId)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(application.getTrips().size() > 0) {
            // The spinner shows each trip's instance id, in the same order as the application's
            // trip list, so a spinner position indexes that list directly.
            ArrayAdapter<String> tripAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
            int currentTripIndex = 0;
            for(int i = 0; i < application.getTrips().size(); i++) {
                tripAdapter.add(String.valueOf(application.getTrips().get(i).getTRIP_INSTANCE_ID()));
                // This compares object identity, not ids. If the current trip is not the same
                // instance as a list entry, the selection falls back to index 0.
                if(application.getTrips().get(i) == application.getCurrentTrip()) {
                    currentTripIndex = i;
                }
            }

            Spinner spinner = (Spinner)findViewById(R.id.spnTrips);
            spinner.setAdapter(tripAdapter);
            spinner.setSelection(currentTripIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Details are reloaded only when the chosen trip's id differs from the current
                    // trip's, or when no trip is current. Re-selecting the current trip therefore
                    // does not rebuild the dealers.
                    if(application.getCurrentTrip() == null || application.getCurrentTrip().getTRIP_INSTANCE_ID() != application.getTrips().get(position).getTRIP_INSTANCE_ID()) {
                        application.setCurrentTrip(application.getTrips().get(position));
                        loadTripDetails(application.getCurrentTrip());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ((Button)findViewById(R.id.btnSelectTrip)).setText("Trip Details");
        } else if(application.getTrips().size() == 0) {
            findViewById(R.id.btnClear).setEnabled(false);
            findViewById(R.id.btnPack).setEnabled(false);
            findViewById(R.id.btnLoad).setEnabled(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The session is written into the bundle before the base class adds its own state.
        LocalDataStore.INSTANCE.saveSession(outState);

        super.onSaveInstanceState(outState);
    }

    private void setupClickListeners() {
        // This is called from onCreate after setContentView, because the buttons must already be
        // inflated for findViewById to find them.
        findViewById(R.id.btnSelectTrip).setOnClickListener(selectTripListener);

        findViewById(R.id.btnLoad).setOnClickListener(v -> this.openLoadScreen(v));

        findViewById(R.id.btnPack).setOnClickListener(v -> this.openPackScreen(v));

        findViewById(R.id.btnClear).setOnClickListener(v -> this.confirmClearTrips(v));
    }

    // Gives the clear-trip dialog listener access to the application state
    static BraroFenApplication getApplication(LoadMgrDashboardActivity activity) {
        return activity.application;
    }
}
