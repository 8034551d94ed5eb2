/*
 * Read-only holder of four strings (color, commercial label, name, number); no constructor or
 * setter assigns them, so they arrive by reflection.
 */
package com.taltaro.cityss.lineasjson.obtenerlineascercanasgps;

import com.google.gson.annotations.Expose;

public class Linea {
    @Expose
    private String Color;
    @Expose
    private String Comercial;
    @Expose
    private String NombreLinea;
    @Expose
    private String NumeroLinea;

    public String getColor() {
        return Color;
    }

    public String getComercial() {
        return Comercial;
    }

    public String getNombreLinea() {
        return NombreLinea;
    }

    public String getNumeroLinea() {
        return NumeroLinea;
    }
}
