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

	public static String getCardTypesUrl(String lang) {
		return server + "tarjetas/tipos?idioma=" + encode(lang);
	}

	// The hash proves the holder's NIF for the cards that need it
	public static String getCardInfoUrl(String code, String idTarjeta, String sha1) {
		return server + "tarjetas/" + encode(code) + "?tipo=" + encode(idTarjeta) + "&clave=" + encode(sha1);
	}

	// The fares
	public static String buildUrl(String lang) {
		return server + "tarifas?idioma=" + encode(lang);
	}

	// Accounts

	// Mobile ticket

	// Route planner
}
