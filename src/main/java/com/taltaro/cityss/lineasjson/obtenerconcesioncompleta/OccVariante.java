/*
 * Ties one route variant together: its code and name, its stops, and its path.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OccVariante implements Serializable
{
	/**
	 * Gson fills each field by reading the nested JSON objects into the stop-list and path types
	 * in turn.
	 */
	@SerializedName("Codigo")
	@Expose
	private Integer codigo;
	@SerializedName("NombreVariante")
	@Expose
	private String nombreVariante;
	/**
	 * Unlike the lists inside it, this field and the path below have no default, so either one is
	 * null when its key is missing.
	 */
	@SerializedName("Paradas")
	@Expose
	private OccParadas paradas;
	@SerializedName("Trazado")
	@Expose
	private OccTrazado trazado;

	public Integer getCodigo()
	{
		return codigo;
	}

	public String getNombreVariante()
	{
		return nombreVariante;
	}

	public OccParadas getParadas()
	{
		return paradas;
	}

	public OccTrazado getTrazado()
	{
		return trazado;
	}



}
