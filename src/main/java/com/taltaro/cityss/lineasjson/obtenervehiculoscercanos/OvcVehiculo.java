/*
 * One vehicle entry mapped from capitalised JSON keys onto camel-case fields; Tiempo stays a
 * string, so any numeric handling falls to callers.
 */
package com.taltaro.cityss.lineasjson.obtenervehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OvcVehiculo {
    @SerializedName("Comercial")
    @Expose
    private String comercial;
    /**
     * Boxed Integer, so a missing Concesion key leaves null, and unboxing it would throw
     * NullPointerException.
     */
    @SerializedName("Concesion")
    @Expose
    private Integer concesion;
    @SerializedName("IdVehiculo")
    @Expose
    private Integer idVehiculo;
    @SerializedName("NombreLinea")
    @Expose
    private String nombreLinea;
    @SerializedName("Tiempo")
    @Expose
    private String tiempo;

    public String getComercial() {
        return this.comercial;
    }

    public Integer getConcesion() {
        return this.concesion;
    }

    public String getNombreLinea() {
        return this.nombreLinea;
    }

    public String getTiempo() {
        return this.tiempo;
    }
}
