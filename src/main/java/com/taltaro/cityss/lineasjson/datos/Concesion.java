/*
 * Holds a concession's code, names and colour with its variants; being Serializable, serializing
 * it also serializes each Variante in the list.
 */
package com.taltaro.cityss.lineasjson.datos;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Concesion implements Serializable {
	public String codigoConcesion;
	public String nombreConcesion;
	public String comercialConcesion;
	public String colorConcesion;

	public List<Variante> variantes = new ArrayList<Variante>();

	/**
	 * Linear scan that returns the first variant whose code equals the argument; a null argument
	 * or no match yields null.
	 */
	public Variante ObtenerVariante(String CodigoVariante) {
		for (Variante var : variantes) {
			if ((var.codigoVariante != null) && (CodigoVariante != null) && (var.codigoVariante.equals(CodigoVariante)))
				return var;
		}
		return null;
	}

	@Override
	@NonNull
	public String toString() {
		return comercialConcesion + " " + nombreConcesion;
	}

}
