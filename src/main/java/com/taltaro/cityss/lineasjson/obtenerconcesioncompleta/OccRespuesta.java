/*
 * Body of the complete-concession response, reading the "Nombre" and "Variantes" keys into a
 * number and a wrapper of variants.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OccRespuesta
{

	@SerializedName("Nombre")
	@Expose
	private Integer nombre;
	@SerializedName("Variantes")
	@Expose
	private OccVariantes variantes;

	public Integer getNombre()
	{
		return nombre;
	}

	public OccVariantes getVariantes()
	{
		return variantes;
	}

}
