/*
 * Lets a user look up trips by dealer, route, conveyance, trip id or master route, show the
 * matches in a list, and pull the chosen ones into the application's trip list and local store. A
 * search reads the spinner, text box and date button into a GetTripRequest, and SearchTask picks
 * the service call from whichever field is filled. Tapping a result either adds that trip and
 * closes the screen, or, for master route searches, toggles it in selectedTripIds so the floating
 * button can fetch every selected trip. TripFetchTask loads full trips by id and closes the screen
 * once the expected number has arrived. Scans fill the same inputs and press the find button, so
 * they follow the same path as a typed search.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import corp.logistics.matrix.domainobjects.GetTripRequest;
import corp.logistics.matrix.domainobjects.GetTripResponse;
import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.Support.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scanner.ScanActivity;
import app.scanner.AppUtils;

import app.brarofen.BraroFenService;
import app.brarofen.LocalDataStore;

public class LoadMgrDownloadActivity extends ScanActivity {

    /**
     * Shared application object that supplies the user, business unit, locale, config and the trip
     * list that this screen adds to.
     */
    BraroFenApplication application = BraroFenApplication.getInstance();
    /**
     * Trip ids kept as the decimal text cut from the list row header, so the same string can be
     * removed again on a second tap and parsed back to an int when fetching or highlighting.
     */
    private ArrayList<String> selectedTripIds = new ArrayList<>();
    /**
     * Application trip count when the fab fetch began, so only trips it adds are counted.
     */
    private int tripCountBeforeFetch = 0;

    /**
     * The picker reports a zero-based month, which Calendar.set also expects, so no adjustment is
     * needed; the time of day stays at the current time and is dropped by the date-only format.
     */
    private void updateDateButton(DatePicker dp, int year, int month, int day) {
        //set date in display button
        Calendar date = new GregorianCalendar();
        date.set(year, month, day);
        Button btnDate = (Button)findViewById(R.id.btnDate);
        // The button text is the date's only storage: search and showDatePicker parse it back with
        // this same SHORT format, so the two must stay in step.
        btnDate.setText(DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date.getTime()));
    }
    private DatePickerDialog.OnDateSetListener dateSetListener = (dp, year, month, day) -> updateDateButton(dp, year, month, day);

    private View.OnClickListener searchClickListener = v -> search(v);
    /**
     * Validates the input, builds a request with the user's business unit, customer and locale,
     * sets exactly one search field from the spinner position, and hands it to SearchTask.
     */
    private void search(View v) {
        EditText txtValue = (EditText)findViewById(R.id.txtValue);
        //make sure something was entered
        if(txtValue.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("You must enter a value to search on");
            builder.setPositiveButton("Ok", null);
            builder.show();
            return;
        }

        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the result list is not covered.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        GetTripRequest request = new GetTripRequest();
        request.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
        request.setCUSTOMER_ID(application.getCustomerId());
        request.setLCID(application.getUser().getLocale());
        //set date for searches that use date
        if(findViewById(R.id.btnDate).isEnabled()) {
            Date searchDate;
            try {
                searchDate = DateFormat.getDateInstance(java.text.DateFormat.SHORT).parse(((Button)findViewById(R.id.btnDate)).getText().toString());
            } catch (ParseException e) {
                searchDate = null;
                e.printStackTrace();
            }
            request.setROUTE_START_DATE_1(searchDate);
            request.setROUTE_START_DATE_2(searchDate);
        }
        //set correct value
        Spinner spn = (Spinner)findViewById(R.id.spnSearchBy);
        // Positions follow the order of the entries added in setupSearchSpinner, and SearchTask
        // checks the fields in the same order to choose the service call, so adding an option
        // means changing all three places.
        switch(spn.getSelectedItemPosition()) {
            case 0:
                request.setLOCATION_ALIAS(txtValue.getText().toString());
                break;
            case 1:
                request.setROUTE_ID_NUMBER(txtValue.getText().toString());
                break;
            case 2:
                request.setCONVEYANCE_ID_NUMBER(txtValue.getText().toString());
                break;
            case 3:
                try {
                    // A value such as "12a" fails to parse and stops the search with a message
                    // instead of sending a request.
                    request.setTRIP_INSTANCE_ID(Integer.parseInt(txtValue.getText().toString()));
                } catch (NumberFormatException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Error");
                    builder.setMessage("Trip Id must be a whole number");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                    return;
                }
                break;
            case 4:
                request.setMASTER_ROUTE_ID_NBR(txtValue.getText().toString());
                break;
        }

        new SearchTask().execute(request);
    }

    /**
     * Enter is routed through the find button's click so keyboard and scanner submissions get the
     * same checks as a tap; returning true keeps the key from reaching the text box.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            findViewById(R.id.btnFind).performClick();
            return true;
        }

        return false;
    }

    /**
     * Opens the picker on the date shown in the button; if that text does not parse, the calendar
     * stays on the current date.
     */
    private void showDatePicker(View v) {
        Calendar date = new GregorianCalendar();
        try {
            date.setTime(DateFormat.getDateInstance(java.text.DateFormat.SHORT).parse(((Button)v).getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                dateSetListener,
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DATE)
        );
        dialog.show();
    }

    /**
     * Starts one TripFetchTask per selected id and records the trip count first so TripFetchTask
     * can tell when all of them have been added; with nothing selected, no task starts and the
     * screen stays open.
     */
    private void fetchSelectedTrips(View view) {
        tripCountBeforeFetch = application.getTrips().size();
        for(String tripId : selectedTripIds) {
            GetTripRequest request = new GetTripRequest();
            request.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
            request.setCUSTOMER_ID(application.getCustomerId());
            request.setLCID(application.getUser().getLocale());
            request.setTRIP_INSTANCE_ID(Integer.parseInt(tripId));
            new TripFetchTask().execute(request);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupSearchSpinner and setupClickListeners look up their
        // views.
        setContentView(R.layout.activity_load_mgr_download);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Load Manager");

        //set up search picker
        setupSearchSpinner();
        //find and set up click listeners
        setupClickListeners();

        final EditText txtValue = (EditText) findViewById(R.id.txtValue);
        //set date button text to today
        final Button btnDate = (Button) findViewById(R.id.btnDate);
        // Seeds the date button with today so a search can run without opening the picker.
        btnDate.setText(DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new Date()));

        //if not using the on screen keyboard, set up the text input
        if (!application.isOnScreenKeyboard()) {
            // When the on-screen keyboard is not used, text entry on this field is handed to
            // LocalDataStore.
            LocalDataStore.INSTANCE.enableTextInput(txtValue);
        }
        txtValue.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
    }

    private void setupSearchSpinner() {
        //add options to search by picker
        ArrayAdapter<String> searchPickerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item
        );
        searchPickerAdapter.add("Dealer #");
        searchPickerAdapter.add("Route #");
        searchPickerAdapter.add("Conveyance #");
        searchPickerAdapter.add("Trip Id");
        searchPickerAdapter.add("Master Route #");
        Spinner spnSearchBy = (Spinner)findViewById(R.id.spnSearchBy);
        spnSearchBy.setAdapter(searchPickerAdapter);
        // Selecting an entry also fires once when the adapter is first set, so the date button,
        // input type and fab start out matching the first option.
        spnSearchBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                //based on which search the user selected change inputs and button visibility
                EditText txtValue = (EditText)findViewById(R.id.txtValue);
                Button btnDate = (Button)findViewById(R.id.btnDate);
                FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
                // Trip id searches ignore the date and accept only digits, which matches the
                // integer parse in search.
                if(pos == 3) {
                    //set date related controls disabled and set value input to be number only
                    btnDate.setEnabled(false);
                    txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    btnDate.setEnabled(true);
                    txtValue.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Only master route results can be multi-selected, so the fetch button is shown
                // only for that option.
                if(pos == 4) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void setupClickListeners() {
        findViewById(R.id.btnFind).setOnClickListener(searchClickListener);
        findViewById(R.id.btnDate).setOnClickListener(b -> showDatePicker(b));
        findViewById(R.id.fab).setOnClickListener(b -> fetchSelectedTrips(b));
    }

    @Override
    protected void onScan(String data) {
        data = data.trim();
        if(data.startsWith(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTRIP_PREAMBLE())) {
            //it is a trip, trigger a search
            String tripId = data.substring(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getTRIP_PREAMBLE().length());
            EditText txtValue = (EditText)findViewById(R.id.txtValue);
            txtValue.setText(tripId);
            Spinner spnSearchBy = (Spinner)findViewById(R.id.spnSearchBy);
            // Setting the spinner before the click makes search read the right field; its
            // selection listener also disables the date button for this trip id search.
            spnSearchBy.setSelection(3);
            findViewById(R.id.btnFind).performClick();
        } else if(data.startsWith(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_PREAMBLE())) {
            //it is a dealer, put dealer number in text box and trigger a search
            String dealerNbr = data.substring(application.getConfigData().LoadManagerConfigDoc.getConfigResponse().getDEALER_PREAMBLE().length());
            if(dealerNbr.length() == 7) {
                //seven character dealer number, keep only the first six characters
                dealerNbr = dealerNbr.substring(0,6);
            }
            EditText txtValue = (EditText)findViewById(R.id.txtValue);
            txtValue.setText(dealerNbr);
            Spinner spnSearchBy = (Spinner)findViewById(R.id.spnSearchBy);
            spnSearchBy.setSelection(0);
            findViewById(R.id.btnFind).performClick();
        } else {
            //not a trip or dealer barcode, let the user know with a popup message
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Scan Error");
            builder.setMessage("Barcode scanned is not a valid barcode.\nYou can only scan trip or dealer barcode.");
            builder.setPositiveButton("Ok", null);
            builder.show();
            // Besides the dialog, the user is also alerted through AppUtils.
            AppUtils.INSTANCE.alertUser(this);
        }
    }

    /**
     * Searches for trips using whichever criteria is set in the request.
     */
    private class SearchTask extends AsyncTask<GetTripRequest, Void, GetTripResponse> {
        @Override
        protected void onPreExecute() {
            // The progress bar stays visible until onPostExecute hides it.
            findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
        }

        @Override
        protected GetTripResponse doInBackground(GetTripRequest... params) {
            // Only one request field is expected to be set; the checks run in spinner order and a
            // trip id of 0 or less counts as unset.
            try {
                GetTripRequest request= params[0];
                //determine which api call to make based on which input has data
                if(request.getLOCATION_ALIAS() != null && !request.getLOCATION_ALIAS().isEmpty()) {
                    return BraroFenService.INSTANCE.getTripsByLocationAndDate(request);
                } else if(request.getROUTE_ID_NUMBER() != null && !request.getROUTE_ID_NUMBER().isEmpty()) {
                    return BraroFenService.INSTANCE.getTripsByRouteIdNumberAndDate(request);
                } else if(request.getCONVEYANCE_ID_NUMBER() != null && !request.getCONVEYANCE_ID_NUMBER().isEmpty()) {
                    return BraroFenService.INSTANCE.getTripsByConveyanceIdNumberAndDate(request);
                } else if(request.getTRIP_INSTANCE_ID() > 0) {
                    return BraroFenService.INSTANCE.getTripById(request);
                } else if(request.getMASTER_ROUTE_ID_NBR() != null && !request.getMASTER_ROUTE_ID_NBR().isEmpty()) {
                    return BraroFenService.INSTANCE.getTripsByMasterRouteIdNumberAndDate(request);
                }
                //shouldn't get here
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception becomes a response with error code 1 and the exception text, so
                // onPostExecute shows it as an ordinary error.
                GetTripResponse getTripResponse = new GetTripResponse();
                getTripResponse.setErrorMessage(e.toString());
                getTripResponse.setErrorCode(1);
                return getTripResponse;
            }
        }

        @Override
        protected void onPostExecute(GetTripResponse response) {
            ListView lstResults = (ListView)findViewById(R.id.lstResults);
            findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);
            // A dialog is skipped while the activity is finishing, since it cannot be shown on a
            // closing screen.
            if(response != null && response.getErrorCode() > 0) {
                if(!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadMgrDownloadActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage(response.getErrorMessage());
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            } else if(response != null && response.getTrips() != null && response.getTrips().length > 0 && response.getTrips()[0] != null) {
                //list view should show a two line list item, the first line will have the trip id.
                // The second line will have the route, start date/time, and finish date/time.
                //List adapter: List<Map<String, string>> each list item will be a row in list and the map will contain key/value for each item on row
                List<Map<String, String>> trips = new ArrayList<Map<String, String>>();
                for(Trip trip : response.getTrips()) {
                    Map<String, String> tripDetail = new HashMap<String, String>();
                    // The "Trip Id: " prefix matters: getView and onResultClick both recover the
                    // id by cutting the text after ": ".
                    tripDetail.put("tripId", "Trip Id: " + String.valueOf(trip.getTRIP_INSTANCE_ID()));
                    tripDetail.put("detail", String.format("Route: %s\nBegin: %s\nEnd: %s", trip.getROUTE_ID_NUMBER(), trip.getSCHED_START_DATETIME(), trip.getSCHED_END_DATETIME()));
                    trips.add(tripDetail);
                }
                TripAdapter adapter = new TripAdapter(LoadMgrDownloadActivity.this, R.layout.two_line_listitem, trips);
                lstResults.setAdapter(adapter);
                lstResults.setOnItemClickListener(itemClickListener);
                //put the trip list in the tag property so we can find it in the click listener
                lstResults.setTag(response.getTrips());

                findViewById(R.id.lblNoTrip).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.lblNoTrip).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Toggles the trip selection for master route searches, otherwise adds the clicked trip.
         */
        private void onResultClick(AdapterView parent, View view, int position, long id) {
            ListView lstSearch = (ListView)parent;
            //find trip id by going down heirarchy
            TextView childView = (TextView)view.findViewById(R.id.lblHeader);
            String tripId = childView.getText().toString();
            tripId = tripId.substring(tripId.indexOf(":") + 2);
            int parsedTripId = Integer.parseInt(tripId);
            Spinner spnSearchBy = (Spinner)findViewById(R.id.spnSearchBy);
            // Master route results are only toggled here; the trips are loaded later through the
            // fab and fetchSelectedTrips.
            if(spnSearchBy.getSelectedItemPosition() == 4) {
                //search was by master route, as long as trip is not already in selected trips add it, if
                // it is then remove it.
                if(!selectedTripIds.remove(tripId)) {
                    selectedTripIds.add(tripId);
                }
                //change the background of the selected trip to highlight it to user
                ((TripAdapter)lstSearch.getAdapter()).notifyDataSetChanged();
                return;
            }
            //find trip info object from tag
            Trip[] trips = (Trip[])lstSearch.getTag();
            for(Trip trip : trips) {
                if(trip.getTRIP_INSTANCE_ID() == parsedTripId) {
                    // A trip without stops was returned without its details; TripFetchTask loads
                    // it by id and, with no selection pending, closes the screen after adding it.
                    if(trip.getSTOPS() == null) {
                        //trip did not get its details, go get it now
                        GetTripRequest request = new GetTripRequest();
                        request.setBUSINESS_UNIT_ID(application.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
                        request.setCUSTOMER_ID(application.getCustomerId());
                        request.setLCID(application.getUser().getLocale());
                        request.setTRIP_INSTANCE_ID(trip.getTRIP_INSTANCE_ID());
                        new TripFetchTask().execute(request);
                        return;
                    }
                    //add it to trips list and close this screen
                    application.getTrips().add(trip);
                    // Clears the current trip after the list changes, the same step TripFetchTask
                    // takes before closing.
                    application.setCurrentTrip(null);
                    try {
                        // A save failure is only logged; the trip stays in the application list
                        // and the screen still closes.
                        LocalDataStore.INSTANCE.saveTrip(trip.getTRIP_INSTANCE_ID(), trip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                    break;
                }
            }
        }

        /**
         * Set as each new result list's click listener, so every tap goes through onResultClick.
         */
        private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> onResultClick(parent, view, position, id);
    }

    /**
     * Draws each result row from its "tripId" and "detail" map entries and highlights rows whose
     * id is in selectedTripIds.
     */
    private class TripAdapter extends ArrayAdapter<Map<String, String>> {
        private int layoutResId;
        private LayoutInflater inflater;

        public TripAdapter(Context context, int layoutResourceId, List<Map<String, String>> tripDetailList) {
            super(context, layoutResourceId, tripDetailList);
            this.layoutResId = layoutResourceId;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> tripDetail = this.getItem(position);

            View view = convertView;
            // Recycled views are reused, which is why both the selected and unselected colors are
            // always set below: a reused row may still carry the previous row's highlight.
            if(convertView == null) {
                view = inflater.inflate(layoutResId, null);

            }

            TextView tripId = (TextView)view.findViewById(R.id.lblHeader);
            TextView detail = (TextView)view.findViewById(R.id.lblDetail);
            tripId.setText(tripDetail.get("tripId"));
            detail.setText(tripDetail.get("detail"));
            //if this is the selected trip change the background to highlight to user
            int tripInstanceId = Integer.parseInt(tripDetail.get("tripId").substring(tripDetail.get("tripId").indexOf(":") + 2));
            boolean isSelected = false;
            for(String selTripId : selectedTripIds) {
                if(Integer.parseInt(selTripId) == tripInstanceId) {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ceva_select_color));
                    tripId.setTextColor(Color.WHITE);
                    detail.setTextColor(Color.WHITE);
                    isSelected = true;
                    break;
                }
            }
            if(!isSelected) {
                view.setBackgroundColor(Color.TRANSPARENT);
                tripId.setTextColor(Color.BLACK);
                detail.setTextColor(Color.BLACK);
            }

            return view;
        }
    }

    /**
     * Loads one trip by id, adds it to the application list and local store, and closes the screen
     * when the expected trips are in.
     */
    private class TripFetchTask extends AsyncTask<GetTripRequest, Void, GetTripResponse> {

        @Override
        protected GetTripResponse doInBackground(GetTripRequest... params) {
            try {
                GetTripRequest request = params[0];
                // Any exception is wrapped as an error code 1 response, as in SearchTask.
                return BraroFenService.INSTANCE.getTripById(request);
            } catch (Exception e) {
                e.printStackTrace();
                GetTripResponse response = new GetTripResponse();
                response.setErrorMessage(e.toString());
                response.setErrorCode(1);
                return response;
            }
        }

        @Override
        protected void onPostExecute(GetTripResponse response) {
            if(response.getErrorCode() > 0) {
                if(!isFinishing()) {
                    //Error trying to get trip detail, show the error
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadMgrDownloadActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage(response.getErrorMessage());
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            } else if(response.getTrips().length > 0 && response.getTrips()[0] != null) {
                // Only the first trip of the response is kept, since the request is for a single
                // trip id.
                application.getTrips().add(response.getTrips()[0]);
                try {
                    LocalDataStore.INSTANCE.saveTrip(response.getTrips()[0].getTRIP_INSTANCE_ID(), response.getTrips()[0]);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                // One fetch runs per selected id. The screen closes after the first trip when
                // nothing was selected, or once the trips added since the fetch began equal the
                // selection count.
                if(selectedTripIds.size() == 0 || selectedTripIds.size() == application.getTrips().size() - tripCountBeforeFetch) {
                    application.setCurrentTrip(null);
                    finish();
                }
            }
        }
    }

}
