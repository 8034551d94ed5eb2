/*
 * Holds one card entry read from JSON by Gson; text fields stay null when their key is absent,
 * while the two int fields fall back to 0, so a 0 id can mean a missing key.
 */
package com.taltaro.cityss.lineasjson.obtenerinfotarjeta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tarjeta {

    @SerializedName("codigo") @Expose public String codigo;
    @SerializedName("nombre") @Expose public String nombreTarjeta;
    @SerializedName("fecha") @Expose public String fecha;
    @SerializedName("tipo") @Expose public String tipo;
    @SerializedName("saldo") @Expose public String saldo;
    @SerializedName("id") @Expose public int idTarjeta;
    @Expose public int identificacion;

    public String getCodigo(){return codigo;}

    public String getFecha(){return fecha;}

    public String getSaldo() {
        return saldo;
    }
}
