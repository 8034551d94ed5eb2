package com.lorlavan.tpvvinapplibrary;

import android.content.Context;
import android.content.Intent;

import com.lorlavan.tpvvinapplibrary.directPayment.DirectPaymentActivity;

/**
 * Entry point of the library: starts a payment and reports its result to the given callback.
 */
public class TPVV {

    public static IPaymentResult mCallback;

    // The payment being made
    public static String order;
    public static Double amount;
    public static String operationType;
    public static String identifier;
    public static String description;

    /**
     * Pays with the card form of the library. The amount is in cents; a card reference (identifier)
     * pays with the stored card.
     */
    public static void doDirectPayment(Context context, String order, Double amount, String operationType, String identifier, String description, IPaymentResult callback) {
        mCallback = callback;
        TPVV.order = order;
        TPVV.amount = amount;
        TPVV.operationType = operationType;
        TPVV.identifier = identifier;
        TPVV.description = description;
        Intent intent = new Intent(context, DirectPaymentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (identifier != null) intent.putExtra("withRefererence", identifier);
        context.startActivity(intent);
    }

    /**
     * Pays in the gateway's web page. This build holds no web-view payment screen: the payment ends
     * as not made.
     */
    public static void doWebViewPayment(Context context, String order, Double amount, String operationType, String identifier, String description, IPaymentResult callback) {
        callback.paymentResultKO(new ErrorResponse("5548", "WEBVIEW_PAYMENT_NOT_AVAILABLE"));
    }
}
