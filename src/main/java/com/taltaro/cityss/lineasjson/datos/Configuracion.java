/*
 * Maps string keys to ConfiguracionVista entries, starting with an empty map rather than null.
 */
package com.taltaro.cityss.lineasjson.datos;

import java.util.HashMap;

public class Configuracion {

	public HashMap<String, ConfiguracionVista> listadoConfiguracionVista=new HashMap<String, ConfiguracionVista>();

}
