/*
 * Carries a Comercial string and the nested Variantes object, each read from a JSON key matching
 * its field name.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

public class Respuesta {
    @Expose
    private String Comercial;
    @Expose
    private Variantes Variantes;

    public String getComercial() {
        return Comercial;
    }

    public Variantes getVariantes() {
        return Variantes;
    }
}
