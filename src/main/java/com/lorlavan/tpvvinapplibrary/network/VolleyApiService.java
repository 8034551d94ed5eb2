/*
 * Sends a JSON payload as a request parameter through the shared Volley request queue and turns
 * the outcome into ApiService callbacks. request builds a JsonRequest with two listeners that both
 * receive the caller's callback. One passes parsed MessageResponse bodies to onSuccess. The other
 * maps the Volley error type to a cause string inside an ErrorResponse and passes that to onError.
 */
package com.lorlavan.tpvvinapplibrary.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.service.ApiService;
import com.lorlavan.tpvvinapplibrary.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.service.network.volley.JsonRequest;
import com.lorlavan.tpvvinapplibrary.service.network.volley.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class VolleyApiService implements ApiService {

    private final Context context;

    private VolleyApiService(Context context) {
        this.context = context;
    }
    private static VolleyApiService instance;
    /**
     * Keeps the Context from the first call; contexts passed on later calls are ignored.
     */
    public static synchronized VolleyApiService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyApiService(context);
        }
        return instance;
    }

    @Override
    public final void request(Object endpointParam, Object dataParam, final Callback callback) {
        // The raw ApiService signature means both arguments are cast here: the endpoint must be a
        // String and the data a non-null JSONObject, or a ClassCastException or
        // NullPointerException follows.
        String endpoint = (String) endpointParam;
        JSONObject data = (JSONObject) dataParam;
        Map<String, String> params = new HashMap<>();
        // The whole JSON object travels as its string form in a single parameter named
        // datoEntrada.
        params.put("datoEntrada", data.toString());

        Request<MessageResponse> request = new JsonRequest<>(endpoint, MessageResponse.class, params, new MessageResponseListener(callback), new VolleyErrorListener(callback));

        // 20 s timeout, one retry, no backoff
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

        // Adding to the queue returns at once; the outcome arrives later through one of the two
        // listeners below.
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }

    private static final class MessageResponseListener implements Response.Listener<MessageResponse> {
        final ApiService.Callback callback;

        MessageResponseListener(ApiService.Callback callback) {
            this.callback = callback;
        }

        @Override
        public final void onResponse(MessageResponse messageResponse) {
            callback.onSuccess(messageResponse);
        }
    }

    private static final class VolleyErrorListener implements Response.ErrorListener {
        final ApiService.Callback callback;

        VolleyErrorListener(ApiService.Callback callback) {
            this.callback = callback;
        }

        @Override
        public final void onErrorResponse(VolleyError volleyError) {
            String cause = "";
            // In Volley NoConnectionError extends NetworkError, so it has to be tested before the
            // NetworkError branch to be reported as TIME_OUT.
            if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                cause = "TIME_OUT";
            } else if (volleyError instanceof AuthFailureError) {
                cause = "AUTH_FAILURE_ERROR";
            } else if (volleyError instanceof ServerError) {
                cause = "SERVER_ERROR";
            } else if (volleyError instanceof NetworkError) {
                cause = "NETWORK_ERROR";
            } else if (volleyError instanceof ParseError) {
                cause = "PARSE_ERROR";
            }
            // Any error type not matched above leaves the cause empty, and the code is the same
            // fixed value for every cause.
            callback.onError(new ErrorResponse("5550", cause));
        }
    }
}
