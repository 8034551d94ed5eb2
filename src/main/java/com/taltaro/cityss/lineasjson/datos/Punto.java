package com.taltaro.cityss.lineasjson.datos;

public class Punto {
	public final double Lat;
	public final double Lon;

	public Punto(double lat, double lon) {
		Lat = lat;
		Lon = lon;
	}


}
