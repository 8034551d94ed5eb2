/*
 * Builds a direct card payment request, signs it and sends it to the gateway. The merchant
 * settings come from TPVVConfiguration, the payment fields come from the TPVV statics that
 * doDirectPayment sets, and the card comes from RequestValues, so it must run after
 * doDirectPayment. The JSON text is signed with HMAC-SHA256 under the licence, wrapped in a
 * SignedMessage and posted to the server's "directPayment" path. Both local failures and gateway
 * answers reach the inherited callback as ResponseValues.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.domain.usecase;

import android.util.Base64;

import com.google.gson.Gson;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.directPayment.domain.model.response.PaymentResponseData;
import com.lorlavan.tpvvinapplibrary.directPayment.model.CardData;
import com.lorlavan.tpvvinapplibrary.directPayment.service.model.response.DirectPaymentResponse;
import com.lorlavan.tpvvinapplibrary.model.SignedMessage;
import com.lorlavan.tpvvinapplibrary.service.ApiServiceProvider;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends the card and the payment data, signed with the merchant's licence, to the gateway.
 */
public class DirectPaymentUseCase extends UseCase<DirectPaymentUseCase.RequestValues, DirectPaymentUseCase.ResponseValues> {

    /**
     * Holds the network service that executeUseCase posts the signed message through.
     */
    private final ApiServiceProvider repository;

    public DirectPaymentUseCase(ApiServiceProvider repository) {
        this.repository = repository;
    }

    @Override
    protected void executeUseCase(RequestValues values) {
        JSONObject data;
        try {
            JSONObject message = new JSONObject();
            message.put("fuc", TPVVConfiguration.getFuc());
            message.put("terminal", TPVVConfiguration.getTerminal());
            message.put("currency", TPVVConfiguration.getCurrency());
            message.put("environment", TPVVConfiguration.getEnvironment());
            message.put("language", TPVVConfiguration.getLanguage());
            message.put("order", TPVV.order);
            // Math.round turns the Double into a whole number of cents: 1050.6 gives "1051". A
            // null TPVV.amount throws when it is unboxed and ends in the mapping error below.
            message.put("amount", String.valueOf(Math.round(TPVV.amount)));
            message.put("transactionType", TPVV.operationType);
            // With org.json, putting a null value drops the key, so a payment without a stored
            // card sends no "identifier" at all.
            message.put("identifier", TPVV.identifier);
            message.put("description", TPVV.description);
            message.put("pan", values.card.pan);
            message.put("cvv", values.card.cvv);
            message.put("expiryDate", values.card.expiryDate);
            // The signature covers exactly this string, and the same string travels next to it, so
            // the server can check the bytes it received.
            String text = message.toString();
            data = new JSONObject(new Gson().toJson(new SignedMessage(sign(text), text)));
        } catch (Exception e) {
            // Any failure while building or signing the request, such as a missing licence or an
            // unavailable HMAC algorithm, reports this fixed error and returns without sending
            // anything.
            callback.onError(new ResponseValues(new ErrorResponse("5548", "MAPPING_ERROR")));
            return;
        }
        repository.service.request(TPVVConfiguration.server + "directPayment", data, new ApiServiceProvider.DirectPaymentCallback(
                new ApiServiceProvider.ResultListener<DirectPaymentResponse, ErrorResponse>() {
                    @Override
                    public void onSuccess(DirectPaymentResponse response) {
                        // An answer without result counts as a failure and carries the gateway's
                        // own code and description.
                        if (response.result != null) callback.onSuccess(new ResponseValues(response.result));
                        else callback.onError(new ResponseValues(new ErrorResponse(response.code, response.desc)));
                    }

                    @Override
                    public void onError(ErrorResponse response) {
                        // Transport or parsing errors from the service are passed on unchanged.
                        callback.onError(new ResponseValues(response));
                    }
                }));
    }

    // HMAC-SHA256 of the message with the merchant's licence
    private static String sign(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the licence's UTF-8 bytes.
        mac.init(new SecretKeySpec(TPVVConfiguration.getLicense().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // NO_WRAP keeps the Base64 signature on a single line, with no line breaks inside the
        // signed message.
        return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static final class RequestValues implements UseCase.RequestValues {
        final CardData card;

        public RequestValues(CardData card) {
            this.card = card;
        }
    }

    public static final class ResponseValues implements UseCase.ResponseValues {
        /**
         * Each constructor sets only one of these two fields and leaves the other null, so a
         * receiver can tell success from failure by which field is non-null.
         */
        public PaymentResponseData okResponse;
        public ErrorResponse errorResponse;

        ResponseValues(PaymentResponseData okResponse) {
            this.okResponse = okResponse;
        }

        ResponseValues(ErrorResponse errorResponse) {
            this.errorResponse = errorResponse;
        }
    }
}
