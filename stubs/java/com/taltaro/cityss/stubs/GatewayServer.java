// Stand-in for the card payment gateway that the bundled library (com.lorlavan.tpvvinapplibrary) pays
// through. It runs on this machine (127.0.0.1) and answers the library's direct payment (a form field
// "datoEntrada" holding {"firma", "mensaje"}) with {"mensaje": <answer as JSON text>}. Like a billing
// service in tests, it declines every payment ("not paid") unless a test's own call sets it to approve.
package com.taltaro.cityss.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GatewayServer {

	private HttpServer http;
	private boolean approve;
	private final List<JSONObject> payments = new ArrayList<>();

	public GatewayServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/tpvv/directPayment", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/tpvv/";
	}

	// The test's own call: from now on payments are accepted (true) or declined (false, the default)
	public synchronized void approve(boolean approve) {
		this.approve = approve;
	}

	// The payment messages received so far
	public synchronized List<JSONObject> payments() {
		return new ArrayList<>(payments);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(OperatorServer.text(exchange.getRequestBody())).toString();
		} catch (Exception e) {
			answer = "{\"code\":\"SIS0042\",\"desc\":\"INVALID_MESSAGE\"}";
		}
		byte[] bytes = new JSONObject(java.util.Collections.singletonMap("mensaje", answer)).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JSONObject answer(String form) throws Exception {
		String datoEntrada = "";
		for (String pair : form.split("&")) {
			if (pair.startsWith("datoEntrada=")) datoEntrada = URLDecoder.decode(pair.substring("datoEntrada=".length()), "UTF-8");
		}
		JSONObject signed = new JSONObject(datoEntrada);
		if (signed.optString("firma").isEmpty()) return new JSONObject().put("code", "SIS0041").put("desc", "SIGNATURE_MISSING");
		JSONObject m = new JSONObject(signed.getString("mensaje"));
		payments.add(m);
		if (!approve) return new JSONObject().put("code", "0190").put("desc", "DENIED");
		String pan = m.getString("pan");
		Date now = new Date();
		JSONObject result = new JSONObject()
				.put("responseCode", "0000").put("amount", m.getString("amount")).put("currency", m.getString("currency"))
				.put("order", m.getString("order")).put("merchantCode", m.getString("fuc")).put("terminal", m.getString("terminal"))
				.put("authorisationCode", String.format(Locale.ROOT, "%06d", Math.abs((m.getString("order") + pan).hashCode()) % 1000000))
				.put("transactionType", m.getString("transactionType")).put("securePayment", "0").put("language", m.optString("language"))
				.put("cardNumber", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4)).put("cardType", "C")
				.put("cardCountry", "724").put("date", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(now))
				.put("hour", new SimpleDateFormat("HH:mm", Locale.ROOT).format(now)).put("identifier", m.optString("identifier"))
				.put("merchantData", m.optString("description")).put("expiryDate", m.getString("expiryDate"))
				.put("cardBrand", pan.startsWith("4") ? "1" : pan.startsWith("5") ? "2" : "0")
				.put("signature", signed.getString("firma"));
		return new JSONObject().put("code", "0").put("result", result);
	}
}
