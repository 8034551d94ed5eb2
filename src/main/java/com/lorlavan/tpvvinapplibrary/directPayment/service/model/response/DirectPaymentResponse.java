package com.lorlavan.tpvvinapplibrary.directPayment.service.model.response;

import com.lorlavan.tpvvinapplibrary.directPayment.domain.model.response.PaymentResponseData;

/**
 * The gateway's answer to a direct payment: the payment data when it was accepted, else the error
 * code and its description.
 */
public class DirectPaymentResponse {
    public String code;
    public String desc;
    public PaymentResponseData result;
}
