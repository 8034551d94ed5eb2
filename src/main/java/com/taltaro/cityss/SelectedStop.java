package com.taltaro.cityss;

import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Variante;

import java.util.ArrayList;

// The stop the user selected
public class SelectedStop {
	private Parada parada;
	// The chosen line variant as "<concession>-<variant>"
	public String codigoVariante;
	// The chosen line, with its variants
	private Concesion concesion;
	// The line variants through the stop
	private final ArrayList<Variante> variantesParada = new ArrayList<>();

	public Parada getParada() {
		return parada;
	}

	public void setParada(Parada parada) {
		this.parada = parada;
		// another stop: its lines are not known yet
		variantesParada.clear();
		concesion = null;
		codigoVariante = null;
	}

	public String getCodigoParada() {
		return parada == null ? null : parada.codigoParada;
	}

	public Concesion getConcesion() {
		return concesion;
	}

	public ArrayList<Variante> getVariantesParada() {
		return variantesParada;
	}

	// The lines through the stop: the first variant of each
	public ArrayList<Variante> getVariantes() {
		ArrayList<Variante> lineas = new ArrayList<>();
		for (Variante variante : variantesParada) {
			boolean nueva = true;
			for (Variante linea : lineas) {
				if (linea.codigoConcesion.equals(variante.codigoConcesion)) nueva = false;
			}
			if (nueva) lineas.add(variante);
		}
		return lineas;
	}

	// Chooses the variant's line (loaded in the state); false if it is not loaded
	public boolean seleccionarConcesion(Variante variante) {
		concesion = MyApplication.state.findConcesion(variante.codigoConcesion);
		codigoVariante = null;
		return concesion != null;
	}

	// Chooses the variant and its line (loaded in the state); false if it is not loaded
	public boolean seleccionarVariante(Variante variante) {
		boolean cargada = MyApplication.state.hasVariant(variante.codigoConcesion, variante.codigoVariante);
		concesion = MyApplication.state.findConcesion(variante.codigoConcesion);
		codigoVariante = cargada ? variante.GetCodigosVariante() : null;
		return cargada;
	}
}
