/*
 * Links the root reply to its OlpLineas holder through the key Lineas; the field is null when that
 * key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerlinparada;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OlpRespuesta {

    @SerializedName("Lineas")
    @Expose
    private OlpLineas lineas;

    public OlpLineas getLineas() {
        return this.lineas;
    }
}
