/*
 * Top-level wrapper that reads the "Horarios" array of a timetable response into a list.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Obtenerhorarios {

	/**
	 * The field is final and starts empty, so getHorarios returns an empty list when the key is
	 * missing.
	 */
	@SerializedName("Horarios")
	@Expose
	private final List<Horario> horarios = new ArrayList<>();

	public List<Horario> getHorarios() {
		return horarios;
	}

}
