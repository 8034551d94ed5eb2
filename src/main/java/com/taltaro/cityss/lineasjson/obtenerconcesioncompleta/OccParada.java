/*
 * Maps one stop from the concession JSON, where the keys are capitalised, to a code, description,
 * position and order within a route.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OccParada implements Serializable
{

	/**
	 * Integer rather than int, so a missing "Codigo" or "Orden" key comes back as null and not
	 * zero.
	 */
	@SerializedName("Codigo")
	@Expose
	private Integer codigo;
	@SerializedName("Descripcion")
	@Expose
	private String descripcion;
	/**
	 * Coordinates stay as text, so callers must parse them before using them as numbers.
	 */
	@SerializedName("Latitud")
	@Expose
	private String latitud;
	@SerializedName("Longitud")
	@Expose
	private String longitud;
	@SerializedName("Orden")
	@Expose
	private Integer orden;

	public Integer getCodigo()
	{
		return codigo;
	}

	public String getDescripcion()
	{
		return descripcion;
	}

	public String getLatitud()
	{
		return latitud;
	}

	public String getLongitud()
	{
		return longitud;
	}

	public Integer getOrden()
	{
		return orden;
	}

}
