/*
 * Root Gson target for a response whose top-level object holds a "Respuesta" key, unwrapped into
 * an OccRespuesta.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Obtenerconcesioncompleta
{

	@SerializedName("Respuesta")
	@Expose
	private OccRespuesta respuesta;

	/**
	 * Null when the JSON has no "Respuesta" key.
	 */
	public OccRespuesta getRespuesta()
	{
		return respuesta;
	}

}
