/*
 * Maps one route point whose latitude and longitude arrive under the short JSON keys "a" and "o",
 * both kept as strings.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesioncompleta;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OccPunto implements Serializable
{

	@SerializedName("a")
	@Expose
	private String lat;
	@SerializedName("o")
	@Expose
	private String lon;

	public String getLat()
	{
		return lat;
	}

	public String getLon()
	{
		return lon;
	}

}
