/*
 * Shows one shipment of the current trip as three swipeable pages: details, references and
 * services. The shipment id comes from an intent extra, and is 0 when the extra is missing.
 * onCreate looks that id up among the first stop's delivery shipments and, separately, among the
 * trip's extended shipment records. The two getters then expose whatever was found, and either
 * returns null if no record with that id exists.
 */
package corp.logistics.matrixmobilescan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import corp.logistics.matrix.domainobjects.Shipment;
import corp.logistics.matrix.domainobjects.ShipmentEx;
import corp.logistics.matrixmobilescan.Support.R;

import app.brarofen.ShipmentDetailsFragment;
import app.brarofen.ShipmentReferencesFragment;
import app.brarofen.ShipmentServicesFragment;

public class ShipmentDetailsActivity extends AppCompatActivity {

    /**
     * Position 0 gives the details page, 1 the references page and 2 the services page, each as a
     * new fragment. getCount of 3 limits the pager to those positions.
     */
    public class ShipmentPagerAdapter extends FragmentPagerAdapter {
        public ShipmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ShipmentDetailsFragment();
                case 1:
                    return new ShipmentReferencesFragment();
                case 2:
                    return new ShipmentServicesFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Details";
                case 1:
                    return "References";
                case 2:
                    return "Services";
                case 3:
                    return "Instructions";
            }
            return null;
        }
    }

    private Shipment shipment;
    private ShipmentEx shipmentEx;

    /**
     * Intent extra key that callers use to pass the shipment id.
     */
    public static String shipmentIdExtra = "ShipmentId";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_details);
        // The action bar can be absent, so the Up arrow is enabled only when one exists.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ShipmentPagerAdapter shipmentPagerAdapter = new ShipmentPagerAdapter(getFragmentManager());
        int shipmentId = getIntent().getIntExtra(shipmentIdExtra,0);

        BraroFenApplication app = BraroFenApplication.getInstance();

        // Only the first stop's delivery shipments are searched, and the first matching id wins.
        for (Shipment s : app.getCurrentTrip().getSTOPS()[0].getDELIVERY_SHIPMENTS()) {
            if (s.getEM_SHIPMENT_ID() == shipmentId) {
                shipment = s;
                break;
            }
        }

        // Matched independently with the same id, so one field can be set while the other stays
        // null.
        for (ShipmentEx e : app.getCurrentTrip().getSHIPMENT_EX()) {
            if(e.getEM_SHIPMENT_ID() == shipmentId) {
                shipmentEx = e;
                break;
            }
        }

        ((ViewPager)findViewById(R.id.container)).setAdapter(shipmentPagerAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shipment_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public Shipment getShipment() { return shipment; }

    public ShipmentEx getShipmentEx() { return shipmentEx; }

}
