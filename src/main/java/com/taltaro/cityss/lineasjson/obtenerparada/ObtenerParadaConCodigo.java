/*
 * Holds the array found under the Parada key; the list starts empty, so an absent key gives no
 * entries rather than null.
 */
package com.taltaro.cityss.lineasjson.obtenerparada;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ObtenerParadaConCodigo {
    @Expose @SerializedName("Parada") private List<Parada> Parada = new ArrayList<>();

    public List<Parada> getParada() {
        return Parada;
    }

}
