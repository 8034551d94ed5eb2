/*
 * Holds the Puntos list keyed by the field name; it starts empty when that key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerpuntosdeventa;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
    @Expose
    private List<Punto> Puntos = new ArrayList<>();

    public List<Punto> getPuntos () {
        return Puntos;
    }
}
