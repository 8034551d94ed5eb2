package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.Response;

import com.lorlavan.tpvvinapplibrary.service.ApiService;
import com.lorlavan.tpvvinapplibrary.model.MessageResponse;

final class VolleyApiService$1 implements Response.Listener<MessageResponse> {
    final VolleyApiService outer;
    final ApiService.Callback callback;

    VolleyApiService$1(VolleyApiService VolleyApiService, ApiService.Callback callback) {
        outer = VolleyApiService;
        this.callback = callback;
    }

    @Override
    public final void onResponse(MessageResponse messageResponse) {
        callback.onSuccess(messageResponse);
    }
}
