package com.lorlavan.tpvvinapplibrary;

/**
 * Result of a payment, given to the caller of {@link TPVV}.
 */
public interface IPaymentResult {
    void paymentResultKO(ErrorResponse result);

    void paymentResultOK(ResultResponse result);
}
