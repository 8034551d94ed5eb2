/*
 * Holds one process-wide ApiService and supplies callbacks that adapt its raw MessageResponse
 * results into typed payment responses. Each callback parses the string form of the message field
 * as JSON and maps it with JsonMapper into its response class. The result goes to a listener. A
 * JSONException becomes a MAPPING_ERROR ErrorResponse, and ErrorResponse values from the service
 * pass through unchanged.
 */
package com.lorlavan.tpvvinapplibrary.service;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.directPayment.service.model.response.DirectPaymentResponse;
import com.lorlavan.tpvvinapplibrary.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.service.network.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.webviewPayment.service.model.response.WebViewPaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServiceProvider {
    public final ApiService service;
    private ApiServiceProvider(ApiService service) {
        this.service = service;
    }
    private static ApiServiceProvider instance;
    /**
     * Only the first call's service is kept; services passed on later calls are ignored, even if
     * different.
     */
    public static ApiServiceProvider getInstance(ApiService service) {
        if (instance == null) {
            instance = new ApiServiceProvider(service);
        }
        return instance;
    }
    public interface ResultListener<T, E> {

        void onSuccess(T response);
        void onError(E response);
    }

    /**
     * Same shape as ResultListener; DirectPaymentCallback takes a ResultListener and
     * WebViewPaymentCallback takes a ResponseListener.
     */
    public interface ResponseListener<T, E> {
        void onSuccess(T response);
        void onError(E response) ;
    }

    public static final class DirectPaymentCallback implements ApiService.Callback {
        final ApiServiceProvider.ResultListener listener;

        public DirectPaymentCallback(ApiServiceProvider.ResultListener resultListener) {
            this.listener = resultListener;
        }

        @Override
        public final void onSuccess(Object o) {
            MessageResponse messageResponse = (MessageResponse) o;
            try {
                // onSuccess is called inside the try, so the listener is reached once: with the
                // mapped response, or with the mapping error if a JSONException is thrown first.
                listener.onSuccess(new JsonMapper<DirectPaymentResponse>(DirectPaymentResponse.class).map(new JSONObject(messageResponse.message.toString())));
            } catch (JSONException e) {
                listener.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            }
        }

        @Override
        public final void onError(Object o) {
            // The service has to report errors as ErrorResponse; any other type throws
            // ClassCastException here.
            ErrorResponse errorResponse = (ErrorResponse) o;
            listener.onError(errorResponse);
        }
    }

    public static final class WebViewPaymentCallback implements ApiService.Callback {
        final ApiServiceProvider.ResponseListener listener;

        public WebViewPaymentCallback(ApiServiceProvider.ResponseListener responseListener) {
            this.listener = responseListener;
        }

        @Override
        public final void onSuccess(Object o) {
            MessageResponse messageResponse = (MessageResponse) o;
            WebViewPaymentResponse response = new WebViewPaymentResponse();
            try {
                // The default object assigned above is either replaced here or abandoned by the
                // early return, so the listener never receives it.
                response = new JsonMapper<WebViewPaymentResponse>(WebViewPaymentResponse.class).map(new JSONObject(messageResponse.message.toString()));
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
}
