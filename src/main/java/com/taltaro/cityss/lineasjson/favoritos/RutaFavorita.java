/*
 * Represents a favourite route: origin and destination names, coordinates and place ids, a
 * date-time string and a tipo of "salida" or "llegada". It can travel in an Android Parcel, go
 * through Java serialization or be copied with clone. The Parcel path packs all ten fields into
 * one string array, in a fixed order that writeToParcel and the private constructor must share.
 */
package com.taltaro.cityss.lineasjson.favoritos;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class RutaFavorita implements Parcelable, Cloneable, Serializable {
    /**
     * Android calls this to rebuild instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<RutaFavorita> CREATOR = new Parcelable.Creator<RutaFavorita>() {
        @Override
        public RutaFavorita createFromParcel(Parcel in) {
            return new RutaFavorita(in);
        }

        @Override
        public RutaFavorita[] newArray(int size) {
            return new RutaFavorita[size];
        }
    };
    private String origen;
    private String destino;
    private String fechaHora;
    private String tipo;
    private String origenLat;
    private String origenLon;
    private String destinoLat;
    private String destinoLon;
    private String origenPlaceId;
    private String destinoPlaceId;
    /**
     * New instances default to a departure route, the same string that TipoRutaFavorita.salida
     * stores.
     */
    public RutaFavorita() {
        tipo="salida";
    }

    /**
     * Reads back the ten-element array written by writeToParcel, and the array passed to
     * readStringArray must have that written length. Each index maps to the same field in both
     * methods (for example arr[8] is origenPlaceId), so adding or reordering a field means
     * changing both together.
     */
    private RutaFavorita(Parcel in) {
        String arr[] = new String[10];
        in.readStringArray(arr);
        origen = arr[0];
        destino = arr[1];
        fechaHora = arr[2];
        tipo = arr[3];
        origenLat = arr[4];
        origenLon = arr[5];
        destinoLat = arr[6];
        destinoLon = arr[7];
        origenPlaceId = arr[8];
        destinoPlaceId = arr[9];
    }

    /**
     * Shallow copy through Object.clone; since every field is a String, the copy can be edited
     * independently. The null fallback is not reached, because the class is Cloneable.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDestino() {
        return destino;
    }

    public String getDestinoLat() {
        return destinoLat;
    }

    public String getDestinoLon() {
        return destinoLon;
    }

    public String getFechaHora() {
        return fechaHora;
    }

    public String getOrigen() {
        return origen;
    }

    public String getOrigenLat() {
        return origenLat;
    }

    public String getOrigenLon() {
        return origenLon;
    }

    public String getTipo() {
        return tipo;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public void setDestinoLat(String destinoLat) {
        this.destinoLat = destinoLat;
    }

    public void setDestinoLon(String destinoLon) {
        this.destinoLon = destinoLon;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = fechaHora;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public void setOrigenLat(String origenLat) {
        this.origenLat = origenLat;
    }

    public void setOrigenLon(String origenLon) {
        this.origenLon = origenLon;
    }

    /**
     * Translates the enum into the stored string, so llegada stores "llegada"; a null argument
     * throws NullPointerException at the switch.
     */
    public void setTipo(TipoRutaFavorita tipo) {
        String aux=null;

        switch (tipo){
            case salida:
                aux="salida";
                break;
            case llegada:
                aux="llegada";
                break;
        }

        this.tipo = aux;
    }

    @Override
    @NonNull
    public String toString() {
        return tipo + " " + fechaHora;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{origen, destino, fechaHora, tipo, origenLat, origenLon, destinoLat, destinoLon, origenPlaceId, destinoPlaceId});
    }

    public enum TipoRutaFavorita {

        llegada,
        salida;

    }
}
