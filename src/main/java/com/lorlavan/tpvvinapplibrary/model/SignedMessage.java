/*
 * Gson model pairing a signature with a message, written to JSON under the keys "firma" and
 * "mensaje".
 */
package com.lorlavan.tpvvinapplibrary.model;

import com.google.gson.annotations.SerializedName;

public class SignedMessage {
    @SerializedName("firma")
    private String signature;
    @SerializedName("mensaje")
    private String message;

    /**
     * Stores both values exactly as passed, with no null or format checks.
     */
    public SignedMessage(String signature, String message) {
        this.signature = signature;
        this.message = message;

    }
}
