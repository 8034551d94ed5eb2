/*
 * Root object: a reply is read as Respuesta, then Lineas, then the Linea array of OlpLinea
 * entries.
 */
package com.taltaro.cityss.lineasjson.obtenerlinparada;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Obtenerlinparada {

    @SerializedName("Respuesta")
    @Expose
    private OlpRespuesta respuesta;

    public OlpRespuesta getRespuesta() {
        return this.respuesta;
    }
}
