package com.taltaro.cityss.util;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.dialogos.ConcesionFilterDialog;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;

import org.json.JSONObject;

// The line chooser of the ticket purchase: the lines that sell mobile tickets; the chosen one goes to the listener
public class TicketLineChooser {

	private static TicketLineChooser instance;
	private FragmentActivity activity;
	private CloseListener listener;

	public static TicketLineChooser getInstance() {
		if (instance == null) {
			instance = new TicketLineChooser();
		}
		return instance;
	}

	// Keeps the screen and its listener, and loads the lines that sell tickets if they are not loaded yet
	public void start(FragmentActivity activity, final DialogManager.LoadingDialog loadingDialog, CloseListener listener) {
		// The screen and listener are kept even when the lines are already loaded, so
		// openLineChooser can use them.
		this.activity = activity;
		this.listener = listener;
		// Only the first start loads. After a failed load nothing is stored, so the next start
		// tries again.
		if (MyApplication.state.getConcesionesTickets() != null) return;
		loadingDialog.show();
		final ApiRequest request = new ApiRequest(ApiUrls.getConcesionesUrl());
		request.setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				request.logResponse(response);
				MyApplication.state.setConcesiones(Convert_lineasjson2lineas.ConvertConcesiones2ArrayConcesiones(response.toString()));
				// The dialog is dismissed on success and on error alike.
				loadingDialog.dismiss();
			}
		});
		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.logError(error);
				loadingDialog.dismiss();
			}
		});
		request.sendGet(activity, TicketLineChooser.class.getName(), false);
	}

	// Opens the line chooser
	public void openLineChooser() {
		// Does nothing before start or after stop.
		if (activity == null) return;
		ConcesionFilterDialog.nuevaInstancia(ConcesionFilterDialog.FilterType.concesionesTickets, false, 0, listener)
				.show(activity.getSupportFragmentManager(), "ConcesionFilterDialog");
	}

	public void stop() {
		// Dropped so the shared instance no longer holds the screen once it is closed.
		activity = null;
		listener = null;
	}
}
