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
		return server + "usuarios/" + encode(userId) + "/tickets?access_token=" + encode(token) + "&ticketID=" + encode(ticketId) + "&estado=" + encode(estado);
	}

	public static String movimientosUrl(String userId, String token) {
		return server + "usuarios/" + encode(userId) + "/movimientos?access_token=" + encode(token);
	}

	// Route planner
}
