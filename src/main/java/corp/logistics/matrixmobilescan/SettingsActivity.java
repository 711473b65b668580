/*
 * Shows the settings screen and copies each chosen value into the shared application object, not
 * only into stored preferences. The activity hosts a preference fragment and locks phones to
 * portrait. On every resume it sends the user back to login when no user or security context is
 * loaded. The fragment builds the business unit list from the user's security context, derives the
 * customer list from the chosen unit, and lists bonded Bluetooth devices. It then sends each
 * preference through one handler, once at startup with the stored value and again on every change.
 * Picking a different business unit, or changing the alias, resets the entity id to zero.
 */
package corp.logistics.matrixmobilescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import corp.logistics.matrix.core.DomainObjects.CustomerName;
import corp.logistics.matrix.core.DomainObjects.MatrixMobileSecurityContextListItem;
import corp.logistics.matrix.domainobjects.MasterDataRequest;
import corp.logistics.matrix.domainobjects.MasterDataResponse;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Static field initialised once when the class loads, so every instance of the activity shares
     * this application reference.
     */
    private static BraroFenApplication app = BraroFenApplication.getInstance();

    /**
     * The signature matches DialogInterface.OnClickListener, so it can be passed as a method
     * reference to the alert's OK button. It opens login without finishing this activity.
     */
    private void goToLogin(DialogInterface dialog, int which) {
        this.startActivity(new Intent(this, LoginActivity.class));
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Puts the settings fragment in place of the content view. The fragment fills and binds
        // its own preferences in its onCreate.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // The isTablet boolean resource decides orientation: only devices where it is false are
        // forced to portrait.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the Up arrow the superclass is asked first. If it does not consume the event,
        // navigation goes to this activity's declared parent. Either way the event is reported as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            if (!super.onOptionsItemSelected(item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than only on creation, so the check repeats each time the
        // screen returns to the front.
        if (app.getUser() == null || app.getUser().getSecurityContext() == null) {
            //Show dialog, if user is null or security context for user is null
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error").setMessage("Info is missing that is required.\nPlease log in again").setPositiveButton(android.R.string.ok, this::goToLogin).show();
        }
    }

    /**
     * Returns the shared static task reference, which starts as null.
     */
    static MasterDataTask getDataTask() {
        return dataTask;
    }

    private static MasterDataTask dataTask = null;

    private static class MasterDataTask extends AsyncTask<MasterDataRequest, Void, MasterDataResponse> {
        @Override
        protected MasterDataResponse doInBackground(MasterDataRequest... requests) {
            throw new AbstractMethodError();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Per-fragment reference to the same application singleton that the activity uses.
         */
        private BraroFenApplication app = BraroFenApplication.getInstance();

        /**
         * One listener is shared by every bound preference, so initial display and later user
         * changes both go through handlePreferenceChange.
         */
        private Preference.OnPreferenceChangeListener changeListener = (preference, value) -> handlePreferenceChange(preference, value);

        /**
         * Attaches the shared listener, then calls it once by hand with the currently stored
         * value, so summaries and application state match the saved settings before any user
         * change. The two switch keys are read as booleans with default false and every other key
         * as a string with default empty, because reading a stored value with the wrong type
         * throws.
         */
        private void bindPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(changeListener);
            if (preference.getKey().equals("on_screen_keyboard") || preference.getKey().equals("keep_screen_on"))
                //Boolean preference types
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
            else
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }

        /**
         * Applies one value to the screen and the application object. It always returns true, so
         * the framework always accepts and saves the change. A list preference shows the chosen
         * entry's label as its summary, or "Not Selected" when the value is not among the entry
         * values; for example an empty string gives index -1. Other preferences are split by key:
         * the two switches copy their boolean into the app, and any remaining key is handled as
         * the alias.
         */
        private boolean handlePreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : "Not Selected");
                // Business unit entries are built from the security context in the same order, so
                // the list index also indexes that array. The business unit id is replaced and the
                // entity reset only when the chosen unit differs from the selected one. The
                // selected unit and the customer list are refreshed either way.
                if (index >= 0 && preference.getKey().equals("business_unit_id")) {
                    //Business Unit was selected
                    if (app.getUser().getSelectedBU().getBUSINESS_UNIT_ID() != app.getUser().getSecurityContext()[index].getBUSINESS_UNIT_ID()) {
                        app.setBusinessUnitId(app.getUser().getSecurityContext()[index].getBUSINESS_UNIT_ID());
                        app.setEntityId(0);
                    }
                    app.getUser().setSelectedBU(app.getUser().getSecurityContext()[index]);
                    ListPreference findPreference = (ListPreference) findPreference("customer_id");
                    populateCustomers(findPreference, index);
                } else if (preference.getKey().equals("customer_id")) {
                    // A value of -1 means no customer is chosen and shows a warning icon. The
                    // system alert icon is the fallback if setting the app's drawable throws.
                    if (stringValue.equals("-1")) {
                        try {
                            preference.setIcon(R.drawable.ic_warning_black_24dp);
                        } catch (Exception ex) {
                            preference.setIcon(android.R.drawable.ic_dialog_alert);
                        }
                    } else {
                        // The check icon replaces an existing icon, as after a warning. A
                        // preference that never had an icon stays without one.
                        if (preference.getIcon() != null) {
                            try {
                                preference.setIcon(R.drawable.ic_check_black_24dp);
                            } catch (Exception ex) {
                                preference.setIcon(android.R.drawable.checkbox_on_background);
                            }
                        } else {
                            preference.setIcon(null);
                        }
                    }
                    // Customer values are customer ids as strings, or -1 for none, so the parsed
                    // number is the id stored in the app.
                    app.setCustomerId(Integer.parseInt(stringValue));
                } else if (preference.getKey().equals("bluetooth")) {
                    // Index 0 is the "- None -" entry that populateBluetoothDevices adds first.
                    // Any other value is a device address, matched against the bonded devices.
                    // Without the connect permission the device is cleared; if no bonded device
                    // has the address, the app's current device is left as it is.
                    if (index == 0) app.setBluetoothDevice(null);
                    else {
                        BluetoothAdapter bluetoothAdapter = app.getBluetooth(this.getActivity()).getAdapter();
                        //Bluetooth permission check
                        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        {
                            app.setBluetoothDevice(null);
                        } else {
                            if (bluetoothAdapter != null && bluetoothAdapter.getBondedDevices() != null) {
                                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                    if (device.getAddress().equals(stringValue)) {
                                        app.setBluetoothDevice(device);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (preference.getKey().equals("on_screen_keyboard")) {
                app.setOnScreenKeyboard((boolean) value);
            } else if (preference.getKey().equals("keep_screen_on")) {
                app.setKeepScreenOn((boolean) value);
            } else {
                SettingsActivity.getDataTask();
                // The alias is shown and stored in upper case.
                preference.setSummary(stringValue.toUpperCase());
                app.setAlias(stringValue.toUpperCase());
                // The stored value is still the previous one here, because the change listener
                // runs before the preference is saved. The comparison ignores case, so changing
                // only letter case keeps the entity id.
                if (!stringValue.equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "")))
                    app.setEntityId(0);
            }
            return true;
        }

        /**
         * Fills the Bluetooth list with a leading "- None -" entry (value -1), then each bonded
         * device's name as label and address as value. If the adapter is missing, Bluetooth is
         * off, or the connect permission is not granted, the list's entries are left unchanged.
         */
        private void populateBluetoothDevices(ListPreference preference) {
            BluetoothAdapter bluetoothAdapter = app.getBluetooth(this.getActivity()).getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                //Bluetooth permission check
                if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                List<String> list = new ArrayList<>(), values = new ArrayList<>();
                list.add("- None -");
                values.add("-1");
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        list.add(device.getName());
                        values.add(device.getAddress());
                    }
                }
                preference.setEntries(list.toArray(new CharSequence[0]));
                preference.setEntryValues(values.toArray(new CharSequence[0]));
            }
        }

        /**
         * Builds business unit entries as "name (id)", with the id as value, in security-context
         * order. It then fills the customer list for the user's selected unit, finding that unit's
         * index by looking up its id among the new values.
         */
        private void populateBusinessUnits(ListPreference preference, ListPreference findPreference) {
            List<String> list = new ArrayList<>(), values = new ArrayList<>();
            for (MatrixMobileSecurityContextListItem item : app.getUser().getSecurityContext()) {
                list.add(item.getBUSINESS_UNIT_NAME() + " (" + item.getBUSINESS_UNIT_ID() + ")");
                values.add(String.valueOf(item.getBUSINESS_UNIT_ID()));
            }

            preference.setEntries(list.toArray(new CharSequence[0]));
            preference.setEntryValues(values.toArray(new CharSequence[0]));
            String selectedValue = String.valueOf(app.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
            preference.setDefaultValue(selectedValue);
            populateCustomers(findPreference, preference.findIndexOfValue(selectedValue));
        }

        /**
         * Fills the customer list from the customers of the business unit at selectedIndex in the
         * security context. The app keeps its customer id only if that unit has it; otherwise the
         * id becomes -1. For example, with customers 12 and 40 and a stored 7, the id becomes -1
         * and the list value becomes -1. A unit with exactly one customer has that customer chosen
         * automatically.
         */
        private void populateCustomers(ListPreference preference, int selectedIndex) {
            MatrixMobileSecurityContextListItem item = app.getUser().getSecurityContext()[selectedIndex];
            List<String> list = new ArrayList<>(), values = new ArrayList<>();
            boolean valid = false;
            for (CustomerName customer : item.getCustomers()) {
                list.add(customer.getNAME() + " (" + customer.getCUSTOMER_ID() + ")");
                values.add(String.valueOf(customer.getCUSTOMER_ID()));
                if (app.getCustomerId() == customer.getCUSTOMER_ID()) valid = true;
            }
            if (!valid) app.setCustomerId(-1);
            preference.setEntries(list.toArray(new CharSequence[0]));
            preference.setEntryValues(values.toArray(new CharSequence[0]));
            preference.setSummary("Not Selected");
            if (list.size() == 1) {
                preference.setSummary(values.get(0));
                app.setCustomerId(Integer.parseInt(values.get(0)));
                // setValue also writes the value to shared preferences, so bindPreference later
                // reads this same value back.
                preference.setValue(values.get(0).toString());
            } else if (app.getCustomerId() > 0) {
                preference.setValue(String.valueOf(app.getCustomerId()));
            } else {
                preference.setValue("-1");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // Without a user or security context, the activity's onResume sends the user to login.
            if (app.getUser() == null || app.getUser().getSecurityContext() == null) return;
            // The lists are filled, and the customer value set, before any binding, so the
            // handler's first call finds real entries to look values up in.
            ListPreference businessUnitList = (ListPreference) findPreference("business_unit_id");
            ListPreference customerList = (ListPreference) findPreference("customer_id");
            ListPreference bluetoothList = (ListPreference) findPreference("bluetooth");
            populateBusinessUnits(businessUnitList, customerList);
            populateBluetoothDevices(bluetoothList);
            bindPreference(businessUnitList);
            bindPreference(customerList);
            bindPreference(findPreference("alias"));
            bindPreference(bluetoothList);
            bindPreference(findPreference("on_screen_keyboard"));
            bindPreference(findPreference("keep_screen_on"));
            businessUnitList.setDefaultValue(String.valueOf(app.getUser().getSelectedBU().getBUSINESS_UNIT_ID()));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Up pressed in the fragment starts a new instance of the settings activity.
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
