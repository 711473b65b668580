package corp.logistics.matrixmobilescan;

import android.os.Bundle;
import android.util.Log;

import app.scanner.MatrixApplication;
import app.scanner.AppUtils;

import app.ui.PackageListAdapter;

import corp.logistics.matrix.domainobjects.Trip;
import corp.logistics.matrixmobilescan.DomainObjects.Dealer;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc;

import java.util.ArrayList;
import java.util.List;

public class BraroFenApplication extends MatrixApplication {
    /**
     * Set in the constructor, so it is available before any activity is created. It stays null
     * until the application object exists.
     */
    static BraroFenApplication instance;

    private boolean keepScreenOn;
    private MatrixBraroFenConfigDataDoc configData;

    private int customerId;
    private int entityId;
    private int businessUnitId;
    private String alias;
    private PackageListAdapter.FilterType scanSettings;

    private boolean onScreenKeyboard;

    private Trip currentTrip;

    /**
     * The getters return these same list objects, so callers' changes are seen app-wide.
     */
    private List<Trip> trips = new ArrayList<>();
    private List<Dealer> dealers = new ArrayList<>();

    public BraroFenApplication() {
        instance = this;
    }

    /**
     * The same object as MatrixApplication.getInstance, typed as this class.
     */
    public static BraroFenApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public MatrixBraroFenConfigDataDoc getConfigData () {
        return configData;
    }

    public int getCustomerId() {
        return customerId;
    }

    /**
     * Null stays null. Upper-casing uses the default locale.
     */
    public String getAliasUpper() {
        if (alias != null)
            return alias.toUpperCase();
        return alias;
    }

    public List<Dealer> getDealers() {
        return dealers;
    }

    public int getBusinessUnitId() {
        return businessUnitId;
    }

    public PackageListAdapter.FilterType getScanSettings() {
        return scanSettings;
    }

    public Trip getCurrentTrip() {
        return currentTrip;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public boolean isKeepScreenOn () {
        return keepScreenOn;
    }

    public boolean isOnScreenKeyboard() {
        return onScreenKeyboard;
    }

    public void restoreState(Bundle state) {
        this.restoreSession(state);

        // Only keys present in the bundle are applied. Missing ones keep the current values.
        if (state.containsKey("customerId")) {
            customerId = state.getInt("customerId");
        }
        if (state.containsKey("alias")) {
            alias = state.getString("alias");
        }
        if (state.containsKey("entityId")) {
            entityId = state.getInt("entityId");
        }

        // A read or parse failure is only logged, and empty content leaves the current configData
        // in place. requestConfigData deletes this file before each config fetch.
        try {
            String json = AppUtils.INSTANCE.readFile(getApplicationContext(), "ConfigDataDoc", false);
            //If there is existing data, load it
            if (!json.isEmpty()) {
                configData = AppUtils.INSTANCE.createGson().
                        fromJson(json, MatrixBraroFenConfigDataDoc.class);
            }
        } catch (Exception e) {
            Log.e("err", ":" + e.getMessage());
        }
    }

    public void saveState(Bundle state) {
        this.saveSession(state);

        // Only customer id, alias, entity id and the config are saved. Business unit id, scan
        // settings, the current trip, trips and dealers are not.
        state.putInt("customerId", this.customerId);
        state.putString("alias", this.alias);
        state.putInt("entityId", this.entityId);

        AppUtils.INSTANCE.writeFile(getApplicationContext(), "ConfigDataDoc",
                AppUtils.INSTANCE.createGson().toJson(configData));
    }

    public int getEntityId() {
        return entityId;
    }

    public void setConfigData(MatrixBraroFenConfigDataDoc configData) {
        this.configData = configData;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public void setOnScreenKeyboard(boolean onScreenKeyboard) {
        this.onScreenKeyboard = onScreenKeyboard;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setBusinessUnitId(int businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public void setScanSettings(PackageListAdapter.FilterType scanSettings) {
        this.scanSettings = scanSettings;
    }

    public void setCurrentTrip(Trip currentTrip) {
        this.currentTrip = currentTrip;
    }
}
