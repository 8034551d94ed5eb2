package com.taltaro.cityss;

import com.taltaro.cityss.lineasjson.datos.Configuracion;

public class Constantes {
	// App configuration received at start-up; empty until then or when the request fails
	public static Configuracion configuracion = new Configuracion();

	// Whether the local stop cache is used
	public static boolean modoCache = true;

	// Kind of page shown by the web screen (Bundle key "TipoWebActivity")
	public enum InfoLink {
		HorariosPie,
		Twitter,
		TerminosYCondiciones,
		AvisoLegal
	}
}
