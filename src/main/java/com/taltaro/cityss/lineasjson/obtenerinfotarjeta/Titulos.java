/*
 * Wraps the card list found under the JSON key "Titulos"; the list starts empty, so a reply
 * lacking that key gives no cards instead of null.
 */
package com.taltaro.cityss.lineasjson.obtenerinfotarjeta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Titulos {

    @SerializedName("Titulos")
    @Expose
    private List<Tarjeta> tarjetas = new ArrayList<>();

    public List<Tarjeta> getTarjetas() {
        return this.tarjetas;
    }
}
