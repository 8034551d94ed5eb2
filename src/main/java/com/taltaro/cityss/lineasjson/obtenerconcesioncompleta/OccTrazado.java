/*
 * Maps a route's drawn path: a position value plus the ordered points read from the "puntos"
 * array.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OccTrazado implements Serializable
{

	@Expose
	private Integer pos;
	/**
	 * Starts empty, so a path without points yields an empty list.
	 */
	@SerializedName("puntos")
	@Expose
	private java.util.List<OccPunto> punto = new ArrayList<OccPunto>();

	public Integer getPos()
	{
		return pos;
	}

	public java.util.List<OccPunto> getPunto()
	{
		return punto;
	}

}
