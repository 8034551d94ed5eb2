package com.taltaro.cityss;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltaro.cityss.idioma.LanguageManager;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.Ubicacion;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.obtenerinfotarjeta.Tarjeta;
import com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto;
import com.taltaro.cityss.lineasjson.usuario.Usuario;
import com.taltaro.cityss.prefs.AppPreferences;
import com.taltaro.cityss.store.LocalDataStore;
import com.taltaro.cityss.swipe.FavoritosManager;
import com.taltaro.cityss.tpv.TpvController;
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
		TpvController.getInstance().init(this, null, null, "1", "978", true, false);
	}

	public static class State {
		private final SharedPreferences preferences;
		public AppPreferences appPreferences;
		// The signed-in user (token set) or the last one, whose email is kept
		public Usuario usuario = new Usuario();
		public FavoritosManager favoritos;
		public SelectedStop selectedStop;
		private ArrayList<Concesion> concesiones;

		private ArrayList<Punto> puntosVenta;

		// A line with its variants, stops and tracks, as kept in the local concession files
		public Concesion findConcesion(String codigoConcesion) {
			return LocalDataStore.getInstance().getVarianteDetail(codigoConcesion);
		}

		public boolean hasConcesion(String codigoConcesion) {
			return findConcesion(codigoConcesion) != null;
		}

		public boolean hasVariant(String codigoConcesion, String codigoVariante) {
			Concesion concesion = findConcesion(codigoConcesion);
			return concesion != null && concesion.ObtenerVariante(codigoVariante) != null;
		}

		public ArrayList<Punto> getPuntosVenta() {
			return puntosVenta;
		}

		public void setPuntosVenta(ArrayList<Punto> puntosVenta) {
			this.puntosVenta = puntosVenta;
		}

		// The card types the server sells, loaded once by the card screen
		public ArrayList<Tarjeta> tarjetas;

		// The route planner's saved places (home and work)
		public ArrayList<Ubicacion> getLugares() {
			ArrayList<Ubicacion> lugares = new Gson().fromJson(preferences.getString("lugares", null),
					new TypeToken<ArrayList<Ubicacion>>() {}.getType());
			return lugares != null ? lugares : new ArrayList<Ubicacion>();
		}

		public void saveLugares(ArrayList<Ubicacion> lugares) {
			preferences.edit().putString("lugares", new Gson().toJson(lugares)).apply();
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
