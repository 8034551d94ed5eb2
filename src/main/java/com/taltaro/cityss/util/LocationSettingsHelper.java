package com.taltaro.cityss.util;

import android.app.Activity;

// Gets the device's location going: opens the location settings when it is off, else starts the
// location updates (to the receiver) with the loading dialog shown until the screen has its fix
public class LocationSettingsHelper {
	private static LocationSettingsHelper instance;
	private Activity activity;
	private DialogManager.LoadingDialog loadingDialog;
	private GeoLocation.LocationReceiver receiver;

	public static LocationSettingsHelper getInstance() {
		if (instance == null) {
			instance = new LocationSettingsHelper();
		}
		return instance;
	}

	public void setup(Activity activity, DialogManager.LoadingDialog loadingDialog, GeoLocation.LocationReceiver receiver) {
		this.activity = activity;
		this.loadingDialog = loadingDialog;
		this.receiver = receiver;
	}

	public void request() {
		if (activity == null) return;
		if (!GeoLocation.getInstance().checkLocationEnabled(activity, false)) {
			GeoLocation.getInstance().openLocationSettings(activity);
			return;
		}
		loadingDialog.show();
		GeoLocation.getInstance().listener = receiver;
		GeoLocation.getInstance().connectOnStart(activity);
	}

	public void release() {
		activity = null;
		loadingDialog = null;
		receiver = null;
	}
}
