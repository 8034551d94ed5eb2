/*
 * Groups the times under "Hora" with the typology label read from the "Tipologia" key.
 */
package com.taltaro.cityss.lineasjson.obtenerhorarios;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Tipologia {

	@SerializedName("Hora")
	@Expose
	private List<String> hora = new ArrayList<String>();
	@SerializedName("Tipologia")
	@Expose
	private String tipologia;

	public List<String> getHora() {
		return hora;
	}

	public String getTipologia() {
		return tipologia;
	}

}
