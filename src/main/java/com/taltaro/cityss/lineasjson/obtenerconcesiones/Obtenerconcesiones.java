/*
 * Root Gson target for the concession-list response, reading its top-level "Respuesta" object into
 * an OcRespuesta.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesiones;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Obtenerconcesiones {

	@SerializedName("Respuesta")
	@Expose
	private OcRespuesta respuesta;

	public OcRespuesta getRespuesta() {
		return respuesta;
	}

}
