/*
 * Gson model whose one text field maps to the JSON key "mensaje".
 */
package com.lorlavan.tpvvinapplibrary.model;

import com.google.gson.annotations.SerializedName;

public class MessageResponse {

    @SerializedName("mensaje")
    public String message;
}
