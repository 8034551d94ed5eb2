/*
 * Serializable grouping of variant code and name, concession code, names and color, a map of
 * Parada values and a Trazado.
 */
package com.taltaro.cityss.lineasjson.datos;

import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.OccVariante;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Variante implements Serializable {
	public OccVariante occVariante;
	public String codigoVariante;
	public String nombreVariante;

	public String codigoConcesion;
	public String nombreConcesion;
	public String comercialConcesion;
	public String colorConcesion;

	/**
	 * A HashMap, so iteration order over the stops is unspecified.
	 */
	public Map<String, Parada> Paradas = new HashMap<String, Parada>();
	public Trazado Trazado;

	/**
	 * Joins concession and variant codes with a hyphen, e.g. "12" and "3" give "12-3"; a null part
	 * appears as "null".
	 */
	public String GetCodigosVariante(){
		return codigoConcesion+"-"+codigoVariante;
	}
	}
