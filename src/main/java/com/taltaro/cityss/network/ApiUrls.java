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

	// The list of concessions (also asked by the lines screen)
	public static String getConcesionesUrl() {
		return server + "concesiones";
	}

	// A stop by its number
	public static String getUrlConsultaParada(String numeroParada) {
		return server + "paradas/" + encode(numeroParada);
	}

	// The line variants through a stop
	public static String lineasParadaUrl(String codigoParada) {
		return server + "paradas/" + encode(codigoParada) + "/lineas";
	}

	// The next buses at a stop
	public static String proximasGuaguasUrl(String codigoParada) {
		return server + "paradas/" + encode(codigoParada) + "/vehiculos";
	}

	// Where the buses in service are
	public static String posicionVehiculosUrl() {
		return server + "vehiculos";
	}

	public static String puntosVentaUrl(String lat, String lon, String date) {
		return server + "puntosventa?lat=" + encode(lat) + "&lon=" + encode(lon) + "&fecha=" + encode(date);
	}

	// Card balance and fares

	// Accounts

	// Mobile ticket

	// Route planner
}
