/*
 * One line entry mapped from capitalised JSON keys such as NombreLinea onto camel-case fields;
 * Concesion and NumeroLinea are boxed Integers that stay null when their key is absent.
 */
package com.taltaro.cityss.lineasjson.obtenerlinparada;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OlpLinea {

    @SerializedName("Operadora")
    @Expose
    private String operadora;
    @SerializedName("NombreLinea")
    @Expose
    private String nombreLinea;
    @SerializedName("Color")
    @Expose
    private String color;
    @SerializedName("Comercial")
    @Expose
    private String comercial;
    @SerializedName("Concesion")
    @Expose
    private Integer concesion;
    @SerializedName("NumeroLinea")
    @Expose
    private Integer numeroLinea;
    @SerializedName("NombreConcesion")
    @Expose
    private String nombreConcesion;

    public String getColor() {
        return this.color;
    }

    public String getComercial() {
        return this.comercial;
    }

    public Integer getConcesion() {
        return this.concesion;
    }

    public String getNombreConcesion() {
        return this.nombreConcesion;
    }

    public String getNombreLinea() {
        return this.nombreLinea;
    }

    public Integer getNumeroLinea() {
        return this.numeroLinea;
    }

    /**
     * Builds a short debug string from four fields, leaving out color, comercial and
     * nombreConcesion; for example operadora "A", nombreLinea "B", concesion 3 and numeroLinea 12
     * give [op:A nm:B cn:3 nl:12], and a null field prints as "null".
     */
    @Override
    @NonNull
    public String toString() {
        return "[op:" + this.operadora + " nm:" + this.nombreLinea + " cn:" + this.concesion + " nl:" + this.numeroLinea + "]";
    }
}
