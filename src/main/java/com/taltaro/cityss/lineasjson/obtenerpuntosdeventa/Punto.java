/*
 * One point entry whose Lat and Lon arrive as strings, unlike the Double values in obtenerparada's
 * Parada, so callers must parse them before any numeric use.
 */
package com.taltaro.cityss.lineasjson.obtenerpuntosdeventa;

import com.google.gson.annotations.Expose;

public class Punto {

    @Expose
    private String Direccion;
    @Expose
    private String Lat;
    @Expose
    private String Lon;
    @Expose
    private String Nombre;

    public String getDireccion() {
        return Direccion;
    }

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }

    public String getNombre() {
        return Nombre;
    }
}
