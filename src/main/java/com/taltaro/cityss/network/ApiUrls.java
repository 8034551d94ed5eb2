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

	public static String getLoginUrl() {
		return server + "usuarios/login";
	}

	public static String registrationUrl() {
		return server + "usuarios";
	}

	public static String solicitarClaveUrl() {
		return server + "usuarios/clave_verificacion";
	}

	public static String verificarUsuarioUrl() {
		return server + "usuarios/verificar";
	}

	public static String recoverPasswordUrl() {
		return server + "usuarios/recuperar_clave";
	}

	// The signed-in user's profile (GET); the token travels in the URL
	public static String getUserProfileUrl(String userID, String token) {
		return server + "usuarios/" + encode(userID) + "?access_token=" + encode(token);
	}

	public static String getUpdateProfileUrl(String userID, String token) {
		return server + "usuarios/" + encode(userID) + "?access_token=" + encode(token);
	}

	public static String changePasswordUrl(String userID, String token) {
		return server + "usuarios/" + encode(userID) + "/clave?access_token=" + encode(token);
	}

	// Mobile ticket

	// Route planner
}
