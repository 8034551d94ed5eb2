// Part of the operator's server stand-in: the transport-card types, a card's balance and the fares,
// computed from stubs/data/tarjetas.json and tarifas.json. The cards that need the holder's NIF keep
// the hash the app sends for it (SHA-1 of NIF + the salt the app holds).
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CardsApi {

	static void register(final OperatorServer server) throws JSONException {
		final JSONObject data = new JSONObject(OperatorServer.read("tarjetas.json"));
		final JSONArray tipos = data.getJSONArray("tipos"), tarjetas = data.getJSONArray("tarjetas");

		// A card of that type with that code (and that NIF hash when the type needs it); else saldo "-"
		server.on("GET", "tarjetas/{codigo}", request -> {
			String codigo = request.param("codigo");
			JSONObject answer = new JSONObject().put("codigo", codigo).put("saldo", "-");
			JSONObject tipo = null;
			for (int i = 0; i < tipos.length(); i++) {
				if (String.valueOf(tipos.getJSONObject(i).getInt("id")).equals(request.param("tipo"))) tipo = tipos.getJSONObject(i);
			}
			if (tipo == null) return OperatorServer.Answer.ok(answer);
			for (int i = 0; i < tarjetas.length(); i++) {
				JSONObject c = tarjetas.getJSONObject(i);
				if (!c.getString("codigo").equals(codigo) || c.getInt("id") != tipo.getInt("id")) continue;
				if (tipo.getInt("identificacion") == 1 && !c.getString("clave").equals(request.param("clave"))) continue;
				answer.put("nombre", translated(tipo.getJSONObject("nombre"), "es")).put("id", tipo.getInt("id"))
						.put("identificacion", tipo.getInt("identificacion")).put("tipo", tipo.getString("saldo"))
						.put("saldo", c.getString("saldo")).put("fecha", c.getString("fecha"));
			}
			return OperatorServer.Answer.ok(answer);
		});

		// Registered after the card route: the latest route for a path wins
		server.on("GET", "tarjetas/tipos", request -> {
			JSONArray titulos = new JSONArray();
			for (int i = 0; i < tipos.length(); i++) {
				JSONObject t = tipos.getJSONObject(i);
				titulos.put(new JSONObject().put("id", t.getInt("id")).put("identificacion", t.getInt("identificacion"))
						.put("nombre", translated(t.getJSONObject("nombre"), request.param("idioma"))));
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Titulos", titulos));
		});

		server.on("GET", "tarifas", request -> {
			JSONArray fares = new JSONArray(OperatorServer.read("tarifas.json")), list = new JSONArray();
			for (int i = 0; i < fares.length(); i++) {
				JSONObject f = fares.getJSONObject(i);
				list.put(new JSONObject().put("Nombre", translated(f.getJSONObject("Nombre"), request.param("idioma")))
						.put("Imagen", f.getString("Imagen")).put("Descripcion", f.getString("Descripcion")));
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Tarifas", list));
		});
	}

	private static String translated(JSONObject texts, String idioma) throws JSONException {
		return texts.optString(idioma, texts.getString("es"));
	}
}
