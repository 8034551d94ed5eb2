/*
 * One Parada entry whose five fields, including precio, are all held as strings.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasdetallepos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Parada {

/**
 * Reading accepts either "Parada" or "parada" as the key, while writing always uses "Parada";
 * Nombre below works the same way with "Nombre" and "nombre".
 */
@Expose
@SerializedName(value = "Parada", alternate = "parada") private String Parada;
@Expose
private String Activo;
@Expose
private String id;
@Expose
@SerializedName(value = "Nombre", alternate = "nombre")private String Nombre;
@Expose
private String precio;

    public String getActivo() {
        return Activo;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getParada() {
        return Parada;
    }

    public String getPrecio() {
        return precio;
    }
}
