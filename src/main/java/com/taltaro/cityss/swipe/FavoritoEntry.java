/*
 * Pairs a favorite object with its FavoritoTipo category; both fields are final.
 */
package com.taltaro.cityss.swipe;

class FavoritoEntry {
	final FavoritoTipo tipo;
	final Object objeto;

	FavoritoEntry(Object objeto, FavoritoTipo tipo) {
		this.tipo = tipo;
		this.objeto = objeto;
	}

	public enum FavoritoTipo {Parada, Linea, Ruta, Tarjeta}
}
