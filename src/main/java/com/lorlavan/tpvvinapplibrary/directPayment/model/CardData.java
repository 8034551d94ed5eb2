package com.lorlavan.tpvvinapplibrary.directPayment.model;

/**
 * The card typed in the form: number, CVV and expiry date (YYMM).
 */
public class CardData {
    public final String pan;
    public final String cvv;
    public final String expiryDate;

    public CardData(String pan, String cvv, String expiryDate) {
        this.pan = pan;
        this.cvv = cvv;
        this.expiryDate = expiryDate;
    }
}
