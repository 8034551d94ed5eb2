package com.lorlavan.tpvvinapplibrary.service;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.directPayment.service.model.response.DirectPaymentResponse;
import com.lorlavan.tpvvinapplibrary.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.service.network.mapper.JsonMapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServiceProvider$1 implements ApiService.Callback {
    final ApiServiceProvider provider;
    final ApiServiceProvider.ResultListener listener;

    public ApiServiceProvider$1(ApiServiceProvider apiServiceProvider, ApiServiceProvider.ResultListener resultListener) {
        this.provider = apiServiceProvider;
        this.listener = resultListener;
    }

    @Override
    public final void onSuccess(Object o) {
        MessageResponse messageResponse = (MessageResponse) o;
        try {
            listener.onSuccess(new JsonMapper<DirectPaymentResponse>(DirectPaymentResponse.class).map(new JSONObject(messageResponse.message.toString())));
        } catch (JSONException e) {
            listener.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
        }
    }

    @Override
    public final void onError(Object o) {
        ErrorResponse errorResponse = (ErrorResponse) o;
        listener.onError(errorResponse);
    }
}
