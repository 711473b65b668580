/*
 * Displays the current trip's header fields, its tracked stops, and any freight bonds passed in
 * the starting intent. onCreate closes the screen when no current trip is loaded; otherwise it
 * reads the bonds from the "bond" extra and calls populateViews. Stops and bonds are each shown
 * through a two-line SimpleAdapter built from string maps. Each list view is tagged with the ids
 * in row order, so a row position maps back to its stop or bond id.
 */
package corp.logistics.matrixmobilescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import corp.logistics.matrix.domainobjects.MatrixMobileUtils;
import corp.logistics.matrix.domainobjects.Stop;
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scanner.AppUtils;

public class TripDetailsActivity extends AppCompatActivity {

    BraroFenApplication app = BraroFenApplication.getInstance();
    /**
     * Bonds taken from the intent. When the extra is absent this stays null and the bond list view
     * is not filled.
     */
    ArrayList<MBLFreightBond> bonds;

    private void populateViews() {
        // Trip Info
        TextView lbl = (TextView) this.findViewById(R.id.lblTripId);
        lbl.setText(String.valueOf(app.getCurrentTrip().getTRIP_INSTANCE_ID()));
        lbl = (TextView) this.findViewById(R.id.lblStartDate);

        lbl.setText(MatrixMobileUtils.stringFromDate(app.getCurrentTrip().getSCHED_START_DATETIME()));
        lbl = (TextView) this.findViewById(R.id.lblEndDate);

        lbl.setText(MatrixMobileUtils.stringFromDate(app.getCurrentTrip().getSCHED_END_DATETIME()));
        lbl = (TextView) this.findViewById(R.id.lblRouteNumber);

        lbl.setText(app.getCurrentTrip().getROUTE_ID_NUMBER());

        // The trailer label is filled only when the conveyance id is present; otherwise it keeps
        // the text from the layout.
        if (!app.getCurrentTrip().isCONVEYANCE_ID_NUMBERIsNull()) {
            lbl = (TextView) this.findViewById(R.id.lblTrailerNumber);

            lbl.setText(app.getCurrentTrip().getCONVEYANCE_ID_NUMBER());
        }

        lbl = (TextView) this.findViewById(R.id.lblDriver);
        lbl.setText(app.getCurrentTrip().getROUTE_MGR1_NAME());
        // Stops
        if (app.getCurrentTrip().getSTOPS() != null &&
                app.getCurrentTrip().getSTOPS().length > 0) {
            String arrTime;
            String deptTime;
            List<Integer> ids = new ArrayList<>();
            ListView lv;
            lv = (ListView) this.findViewById(R.id.lstStops);
            List<Map<String, String>> messages = new ArrayList<>();
            for (Stop stop : app.getCurrentTrip().getSTOPS()) {
                // Stops whose NOT_TRACKED flag is "y", in any letter case, are skipped. The ids
                // list is filled in the same loop, so it lines up with the rows that are shown.
                if (!stop.getNOT_TRACKED().equalsIgnoreCase("y")) {
                    // An arrive status of 7 shows the localized text fetched with default
                    // "Bypassed" instead of a time; the departure branch below works the same way.
                    if (stop.getIMC_ARRIVE_STATUS() == 7) {
                        arrTime = AppUtils.INSTANCE.getLocalizedText(this, 138545, "Bypassed");
                    } else {
                        // With no actual arrival time recorded, the field becomes an empty string.
                        arrTime = ((!stop.isACTUAL_ARRV_DATETIMEIsNull()) ? MatrixMobileUtils.stringFromDate(stop.getACTUAL_ARRV_DATETIME()) : "");
                    }
                    if (stop.getIMC_DEPART_STATUS() == 7) {
                        deptTime = AppUtils.INSTANCE.getLocalizedText(this, 138545, "Bypassed");
                    } else {
                        deptTime = ((!stop.isACTUAL_DEPART_DATETIMEIsNull()) ? MatrixMobileUtils.stringFromDate(stop.getACTUAL_DEPART_DATETIME()) : "");
                    }

                    Map<String, String> datum = new HashMap<>();
                    datum.put("dest", stop.getLOCATION_ALIAS());
                    // The second row line has three parts: "Stop Id: <id>", then the scheduled and
                    // actual arrival, then the scheduled and actual departure, each on its own
                    // line.
                    datum.put("info", "Stop Id: " + String.valueOf(stop.getSTOP_DETAIL_INSTANCE_ID()) +
                            "\nSch A: " + MatrixMobileUtils.stringFromDate(stop.getSCHED_ARRV_DATETIME()) + " - Act A: " +
                            arrTime + "\nSch D: " + MatrixMobileUtils.stringFromDate(stop.getSCHED_DEPART_DATETIME()) +
                            " - Act D: " + deptTime);
                    messages.add(datum);
                    ids.add(stop.getSTOP_DETAIL_INSTANCE_ID());
                }
            }
            SimpleAdapter adapter = new SimpleAdapter(this, messages, android.R.layout.two_line_list_item, new String[]{"dest", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
            lv.setAdapter(adapter);
            // The tag carries the stop ids in row order, so position n in the list matches
            // ids.get(n).
            lv.setTag(ids);
        }
        if (bonds != null && bonds.size() > 0) {
            ListView lv;
            lv = (ListView) this.findViewById(R.id.lstBonds);
            List<Map<String, String>> messages = new ArrayList<>();
            List<Integer> ids = new ArrayList<>();
            for (MBLFreightBond bond : bonds) {
                String transit = bond.getIN_TRANSIT() ? "Yes" : "No";
                Map<String, String> datum = new HashMap<>();
                // All of a bond's details are joined into the single "info" text, one field per
                // line.
                datum.put("info", "Bonded Freight:" + bond.getFREIGHT_BOND_STATUS_TYPE_CODE() + "\nBond Number: " + bond.getBOND_ID_NBR() +
                        "\nIn Transit: " + transit + "\nStart Date: " + MatrixMobileUtils.stringFromDate(bond.getSTART_DATE()) +
                        "\nEnd Date: " + MatrixMobileUtils.stringFromDate(bond.getEND_DATE()));
                messages.add(datum);
                ids.add(bond.getFREIGHT_BOND_ID());
            }
            SimpleAdapter adapter = new SimpleAdapter(this, messages, android.R.layout.two_line_list_item, new String[]{"bond", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
            lv.setAdapter(adapter);
            // As with stops, the tag holds the bond ids in row order.
            lv.setTag(ids);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_details);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // finish does not end onCreate early; the else branch is what keeps populateViews from
        // running when there is no trip.
        if (app.getCurrentTrip() == null) this.finish();
        else {
            //Get freight bonds and check to see if we need to display freight bonds
            Intent i = getIntent();
            // The cast expects the extra to be an ArrayList of MBLFreightBond. It yields null when
            // no such extra was supplied.
            bonds = (ArrayList<MBLFreightBond>) i.getSerializableExtra("bond");
            populateViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves like Back, returning to whichever screen started this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
