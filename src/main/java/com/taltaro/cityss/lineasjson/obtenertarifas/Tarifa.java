/*
 * One entry with three string fields, Descripcion, Imagen and Nombre, each read from a JSON key of
 * the same name; absent keys leave null.
 */
package com.taltaro.cityss.lineasjson.obtenertarifas;

import com.google.gson.annotations.Expose;

public class Tarifa {

    @Expose
    private String Descripcion;
    @Expose
    private String Imagen;
    @Expose
    private String Nombre;

    public String getDescripcion() {
        return Descripcion;
    }

    public String getImagen() {
        return Imagen;
    }

    public String getNombre() {
        return Nombre;
    }

}
