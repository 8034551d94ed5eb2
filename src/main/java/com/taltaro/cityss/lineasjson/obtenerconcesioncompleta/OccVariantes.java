/*
 * Wrapper object for the JSON array under "Variante", holding the parsed OccVariante items in
 * order.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OccVariantes
{
	@SerializedName("Variante")
	@Expose
	private List<OccVariante> variante = new ArrayList<OccVariante>();

	public List<OccVariante> getVariante() {
		return variante;
	}
}
