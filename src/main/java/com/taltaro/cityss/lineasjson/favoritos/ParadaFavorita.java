/*
 * Mutable holder for a favourite stop's code, name and coordinates. It is read and written only
 * through getters and setters that do no checks, so any field may be null until it is set.
 */
package com.taltaro.cityss.lineasjson.favoritos;


public class ParadaFavorita

{

    private String codigoParada;

    private String nombreParada;

    /**
     * Latitude and longitude are kept as text, and no numeric parsing or range check is done here.
     */
    private String latitudParada;

    private String longitudParada;

    public String getCodigoParada() {

        return codigoParada;

    }

    public String getLatitudParada() {

        return latitudParada;

    }

    public String getLongitudParada() {

        return longitudParada;

    }

    public String getNombreParada() {

        return nombreParada;

    }

    public void setCodigoParada(String codigoParada) {

        this.codigoParada = codigoParada;

    }

    public void setLatitudParada(String latitudParada) {

        this.latitudParada = latitudParada;

    }

    public void setLongitudParada(String longitudParada) {

        this.longitudParada = longitudParada;

    }

    public void setNombreParada(String nombreParada) {

        this.nombreParada = nombreParada;

    }
}
