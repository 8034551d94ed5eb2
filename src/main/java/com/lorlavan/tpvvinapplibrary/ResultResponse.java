/*
 * Holds the data of an accepted payment in twenty private strings, written one by one through
 * setters and handed to IPaymentResult.paymentResultOK. The class has no getters, so a receiver
 * sees the values only through toString, which prints four of them. The field names match
 * PaymentResponseData's name for name.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * A payment that succeeded: the data the gateway answered.
 */
public class ResultResponse {
    /**
     * Stays null until its setter runs. Only the default constructor exists, so every field starts
     * null, and toString then prints the word null for it.
     */
    private String responseCode;
    private String amount;
    private String currency;
    private String order;
    private String signature;
    private String merchantCode;
    private String terminal;
    private String authorisationCode;
    private String transactionType;
    private String securePayment;
    private String language;
    private String cardNumber;
    private String cardType;
    private String cardCountry;
    private String date;
    private String hour;
    private String identifier;
    private String merchantData;
    private String expiryDate;
    private String cardBrand;

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setSecurePayment(String securePayment) {
        this.securePayment = securePayment;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setMerchantData(String merchantData) {
        this.merchantData = merchantData;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    @Override
    public String toString() {
        // Only responseCode, order, amount and authorisationCode are printed, so card number,
        // signature and merchant data stay out of any log that prints this object. For example,
        // responseCode "0000", order "A1", amount "1000" and no authorisation code give
        // ResultResponse{responseCode=0000, order=A1, amount=1000, authorisationCode=null}.
        return "ResultResponse{responseCode=" + responseCode + ", order=" + order + ", amount=" + amount + ", authorisationCode=" + authorisationCode + "}";
    }
}
