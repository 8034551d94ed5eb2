/*
 * Middle layer holding the OlpLinea list under the key Linea; it starts empty, so a missing key
 * yields an empty list.
 */
package com.taltaro.cityss.lineasjson.obtenerlinparada;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OlpLineas {

    @SerializedName("Linea")
    @Expose
    private List<OlpLinea> linea = new ArrayList<>();

    public List<OlpLinea> getLinea() {
        return this.linea;
    }
}
