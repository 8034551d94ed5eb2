/*
 * One variant entry with Codigo, Linea and NombreVariante; the two numbers are boxed Integers, so
 * a missing key leaves null instead of 0.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

public class Variante {
    @Expose
    private Integer Codigo;
    @Expose
    private Integer Linea;
    @Expose
    private String NombreVariante;

    public Integer getCodigo() {
        return Codigo;
    }

    public Integer getLinea() {
        return Linea;
    }

    public String getNombreVariante() {
        return NombreVariante;
    }
}
