package com.taltaro.cityss;

import com.taltaro.cityss.lineasjson.datos.Parada;

// The stop the user selected
public class SelectedStop {
	private Parada parada;
	// The chosen line variant as "<concession>-<variant>"
	public String codigoVariante;

	public Parada getParada() {
		return parada;
	}

	public void setParada(Parada parada) {
		this.parada = parada;
	}

	public String getCodigoParada() {
		return parada == null ? null : parada.codigoParada;
	}
}
