/*
 * Immutable serializable latitude/longitude pair; both values are fixed at construction.
 */
package com.taltaro.cityss.lineasjson.datos;

import java.io.Serializable;

public class Punto implements Serializable {
	public final double Lat;
	public final double Lon;

	public Punto(double lat, double lon) {
		Lat = lat;
		Lon = lon;
	}


}
