/*
 * Serializable vehicle record with coordinates, identifiers, text fields defaulting to empty, a
 * millisecond time and an unavailable flag.
 */
package com.taltaro.cityss.lineasjson.datos;

import java.io.Serializable;

public class Vehiculo implements Serializable {
	public double latitud;
	public double longitud;
	public String codigoConcesion = "";
	public String idVehiculo;
	public String nombreVariante = "";
	public String tiempo = "";
	public String comercialConcesion = "";
	public Long TiempoMilis = 0L;
	public boolean NoDisponible = false;
	public String codigoVariante = "";
}
