// Part of the operator's server stand-in: the "next stop" requests (the line variants near a point, a
// concession's line variants, a variant's stops with the one nearest the point marked), computed from
// the network data (stubs/data/red.json).
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

class NextStopApi {

	static void register(final OperatorServer server) {
		final Network network = server.network;

		// {"Lineas":[{"Color","Comercial","NombreLinea","NumeroLinea":"<line>-<variant>"}]}
		server.on("GET", "lineascercanas", request -> {
			double lat = Double.parseDouble(request.param("lat")), lon = Double.parseDouble(request.param("lon"));
			double radio = Double.parseDouble(request.param("radio"));
			JSONArray lineas = new JSONArray();
			for (Network.Line l : network.lines) {
				for (Network.Variant v : l.variantes) {
					for (String id : v.paradas) {
						Network.Stop s = network.stop(id);
						if (Network.distance(lat, lon, s.lat, s.lon) <= radio) {
							lineas.put(new JSONObject().put("Color", l.color).put("Comercial", l.numero)
									.put("NombreLinea", v.nombre).put("NumeroLinea", l.numero + "-" + v.codigo));
							break;
						}
					}
				}
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Lineas", lineas));
		});

		// {"Respuesta":{"Comercial","Variantes":{"Variante":[{"Codigo","Linea","NombreVariante"}]}}}
		server.on("GET", "concesiones/{codigo}/lineas", request -> {
			Network.Line l = network.line(request.param("codigo"));
			if (l == null) return new OperatorServer.Answer(404, new JSONObject().put("Respuesta", JSONObject.NULL));
			JSONArray variantes = new JSONArray();
			for (Network.Variant v : l.variantes) {
				variantes.put(new JSONObject().put("Codigo", Integer.parseInt(v.codigo)).put("Linea", Integer.parseInt(l.numero))
						.put("NombreVariante", v.nombre));
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Respuesta", new JSONObject().put("Comercial", l.numero)
					.put("Variantes", new JSONObject().put("Variante", variantes))));
		});

		// {"Paradas":[{"Parada","Nombre","Activo"}]}: Activo "2" passed, "1" the nearest stop, "0" still ahead
		server.on("GET", "lineas/{codigo}/posicion", request -> {
			String[] codigo = request.param("codigo").split("-");
			Network.Line l = network.line(codigo[0]);
			Network.Variant variant = null;
			if (l != null && codigo.length > 1) for (Network.Variant v : l.variantes) if (v.codigo.equals(codigo[1])) variant = v;
			if (variant == null) return new OperatorServer.Answer(404, new JSONObject().put("Paradas", JSONObject.NULL));
			double lat = Double.parseDouble(request.param("lat")), lon = Double.parseDouble(request.param("lon"));
			int nearest = 0;
			double best = Double.MAX_VALUE;
			for (int i = 0; i < variant.paradas.size(); i++) {
				Network.Stop s = network.stop(variant.paradas.get(i));
				double d = Network.distance(lat, lon, s.lat, s.lon);
				if (d < best) {
					best = d;
					nearest = i;
				}
			}
			JSONArray paradas = new JSONArray();
			for (int i = 0; i < variant.paradas.size(); i++) {
				Network.Stop s = network.stop(variant.paradas.get(i));
				paradas.put(new JSONObject().put("Parada", s.id).put("Nombre", s.nombre)
						.put("Activo", i < nearest ? "2" : i == nearest ? "1" : "0"));
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Paradas", paradas));
		});
	}
}
