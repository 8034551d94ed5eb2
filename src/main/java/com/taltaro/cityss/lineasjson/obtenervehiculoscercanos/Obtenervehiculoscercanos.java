/*
 * Root object: Gson reads Respuesta into OvcRespuesta, whose Vehiculos array becomes the
 * OvcVehiculo list.
 */
package com.taltaro.cityss.lineasjson.obtenervehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Obtenervehiculoscercanos {

    @SerializedName("Respuesta")
    @Expose
    private OvcRespuesta respuesta;

    public OvcRespuesta getRespuesta() {
        return this.respuesta;
    }
}
