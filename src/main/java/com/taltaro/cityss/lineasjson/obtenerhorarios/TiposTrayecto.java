/*
 * Trip type in a timetable, read from the "Color", "Observaciones" and "Tipo" keys as plain
 * strings.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TiposTrayecto {

	@SerializedName("Color")
	@Expose
	private String color;
	@SerializedName("Observaciones")
	@Expose
	private String observaciones;
	@SerializedName("Tipo")
	@Expose
	private String tipo;

	public String getColor() {
		return color;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public String getTipo() {
		return tipo;
	}

}
