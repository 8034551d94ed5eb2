// Part of the operator's server stand-in: its network of stops and lines (stubs/data/red.json)
// and the geometry the answers are computed with.
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class Network {

	public static class Stop {
		public String id, nombre, en;
		public double lat, lon;
	}

	public static class Variant {
		public String codigo, nombre;
		public final List<String> paradas = new ArrayList<>();
	}

	public static class Line {
		public String numero, nombre, color, primera, ultima;
		public int frecuencia, minutosEntreParadas;
		public final List<Variant> variantes = new ArrayList<>();
	}

	public final List<Stop> stops = new ArrayList<>();
	public final List<Line> lines = new ArrayList<>();

	public Network(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONArray paradas = root.getJSONArray("paradas");
		for (int i = 0; i < paradas.length(); i++) {
			JSONObject p = paradas.getJSONObject(i);
			Stop s = new Stop();
			s.id = p.getString("id");
			s.nombre = p.getString("nombre");
			s.en = p.optString("en", null);
			s.lat = p.getDouble("lat");
			s.lon = p.getDouble("lon");
			stops.add(s);
		}
		JSONArray lineas = root.getJSONArray("lineas");
		for (int i = 0; i < lineas.length(); i++) {
			JSONObject l = lineas.getJSONObject(i);
			Line line = new Line();
			line.numero = l.getString("numero");
			line.nombre = l.getString("nombre");
			line.color = l.getString("color");
			line.primera = l.getString("primera");
			line.ultima = l.getString("ultima");
			line.frecuencia = l.getInt("frecuencia");
			line.minutosEntreParadas = l.getInt("minutosEntreParadas");
			JSONArray variantes = l.getJSONArray("variantes");
			for (int j = 0; j < variantes.length(); j++) {
				JSONObject v = variantes.getJSONObject(j);
				Variant variant = new Variant();
				variant.codigo = v.getString("codigo");
				variant.nombre = v.getString("nombre");
				JSONArray ps = v.getJSONArray("paradas");
				for (int k = 0; k < ps.length(); k++) variant.paradas.add(ps.getString(k));
				line.variantes.add(variant);
			}
			lines.add(line);
		}
	}

	public Stop stop(String id) {
		for (Stop s : stops) if (s.id.equals(id)) return s;
		return null;
	}

	public Line line(String numero) {
		for (Line l : lines) if (l.numero.equals(numero)) return l;
		return null;
	}

	// The lines with a variant that stops at the stop
	public List<Line> linesAt(String stopId) {
		List<Line> result = new ArrayList<>();
		for (Line l : lines) {
			for (Variant v : l.variantes) {
				if (v.paradas.contains(stopId)) {
					result.add(l);
					break;
				}
			}
		}
		return result;
	}

	// Distance in metres between two points
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	// A version stamp (yyMMddHHmmss-sized, from 26...) that changes whenever the stops change
	public String stopsVersion() {
		StringBuilder sb = new StringBuilder();
		for (Stop s : stops) sb.append(s.id).append(s.nombre).append(s.en).append(s.lat).append(s.lon).append(linesAt(s.id).size());
		return stamp(sb.toString());
	}

	// A version stamp that changes whenever the lines or their routes change
	public String linesVersion() {
		StringBuilder sb = new StringBuilder();
		for (Line l : lines) {
			sb.append(l.numero).append(l.nombre).append(l.color);
			for (Variant v : l.variantes) sb.append(v.codigo).append(v.nombre).append(v.paradas);
		}
		return stamp(sb.toString());
	}

	static String stamp(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return String.format("26%010d", crc.getValue());
	}
}
