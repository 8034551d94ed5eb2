/*
 * Immutable record of a favourite card, with its code, numeric id and nif all fixed at
 * construction.
 */
package com.taltaro.cityss.lineasjson.favoritos;

public class TarjetaFavorita {

	public final int idTarjeta;
	public final String nif;
	public final String Codigo;

	public TarjetaFavorita(String codigo, int idTarjeta, String nif) {
		Codigo = codigo;
		this.idTarjeta = idTarjeta;
		this.nif = nif;
	}
}
