/*
 * Looks up shipments waiting to be received, either by a package label (typed or scanned) or by a
 * trip chosen from a list, and opens receiving for the trip found. The search button and a tap on
 * a trip row each build a ShipmentReceiptRequest from the selected business unit, the uppercased
 * location alias and the dates on the two date buttons. Each then fades the visible panel into a
 * progress view and runs DownloadTask. The task calls the remote service off the UI thread. One
 * trip goes straight to ReceivingActivity through the application object, while several trips fill
 * a list whose rows send a new request by trip id.
 */
package corp.logistics.matrixmobilescan;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import corp.logistics.matrix.domainobjects.Shipment;
import corp.logistics.matrix.domainobjects.ShipmentPackage;
import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentReceiptRequest;
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentReceiptResponse;
import corp.logistics.matrixmobilescan.Support.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import app.brarofen.BraroFenService;
import app.scanner.AppUtils;
import app.scanner.ScanActivity;

public class DownloadActivity extends ScanActivity {

    /**
     * The date button whose picker dialog is open; dateButtonListener sets it and dateSetListener
     * clears it after writing the chosen date, so a date callback with no pending button changes
     * nothing.
     */
    private Button pickedDateButton;
    /**
     * The panel faded out for the running request, either the search form or the trip list;
     * onPostExecute and onCancelled fade this same panel back in.
     */
    private View tripsView;
    private View progressView;
    /**
     * Set when a request starts, and reset to null when the task finishes or is cancelled.
     */
    private DownloadActivity.DownloadTask downloadTask;

    /**
     * Returns the first route manager name that is neither null nor empty, otherwise a fixed
     * label; for example, an empty first name and a set second name gives the second name.
     */
    private String getDriverName(Trip trip)
    {
        if(!trip.isROUTE_MGR1_NAMEIsNull() && trip.getROUTE_MGR1_NAME().length()>0)
            return trip.getROUTE_MGR1_NAME();
        else if(!trip.isROUTE_MGR2_NAMEIsNull() && trip.getROUTE_MGR2_NAME().length()>0)
            return trip.getROUTE_MGR2_NAME();
        else
            return "Matrix Mobile";
    }

    private void onTripClicked(AdapterView<?> adapter, View view, int position, long id)
    {
        // The trip id is read back from the tapped row's header text, which populateTripList fills
        // with the plain trip instance id, so parseInt depends on that header format.
        TextView lblTripId = view.findViewById(R.id.lblHeader);
        ShipmentReceiptRequest rr = new ShipmentReceiptRequest();
        rr.BUSINESS_UNIT_ID = app.getUser().getSelectedBU().getBUSINESS_UNIT_ID();
        rr.LOCATION_ALIAS = ((BraroFenApplication) app).getAliasUpper();
        // This request carries a trip id and no package label, unlike the one built by the search
        // button.
        rr.TRIP_INSTANCE_ID = Integer.parseInt(lblTripId.getText().toString());

        // Dates are parsed back from the button text in the same short format used to write them;
        // on a ParseException the stack trace is printed and the request is still sent.
        try {
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            Button btnStart = findViewById(R.id.btnStartDate);
            Button btnEnd = findViewById(R.id.btnEndDate);
            rr.DATE_BEGIN = df.parse(btnStart.getText().toString());
            rr.DATE_END = df.parse(btnEnd.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // From the list, the list panel is the one faded out, and the search form is hidden so
        // that the list, not the form, comes back when the task ends.
        tripsView = findViewById(R.id.incTrips);
        findViewById(R.id.download_from).setVisibility(View.GONE);
        AppUtils.INSTANCE.crossfadeProgress(this, tripsView, progressView, true);
        downloadTask = new DownloadTask();
        downloadTask.execute(rr);
    }

    /**
     * Enter in the label field runs the same search as the button, and returning true consumes the
     * key.
     */
    private boolean onLabelKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            findViewById(R.id.btnSearch).performClick();
            return true;
        }
        return false;
    }

    /**
     * Goes back from the trip list to the search form, keeping the label and dates as they were.
     */
    private void onBackClicked(View v)
    {
        findViewById(R.id.download_from).setVisibility(View.VISIBLE);
        findViewById(R.id.incTrips).setVisibility(View.GONE);
    }

