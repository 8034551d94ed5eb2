/*
 * Holds a URL and its two Volley listeners. A caller sets the listeners, then calls send or
 * sendGet, which builds a JsonObjectRequest, tags it, sets its caching and adds it to the shared
 * VolleyManager queue. Both log methods print only while Flags.verbose is set.
 */
package com.taltaro.cityss.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.taltaro.cityss.Flags;

import org.json.JSONObject;

// One JSON request to the server, queued in VolleyManager under a tag
public class ApiRequest {
	private final String url;
	private Response.Listener<JSONObject> responseListener;
	private Response.ErrorListener errorListener;

	public ApiRequest(String url) {
		this.url = url;
	}

	public void setResponseListener(Response.Listener<JSONObject> responseListener) {
		this.responseListener = responseListener;
	}

	public void setErrorListener(Response.ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void logResponse(JSONObject response) {
		if (Flags.verbose)
			Log.d("GLOBAL_ApiRequest", url + " -> " + response);
	}

	public void logError(VolleyError error) {
		if (Flags.verbose)
			Log.d("GLOBAL_ApiRequest", url + " -> " + error
					+ (error.networkResponse != null ? " " + error.networkResponse.statusCode : ""));
	}

	public void sendGet(Context context, String tag, boolean useCache) {
		send(Request.Method.GET, null, context, tag, useCache);
	}

	public void send(int method, JSONObject body, Context context, String tag, boolean useCache) {
		// The listeners are read here, at send time, so they must be set before sending; a
		// listener never set is passed on as null.
		JsonObjectRequest request = new JsonObjectRequest(method, url, body, responseListener, errorListener);
		// The tag lets VolleyManager.cancelAll drop every pending request that one caller made.
		request.setTag(tag);
		request.setShouldCache(useCache);
		VolleyManager.getInstance(context).add(request);
	}
}
