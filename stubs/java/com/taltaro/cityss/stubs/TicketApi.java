// Part of the operator's server stand-in: the mobile ticket. It keeps the users' wallets, recharge orders,
// tickets and movements in memory and computes balances, prices (stubs/data/ticket.json and the lines of
// red.json) and ticket states (bought, activated, annulled, expired) from them and its clock.
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TicketApi {

	static class Order {
		String pedidoID;
		int userID;
		long centimos;
		long fecha;
		String codigo; // null while its payment result has not arrived
	}

	static class Ticket {
		int ticketID, userID;
		String concesion, origen, destino;
		long centimos, fechaCompra, fechaActivacion;
	}

	// The latest stand-in started: the tests move its clock
	public static TicketApi current;

	private final OperatorServer server;
	private final Network network;
	private final JSONObject data;
	private final Map<Integer, Long> wallets = new HashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final List<Ticket> tickets = new ArrayList<>();
	private long clockOffset;

	private TicketApi(OperatorServer server) throws JSONException {
		this.server = server;
		this.network = server.network;
		data = new JSONObject(OperatorServer.read("ticket.json"));
	}

	static void register(OperatorServer server) throws JSONException {
		final TicketApi api = current = new TicketApi(server);

		server.on("GET", "usuarios/{userID}/saldo", request -> {
			int user = api.user(request, request.param("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			return OperatorServer.Answer.ok(new JSONObject().put("saldo", money(api.wallet(user))));
		});

		server.on("POST", "logout", request -> {
			AccountsApi.of(server).expire(request.param("access_token"));
			return OperatorServer.Answer.ok(new JSONObject());
		});

		// A recharge order: 611 while another one waits for its payment result
		server.on("POST", "monedero/recargas", request -> {
			int user = api.user(request, request.body.optString("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			long centimos = cents(request.body.optString("importe", "0"));
			if (centimos < cents(api.data.getString("recargaMinima"))) return OperatorServer.Answer.error(400, 610);
			for (Order o : api.orders.values()) if (o.userID == user && o.codigo == null) return OperatorServer.Answer.error(400, 611);
			Order order = new Order();
			order.pedidoID = String.format(Locale.ROOT, "%08d", 10000 + api.orders.size() + 1);
			order.userID = user;
			order.centimos = centimos;
			order.fecha = api.now();
			api.orders.put(order.pedidoID, order);
			return OperatorServer.Answer.ok(new JSONObject().put("pedidoID", order.pedidoID));
		});

		// The payment result of an order: code "0" with the gateway's receipt of this order and amount adds it to the wallet
		server.on("POST", "monedero/recargas/{pedido}/resultado", request -> {
			int user = api.user(request, request.body.optString("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			Order order = api.orders.get(request.param("pedido"));
			if (order == null || order.userID != user) return OperatorServer.Answer.error(400, 610);
			if (order.codigo == null) {
				order.codigo = request.body.optString("codigo");
				if ("0".equals(order.codigo)) {
					JSONObject recibo = new JSONObject(request.body.optString("recibo", "{}"));
					if (!order.pedidoID.equals(recibo.optString("order")) || !String.valueOf(order.centimos).equals(recibo.optString("amount"))) {
						order.codigo = "recibo";
						return OperatorServer.Answer.error(400, 613);
					}
					api.wallets.put(user, api.wallet(user) + order.centimos);
				}
			}
			return OperatorServer.Answer.ok(new JSONObject().put("saldo", money(api.wallet(user))));
		});

		server.on("GET", "monedero/recargas/{pedido}", request -> {
			int user = api.user(request, request.param("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			Order order = api.orders.get(request.param("pedido"));
			if (order == null || order.userID != user) return new OperatorServer.Answer(404, new JSONObject());
			return OperatorServer.Answer.ok(api.json(order));
		});

		server.on("GET", "tickets/lineas/{codigo}/origenes", request -> {
			Network.Line line = api.network.line(request.param("codigo"));
			JSONArray paradas = new JSONArray();
			if (line != null) for (String id : api.stops(line)) paradas.put(api.parada(id, null));
			return OperatorServer.Answer.ok(new JSONObject().put("Paradas", paradas));
		});

		server.on("GET", "tickets/lineas/{codigo}/origenes/{origen}/destinos", request -> {
			Network.Line line = api.network.line(request.param("codigo"));
			JSONArray paradas = new JSONArray();
			if (line != null) {
				for (String id : api.stops(line)) {
					int tramos = tramos(line, request.param("origen"), id);
					if (tramos > 0) paradas.put(api.parada(id, money(api.price(tramos))));
				}
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Paradas", paradas));
		});

		// A ticket paid from the wallet: 609 when the balance is short, 608 for a trip the line does not make
		server.on("POST", "tickets", request -> {
			int user = api.user(request, request.body.optString("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			Network.Line line = api.network.line(request.body.optString("concesion"));
			String origen = request.body.optString("origen"), destino = request.body.optString("destino");
			int tramos = line == null ? 0 : tramos(line, origen, destino);
			if (tramos <= 0) return OperatorServer.Answer.error(400, 608);
			long precio = api.price(tramos);
			if (api.wallet(user) < precio) return OperatorServer.Answer.error(400, 609);
			api.wallets.put(user, api.wallet(user) - precio);
			Ticket ticket = new Ticket();
			ticket.ticketID = api.tickets.size() + 1;
			ticket.userID = user;
			ticket.concesion = line.numero;
			ticket.origen = origen;
			ticket.destino = destino;
			ticket.centimos = precio;
			ticket.fechaCompra = api.now();
			api.tickets.add(ticket);
			return OperatorServer.Answer.ok(new JSONObject().put("saldo", money(api.wallet(user))));
		});

		server.on("GET", "tickets/{id}", request -> {
			int user = api.user(request, request.param("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			Ticket ticket = api.ticket(request.param("id"), user);
			if (ticket == null) return new OperatorServer.Answer(404, new JSONObject());
			return OperatorServer.Answer.ok(api.json(ticket));
		});

		// Activation starts the ticket's time limit; only a bought ticket can be activated (615)
		server.on("PUT", "tickets/{id}/activar", request -> {
			int user = api.user(request, request.body.optString("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			Ticket ticket = api.ticket(request.param("id"), user);
			if (ticket == null) return new OperatorServer.Answer(404, new JSONObject());
			if (api.estado(ticket) != 0) return OperatorServer.Answer.error(400, 615);
			ticket.fechaActivacion = api.now();
			JSONObject json = api.json(ticket);
			return OperatorServer.Answer.ok(new JSONObject().put("qr", json.get("qr")).put("tiempo_limite", json.get("tiempo_limite"))
					.put("fecha_activacion", json.get("fecha_activacion")).put("fecha_servidor", json.get("fecha_servidor")));
		});

		server.on("GET", "usuarios/{userID}/tickets", request -> {
			int user = api.user(request, request.param("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			JSONArray list = new JSONArray();
			for (int i = api.tickets.size() - 1; i >= 0; i--) {
				Ticket t = api.tickets.get(i);
				if (t.userID != user) continue;
				if (!request.param("ticketID").isEmpty() && !request.param("ticketID").equals(String.valueOf(t.ticketID))) continue;
				if (!request.param("estado").isEmpty() && !request.param("estado").equals(String.valueOf(api.estado(t)))) continue;
				list.put(api.json(t));
			}
			return OperatorServer.Answer.ok(new JSONObject().put("Tickets", list));
		});

		// The wallet's movements, newest first: tickets (tipo 0) and the recharges that were paid (tipo 1)
		server.on("GET", "usuarios/{userID}/movimientos", request -> {
			int user = api.user(request, request.param("userID"));
			if (user < 0) return OperatorServer.Answer.error(401, 401);
			List<Object[]> list = new ArrayList<>();
			for (Ticket t : api.tickets) {
				if (t.userID == user) list.add(new Object[]{t.fechaCompra, new JSONObject().put("tipo", 0).put("ticket", api.json(t))});
			}
			for (Order o : api.orders.values()) {
				if (o.userID == user && "0".equals(o.codigo)) list.add(new Object[]{o.fecha, new JSONObject().put("tipo", 1).put("recarga", api.json(o))});
			}
			list.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
			JSONArray movimientos = new JSONArray();
			for (Object[] m : list) movimientos.put(m[1]);
			return OperatorServer.Answer.ok(new JSONObject().put("Movimientos", movimientos));
		});
	}

	// Moves the stand-in's clock forward
	public void advance(long seconds) {
		clockOffset += seconds * 1000;
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	// The user of the request's token, or -1 when the server does not accept it or it is another user's
	private int user(OperatorServer.Request request, String userID) {
		AccountsApi.Account account = AccountsApi.of(server).user(request);
		return account == null || !String.valueOf(account.userID).equals(userID) ? -1 : account.userID;
	}

	private long wallet(int user) throws JSONException {
		if (!wallets.containsKey(user)) {
			wallets.put(user, cents(data.getString("saldoInicial")));
		}
		return wallets.get(user);
	}

	private Ticket ticket(String id, int user) {
		for (Ticket t : tickets) if (String.valueOf(t.ticketID).equals(id) && t.userID == user) return t;
		return null;
	}

	// 0 bought, 1 activated and in time, 2 annulled (not activated in time), 3 expired
	private int estado(Ticket t) throws JSONException {
		if (t.fechaActivacion == 0) return now() - t.fechaCompra > data.getLong("diasValidezCompra") * 86400000L ? 2 : 0;
		return now() < t.fechaActivacion + data.getLong("tiempoLimite") * 1000 ? 1 : 3;
	}

	// The line's stops in the order of its variants
	private List<String> stops(Network.Line line) {
		List<String> stops = new ArrayList<>();
		for (Network.Variant v : line.variantes) for (String id : v.paradas) if (!stops.contains(id)) stops.add(id);
		return stops;
	}

	// The fewest stops from origin to destination on a variant of the line (0 when no variant goes there)
	private static int tramos(Network.Line line, String origen, String destino) {
		int best = 0;
		for (Network.Variant v : line.variantes) {
			int from = v.paradas.indexOf(origen), to = v.paradas.indexOf(destino);
			if (from >= 0 && to > from && (best == 0 || to - from < best)) best = to - from;
		}
		return best;
	}

	private long price(int tramos) throws JSONException {
		return cents(data.getString("precioBase")) + (tramos - 1) * cents(data.getString("precioPorParada"));
	}

	private JSONObject parada(String id, String precio) throws JSONException {
		JSONObject p = new JSONObject().put("id", id).put("nombre", network.stop(id).nombre).put("Activo", "1");
		return precio == null ? p : p.put("precio", precio);
	}

	private JSONObject json(Order o) throws JSONException {
		return new JSONObject().put("pedidoID", o.pedidoID).put("fecha", date(o.fecha)).put("importe", money(o.centimos));
	}

	private JSONObject json(Ticket t) throws JSONException {
		String activacion = t.fechaActivacion == 0 ? "" : date(t.fechaActivacion);
		String qr = t.fechaActivacion == 0 ? "" : "CITYSS|" + t.ticketID + "|" + t.userID + "|" + t.concesion + "|" + t.origen + "|" + t.destino + "|" + activacion;
		return new JSONObject().put("ticketID", t.ticketID).put("concesion", t.concesion)
				.put("origen", network.stop(t.origen).nombre).put("destino", network.stop(t.destino).nombre)
				.put("precio", money(t.centimos)).put("estado_ticket", estado(t)).put("fecha_compra", date(t.fechaCompra))
				.put("fecha_activacion", activacion).put("fecha_servidor", date(now()))
				.put("tiempo_limite", data.getInt("tiempoLimite")).put("qr", qr);
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
	}

	static long cents(String euros) {
		return Math.round(Double.parseDouble(euros.replace(",", ".")) * 100);
	}

	static String money(long cents) {
		return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
	}
}
