/*
 * Holds the reply's Lineas list, keyed by the field name itself; it starts empty when that key is
 * absent.
 */
package com.taltaro.cityss.lineasjson.obtenerlineascercanasgps;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {

    @Expose
    private List<Linea> Lineas = new ArrayList<>();

    public List<Linea> getLineas() {
        return this.Lineas;
    }
}
