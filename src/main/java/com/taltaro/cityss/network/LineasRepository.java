/*
 * Loads line data from the server through ApiRequest and answers through a LineasCallback, with
 * null when the request fails. The list of concessions goes into MyApplication.state, a
 * concession's detail into LocalDataStore, and a stop's variants into the selected stop. Every
 * request here shares one tag and bypasses Volley's cache, so each load goes to the server.
 */
package com.taltaro.cityss.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.SelectedStop;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.taltaro.cityss.store.LocalDataStore;

import org.json.JSONObject;

import java.util.ArrayList;

// The map's lines: the concessions, a concession's variants (kept in the local concession files) and the lines through a stop
public class LineasRepository {

	// Each answer is null when it could not be loaded
	public interface LineasCallback {
		void onConcesionLoaded(Concesion concesion);

		void onStopLoaded(Parada parada);

		void onConcesionesLoaded(ArrayList<Concesion> concesiones);
	}

	/**
	 * The class name serves as the tag for every request made here, so one VolleyManager.cancelAll
	 * with it stops all of them.
	 */
	private final String tag = LineasRepository.class.getName();

	public void loadConcesion(String codigoConcesion, Context context, LineasCallback callback) {
		loadVariant(codigoConcesion, null, context, callback);
	}

	// The concession with the variant first (the bus route draws the first one)
	public void loadVariant(final String codigoConcesion, final String codigoVariante, Context context, final LineasCallback callback) {
		// When the state already holds the variant, the callback runs synchronously, before
		// loadVariant returns; otherwise it runs later from a Volley listener.
		if (MyApplication.state.hasVariant(codigoConcesion, codigoVariante)) {
			callback.onConcesionLoaded(firstVariant(codigoConcesion, codigoVariante));
			return;
		}
		final ApiRequest request = new ApiRequest(ApiUrls.concesionUrl(codigoConcesion));
		request.setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				request.logResponse(response);
				// The parsed concession goes to the store, and the answer is then looked up again
				// in the state, so the callback gets the state's object rather than the parsed
				// one.
				LocalDataStore.getInstance().addVarianteDetail(codigoConcesion, codigoVariante,
						Convert_lineasjson2lineas.Json2ConcesionCompleta(response.toString()));
				callback.onConcesionLoaded(firstVariant(codigoConcesion, codigoVariante));
			}
		});
		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.logError(error);
				callback.onConcesionLoaded(null);
			}
		});
		request.sendGet(context, tag, false);
	}

	/**
	 * Reorders the shared concession's variant list in place. With variants [A, B, C] and code B,
	 * the list becomes [B, A, C]. With no matching variant nothing moves, and with no concession
	 * in the state null is returned.
	 */
	private Concesion firstVariant(String codigoConcesion, String codigoVariante) {
		Concesion concesion = MyApplication.state.findConcesion(codigoConcesion);
		Variante variante = concesion == null ? null : concesion.ObtenerVariante(codigoVariante);
		if (variante != null) {
			concesion.variantes.remove(variante);
			concesion.variantes.add(0, variante);
		}
		return concesion;
	}

	// The list of concessions, kept in the state
	public void loadConcesiones(Context context, final LineasCallback callback) {
		final ApiRequest request = new ApiRequest(ApiUrls.getConcesionesUrl());
		request.setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				request.logResponse(response);
				ArrayList<Concesion> concesiones = Convert_lineasjson2lineas.ConvertConcesiones2ArrayConcesiones(response.toString());
				// When parsing gives null, the state keeps its previous list, yet the callback
				// still receives null.
				if (concesiones != null) MyApplication.state.setConcesiones(concesiones);
				callback.onConcesionesLoaded(concesiones);
			}
		});
		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.logError(error);
				callback.onConcesionesLoaded(null);
			}
		});
		request.sendGet(context, tag, false);
	}

	// The line variants through a stop (null: the selected one), kept in the selected stop when asked
	public void loadStopVariants(Parada parada, final boolean enSeleccionada, Context context, final LineasCallback callback) {
		// With parada null, the state must hold a selected stop, or this line fails before any
		// request is made.
		final Parada consultada = parada != null ? parada : MyApplication.state.selectedStop.getParada();
		final ApiRequest request = new ApiRequest(ApiUrls.lineasParadaUrl(consultada.codigoParada));
		request.setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				request.logResponse(response);
				ArrayList<Variante> variantes = Convert_lineasjson2lineas.ConvertVariantes(response.toString());
				if (variantes == null) {
					callback.onStopLoaded(null);
					return;
				}
				SelectedStop seleccionada = MyApplication.state.selectedStop;
				// The selected stop's list is cleared and refilled rather than merged, so variants
				// of an earlier stop don't linger. With enSeleccionada false, the parsed variants
				// are discarded and the caller only learns that the load succeeded.
				if (enSeleccionada && seleccionada != null) {
					seleccionada.getVariantesParada().clear();
					seleccionada.getVariantesParada().addAll(variantes);
				}
				// The callback receives the stop that was queried, not its variants.
				callback.onStopLoaded(consultada);
			}
		});
		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.logError(error);
				callback.onStopLoaded(null);
			}
		});
		request.sendGet(context, tag, false);
	}
}
