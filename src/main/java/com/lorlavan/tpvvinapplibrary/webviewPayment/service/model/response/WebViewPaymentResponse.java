package com.lorlavan.tpvvinapplibrary.webviewPayment.service.model.response;

/**
 * The gateway's answer to the signing of a web-view payment.
 */
public class WebViewPaymentResponse {
}
