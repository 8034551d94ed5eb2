package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.service.ApiService;

final class VolleyApiService$2 implements Response.ErrorListener {
    final VolleyApiService outer;
    final ApiService.Callback callback;

    VolleyApiService$2(VolleyApiService VolleyApiService, ApiService.Callback callback) {
        outer = VolleyApiService;
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        String cause = "";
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
        callback.onError(new ErrorResponse("5550", cause));
    }
}
