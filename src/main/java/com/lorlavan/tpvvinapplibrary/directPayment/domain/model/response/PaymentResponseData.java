/*
 * Public mutable fields named like ResultResponse's twenty. When Gson maps a
 * DirectPaymentResponse, the result object is filled from JSON keys of the same names, and absent
 * keys leave null.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.domain.model.response;

/**
 * Data of an accepted direct payment, as the gateway answers it.
 */
public class PaymentResponseData {
    public String responseCode;
    public String amount;
    public String currency;
    public String order;
    public String signature;
    public String merchantCode;
    public String terminal;
    public String authorisationCode;
    public String transactionType;
    public String securePayment;
    public String language;
    public String cardNumber;
    public String cardType;
    public String cardCountry;
    public String date;
    public String hour;
    public String identifier;
    public String merchantData;
    public String expiryDate;
    public String cardBrand;
}
