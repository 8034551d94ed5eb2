package com.taltaro.cityss.network;

import android.net.Uri;

// Addresses of the operator's server
public class ApiUrls {

	// Setting: where the operator's server is
	public static String server = "http://127.0.0.1:8089/api/";

	/**
	 * Null becomes empty. Every value is percent-encoded so that '&', '?', '/' or spaces cannot
	 * split the path or query: "a b/c" becomes "a%20b%2Fc".
	 */
	private static String encode(String value) {
		return value == null ? "" : Uri.encode(value);
	}

	// Start-up
	public static String configUrl(String lang) {
		// E.g. configUrl("es") gives server + "configuracion?idioma=es".
		return server + "configuracion?idioma=" + encode(lang);
	}

	public static String versionUrl(String cacheVersion) {
		// A null cacheVersion still sends the parameter, as "v=".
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
		// The code is encoded, so a '/' in it cannot add a path level.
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
	// The line variants with a stop within the radius (metres) of the point
	public static String nearbyLines(String lat, String lon, String radius) {
		// The values go as given; the caller decides their decimal format.
		return server + "lineascercanas?lat=" + encode(lat) + "&lon=" + encode(lon) + "&radio=" + encode(radius);
	}

	public static String concesionLines(String codigoConcesion) {
		return server + "concesiones/" + encode(codigoConcesion) + "/lineas";
	}

	// The stops of a line variant ("concession-variant") with the one nearest the point marked
	public static String lineStops(String lineaCodigo, String lat, String lon) {
		return server + "lineas/" + encode(lineaCodigo) + "/posicion?lat=" + encode(lat) + "&lon=" + encode(lon);
	}

	// Maps and next bus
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
	public static String getCardTypesUrl(String lang) {
		return server + "tarjetas/tipos?idioma=" + encode(lang);
	}

	// The hash proves the holder's NIF for the cards that need it
	public static String getCardInfoUrl(String code, String idTarjeta, String sha1) {
		// A null hash still sends an empty "clave=".
		return server + "tarjetas/" + encode(code) + "?tipo=" + encode(idTarjeta) + "&clave=" + encode(sha1);
	}

	// The fares
	public static String tarifasUrl(String lang) {
		return server + "tarifas?idioma=" + encode(lang);
	}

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
		// Builds the same address as getUpdateProfileUrl.
		return server + "usuarios/" + encode(userID) + "?access_token=" + encode(token);
	}

	public static String getUpdateProfileUrl(String userID, String token) {
		return server + "usuarios/" + encode(userID) + "?access_token=" + encode(token);
	}

	public static String changePasswordUrl(String userID, String token) {
		return server + "usuarios/" + encode(userID) + "/clave?access_token=" + encode(token);
	}

	// Mobile ticket
	public static String saldoUrl(String userId, String token) {
		return server + "usuarios/" + encode(userId) + "/saldo?access_token=" + encode(token);
	}

	public static String logoutUrl(String token) {
		return server + "logout?access_token=" + encode(token);
	}

	public static String getSolicitarRecargaUrl(String token) {
		return server + "monedero/recargas?access_token=" + encode(token);
	}

	public static String getResultadoCompraUrl(String pedidoId, String token) {
		return server + "monedero/recargas/" + encode(pedidoId) + "/resultado?access_token=" + encode(token);
	}

	public static String recargaUrl(String pedidoId, String userId, String token) {
		// The order is in the path, the user in the query.
		return server + "monedero/recargas/" + encode(pedidoId) + "?userID=" + encode(userId) + "&access_token=" + encode(token);
	}

	public static String getOriginStopsUrl(String codigoConcesion) {
		return server + "tickets/lineas/" + encode(codigoConcesion) + "/origenes";
	}

	public static String getDestinationStopsUrl(String codigoConcesion, String origen) {
		return server + "tickets/lineas/" + encode(codigoConcesion) + "/origenes/" + encode(origen) + "/destinos";
	}

	public static String getPurchaseUrl(String token) {
		return server + "tickets?access_token=" + encode(token);
	}

	public static String getTicketUrl(String ticketId, String userId, String token) {
		return server + "tickets/" + encode(ticketId) + "?userID=" + encode(userId) + "&access_token=" + encode(token);
	}

	public static String activarTicketUrl(String ticketId, String token) {
		return server + "tickets/" + encode(ticketId) + "/activar?access_token=" + encode(token);
	}

	// The user's tickets; ticketId and estado narrow the list when not empty
	public static String getMovementsUrl(String userId, String token, String ticketId, String estado) {
		// Null or empty filters are still sent, as "&ticketID=&estado=".
		return server + "usuarios/" + encode(userId) + "/tickets?access_token=" + encode(token) + "&ticketID=" + encode(ticketId) + "&estado=" + encode(estado);
	}

	public static String movimientosUrl(String userId, String token) {
		return server + "usuarios/" + encode(userId) + "/movimientos?access_token=" + encode(token);
	}

	// Route planner
	// Setting: where the directions service is (Google's, or its stand-in on this machine)
	public static String directionsServer = "http://127.0.0.1:8090/maps/api/directions/";

	// Transit routes with alternatives; hora (epoch seconds) is the departure or, if llegada, the arrival
	public static String directionsUrl(String origen, String destino, boolean llegada, String hora, String lang) {
		// E.g. directionsUrl("1.5,-2.5", "Plaza", true, "1700000000", "es") gives directionsServer
		// +
		// "json?origin=1.5%2C-2.5&destination=Plaza&mode=transit&arrival_time=1700000000&alternatives=true&language=es".
		return directionsServer + "json?origin=" + encode(origen) + "&destination=" + encode(destino) + "&mode=transit"
				+ (llegada ? "&arrival_time=" : "&departure_time=") + encode(hora) + "&alternatives=true&language=" + encode(lang);
	}
}
