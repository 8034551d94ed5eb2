// Part of the operator's server stand-in: what the app asks at start-up (configuration, data versions,
// the stops file and the concession files), computed from stubs/data.
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StartApi {

	static void register(final OperatorServer server) {
		final Network network = server.network;

		server.on("GET", "configuracion", request -> {
			JSONObject config = new JSONObject(OperatorServer.read("configuracion.json"));
			JSONArray vistas = config.getJSONArray("vistas");
			for (int i = 0; i < vistas.length(); i++) {
				JSONObject vista = vistas.getJSONObject(i);
				JSONObject mensajes = vista.getJSONObject("mensaje");
				vista.put("mensaje", mensajes.optString(request.param("idioma"), mensajes.getString("es")));
			}
			return OperatorServer.Answer.ok(config);
		});

		server.on("GET", "version", request -> {
			JSONArray conc = new JSONArray();
			for (Network.Line l : network.lines) conc.put(Integer.parseInt(l.numero));
			String stops = network.stopsVersion(), lines = network.linesVersion();
			JSONArray respuesta = new JSONArray()
					.put(new JSONObject().put("v", Network.stamp(stops + lines)))
					.put(new JSONObject().put("paradas", stops))
					.put(new JSONObject().put("trazados", new JSONObject().put("trazados", lines).put("conc", conc)));
			return OperatorServer.Answer.ok(new JSONObject().put("Respuesta", respuesta));
		});

		server.on("GET", "paradas", request -> OperatorServer.Answer.ok(paradas(network)));

		server.on("GET", "concesiones", request -> OperatorServer.Answer.ok(concesiones(network)));

		server.on("GET", "concesiones/{codigo}", request -> {
			Network.Line line = network.line(request.param("codigo"));
			if (line == null) return new OperatorServer.Answer(404, new JSONObject().put("Respuesta", JSONObject.NULL));
			return OperatorServer.Answer.ok(concesionCompleta(network, line));
		});
	}

	// The stops file: {"prdas":[{id, lat, lon, txt:[{l, t:[name]}], pc:[lines]}]}
	static JSONObject paradas(Network network) throws JSONException {
		JSONArray prdas = new JSONArray();
		for (Network.Stop s : network.stops) {
			JSONArray txt = new JSONArray().put(new JSONObject().put("l", "es").put("t", new JSONArray().put(s.nombre)));
			if (s.en != null) txt.put(new JSONObject().put("l", "en").put("t", new JSONArray().put(s.en)));
			JSONArray pc = new JSONArray();
			for (Network.Line l : network.linesAt(s.id)) pc.put(l.numero);
			prdas.put(new JSONObject().put("id", s.id).put("lat", String.valueOf(s.lat)).put("lon", String.valueOf(s.lon))
					.put("txt", txt).put("pc", pc));
		}
		return new JSONObject().put("prdas", prdas);
	}

	// The list of concessions (lines): the commercial code is the line number
	static JSONObject concesiones(Network network) throws JSONException {
		JSONArray list = new JSONArray();
		for (Network.Line l : network.lines) {
			list.put(new JSONObject().put("Numero", l.numero).put("Nombre", l.nombre).put("Comercial", l.numero).put("Color", l.color));
		}
		return new JSONObject().put("Respuesta", new JSONObject().put("Concesiones", new JSONObject().put("Concesion", list)));
	}

	// A whole concession: each variant with its stops in order and its track through them
	static JSONObject concesionCompleta(Network network, Network.Line line) throws JSONException {
		JSONArray variantes = new JSONArray();
		for (Network.Variant v : line.variantes) {
			JSONArray paradas = new JSONArray(), puntos = new JSONArray();
			for (int i = 0; i < v.paradas.size(); i++) {
				Network.Stop s = network.stop(v.paradas.get(i));
				paradas.put(new JSONObject().put("Codigo", Integer.parseInt(s.id)).put("Descripcion", s.nombre)
						.put("Latitud", String.valueOf(s.lat)).put("Longitud", String.valueOf(s.lon)).put("Orden", i + 1));
				puntos.put(new JSONObject().put("a", String.valueOf(s.lat)).put("o", String.valueOf(s.lon)));
			}
			variantes.put(new JSONObject().put("Codigo", Integer.parseInt(v.codigo)).put("NombreVariante", v.nombre)
					.put("Paradas", new JSONObject().put("Parada", paradas))
					.put("Trazado", new JSONObject().put("pos", puntos.length()).put("puntos", puntos)));
		}
		return new JSONObject().put("Respuesta", new JSONObject().put("Nombre", Integer.parseInt(line.numero))
				.put("Variantes", new JSONObject().put("Variante", variantes)));
	}
}
