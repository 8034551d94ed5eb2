package com.lorlavan.tpvvinapplibrary.service;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.service.network.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.webviewPayment.service.model.response.WebViewPaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServiceProvider$2 implements ApiService.Callback {
    final ApiServiceProvider provider;
    final ApiServiceProvider.ResponseListener listener;

    public ApiServiceProvider$2(ApiServiceProvider apiServiceProvider, ApiServiceProvider.ResponseListener responseListener) {
        this.provider = apiServiceProvider;
        this.listener = responseListener;
    }

    @Override
    public final void onSuccess(Object o) {
        MessageResponse messageResponse = (MessageResponse) o;
        WebViewPaymentResponse response = new WebViewPaymentResponse();
        try {
            response = (WebViewPaymentResponse) new JsonMapper<WebViewPaymentResponse>(WebViewPaymentResponse.class).map(new JSONObject(messageResponse.message.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        }
        listener.onSuccess(response);
    }

    @Override
    public final void onError(Object o) {
        ErrorResponse errorResponse = (ErrorResponse) o;
        listener.onError(errorResponse);
    }
}
