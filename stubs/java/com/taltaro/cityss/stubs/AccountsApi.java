// Part of the operator's server stand-in: user accounts, kept in memory (a few seeded from
// stubs/data/usuarios.json). Registration, verification codes, sign-in (the password arrives as its
// SHA-1 hash; the answer carries userID and access_token), profile read and update, password change and
// recovery, with the server's "estado" codes, and 401 for a token it does not accept. What the real
// server would e-mail (verification codes, new passwords) goes to a mailbox that tests read: mail(email).
// Other areas' endpoints find the signed-in user with user(request) and answer 401 when it is null.
package com.taltaro.cityss.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

public class AccountsApi {

	public static class Account {
		public int userID;
		public String email, clave, nif, nombre, apellido1, apellido2, fecha_nacimiento, direccion, codigo_postal, telefono;
		public boolean verificado;
		String codigo;

		JSONObject profile() throws JSONException {
			return new JSONObject().put("userID", userID).put("email", email).put("nif", nif).put("nombre", nombre)
					.put("apellido1", apellido1).put("apellido2", apellido2).put("fecha_nacimiento", fecha_nacimiento)
					.put("direccion", direccion).put("codigo_postal", codigo_postal).put("telefono", telefono);
		}
	}

	private static final Map<OperatorServer, AccountsApi> byServer = new WeakHashMap<>();
	private final Map<String, Account> byEmail = new HashMap<>();
	private final Map<String, Account> byToken = new HashMap<>();
	private final Map<String, String> mailbox = new HashMap<>();
	private final Random random = new Random();
	private int lastId = 1000;

	// The accounts of this server
	public static synchronized AccountsApi of(OperatorServer server) {
		return byServer.get(server);
	}

	// The user of the request's access_token (and of its {userID} path part, if any), or null: answer 401
	public synchronized Account user(OperatorServer.Request request) {
		Account account = byToken.get(request.param("access_token"));
		String id = request.param("userID");
		return account == null || !(id.isEmpty() || id.equals(String.valueOf(account.userID))) ? null : account;
	}

	public synchronized Account account(String email) {
		return byEmail.get(email);
	}

	// The server no longer accepts this token (it expired, or the user signed out)
	public synchronized void expire(String token) {
		byToken.remove(token);
	}

	// The last verification code or new password e-mailed to this address
	public synchronized String mail(String email) {
		return mailbox.get(email);
	}

