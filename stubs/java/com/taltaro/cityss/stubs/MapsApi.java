// Part of the operator's server stand-in: a stop by its number, the line variants through a stop, the buses
// in service and the next ones at a stop, and the points of sale (stubs/data/mapas.json). Each variant's buses
// leave its first stop from the line's first bus to its last one every "frecuencia" minutes and take
// "minutosEntreParadas" from stop to stop (stubs/data/red.json); where they are comes from the stand-in's clock.
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Clock;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapsApi {

	// The stand-in's clock, in the operator's time zone; a test may fix it
	public static Clock reloj;

	static void register(OperatorServer server) {
		final Network network = server.network;
		reloj = Clock.system(ZoneId.of("Atlantic/Canary"));

		server.on("GET", "paradas/{numero}", request -> {
			JSONArray paradas = new JSONArray();
			Network.Stop s = network.stop(request.param("numero"));
			if (s != null) {
				paradas.put(new JSONObject().put("Lat", s.lat).put("Lon", s.lon).put("Nombre", s.nombre).put("Numero", Integer.parseInt(s.id)));
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Parada", paradas));
		});

		server.on("GET", "paradas/{numero}/lineas", request -> {
			String stop = request.param("numero");
			JSONArray lineas = new JSONArray();
			for (Network.Line l : network.linesAt(stop)) {
				for (Network.Variant v : l.variantes) {
					if (!v.paradas.contains(stop)) continue;
					lineas.put(new JSONObject().put("Operadora", "Cityss").put("NombreLinea", v.nombre).put("Color", l.color)
							.put("Comercial", l.numero).put("Concesion", Integer.parseInt(l.numero))
							.put("NumeroLinea", Integer.parseInt(v.codigo)).put("NombreConcesion", l.nombre));
				}
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Respuesta",
					new JSONObject().put("Lineas", new JSONObject().put("Linea", lineas))));
		});

		// The next bus of each variant through the stop within 100 minutes, soonest first ("mm:ss" to go)
		server.on("GET", "paradas/{numero}/vehiculos", request -> {
			String stop = request.param("numero");
			double now = now();
			List<JSONObject> llegadas = new ArrayList<>();
			for (Network.Line l : network.lines) {
				for (Network.Variant v : l.variantes) {
					int i = v.paradas.indexOf(stop);
					for (int k = 0; i >= 0 && departure(l, k) <= minutes(l.ultima); k++) {
						double falta = departure(l, k) + i * l.minutosEntreParadas - now;
						if (falta < 0) continue;
						int segundos = (int) (falta * 60);
						if (falta < 100) {
							llegadas.add(new JSONObject().put("Comercial", l.numero).put("Concesion", Integer.parseInt(l.numero))
									.put("IdVehiculo", id(l, v, k)).put("NombreLinea", v.nombre)
									.put("Tiempo", String.format("%02d:%02d", segundos / 60, segundos % 60)));
						}
						break;
					}
				}
			}
			llegadas.sort(Comparator.comparing(o -> o.optString("Tiempo")));
			return OperatorServer.Answer.ok(new JSONObject().put("Respuesta", new JSONObject().put("Vehiculos", new JSONArray(llegadas))));
		});

		// The buses in service, between the two stops they run between
		server.on("GET", "vehiculos", request -> OperatorServer.Answer.ok(new JSONObject().put("Vehiculos", vehicles(network))));

		// The points of sale, nearest to the given point first
		server.on("GET", "puntosventa", request -> {
			JSONArray data = new JSONObject(OperatorServer.read("mapas.json")).getJSONArray("puntosVenta");
			final double lat = Double.parseDouble(request.param("lat")), lon = Double.parseDouble(request.param("lon"));
			List<JSONObject> puntos = new ArrayList<>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject p = data.getJSONObject(i);
				puntos.add(new JSONObject().put("Nombre", p.getString("nombre")).put("Direccion", p.getString("direccion"))
						.put("Lat", String.valueOf(p.getDouble("lat"))).put("Lon", String.valueOf(p.getDouble("lon"))));
			}
			puntos.sort(Comparator.comparingDouble(p -> Network.distance(lat, lon,
					Double.parseDouble(p.optString("Lat")), Double.parseDouble(p.optString("Lon")))));
			return OperatorServer.Answer.ok(new JSONObject().put("Puntos", new JSONArray(puntos)));
		});
	}

	// {"Concesion","Variante","Vehiculo","RLatitud","RLongitud"} of each bus in service now
	public static JSONArray vehicles(Network network) throws JSONException {
		double now = now();
		JSONArray vehiculos = new JSONArray();
		for (Network.Line l : network.lines) {
			for (Network.Variant v : l.variantes) {
				int n = v.paradas.size();
				for (int k = 0; departure(l, k) <= minutes(l.ultima); k++) {
					double recorrido = (now - departure(l, k)) / l.minutosEntreParadas;
					if (recorrido < 0 || recorrido > n - 1) continue;
					int i = (int) Math.min(recorrido, n - 2);
					double f = recorrido - i;
					Network.Stop a = network.stop(v.paradas.get(i)), b = network.stop(v.paradas.get(i + 1));
					vehiculos.put(new JSONObject().put("Concesion", l.numero).put("Variante", v.codigo).put("Vehiculo", String.valueOf(id(l, v, k)))
							.put("RLatitud", String.valueOf(a.lat + (b.lat - a.lat) * f))
							.put("RLongitud", String.valueOf(a.lon + (b.lon - a.lon) * f)));
				}
			}
		}
		return vehiculos;
	}

	private static double now() {
		return LocalTime.now(reloj).toSecondOfDay() / 60.0;
	}

	private static int minutes(String hora) {
		return LocalTime.parse(hora).toSecondOfDay() / 60;
	}

	// The k-th bus of the day leaves the variant's first stop at this minute
	private static int departure(Network.Line l, int k) {
		return minutes(l.primera) + k * l.frecuencia;
	}

	private static int id(Network.Line l, Network.Variant v, int k) {
		return Integer.parseInt(l.numero) * 1000 + Integer.parseInt(v.codigo) * 100 + k;
	}
}
