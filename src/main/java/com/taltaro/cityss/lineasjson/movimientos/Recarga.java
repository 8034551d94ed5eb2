/*
 * Holds one top-up record read from JSON by Gson, with the order id, date and amount all kept as
 * unparsed strings.
 */
package com.taltaro.cityss.lineasjson.movimientos;

import com.google.gson.annotations.Expose;

public class Recarga
{
	@Expose
	private String pedidoID;
	@Expose
	private String fecha;
	@Expose
	private String importe;

	public String getFecha()
	{
		return fecha;
	}

	public String getImporte()
	{
		return importe;
	}

	public String getPedidoId()
	{
		return pedidoID;
	}




}
