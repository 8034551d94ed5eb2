/*
 * One concession entry with four text fields read from the capitalised keys "Color", "Comercial",
 * "Nombre" and "Numero". The class has no setters, so values come only from deserialization. A key
 * absent from the JSON leaves its field null.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesiones;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OcConcesion {

    @SerializedName("Color")
    @Expose
    private String color;
    @SerializedName("Comercial")
    @Expose
    private String comercial;
    @SerializedName("Nombre")
    @Expose
    private String nombre;
    @SerializedName("Numero")
    @Expose
    private String numero;

    public String getColor() {
        return color;
    }

    public String getComercial() {
        return comercial;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumero() {
        return numero;
    }

}
