/*
 * Wraps the JSON array under the "Parada" key so that a variant's stops arrive as a list of stops.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OccParadas implements Serializable
{

	/**
	 * Starts as an empty list, so an absent key gives an empty list rather than null.
	 */
	@SerializedName("Parada")
	@Expose
	private java.util.List<OccParada> parada = new ArrayList<OccParada>();

	public java.util.List<OccParada> getParada()
	{
		return parada;
	}

}
