/*
 * Holds app-wide state for the process: the signed-in user's session, language, theme,
 * network-alive flag, and the Bluetooth connector with its chosen device. The constructor
 * publishes the object through getInstance, so other classes read it statically. onCreate creates
 * the connector, so it must run before getBluetooth is used. saveSession and restoreSession carry
 * the session fields through a Bundle.
 */
package app.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import base.BaseApplication;
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUser;
import corp.logistics.matrix.core.DomainObjects.MobileLanguageDoc;
import app.jobs.JobManagerHolder;

public class MatrixApplication extends BaseApplication {
	// global application context
	static MatrixApplication instance;

	/**
	 * Starts at 0, so the toggle in onCreate sets it to THEME_LIGHT; each later toggle flips
	 * between light and dark.
	 */
	private int themeId;
	private boolean alive = true;
	// user session data
	private String userName, password;
	private MatrixMobileUser user;
	private MobileLanguageDoc language;
	private BluetoothConnector bluetooth;
	private BluetoothDevice bluetoothDevice;

	private String endpointOverride;

	public MatrixApplication() {
		instance = this;
	}

	public static MatrixApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the application version name from the package manifest
	 */
	public String getVersionName() {
		try {
			return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "0.0.1";
		}
	}

	public void toggleTheme() {
		if (themeId == ThemeIds.THEME_LIGHT)
			themeId = ThemeIds.THEME_DARK;
		else
			themeId = ThemeIds.THEME_LIGHT;
	}

	public BluetoothConnector getBluetooth(Activity context) {
		// Attaches the calling activity as the connector's Context for broadcasts before returning
		// it.
		return bluetooth.attach(context);
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public String getDeviceInfo() {
		// Produces "AND|<model>|<release>|<version>"; if the version lookup fails, the last part
		// is 0.0.1.
		return "AND|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + getVersionName();
	}

	public String getEndpoint() {
		// An empty override counts as none, so setEndpointOverride("") restores the device-info
		// value.
		if (endpointOverride == null || endpointOverride.isEmpty())
			return getDeviceInfo();
		return endpointOverride;
	}

	public MobileLanguageDoc getLanguage() {
		return this.language;
	}

	public String getPassword() {
		return this.password;
	}

	public MatrixMobileUser getUser() {
		return this.user;
	}

	public String getUserName() {
		return this.userName;
	}

	public boolean isAlive() {
		return alive;
	}

	protected void restoreSession(Bundle sis) {
		if (sis.containsKey("userName"))
			this.userName = sis.getString("userName");

		if (sis.containsKey("pass"))
			this.password = sis.getString("pass");

		if (sis.containsKey("userContext"))
			this.user = (MatrixMobileUser) sis.getSerializable("userContext");
	}

	/**
	 * All three keys are written even when null, and restoreSession sets a field for each key
	 * present, so a saved null overwrites the current value on restore.
	 */
	protected void saveSession(Bundle outState) {
		outState.putString("userName", this.userName);
		outState.putString("pass", this.password);
		outState.putSerializable("userContext", this.user);
	}

	public void setAlive(boolean alive) {
		// The broadcast goes out only on a real change, and it is sent before the field is
		// updated.
		if (alive != this.alive) {
			Intent broadcast = new Intent("matrix.isAlive");
			broadcast.setPackage(getPackageName());
			broadcast.putExtra("matrix.isAlive.data", alive);
			getApplicationContext().sendBroadcast(broadcast);
		}

		this.alive = alive;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The connector is created here, before any activity can call getBluetooth.
		bluetooth = new BluetoothConnector();
		toggleTheme();

		// initialize job manager
		JobManagerHolder.INSTANCE.getOrCreateJobManager(this);
	}

	public void setBluetoothDevice(BluetoothDevice device) {
		this.bluetoothDevice = device;
	}

	public void setEndpointOverride(String value) {
		this.endpointOverride = value;
	}

	public void setLanguage(MobileLanguageDoc language) {
		this.language = language;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUser(MatrixMobileUser user) {
		this.user = user;
	}

	public void setUserName(String name) {
		this.userName = name;
	}
}
