/*
 * Groups four favourite lists (stops, lines, routes and cards), each starting as an empty
 * ArrayList. Getters hand back the stored list itself, so callers that add or remove through them
 * change this object. Setters replace the reference with no check, so passing null makes the
 * matching getter return null.
 */
package com.taltaro.cityss.lineasjson.favoritos;

import java.util.ArrayList;
import java.util.List;


public class ListaFavoritos

{

    private List<ParadaFavorita> paradasFavoritas = new ArrayList<>();

    private List<ConcesionFavorita> lineasFavoritas = new ArrayList<>();

    private List<RutaFavorita> rutasFavoritas = new ArrayList<>();

    private List<TarjetaFavorita> tarjetasFavoritas = new ArrayList<>();

    public List<ConcesionFavorita> getLineasFavoritas() {

        return lineasFavoritas;

    }

    public List<ParadaFavorita> getParadasFavoritas() {

        return paradasFavoritas;

    }

    public List<RutaFavorita> getRutasFavoritas() {
        return rutasFavoritas;
    }

    public List<TarjetaFavorita> getTarjetasFavoritas() {
        return tarjetasFavoritas;
    }

    /**
     * Stores the caller's list rather than a copy, so later changes the caller makes show up here.
     */
    public void setLineasFavoritas(List<ConcesionFavorita> lineasFavoritas) {

        this.lineasFavoritas = lineasFavoritas;

    }

    public void setParadasFavoritas(List<ParadaFavorita> paradasFavoritas) {

        this.paradasFavoritas = paradasFavoritas;

    }

    public void setRutasFavoritas(List<RutaFavorita> rutasFavoritas) {
        this.rutasFavoritas = rutasFavoritas;
    }

    public void setTarjetasFavoritas(List<TarjetaFavorita> tarjetasFavoritas) {
        this.tarjetasFavoritas = tarjetasFavoritas;
    }
}
