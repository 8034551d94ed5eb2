// Stand-in for Google's directions service, as the route planner asks it for transit routes
// (GET <base>json?origin=&destination=&mode=transit&departure_time=|arrival_time=&alternatives=&language=).
// It runs on this machine (127.0.0.1) with the JDK's HTTP server and answers in Google's JSON shape with
// routes it builds from the operator stand-in's stops and lines (Network): walk to a stop, ride one line,
// walk on, at the times the line's buses pass. Places are "lat,lng" or text naming one of the stops.
package com.taltaro.cityss.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {

	// The operator as the directions service names its agency (RouteHelper looks for "global")
	static final String AGENCIA = "Global Salcai-Utinsa";
	static final String CIUDAD = ", Las Palmas de Gran Canaria, España";
	static final ZoneId ZONA = ZoneId.of("Atlantic/Canary");
	// Metres one walks at most to or from a stop, and per minute
	static final double RADIO = 800, PASO = 80;

	// A place of the request: its name and position
	static class Lugar {
		final String nombre;
		final double lat, lon;

		Lugar(String nombre, double lat, double lon) {
			this.nombre = nombre;
			this.lat = lat;
			this.lon = lon;
		}
	}

	// One way: walk to the stop "subida" of a variant, ride to "bajada", walk on; times in epoch seconds
	static class Viaje {
		Network.Line line;
		Network.Variant variant;
		Network.Stop subida, bajada;
		int desde, paradas;
		double ida, vuelta;
		long salida, enParada, enDestino, llegada;
	}

	private final Network network;
	private final List<String> log = new ArrayList<>();
	private HttpServer http;

	public DirectionsServer(Network network) {
		this.network = network;
	}

	public DirectionsServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/maps/api/directions/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/maps/api/directions/";
	}

	// The queries served so far
	public synchronized List<String> log() {
		return new ArrayList<>(log);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		synchronized (this) {
			log.add(query);
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int status = 200;
		String body;
		try {
			body = directions(params).toString();
		} catch (Exception e) {
			status = 400;
			body = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Of the query, only origin, destination, arrival_time or departure_time, alternatives and
	 * language are read. Mode and key are ignored: any mode gets transit routes and no key is
	 * needed. Google's service requires a key (REQUEST_DENIED without one) and plans driving
	 * routes when no mode is given.
	 */
	JSONObject directions(Map<String, String> q) throws JSONException {
		Lugar origen = lugar(q.get("origin")), destino = lugar(q.get("destination"));
		JSONArray routes = new JSONArray();
		if (origen == null || destino == null) return new JSONObject().put("status", "NOT_FOUND").put("routes", routes);
		boolean llegada = q.containsKey("arrival_time");
		String t = llegada ? q.get("arrival_time") : q.get("departure_time");
		long hora = t == null || t.equals("now") ? System.currentTimeMillis() / 1000 : Long.parseLong(t);
		boolean en = "en".equals(q.get("language"));
		// The best way on each line: the earliest arrival, or for an arrival time the latest departure
		List<Viaje> viajes = new ArrayList<>();
		for (Network.Line line : network.lines) {
			Viaje mejor = null;
			for (Network.Variant v : line.variantes) {
				for (int i = 0; i < v.paradas.size(); i++) {
					for (int j = i + 1; j < v.paradas.size(); j++) {
						// Each candidate rides one variant between two of its stops, so a route
						// never changes lines. Google's transit routes can chain several lines.
						Viaje viaje = viaje(line, v, i, j, origen, destino, hora, llegada);
						if (viaje != null && (mejor == null || (llegada ? viaje.salida > mejor.salida : viaje.llegada < mejor.llegada))) mejor = viaje;
					}
				}
			}
			if (mejor != null) viajes.add(mejor);
		}
		viajes.sort((a, b) -> llegada ? Long.compare(b.salida, a.salida) : Long.compare(a.llegada, b.llegada));
		int max = "true".equals(q.get("alternatives")) ? 3 : 1;
		for (int k = 0; k < viajes.size() && k < max; k++) routes.put(route(viajes.get(k), origen, destino, en));
		return new JSONObject().put("status", routes.length() == 0 ? "ZERO_RESULTS" : "OK").put("routes", routes);
	}

	// A place from "lat,lng" or from the name of a stop in the text (the longest that fits)
	private Lugar lugar(String texto) {
		if (texto == null) return null;
		if (texto.matches("-?[0-9.]+, *-?[0-9.]+")) {
			String[] p = texto.split(",");
			return new Lugar(texto, Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
		}
		// Any text that is not "lat,lng" must contain a stop's name (ignoring accents and case),
		// or the answer is NOT_FOUND. Google geocodes free-form addresses.
		Network.Stop mejor = null;
		String t = normal(texto);
		for (Network.Stop s : network.stops) {
			for (String nombre : new String[]{s.nombre, s.en}) {
				if (nombre != null && t.contains(normal(nombre)) && (mejor == null || nombre.length() > mejor.nombre.length())) mejor = s;
			}
		}
		return mejor == null ? null : new Lugar(mejor.nombre, mejor.lat, mejor.lon);
	}

	private static String normal(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	// The bus of the variant that leaves stop i soonest after the walk there (or, for an arrival time, that
	// reaches stop j latest to walk on in time); null if a walk is too long or no bus fits from the day before to the day after
	private Viaje viaje(Network.Line line, Network.Variant v, int i, int j, Lugar origen, Lugar destino, long hora, boolean llegada) {
		Viaje viaje = new Viaje();
		viaje.line = line;
		viaje.variant = v;
		viaje.subida = network.stop(v.paradas.get(i));
		viaje.bajada = network.stop(v.paradas.get(j));
		viaje.desde = i;
		viaje.paradas = j - i;
		viaje.ida = Network.distance(origen.lat, origen.lon, viaje.subida.lat, viaje.subida.lon);
		viaje.vuelta = Network.distance(viaje.bajada.lat, viaje.bajada.lon, destino.lat, destino.lon);
		if (viaje.ida > RADIO || viaje.vuelta > RADIO) return null;
		long andarIda = Math.round(viaje.ida / PASO * 60), andarVuelta = Math.round(viaje.vuelta / PASO * 60);
		long paso = line.minutosEntreParadas * 60L;
		Long elegida = null;
		LocalDate dia = Instant.ofEpochSecond(hora).atZone(ZONA).toLocalDate();
		int primera = minutos(line.primera), ultima = minutos(line.ultima);
		for (int d = -1; d <= 1; d++) {
			long medianoche = dia.plusDays(d).atStartOfDay(ZONA).toEpochSecond();
			for (int m = primera; m <= ultima; m += line.frecuencia) {
				long sale = medianoche + m * 60L;
				boolean vale = llegada ? sale + j * paso + andarVuelta <= hora : sale + i * paso >= hora + andarIda;
				if (vale && (elegida == null || (llegada ? sale > elegida : sale < elegida))) elegida = sale;
			}
		}
		if (elegida == null) return null;
		viaje.enParada = elegida + i * paso;
		viaje.enDestino = elegida + j * paso;
		viaje.salida = viaje.enParada - andarIda;
		viaje.llegada = viaje.enDestino + andarVuelta;
		return viaje;
	}

	private static int minutos(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	private JSONObject route(Viaje v, Lugar origen, Lugar destino, boolean en) throws JSONException {
		JSONArray steps = new JSONArray();
		if (v.ida >= 10) steps.put(walk(origen.lat, origen.lon, v.subida, v.ida, v.enParada - v.salida, en, true));
		List<Network.Stop> recorrido = new ArrayList<>();
		for (int k = v.desde; recorrido.size() <= v.paradas; k++) recorrido.add(network.stop(v.variant.paradas.get(k)));
		double[] puntos = new double[recorrido.size() * 2];
		double metros = 0;
		for (int k = 0; k < recorrido.size(); k++) {
			puntos[2 * k] = recorrido.get(k).lat;
			puntos[2 * k + 1] = recorrido.get(k).lon;
			if (k > 0) metros += Network.distance(puntos[2 * k - 2], puntos[2 * k - 1], puntos[2 * k], puntos[2 * k + 1]);
		}
		String sentido = network.stop(v.variant.paradas.get(v.variant.paradas.size() - 1)).nombre;
		JSONObject line = new JSONObject().put("short_name", v.line.numero).put("name", v.line.nombre).put("color", v.line.color)
				.put("agencies", new JSONArray().put(new JSONObject().put("name", AGENCIA)))
				.put("vehicle", new JSONObject().put("type", "BUS").put("name", en ? "Bus" : "Guagua"));
		JSONObject details = new JSONObject().put("line", line).put("num_stops", v.paradas).put("headsign", sentido)
				.put("departure_stop", new JSONObject().put("name", v.subida.nombre)).put("arrival_stop", new JSONObject().put("name", v.bajada.nombre))
				.put("departure_time", time(v.enParada)).put("arrival_time", time(v.enDestino));
		steps.put(step(metros, v.enDestino - v.enParada, (en ? "Bus towards " : "Guagua en dirección ") + sentido, puntos, "TRANSIT", en)
				.put("transit_details", details));
		if (v.vuelta >= 10) steps.put(walk(destino.lat, destino.lon, v.bajada, v.vuelta, v.llegada - v.enDestino, en, false));
		JSONObject leg = new JSONObject().put("steps", steps)
				.put("departure_time", time(v.salida)).put("arrival_time", time(v.llegada))
				.put("duration", new JSONObject().put("text", duration(v.llegada - v.salida, en)).put("value", v.llegada - v.salida))
				.put("start_address", origen.nombre + CIUDAD).put("end_address", destino.nombre + CIUDAD)
				.put("start_location", latLng(origen.lat, origen.lon)).put("end_location", latLng(destino.lat, destino.lon));
		double[] todos = {origen.lat, origen.lon, destino.lat, destino.lon, v.subida.lat, v.subida.lon, v.bajada.lat, v.bajada.lon};
		double n = -90, s = 90, e = -180, w = 180;
		for (int k = 0; k < todos.length; k += 2) {
			n = Math.max(n, todos[k]);
			s = Math.min(s, todos[k]);
			e = Math.max(e, todos[k + 1]);
			w = Math.min(w, todos[k + 1]);
		}
		// The route carries no overview_polyline, which each of Google's routes includes.
		return new JSONObject().put("legs", new JSONArray().put(leg)).put("summary", v.line.nombre)
				.put("bounds", new JSONObject().put("northeast", latLng(n, e)).put("southwest", latLng(s, w)));
	}

	// The walk from a place to the stop (to == true) or from the stop to the place
	private JSONObject walk(double lat, double lon, Network.Stop stop, double metros, long segundos, boolean en, boolean to) throws JSONException {
		String hasta = to ? stop.nombre : en ? "destination" : "destino";
		double[] puntos = to ? new double[]{lat, lon, stop.lat, stop.lon} : new double[]{stop.lat, stop.lon, lat, lon};
		return step(metros, segundos, (en ? "Walk to " : "Camina hasta ") + hasta, puntos, "WALKING", en);
	}

	private JSONObject step(double metros, long segundos, String instrucciones, double[] puntos, String modo, boolean en) throws JSONException {
		String distancia = metros < 1000 ? Math.round(metros) + " m" : String.format(en ? Locale.ENGLISH : new Locale("es"), "%.1f km", metros / 1000);
		return new JSONObject().put("travel_mode", modo).put("html_instructions", instrucciones)
				.put("distance", new JSONObject().put("text", distancia).put("value", Math.round(metros)))
				.put("duration", new JSONObject().put("text", duration(segundos, en)).put("value", segundos))
				.put("start_location", latLng(puntos[0], puntos[1])).put("end_location", latLng(puntos[puntos.length - 2], puntos[puntos.length - 1]))
				.put("polyline", new JSONObject().put("points", polyline(puntos)));
	}

	private static JSONObject latLng(double lat, double lon) throws JSONException {
		return new JSONObject().put("lat", lat).put("lng", lon);
	}

	private static JSONObject time(long segundos) throws JSONException {
		String text = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(segundos).atZone(ZONA));
		return new JSONObject().put("text", text).put("value", segundos).put("time_zone", ZONA.getId());
	}

	private static String duration(long segundos, boolean en) {
		long min = Math.max(1, Math.round(segundos / 60.0));
		String minutos = min % 60 + (en ? " mins" : " min");
		return min < 60 ? minutos : min / 60 + " h " + minutos;
	}

	// Google's encoded polyline of the points (lat, lng pairs)
	static String polyline(double[] puntos) {
		StringBuilder sb = new StringBuilder();
		long antes = 0, antesLon = 0;
		for (int k = 0; k < puntos.length; k += 2) {
			long lat = Math.round(puntos[k] * 1e5), lon = Math.round(puntos[k + 1] * 1e5);
			codificar(lat - antes, sb);
			codificar(lon - antesLon, sb);
			antes = lat;
			antesLon = lon;
		}
		return sb.toString();
	}

	private static void codificar(long valor, StringBuilder sb) {
		long v = valor < 0 ? ~(valor << 1) : valor << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}
}
