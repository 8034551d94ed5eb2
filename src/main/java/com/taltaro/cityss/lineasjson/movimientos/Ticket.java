/*
 * Ticket record mapped by Gson, with every field marked @Expose so it survives a Gson instance
 * that excludes unannotated fields. No field has @SerializedName, so the JSON keys must match the
 * field names exactly, such as "estado_ticket" or "ticketID". Most fields are only filled when
 * Gson deserializes the object.
 */
package com.taltaro.cityss.lineasjson.movimientos;

import com.google.gson.annotations.Expose;

public class Ticket {


	@Expose
	private String concesion;
	@Expose
	private String destino;
	@Expose
	private int estado_ticket;
	@Expose
	private String fecha_activacion;
	@Expose
	private String fecha_compra;
	@Expose
	private String fecha_servidor;
	@Expose
	private String origen;
	/**
	 * The price is held as a String, so any formatting in the JSON text is kept as it arrives.
	 */
	@Expose
	private String precio;
	@Expose
	private String qr;
	@Expose
	private int ticketID;
	@Expose
	private int tiempo_limite;

	public String getConcesion() {
		return concesion;
	}

	public String getDestino() {
		return destino;
	}

	public int getEstado_ticket() {
		return estado_ticket;
	}

	public String getFecha_activacion() {
		return fecha_activacion;
	}

	public String getFecha_compra() {
		return fecha_compra;
	}

	public String getFecha_servidor() {
		return fecha_servidor;
	}

	public String getOrigen() {
		return origen;
	}

	public String getPrecio() {
		return precio;
	}

	public String getQr() {
		return qr;
	}

	public int getTicketID() {
		return ticketID;
	}

	public int getTiempo_limite() {
		return tiempo_limite;
	}

	/**
	 * Only the activation date, server date, QR and time limit can be changed after parsing; every
	 * other field has a getter alone.
	 */
	public void setFecha_activacion(String fecha_activacion) {
		this.fecha_activacion = fecha_activacion;
	}

	public void setFecha_servidor(String fecha_servidor) {
		this.fecha_servidor = fecha_servidor;
	}

	public void setQr(String qr) {
		this.qr = qr;
	}

	public void setTiempo_limite(int tiempo_limite) {
		this.tiempo_limite = tiempo_limite;
	}
}