	// The password hash the app sends: SHA-1, upper-case hex
	public static String hash(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
			return String.format("%040X", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void register(OperatorServer server) throws JSONException {
		AccountsApi api = new AccountsApi();
		JSONArray seed = new JSONObject(OperatorServer.read("usuarios.json")).getJSONArray("usuarios");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject u = seed.getJSONObject(i);
			Account a = api.create(u.put("clave", hash(u.getString("password"))));
			a.verificado = u.getBoolean("verificado");
		}
		synchronized (AccountsApi.class) {
			byServer.put(server, api);
		}
		server.on("POST", "usuarios", api::registrar);
		server.on("POST", "usuarios/clave_verificacion", api::solicitarCodigo);
		server.on("POST", "usuarios/verificar", api::verificar);
		server.on("POST", "usuarios/login", api::login);
		server.on("GET", "usuarios/{userID}", api::perfil);
		server.on("PUT", "usuarios/{userID}", api::modificarPerfil);
		server.on("PUT", "usuarios/{userID}/clave", api::cambiarClave);
		server.on("POST", "usuarios/recuperar_clave", api::recuperarClave);
	}

	private static OperatorServer.Answer ok() {
		return OperatorServer.Answer.ok(new JSONObject());
	}

	private static OperatorServer.Answer unauthorized() {
		return new OperatorServer.Answer(401, new JSONObject());
	}

	// True when the body lacks any of these fields (or holds them blank)
	private static boolean missing(JSONObject body, String... names) {
		for (String n : names) if (body.optString(n).trim().isEmpty()) return true;
		return false;
	}

	private Account create(JSONObject u) {
		Account a = new Account();
		a.userID = ++lastId;
		a.email = u.optString("email").toLowerCase();
		a.clave = u.optString("clave");
		update(a, u);
		a.nif = u.optString("nif");
		byEmail.put(a.email, a);
		return a;
	}

	private static void update(Account a, JSONObject u) {
		a.nombre = u.optString("nombre");
		a.apellido1 = u.optString("apellido1");
		a.apellido2 = u.optString("apellido2");
		a.fecha_nacimiento = u.optString("fecha_nacimiento");
		a.direccion = u.optString("direccion");
		a.codigo_postal = u.optString("codigo_postal");
		a.telefono = u.optString("telefono");
	}

	private void sendCode(Account a) {
		a.codigo = String.format("%06d", random.nextInt(1000000));
		mailbox.put(a.email, a.codigo);
	}

	// 600: data missing; 601: the email has an account already
	private synchronized OperatorServer.Answer registrar(OperatorServer.Request r) throws JSONException {
		if (missing(r.body, "email", "clave", "nif", "nombre", "apellido1", "fecha_nacimiento", "direccion", "codigo_postal", "telefono"))
			return OperatorServer.Answer.error(400, 600);
		if (byEmail.containsKey(r.body.getString("email").toLowerCase())) return OperatorServer.Answer.error(400, 601);
		Account a = create(r.body);
		sendCode(a);
		return OperatorServer.Answer.ok(new JSONObject().put("userID", a.userID));
	}

	private synchronized OperatorServer.Answer solicitarCodigo(OperatorServer.Request r) throws JSONException {
		Account a = byEmail.get(r.body.optString("email").toLowerCase());
		if (a == null) return new OperatorServer.Answer(404, new JSONObject());
		if (a.verificado) return OperatorServer.Answer.error(400, 604);
		sendCode(a);
		return ok();
	}

	// 602: no such account; 606: wrong password; 603: wrong code; 604: verified already
	private synchronized OperatorServer.Answer verificar(OperatorServer.Request r) throws JSONException {
		Account a = byEmail.get(r.body.optString("email").toLowerCase());
		if (a == null) return OperatorServer.Answer.error(400, 602);
		if (!a.clave.equals(r.body.optString("clave"))) return OperatorServer.Answer.error(400, 606);
		if (a.verificado) return OperatorServer.Answer.error(400, 604);
		if (a.codigo == null || !a.codigo.equals(r.body.optString("clave_verificacion"))) return OperatorServer.Answer.error(400, 603);
		a.verificado = true;
		a.codigo = null;
		return ok();
	}

	// 606: unknown email or wrong password; 605: the account is not verified
	private synchronized OperatorServer.Answer login(OperatorServer.Request r) throws JSONException {
		if (missing(r.body, "email", "clave")) return OperatorServer.Answer.error(400, 600);
		Account a = byEmail.get(r.body.getString("email").toLowerCase());
		if (a == null || !a.clave.equals(r.body.getString("clave"))) return OperatorServer.Answer.error(400, 606);
		if (!a.verificado) return OperatorServer.Answer.error(400, 605);
		String token = UUID.randomUUID().toString().replace("-", "");
		byToken.put(token, a);
		return OperatorServer.Answer.ok(new JSONObject().put("userID", a.userID).put("access_token", token));
	}

	private synchronized OperatorServer.Answer perfil(OperatorServer.Request r) throws JSONException {
		Account a = user(r);
		return a == null ? unauthorized() : OperatorServer.Answer.ok(a.profile());
	}

	private synchronized OperatorServer.Answer modificarPerfil(OperatorServer.Request r) throws JSONException {
		Account a = user(r);
		if (a == null) return unauthorized();
		if (missing(r.body, "nombre", "apellido1", "fecha_nacimiento", "direccion", "codigo_postal", "telefono"))
			return OperatorServer.Answer.error(400, 600);
		update(a, r.body);
		return ok();
	}

	// 607: the current password is wrong; 608: the new one is the current one
	private synchronized OperatorServer.Answer cambiarClave(OperatorServer.Request r) throws JSONException {
		Account a = user(r);
		if (a == null) return unauthorized();
		if (missing(r.body, "clave", "clave_nueva")) return OperatorServer.Answer.error(400, 600);
		if (!a.clave.equals(r.body.getString("clave"))) return OperatorServer.Answer.error(400, 607);
		if (a.clave.equals(r.body.getString("clave_nueva"))) return OperatorServer.Answer.error(400, 608);
		a.clave = r.body.getString("clave_nueva");
		return ok();
	}

	// A new password, e-mailed; 404: no account with that email
	private synchronized OperatorServer.Answer recuperarClave(OperatorServer.Request r) {
		Account a = byEmail.get(r.body.optString("email").toLowerCase());
		if (a == null) return new OperatorServer.Answer(404, new JSONObject());
		String nueva = UUID.randomUUID().toString().substring(0, 8);
		a.clave = hash(nueva);
		mailbox.put(a.email, nueva);
		return ok();
	}
}
