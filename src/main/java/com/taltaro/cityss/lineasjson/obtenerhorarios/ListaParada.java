/*
 * One stop in a timetable, pairing the stop name from "NombreParada" with the strings under
 * "Tipo".
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ListaParada {

	@SerializedName("NombreParada")
	@Expose
	private String nombreParada;
	@SerializedName("Tipo")
	@Expose
	private List<String> tipo = new ArrayList<String>();

	public String getNombreParada() {
		return nombreParada;
	}

	public List<String> getTipo() {
		return tipo;
	}

}
