/*
 * One entry with Lat, Lon, Nombre and Numero; all four are boxed, so callers unboxing Lat, Lon or
 * Numero must handle null when a key is missing.
 */
package com.taltaro.cityss.lineasjson.obtenerparada;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Parada {

    @SerializedName("Lat") @Expose private Double Lat;
    @SerializedName("Lon") @Expose private Double Lon;
    @SerializedName("Nombre") @Expose private String Nombre;
    @SerializedName("Numero") @Expose private Integer Numero;

    public Double getLat(){return Lat;}
    public Double getLon () {return Lon;}
    public String getNombre(){return Nombre;}
    public Integer getNumero(){return Numero;}

}
