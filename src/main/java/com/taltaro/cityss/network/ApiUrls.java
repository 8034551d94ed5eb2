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

	public static String getConcesionesUrl() {
		return server + "concesiones";
	}

	// The schedules of a line, one per direction
	public static String horariosUrl(String codigoConcesion) {
		return server + "concesiones/" + encode(codigoConcesion) + "/horarios";
	}

	// Settings: the pages of the terms and conditions and of the legal notice
	public static String terminosUrl() {
		return server + "terminos";
	}

	public static String avisoLegalUrl() {
		return server + "aviso-legal";
	}

	// Next stop

	// Maps and next bus

	// Card balance and fares

	// Accounts

	// Mobile ticket

	// Route planner
}
