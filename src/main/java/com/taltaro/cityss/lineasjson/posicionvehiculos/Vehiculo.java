/*
 * One vehicle entry of the position payload; Gson fills each exposed field from the JSON key of
 * the same name, and the getters only read them.
 */
package com.taltaro.cityss.lineasjson.posicionvehiculos;

import com.google.gson.annotations.Expose;

public class Vehiculo
{
    @Expose
    private String Concesion;

    /**
     * Coordinates are kept as strings as received, so callers must parse them.
     */
    @Expose
    private String RLatitud;

    @Expose
    private String RLongitud;

    @Expose
    private String Variante;

    @Expose
    private String Vehiculo;

    public String getConcesion() {return Concesion;}

    public String getRLatitud() {return RLatitud;}

    public String getRLongitud() {return RLongitud;}

    public String getVariante() {return Variante;}

    public String getVehiculo() {return Vehiculo;}
}
