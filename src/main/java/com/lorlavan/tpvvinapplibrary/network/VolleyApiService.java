package com.lorlavan.tpvvinapplibrary.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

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
    public static synchronized VolleyApiService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyApiService(context);
        }
        return instance;
    }

    @Override
    public final void request(Object endpointParam, Object dataParam, final Callback callback) {
        String endpoint = (String) endpointParam;
        JSONObject data = (JSONObject) dataParam;
        Map<String, String> params = new HashMap<>();
        params.put("datoEntrada", data.toString());

        Request<MessageResponse> request = new JsonRequest<>(endpoint, MessageResponse.class, params, new VolleyApiService$1(this, callback), new VolleyApiService$2(this, callback));

        // 20 s timeout, one retry, no backoff
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }
}
