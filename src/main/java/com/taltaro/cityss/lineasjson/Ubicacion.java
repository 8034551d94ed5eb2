package com.taltaro.cityss.lineasjson;

/**
 * A saved place of the route planner (home or work): the name the user gives it, its address and
 * the point a directions request takes for it.
 */
public class Ubicacion {
    // How a route names the place: "*** CaSa ***" or "*** TrAbAjo ***"
    private final String clave;
    private String titulo;
    private final String descripcion;
    // "lat,lon" or the address
    private final String punto;

    public Ubicacion(String clave, String titulo, String descripcion, String punto) {
        this.clave = clave;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.punto = punto;
    }

    public String getClave() {
        return clave;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getPunto() {
        return punto;
    }
}
