// Stand-in for the operator's server (lines, stops, schedules, vehicles, fares, cards, points of sale,
// users, tickets, wallet). It runs on this machine (127.0.0.1) with the JDK's HTTP server and computes
// every answer from its data files (stubs/data) and the state it keeps in memory.
package com.taltaro.cityss.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperatorServer {

	public interface Handler {
		Answer handle(Request request) throws Exception;
	}

	public static class Request {
		public final String method;
		public final Map<String, String> path = new HashMap<>();
		public final Map<String, String> query = new HashMap<>();
		public JSONObject body;

		Request(String method) {
			this.method = method;
		}

		public String param(String name) {
			String value = path.containsKey(name) ? path.get(name) : query.get(name);
			return value == null ? "" : value;
		}
	}

	public static class Answer {
		public final int status;
		public final JSONObject body;
		// An HTML page instead of the JSON body, when set
		public String html;

		public Answer(int status, JSONObject body) {
			this.status = status;
			this.body = body;
		}

		public static Answer html(String page) {
			Answer answer = new Answer(200, new JSONObject());
			answer.html = page;
			return answer;
		}

		public static Answer ok(JSONObject body) {
			return new Answer(200, body);
		}

		// An error with the server's "estado" code in its body
		public static Answer error(int status, int estado) throws JSONException {
			return new Answer(status, new JSONObject().put("estado", estado));
		}
	}

	private static class Route {
		final String method;
		final String[] pattern;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.pattern = pattern.split("/");
			this.handler = handler;
		}
	}

	public final Network network;
	private final List<Route> routes = new ArrayList<>();
	private final List<String> log = new ArrayList<>();
	private HttpServer http;

	public OperatorServer() throws JSONException {
		network = new Network(read("red.json"));
		StartApi.register(this);
		LinesApi.register(this);
		NextStopApi.register(this);
		MapsApi.register(this);
		CardsApi.register(this);
		AccountsApi.register(this);
		TicketApi.register(this);
	}

	public static String read(String dataFile) {
		try (InputStream in = OperatorServer.class.getClassLoader().getResourceAsStream("stubdata/" + dataFile)) {
			return text(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("stub data missing: " + dataFile, e);
		}
	}

	// The whole stream as UTF-8 text
	static String text(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// Path patterns are relative to /api/ and may hold {name} parts; the latest route for a path wins
	public void on(String method, String pattern, Handler handler) {
		routes.add(0, new Route(method, pattern, handler));
	}

	public OperatorServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
	}

	// The requests served so far, as "METHOD path?query"
	public synchronized List<String> log() {
		return new ArrayList<>(log);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
		String rawQuery = exchange.getRequestURI().getRawQuery();
		synchronized (this) {
			log.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
		}
		Answer answer;
		try {
			answer = dispatch(method, path, rawQuery, exchange.getRequestBody());
		} catch (Exception e) {
			answer = new Answer(500, new JSONObject());
		}
		byte[] bytes = (answer.html != null ? answer.html : answer.body.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", (answer.html != null ? "text/html" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(answer.status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Answer dispatch(String method, String path, String rawQuery, InputStream body) throws Exception {
		String[] parts = path.split("/");
		for (Route route : routes) {
			if (!route.method.equals(method) || route.pattern.length != parts.length) continue;
			Request request = new Request(method);
			boolean match = true;
			for (int i = 0; i < parts.length && match; i++) {
				String p = route.pattern[i];
				if (p.startsWith("{")) request.path.put(p.substring(1, p.length() - 1), decode(parts[i]));
				else match = p.equals(parts[i]);
			}
			if (!match) continue;
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) request.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
			String text = text(body).trim();
			request.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			return route.handler.handle(request);
		}
		return new Answer(404, new JSONObject());
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}
}
