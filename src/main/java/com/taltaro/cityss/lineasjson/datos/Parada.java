/*
 * Serializable record for a coded, named point with coordinates, an order value, concession
 * entries and vehicles.
 */
package com.taltaro.cityss.lineasjson.datos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Parada implements Serializable {
	public String codigoParada;
	public String nombreParada;
	/**
	 * Null until assigned; LinkedHashMap keeps keys in insertion order.
	 */
	public LinkedHashMap<String, Concesion> listadoConcesiones;
	public double lat;
	public double lon;
	public String activo;
	public int orden;
	public ArrayList<Vehiculo> vehiculo = new ArrayList<>();


}
