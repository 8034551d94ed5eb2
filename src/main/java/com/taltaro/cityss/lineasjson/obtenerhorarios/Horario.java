/*
 * Timetable of one line in one direction, parsed by Gson. Text fields cover the notice, line id,
 * node, remarks and direction. Three lists hold the trip types, the stops with their types, and
 * the typologies with their departure times. The class has no setters, so every value comes from
 * deserialization.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Horario {

	@SerializedName("Aviso")
	@Expose
	private String aviso;
	@SerializedName("Linea_ID")
	@Expose
	private String lineaID;
	@SerializedName("Nodo")
	@Expose
	private String nodo;
	@SerializedName("Observaciones")
	@Expose
	private String observaciones;
	@SerializedName("Sentido")
	@Expose
	private String sentido;
	@SerializedName("TiposTrayectos")
	@Expose
	private final List<TiposTrayecto> tiposTrayectos = new ArrayList<>();
	@SerializedName("ListaParadas")
	@Expose
	private final List<ListaParada> listaParadas = new ArrayList<>();
	@SerializedName("Tipologias")
	@Expose
	private final List<Tipologia> tipologias = new ArrayList<>();

	public String getAviso() {
		return aviso;
	}

	public String getLineaID() {
		return lineaID;
	}

	public List<ListaParada> getListaParadas() {
		return listaParadas;
	}

	public String getNodo() {
		return nodo;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public String getSentido() {
		return sentido;
	}

	public List<Tipologia> getTipologias() {
		return tipologias;
	}

	public List<TiposTrayecto> getTiposTrayectos() {
		return tiposTrayectos;
	}

}
