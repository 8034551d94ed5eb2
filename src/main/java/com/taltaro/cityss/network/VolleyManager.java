/*
 * Lazily creates one Volley RequestQueue and passes requests to it or cancels them by tag.
 * getInstance is synchronized, so concurrent first calls still create a single queue.
 */
package com.taltaro.cityss.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// The app's single Volley request queue
public class VolleyManager {
	private static VolleyManager instance;
	private final RequestQueue requestQueue;

	private VolleyManager(Context context) {
		// The queue is built on the application context, so it holds no reference to the screen
		// that first asked for it.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleyManager getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyManager(context);
		}
		return instance;
	}

	public <T> void add(Request<T> request) {
		requestQueue.add(request);
	}

	public void cancelAll(String tag) {
		requestQueue.cancelAll(tag);
	}
}
