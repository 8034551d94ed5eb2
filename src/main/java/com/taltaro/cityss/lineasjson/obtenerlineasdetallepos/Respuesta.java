/*
 * Holds the Paradas list keyed by the field name; it starts empty, so a missing key yields no
 * entries.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasdetallepos;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private List<Parada> Paradas = new ArrayList<>();

    public List<Parada> getParadas() {
        return Paradas;
    }
}
