/*
 * Sends params as a POST form and turns the raw answer into T with Gson on Volley's worker thread,
 * then hands the object to the listener. A body that is not valid JSON goes to the error listener
 * as a ParseError.
 */
package com.lorlavan.tpvvinapplibrary.service.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A form POST whose JSON answer is mapped to the given class.
 */
public class JsonRequest<T> extends Request<T> {
    private final Class<T> type;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;

    public JsonRequest(String url, Class<T> type, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.type = type;
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map as the form body.
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes as UTF-8 whatever charset the response headers name.
            String json = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(new Gson().fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread by default, so the listener may touch views.
        listener.onResponse(response);
    }
}
