package com.taltaro.cityss;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.taltaro.cityss.idioma.LanguageManager;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.obtenerinfotarjeta.Tarjeta;
import com.taltaro.cityss.lineasjson.usuario.Usuario;
import com.taltaro.cityss.prefs.AppPreferences;
import com.taltaro.cityss.swipe.FavoritosManager;
import com.taltaro.cityss.util.GeoLocation;

import java.util.ArrayList;

public class MyApplication extends Application {

	// What the screens share while the app runs
	public static State state;

	@Override
	public void onCreate() {
		super.onCreate();
		// The language the user chose, if any
		LanguageManager.applySavedLanguage(this);
		state = new State(this);
		// LocationManager provider: it works without Google Play services
		GeoLocation.getInstance().initialize(this, GeoLocation.Provider.Hardware, 0, 5, GeoLocation.Accuracy.Alto);
		// Card payments: test environment, whose licence and merchant code are the placeholders TpvController holds
		com.taltaro.cityss.tpv.TpvController.getInstance().init(this, null, null, "1", "978", true, false);
	}

	public static class State {
		private final SharedPreferences preferences;
		public AppPreferences appPreferences;
		// The signed-in user (token set) or the last one, whose email is kept
		public Usuario usuario = new Usuario();
		public FavoritosManager favoritos;
		public SelectedStop selectedStop;
		private ArrayList<Concesion> concesiones;

		// Lines and schedules

		// Next stop

		// Maps and next bus

		private ArrayList<com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto> puntosVenta;

		// A line with its variants, stops and tracks, as kept in the local concession files
		public Concesion findConcesion(String codigoConcesion) {
			return com.taltaro.cityss.store.LocalDataStore.getInstance().getVarianteDetail(codigoConcesion);
		}

		public boolean hasConcesion(String codigoConcesion) {
			return findConcesion(codigoConcesion) != null;
		}

		public boolean hasVariant(String codigoConcesion, String codigoVariante) {
			Concesion concesion = findConcesion(codigoConcesion);
			return concesion != null && concesion.ObtenerVariante(codigoVariante) != null;
		}

		public ArrayList<com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto> getPuntosVenta() {
			return puntosVenta;
		}

		public void setPuntosVenta(ArrayList<com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto> puntosVenta) {
			this.puntosVenta = puntosVenta;
		}

		// Favourites, card, fares, help and language

		// The card types the server sells, loaded once by the card screen
		public ArrayList<Tarjeta> tarjetas;

		// Accounts

		// Mobile ticket

		// Route planner

		// The route planner's saved places (home and work)
		public ArrayList<com.taltaro.cityss.lineasjson.Ubicacion> getLugares() {
			ArrayList<com.taltaro.cityss.lineasjson.Ubicacion> lugares = new com.google.gson.Gson().fromJson(preferences.getString("lugares", null),
					new com.google.gson.reflect.TypeToken<ArrayList<com.taltaro.cityss.lineasjson.Ubicacion>>() {}.getType());
			return lugares != null ? lugares : new ArrayList<com.taltaro.cityss.lineasjson.Ubicacion>();
		}

		public void saveLugares(ArrayList<com.taltaro.cityss.lineasjson.Ubicacion> lugares) {
			preferences.edit().putString("lugares", new com.google.gson.Gson().toJson(lugares)).apply();
		}

		State(Context context) {
			preferences = context.getSharedPreferences("GLOBAL_ESTADO", Context.MODE_PRIVATE);
			appPreferences = new AppPreferences(context);
			usuario.email = preferences.getString("email", null);
			usuario.clave = preferences.getString("clave", null);
		}

		// Keeps the user's email and password hash for the next start
		public void saveEmail(Context context) {
			preferences.edit().putString("email", usuario.email).putString("clave", usuario.clave).apply();
		}

		public void loadFavorites(Context context, boolean sincronizar) {
			favoritos = new FavoritosManager(Convert_lineasjson2lineas.JsonStringToListaFavoritos(preferences.getString("favoritos", null)));
		}

		public void saveFavorites(boolean sincronizar) {
			preferences.edit().putString("favoritos", Convert_lineasjson2lineas.FavoritosListaToJsonString(favoritos.sincronizar())).apply();
		}

		// Makes the stop the selected one (the next-bus screen shows it)
		public void selectStop(Context context, Parada parada) {
			if (selectedStop == null) selectedStop = new SelectedStop();
			selectedStop.setParada(parada);
		}

		// "Don't show again" of the location-disabled dialog
		public boolean isDialogBlocked() {
			return preferences.getBoolean("no_mostrar_ubicacion", false);
		}

		public void setNoMostrarUbicacion(boolean noMostrar) {
			preferences.edit().putBoolean("no_mostrar_ubicacion", noMostrar).apply();
		}

		public ArrayList<Concesion> getConcesiones() {
			return concesiones;
		}

		public void setConcesiones(ArrayList<Concesion> concesiones) {
			this.concesiones = concesiones;
		}

		// The lines that sell mobile tickets: all of the operator's lines
		public ArrayList<Concesion> getConcesionesTickets() {
			return concesiones;
		}

		public Concesion getConcesion(String codigoConcesion) {
			if (concesiones == null) return null;
			for (Concesion c : concesiones) {
				if (c.codigoConcesion != null && c.codigoConcesion.equals(codigoConcesion)) return c;
			}
			return null;
		}
	}
}
