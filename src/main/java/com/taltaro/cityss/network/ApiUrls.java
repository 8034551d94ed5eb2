package com.taltaro.cityss.network;

import android.net.Uri;

// Addresses of the operator's server
public class ApiUrls {

	// Setting: where the operator's server is
	public static String server = "http://127.0.0.1:8089/api/";

	private static String encode(String value) {
		return value == null ? "" : Uri.encode(value);
	}

	// Start-up

	public static String configUrl(String lang) {
		return server + "configuracion?idioma=" + encode(lang);
	}

	public static String versionUrl(String cacheVersion) {
		return server + "version?v=" + encode(cacheVersion);
	}

	public static String paradasUrl() {
		return server + "paradas";
	}

	public static String concesionUrl(String codigoConcesion) {
		return server + "concesiones/" + encode(codigoConcesion);
	}

	// Lines and schedules

	// Next stop

	// Maps and next bus

	// Card balance and fares

	// Accounts

	// Mobile ticket

	// Route planner

	// Setting: where the directions service is (Google's, or its stand-in on this machine)
	public static String directionsServer = "http://127.0.0.1:8090/maps/api/directions/";

	// Transit routes with alternatives; hora (epoch seconds) is the departure or, if llegada, the arrival
	public static String directionsUrl(String origen, String destino, boolean llegada, String hora, String lang) {
		return directionsServer + "json?origin=" + encode(origen) + "&destination=" + encode(destino) + "&mode=transit"
				+ (llegada ? "&arrival_time=" : "&departure_time=") + encode(hora) + "&alternatives=true&language=" + encode(lang);
	}
}
