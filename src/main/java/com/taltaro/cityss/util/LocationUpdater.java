package com.taltaro.cityss.util;

import androidx.fragment.app.FragmentActivity;

import com.taltaro.cityss.dialogos.ConcesionFilterDialog;

// The line chooser of the ticket purchase: the lines that sell mobile tickets, the chosen one to the listener
public class LocationUpdater {

	private static LocationUpdater instance;
	private FragmentActivity activity;
	private CloseListener listener;

	public static LocationUpdater getInstance() {
		if (instance == null) {
			instance = new LocationUpdater();
		}
		return instance;
	}

	public void start(FragmentActivity activity, DialogManager.LoadingDialog loadingDialog, CloseListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	// Opens the line chooser
	public void openLocationSettings() {
		if (activity == null) return;
		ConcesionFilterDialog.nuevaInstancia(ConcesionFilterDialog.FilterType.concesionesTickets, false, 0, listener)
				.show(activity.getSupportFragmentManager(), "ConcesionFilterDialog");
	}

	public void stop() {
		activity = null;
		listener = null;
	}
}
