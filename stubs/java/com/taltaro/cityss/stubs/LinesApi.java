// Part of the operator's server stand-in: the schedules of a line (one per direction), computed from
// its network (stubs/data/red.json: first and last bus, frequency), and the pages of the terms and
// conditions and of the legal notice (stubs/data/terminos.html, aviso_legal.html).
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LinesApi {

	static void register(final OperatorServer server) {
		final Network network = server.network;

		server.on("GET", "concesiones/{codigo}/horarios", request -> {
			Network.Line line = network.line(request.param("codigo"));
			if (line == null) return new OperatorServer.Answer(404, new JSONObject());
			return OperatorServer.Answer.ok(horarios(network, line));
		});

		server.on("GET", "terminos", request -> OperatorServer.Answer.html(OperatorServer.read("terminos.html")));

		server.on("GET", "aviso-legal", request -> OperatorServer.Answer.html(OperatorServer.read("aviso_legal.html")));
	}

	// One schedule per variant (direction): its stops in order, and the departures from its first stop
	// every `frecuencia` minutes from the first bus to the last, all of one kind of trip (the variant)
	static JSONObject horarios(Network network, Network.Line line) throws JSONException {
		JSONArray horarios = new JSONArray();
		for (Network.Variant v : line.variantes) {
			JSONArray paradas = new JSONArray();
			for (String id : v.paradas) {
				paradas.put(new JSONObject().put("NombreParada", network.stop(id).nombre).put("Tipo", new JSONArray().put(v.codigo)));
			}
			JSONArray horas = new JSONArray();
			for (int m = minutes(line.primera); m <= minutes(line.ultima); m += line.frecuencia) {
				horas.put(String.format("%02d:%02d#%s", m / 60, m % 60, v.codigo));
			}
			JSONObject tipo = new JSONObject().put("Tipo", v.codigo).put("Color", line.color).put("Observaciones", v.nombre);
			horarios.put(new JSONObject()
					.put("Linea_ID", v.nombre)
					.put("Sentido", network.stop(v.paradas.get(v.paradas.size() - 1)).nombre)
					.put("Nodo", network.stop(v.paradas.get(0)).nombre)
					.put("Aviso", "")
					.put("Observaciones", "")
					.put("TiposTrayectos", new JSONArray().put(tipo))
					.put("ListaParadas", paradas)
					.put("Tipologias", new JSONArray().put(new JSONObject().put("Tipologia", "Lunes a domingo").put("Hora", horas))));
		}
		return new JSONObject().put("Horarios", horarios);
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}
}
