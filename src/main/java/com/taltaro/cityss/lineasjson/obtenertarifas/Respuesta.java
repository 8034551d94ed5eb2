/*
 * Holds the Tarifas list keyed by the field name, starting empty when the reply lacks it.
 */
package com.taltaro.cityss.lineasjson.obtenertarifas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {

    @Expose
    private List<Tarifa> Tarifas = new ArrayList<>();

    public List<Tarifa> getTarifas () {
        return Tarifas;
    }
}