    /**
     * Builds one two-line row per trip, keyed to the adapter's "header" and "detail" fields; trip
     * 42 gives header "42" and detail "Date: " plus its short scheduled start date, five spaces,
     * then "Driver: " and the name from getDriverName.
     */
    private void populateTripList(Trip[] trips)
    {
        ArrayList<Map<String, String>> data = new ArrayList<>();
        for(Trip trip : trips)
        {
            HashMap<String, String> listEntry = new HashMap<>();
            listEntry.put("header", String.valueOf(trip.getTRIP_INSTANCE_ID()));
            String details = "Date: ";
            java.text.DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            details += df.format(trip.getSCHED_START_DATETIME()) + "     ";
            details += "Driver: " + getDriverName(trip);
            listEntry.put("detail", details);
            data.add(listEntry);
        }

        final SimpleAdapter trip_adapter = new SimpleAdapter(this, data,
                R.layout.two_line_listitem,
                new String[]{ "header", "detail" },
                new int[]{ R.id.lblHeader, R.id.lblDetail });

        ListView listView = findViewById(R.id.lstTrips);
        listView.setAdapter(trip_adapter);
        // Row taps go to onTripClicked, which reads the trip id from the row view itself.
        listView.setOnItemClickListener((adapter, view, position, id) ->
                onTripClicked(adapter, view, position, id)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // The default range runs from fifteen days before today to today, written in the device's
        // short date format, which every later parse also uses.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, -15);
        Button btnStart = findViewById(R.id.btnStartDate);
        Button btnEnd = findViewById(R.id.btnEndDate);
        java.text.DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        btnStart.setText(df.format(cal.getTime()));
        btnEnd.setText(df.format(new Date()));
        btnStart.setOnClickListener(dateButtonListener);
        btnEnd.setOnClickListener(dateButtonListener);
        // A hardware or keyboard Enter in the label field triggers the search.
        findViewById(R.id.txtLabel).setOnKeyListener((v, keyCode, event) -> onLabelKey(v, keyCode, event));
        progressView = findViewById(R.id.download_progress);
        findViewById(R.id.btnSearch).setOnClickListener(searchListener);
        // The back button on the trip list returns to the search form.
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClicked(v));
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.mnuSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * The scanned value is put into the label field and the search is run, so a scan acts like
     * typing the label and pressing Search.
     */
    @Override
    protected void onScan(String error_msg) {
        EditText txtLabel = findViewById(R.id.txtLabel);
        txtLabel.setText(error_msg);
        findViewById(R.id.btnSearch).performClick();
    }

    /**
     * The picker's month is zero-based, as Calendar expects, so it is passed on unchanged; the
     * time of day is kept from now but dropped by the date-only format.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            Calendar cal = new GregorianCalendar();
            cal.set(selectedYear, selectedMonth, selectedDay);
            if (pickedDateButton != null) {
                java.text.DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                pickedDateButton.setText(df.format(cal.getTime()));
                pickedDateButton = null;
            }
        }
    };

    /**
     * Opens the picker preset to the date now shown on the tapped button; if that text does not
     * parse, no dialog is shown.
     */
    private View.OnClickListener dateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar cal = new GregorianCalendar();
            pickedDateButton = (Button) view;
            try {
                java.text.DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                Date buttonDate = df.parse(((Button) view).getText().toString());
                cal.setTime(buttonDate);
                DatePickerDialog datePickDialog = new DatePickerDialog(DownloadActivity.this, dateSetListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                datePickDialog.show();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A blank or whitespace-only label shows a required-field error and sends nothing; otherwise
     * the keyboard is hidden and the label is searched within the date range.
     */
    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText labelText = findViewById(R.id.txtLabel);
            if (labelText.getText().toString().trim().length() == 0) {
                labelText.setError(getString(R.string.error_field_required));
                return;
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            ShipmentReceiptRequest rr = new ShipmentReceiptRequest();
            rr.BUSINESS_UNIT_ID = app.getUser().getSelectedBU().getBUSINESS_UNIT_ID();
            rr.LOCATION_ALIAS = ((BraroFenApplication) app).getAliasUpper();
            rr.PACKAGE_LABEL = labelText.getText().toString();

            try {
                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                Button btnStart = findViewById(R.id.btnStartDate);
                Button btnEnd = findViewById(R.id.btnEndDate);
                rr.DATE_BEGIN = df.parse(btnStart.getText().toString());
                rr.DATE_END = df.parse(btnEnd.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // From a search, the form panel is the one faded out behind the progress view.
            tripsView = findViewById(R.id.download_from);
            AppUtils.INSTANCE.crossfadeProgress(DownloadActivity.this, tripsView, progressView, true);
            downloadTask = new DownloadTask();
            downloadTask.execute(rr);
        }
    };

    /**
     * Runs one service request off the UI thread and hands the response to the UI thread for
     * display.
     */
    public class DownloadTask extends AsyncTask<ShipmentReceiptRequest, Void, ShipmentReceiptResponse> {

        @Override
        protected ShipmentReceiptResponse doInBackground(ShipmentReceiptRequest... rr) {
            // A fresh response is made first so the catch block has an object to set the error on.
            ShipmentReceiptResponse resp = new ShipmentReceiptResponse();

            try {
                // Only the first request passed to execute is used.
                resp = BraroFenService.INSTANCE.getShipmentsToBeReceivedForStop(rr[0]);
            } catch (Exception e) {
                // Any exception becomes error code 1 with "Error: " plus the exception message, or
                // the full stack trace when the message is null, so onPostExecute always gets a
                // response.
                e.printStackTrace();
                resp.setErrorCode(1);
                String msg = "";
                if (e.getMessage() != null)
                    msg = e.getMessage();
                else {
                    Writer sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    msg = sw.toString();
                }
                resp.setErrorMessage("Error: " + msg);
            }

            return resp;
        }

        @Override
        protected void onPostExecute(ShipmentReceiptResponse result) {
            // The task is cleared and the progress view faded out before the result is handled, in
            // every branch.
            downloadTask = null;
            AppUtils.INSTANCE.crossfadeProgress(DownloadActivity.this, tripsView, progressView, false);
            if (result.getErrorCode() == 0) {
                if (result.Trips.length > 0) {
                    // For a single trip only its first stop is used; for each delivery shipment
                    // with packages, the first package whose label equals the label field is
                    // marked scanned now, and break leaves only that shipment's package loop.
                    if (result.Trips.length == 1) if (result.Trips[0].getSTOPS()[0].getDELIVERY_SHIPMENTS().length > 0) {
                        for (Shipment s : result.Trips[0].getSTOPS()[0].getDELIVERY_SHIPMENTS())
                            if (s.getPackages() != null)
                            for (ShipmentPackage sp : s.getPackages())
                                if (sp.getPACKAGE_LABEL().equals(((EditText) findViewById(R.id.txtLabel)).getText().toString())) {
                                    sp.setPACKAGE_SCANNED_DATETIME(new Date());
                                    sp.setPACKAGE_SCANNED_DATETIMEIsNull(false);
                                    break;
                                }
                        // The first stop's arrival is stamped now, and the trip is stored on the
                        // application for ReceivingActivity to pick up.
                        result.Trips[0].getSTOPS()[0].setACTUAL_ARRV_DATETIME(new Date());
                        result.Trips[0].getSTOPS()[0].setACTUAL_ARRV_DATETIMEIsNull(false);
                        ((BraroFenApplication) app).setCurrentTrip(result.Trips[0]);
                        Intent newIntent = new Intent(DownloadActivity.this, ReceivingActivity.class);
                        startActivity(newIntent);
                    }
                    else
                        com.google.android.material.snackbar.Snackbar
                                .make(tripsView, "Trip has no Packages to Receive!",
                                        com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                                .setAction(android.R.string.ok, null).show();
                    else {
                        // More than one trip swaps the search form for the list so the user can
                        // pick one.
                        findViewById(R.id.download_from).setVisibility(View.GONE);
                        findViewById(R.id.incTrips).setVisibility(View.VISIBLE);
                        populateTripList(result.Trips);
                    }
                } else
                    com.google.android.material.snackbar.Snackbar.make(tripsView, "No Trips Found!",
                            com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
            } else {
                // A failed call shows the stored error message in a dialog instead of any trip
                // data.
                androidx.appcompat.app.AlertDialog.Builder alertDialog =
                        new androidx.appcompat.app.AlertDialog.Builder(DownloadActivity.this);
                alertDialog.setTitle("Error");
                alertDialog.setMessage(result.getErrorMessage());
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.show();
            }
        }

        /**
         * A cancelled task restores the same panel as a finished one but handles no result.
         */
        @Override
        protected void onCancelled() {
            downloadTask = null;
            AppUtils.INSTANCE.crossfadeProgress(DownloadActivity.this, tripsView, progressView, false);
        }
    }

}
